/*
 * Loads the game's images through ImageManager in one pass and keeps the returned texture ids in
 * public static int fields that other code reads directly. load() is the only entry point. It
 * reads image files in a fixed order and draws five 64x64 icons in code with libGDX Pixmaps,
 * uploading each as a Texture. It also builds a white copy of the upgrades nav icon pixel by
 * pixel, copies ids into role-named fields, and finally fills CountryFlagManager's flag maps from
 * the images/flags folder. Every field holds 0 until load() has assigned it, so readers depend on
 * load() having run first.
 */
package app.assets;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import app.core.ScenarioHost;

import com.badlogic.gdx.graphics.g2d.Gdx2DPixmap;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Holds texture IDs for the whole game.
 */

public final class GameImages {

    /**
     * Set true as the first step of load(), before any image is read, so every later call returns
     * at once, including after a call that threw partway through; nothing in this class sets it
     * back to false.
     */
    public static boolean initialized;

    /**
     * Each int field holds an id returned by ImageManager.loadImage or addTextureDefault; a field
     * that load() has not yet assigned holds Java's default of 0.
     */
    public static int pixel;
    public static int gradientFull;
    public static int gradientVertical;
    /**
     * Filled from images/bg/bg0.png through bg11.png in index order, so backgroundN always comes
     * from file bgN.
     */
    public static int background0, background1, background2, background3, background4, background5, background6, background7, background8, background9, background10, background11;

    /**
     * Loaded from the same file as menuMoney further down, but through a separate loadImage call.
     */
    public static int menuAttachMoney;
    public static int iconMap;

    public static int gradientFull3;
    public static int gradientHorizontalLeftRight;
    public static int gradientHorizontalRightLeft;
    public static int gradientVerticalFull;

    public static int resourceCoal;
    public static int resourceIron;
    public static int resourceOil;
    public static int resourceInfantry;
    public static int resourceTank;
    public static int resourceSawmill;
    public static int resourceUranium;
    public static int resourceGeneric;

    public static int iconIron;
    public static int iconCoal;
    public static int iconOil;
    public static int iconRubber;
    public static int iconManpower;
    public static int iconInfantry;
    public static int iconArtillery;
    public static int iconTank;
    public static int iconGold;
    public static int iconHandshake;

    public static int iconStrength;
    public static int statManpower;
    public static int statAggression;
    public static int statWarExhaustion;
    public static int statSkull;
    public static int statSabotage;
    public static int statWeariness;
    public static int settingsIcon;
    public static int achievementIcon;
    public static int alertIcon;
    public static int waveIcon;
    public static int statWorker;
    public static int materialScience;
    public static int materialMonetization;
    public static int materialHealing;
    public static int materialSports;
    public static int materialPublic;
    public static int materialFire;
    public static int materialEvents;
    public static int materialRocket;
    public static int socialBusty;
    public static int socialTelegram;
    public static int socialYoutube;
    public static int diplomacyAlliance;
    public static int diplomacyWar;
    public static int diplomacyTruce;
    public static int diplomacyRivals;
    public static int diplomacyHeart;
    public static int diplomacyNonAggression;
    public static int diplomacyProxyWar;
    public static int diplomacyUltimatum;
    public static int logoStudio;
    public static int menuPlay;
    public static int menuMultiplayer;
    public static int menuSettings;
    public static int menuHelp;
    public static int menuExit;
    public static int menuPerson;
    public static int menuRocket;
    public static int menuCar;
    public static int menuTrain;
    public static int menuFlare;
    public static int menuHome;
    public static int menuMoney;
    public static int menuPayments;
    public static int menuVisibility;
    public static int menuClose;

    public static int decoShield;
    public static int decoSwords;
    public static int decoCastle;

    // NAV ICONS
    public static int navMap;
    public static int navUpgrades;
    public static int navDiplomacy;
    public static int navMilitary;
    public static int navMenu;

    // UNIT ICONS
    public static int iconTankWhite;
    public static int cursorWhite;   // Using image asset

    // CLICKER ICONS
    public static int playClicker, pauseClicker;

    // BUILDINGS
    public static int buildingWeapons, buildingTank, buildingArtillery;
    public static int buildingSawmill, buildingFortification, buildingNuclear, buildingRocketPad, buildingWorkshop;

    // BUTTONS
    public static int buttonAdd, buttonV;

    // MAPS
    public static int mapBackground, mapCircleBackground, mapCircleBorder, mapShipHexagon, mapShadowBlur, mapBorderLine, mapDot;
    /**
     * navUpgradesWhite is either the generated all-white copy of the upgrades nav icon or, when
     * that copy cannot be built, the same id as navUpgrades.
     */
    public static int longLineBackground, shortLineBackground, navUpgradesWhite;
    public static int nuclearWeapons, nuclearWeapon;

    // Generated wallet icon
    public static int iconWallet;

    // Ids some screens know by their role. Most show an image loaded above and are set from its
    // id at the end of load(); time, aircraft and the flag placeholder have their own files.
    public static int defaultIcon, goldIcon, diplomacyIcon, diplomacyRelations, soldiersIcon, strengthIcon, workersIcon;
    public static int exhaustionIcon, revolutionIcon, formableIcon, menuIcon, militaryIcon, warIcon, peaceIcon;
    /**
     * tankIcon and tanksIcon both receive iconTank, and warIcon and warsIcon (next line) both
     * receive diplomacyWar, so each pair holds one id.
     */
    public static int infantryIcon, artilleryIcon, tankIcon, tanksIcon, aircraftIcon, nukesIcon;
    public static int ironIcon, coalIcon, oilIcon, rubberIcon, uraniumIcon, resourceOre;
    public static int statHappiness, gratitudeSpark, timeIcon, warsIcon, conquestIcon, developmentIcon, flagPlaceholder;
    public static int decoNavalShip, decoArrow, arrowIcon, iconCastle, iconAircraft, iconNuclear;

    /**
     * Creates Textures directly, so it has to run once the libGDX graphics context exists.
     */
    public static void load() {
        if (initialized) return;
        initialized = true;

        // The first argument to loadImage is 2 for nearly every image here; the map background,
        // the flag placeholder and each flag file pass 1 instead.
        pixel = ImageManager.loadImage(2, "images/components/pixel.png");
        // The return value of this call and similar ones is discarded, so this class keeps no id
        // for those files; the load itself still happens, in this order.
        ImageManager.loadImage(2, "images/gradients/gradient.png");
        gradientFull = ImageManager.loadImage(2, "images/gradients/gradientFull.png");
        ImageManager.loadImage(2, "images/gradients/gradientFull2.png");
        gradientVertical = ImageManager.loadImage(2, "images/gradients/gradientVertical.png");

        ImageManager.loadImage(2, "images/panels/close.png");
        background0 = ImageManager.loadImage(2, "images/bg/bg0.png");
        ImageManager.loadImage(2, "images/panels/active.png");
        menuAttachMoney = ImageManager.loadImage(2, "images/icons/menu/ic_menu_attach_money.png");
        iconMap = ImageManager.loadImage(2, "images/icons/stats/icon_map.png");
        background1 = ImageManager.loadImage(2, "images/bg/bg1.png");
        background2 = ImageManager.loadImage(2, "images/bg/bg2.png");
        background3 = ImageManager.loadImage(2, "images/bg/bg3.png");
        background4 = ImageManager.loadImage(2, "images/bg/bg4.png");
        background5 = ImageManager.loadImage(2, "images/bg/bg5.png");
        background6 = ImageManager.loadImage(2, "images/bg/bg6.png");
        background7 = ImageManager.loadImage(2, "images/bg/bg7.png");
        background8 = ImageManager.loadImage(2, "images/bg/bg8.png");
        background9 = ImageManager.loadImage(2, "images/bg/bg9.png");
        background10 = ImageManager.loadImage(2, "images/bg/bg10.png");
        background11 = ImageManager.loadImage(2, "images/bg/bg11.png");

        // Panels
        ImageManager.loadImage(2, "images/panels/panel.png");
        ImageManager.loadImage(2, "images/panels/shadowPanel.png");
        ImageManager.loadImage(2, "images/panels/PanelHeader.png");
        ImageManager.loadImage(2, "images/panels/edge.png");
        ImageManager.loadImage(2, "images/panels/ellipseBG.png");
        ImageManager.loadImage(2, "images/panels/textBg.png");
        ImageManager.loadImage(2, "images/panels/graph.png");
        longLineBackground = ImageManager.loadImage(2, "images/panels/longLineBg.png");
        ImageManager.loadImage(2, "images/panels/Shadow.png");
        shortLineBackground = ImageManager.loadImage(2, "images/panels/shortLineBg.png");

        // Designer Panels
        ImageManager.loadImage(2, "images/panels/designer/angle.png");
        ImageManager.loadImage(2, "images/panels/designer/height.png");
        ImageManager.loadImage(2, "images/panels/designer/offset.png");
        ImageManager.loadImage(2, "images/panels/designer/reflect.png");
        ImageManager.loadImage(2, "images/panels/designer/resize.png");
        ImageManager.loadImage(2, "images/panels/designer/rotation.png");
        ImageManager.loadImage(2, "images/panels/designer/visible.png");
        ImageManager.loadImage(2, "images/panels/designer/width.png");

        // Top Bar
        ImageManager.loadImage(2, "images/top_bar/tab.png");
        ImageManager.loadImage(2, "images/top_bar/clouds.png");

        gradientFull3 = ImageManager.loadImage(2, "images/gradients/gradientFull3.png");
        gradientHorizontalLeftRight = ImageManager.loadImage(2, "images/gradients/gradientHorizontalLeftRight.png");
        ImageManager.loadImage(2, "images/gradients/gradientHorizontalLeftRight2.png");
        gradientHorizontalRightLeft = ImageManager.loadImage(2, "images/gradients/gradientHorizontalRightLeft.png");
        gradientVerticalFull = ImageManager.loadImage(2, "images/gradients/gradientVerticalFull.png");
        ImageManager.loadImage(2, "images/gradients/slider_gradient.png");

        // Icons
        resourceCoal = ImageManager.loadImage(2, "images/icons/resources/res_coal.png");
        resourceIron = ImageManager.loadImage(2, "images/icons/resources/res_iron.png");
        resourceOil = ImageManager.loadImage(2, "images/icons/resources/res_oil.png");
        resourceInfantry = ImageManager.loadImage(2, "images/icons/resources/res_infantry.png");
        resourceTank = ImageManager.loadImage(2, "images/icons/resources/res_tank.png");
        resourceSawmill = ImageManager.loadImage(2, "images/icons/resources/res_sawmill.png");
        resourceUranium = ImageManager.loadImage(2, "images/icons/resources/res_uranium.png");
        resourceGeneric = ImageManager.loadImage(2, "images/icons/resources/resource.png");

        iconIron = ImageManager.loadImage(2, "images/icons/resources/ic_iron.png");
        iconCoal = ImageManager.loadImage(2, "images/icons/resources/ic_coal.png");
        iconOil = ImageManager.loadImage(2, "images/icons/resources/ic_oil.png");
        iconRubber = ImageManager.loadImage(2, "images/icons/resources/ic_rubber.png");
        iconManpower = ImageManager.loadImage(2, "images/icons/resources/ic_manpower.png");
        iconInfantry = ImageManager.loadImage(2, "images/icons/resources/ic_infantry.png");
        iconArtillery = ImageManager.loadImage(2, "images/icons/resources/ic_artillery.png");
        iconTank = ImageManager.loadImage(2, "images/icons/resources/ic_tank.png");

        // Tank White Icon (Generated)
        Pixmap pmTank = new Pixmap(64, 64, Pixmap.Format.RGBA8888);
        // Each generated icon starts as a 64x64 RGBA8888 Pixmap filled with fully transparent
        // black, so only the shapes drawn afterwards are visible.
        pmTank.setColor(0, 0, 0, 0); pmTank.fill();
        // With opaque white set, the barrel rectangle spans x 29 to 34 and y 15 to 51 (6 wide, 37
        // tall), and the radius-3 circle at (32,15) rounds off its top end.
        pmTank.setColor(1, 1, 1, 1);
        // Turret
        pmTank.fillRectangle(29, 15, 6, 37);
        pmTank.fillCircle(32, 15, 3);
        // Treads
        pmTank.fillTriangle(32, 22, 10, 34, 32, 36); // Left
        // This triangle and the previous one share the apex (32,22) and the base point (32,36) on
        // the centre line, so they mirror each other across x=32; the two body triangles do the
        // same between y 45 and 51.
        pmTank.fillTriangle(32, 22, 54, 34, 32, 36); // Right
        pmTank.fillTriangle(32, 45, 18, 50, 32, 51); // Body Left
        pmTank.fillTriangle(32, 45, 46, 50, 32, 51); // Body Right
        // Texture is built from pmTank before pmTank is disposed. Nothing reads pmTank after that.
        Texture idTank = new Texture(pmTank);
        pmTank.dispose();
        // addTextureDefault returns the id under which the Texture is stored; the field keeps that
        // id, not the Texture.
        iconTankWhite = ImageManager.addTextureDefault(idTank);

        // Gold/Coin Icon
        iconGold = ImageManager.loadImage(2, "images/icons/resources/ic_gold.png");

        // Handshake/Deal Icon
        iconHandshake = ImageManager.loadImage(2, "images/icons/resources/ic_handshake.png");

        iconStrength = ImageManager.loadImage(2, "images/icons/stats/icon_strength.png");
        statManpower = ImageManager.loadImage(2, "images/icons/stats/icon_manpower.png");
        statAggression = ImageManager.loadImage(2, "images/icons/stats/icon_aggression.png");
        statWarExhaustion = ImageManager.loadImage(2, "images/icons/stats/icon_war_exhaustion.png");
        statSkull = ImageManager.loadImage(2, "images/icons/stats/skull.png");
        statSabotage = ImageManager.loadImage(2, "images/icons/stats/icon_sabotage.png");
        statWeariness = ImageManager.loadImage(2, "images/icons/stats/weariness.png");
        settingsIcon = ImageManager.loadImage(2, "images/icons/settings.png");
        achievementIcon = ImageManager.loadImage(2, "images/icons/achievement.png");
        statWorker = ImageManager.loadImage(2, "images/icons/stats/icon_worker.png");

        materialScience = ImageManager.loadImage(2, "images/icons/stats/ic_mat_science.png");
        materialMonetization = ImageManager.loadImage(2, "images/icons/stats/ic_mat_monetization_on.png");
        materialHealing = ImageManager.loadImage(2, "images/icons/stats/ic_mat_healing.png");
        materialSports = ImageManager.loadImage(2, "images/icons/stats/ic_mat_sports_esports.png");
        materialPublic = ImageManager.loadImage(2, "images/icons/stats/ic_mat_public.png");
        materialFire = ImageManager.loadImage(2, "images/icons/stats/ic_mat_local_fire_department.png");
        materialEvents = ImageManager.loadImage(2, "images/icons/stats/ic_mat_emoji_events.png");
        materialRocket = ImageManager.loadImage(2, "images/icons/stats/ic_mat_rocket_launch.png");
        socialBusty = ImageManager.loadImage(2, "images/icons/social/busty.png");
        socialTelegram = ImageManager.loadImage(2, "images/icons/social/tg.png");
        ImageManager.loadImage(2, "images/icons/social/vk.png");
        socialYoutube = ImageManager.loadImage(2, "images/icons/social/yt.png");
        diplomacyAlliance = ImageManager.loadImage(2, "images/icons/diplomacy/alliance.png");
        diplomacyWar = ImageManager.loadImage(2, "images/icons/diplomacy/war.png");
        diplomacyTruce = ImageManager.loadImage(2, "images/icons/diplomacy/diplo_truce.png");
        diplomacyRivals = ImageManager.loadImage(2, "images/icons/diplomacy/rivals.png");
        diplomacyHeart = ImageManager.loadImage(2, "images/icons/diplomacy/diplo_heart.png");
        diplomacyNonAggression = ImageManager.loadImage(2, "images/icons/diplomacy/nonagg.png");
        ImageManager.loadImage(2, "images/icons/diplomacy/union.png");
        diplomacyProxyWar = ImageManager.loadImage(2, "images/icons/diplomacy/proxy_war.png");
        diplomacyUltimatum = ImageManager.loadImage(2, "images/icons/diplomacy/ultimatum.png");

        logoStudio = ImageManager.loadImage(2, "images/logos/full_logo_studio.png");
        menuPlay = ImageManager.loadImage(2, "images/icons/menu/ic_play.png");
        menuMultiplayer = ImageManager.loadImage(2, "images/icons/menu/ic_multiplayer.png");
        menuSettings = ImageManager.loadImage(2, "images/icons/menu/ic_settings.png");
        menuHelp = ImageManager.loadImage(2, "images/icons/menu/ic_help.png");
        menuExit = ImageManager.loadImage(2, "images/icons/menu/ic_exit.png");

        // Menu Buttons
        menuPerson = ImageManager.loadImage(2, "images/icons/menu/ic_menu_person.png");
        menuRocket = ImageManager.loadImage(2, "images/icons/menu/ic_menu_rocket_launch.png");
        menuCar = ImageManager.loadImage(2, "images/icons/menu/ic_menu_directions_car.png");
        menuTrain = ImageManager.loadImage(2, "images/icons/menu/ic_menu_train.png");
        menuFlare = ImageManager.loadImage(2, "images/icons/menu/ic_menu_flare.png");

        // Warning Alert Icon (Generated)
        Pixmap pmAlert = new Pixmap(64, 64, Pixmap.Format.RGBA8888);
        pmAlert.setColor(0, 0, 0, 0); pmAlert.fill();

        // Blending is left at the Pixmap default, so each shape is drawn over what is already
        // there.
        pmAlert.setColor(0.75f, 0.75f, 0.75f, 1.0f); // Silver/Gray for the stem (thick)
        // Stem - three parallel lines
        for (int i = -1; i <= 1; i++) {
            // With i = -1, 0, 1 the lines run from (17,47) to (31,33), (18,46) to (32,32) and
            // (19,45) to (33,31): three adjacent diagonals that together form one stem about three
            // pixels thick.
            pmAlert.drawLine(18 + i, 46 - i, 32 + i, 32 - i);
        }
        pmAlert.setColor(0.9f, 0.2f, 0.2f, 1.0f); // Red Dot
        // The red dot, radius 10 at (40,24), is drawn after the stem and covers its upper end at
        // (33,31), which lies just under 10 pixels from the centre; the shine is a smaller,
        // lighter circle offset up and left inside it.
        pmAlert.fillCircle(40, 24, 10);
        pmAlert.setColor(1f, 0.5f, 0.5f, 1.0f); // Shine
        pmAlert.fillCircle(37, 21, 3);

        // Same order as the other generated icons: Texture first, then dispose, then register.
        Texture idAlert = new Texture(pmAlert);
        pmAlert.dispose();
        alertIcon = ImageManager.addTextureDefault(idAlert);

        // Logistics/Wave Icon (Generated)
        Pixmap pmWave = new Pixmap(64, 64, Pixmap.Format.RGBA8888);
        pmWave.setColor(0, 0, 0, 0); pmWave.fill();
        // SourceOver lets the overlapping circles merge; blending switches to None later, only for
        // the cut-out pass.
        pmWave.setBlending(Pixmap.Blending.SourceOver);

        pmWave.setColor(1, 1, 1, 1);

        // Main Wave Curve created with multiple circles
        for (float t = 0; t <= 1; t+=0.05f) {
            // Each step stamps a radius-2 circle along a straight diagonal: t = 0 gives (14,50), t
            // = 0.5 gives (21,43), and t near 1 approaches (28,36). Because t grows by repeated
            // float additions, whether a step at exactly t = 1 runs depends on rounding.
            int x = (int)(t * 14 + 14);
            int y = (int)(50 - t * 14); // Steep curve
            int rad = 2;
            pmWave.fillCircle(x, y, rad);
        }

        // Trail dots
        for (float t = 0; t <= 1; t+=0.1f) {
            // The trail dots continue the same diagonal from (29,35) towards (34,30) with radius-3
            // circles, t stepping by 0.1.
            int x = (int)(29 + t * 5);
            int y = (int)(35 - t * 5);
            pmWave.fillCircle(x, y, 3);
        }

        // Head Glob
        for (float t = 0; t <= 1; t+=0.05f) {
            // The head runs from (34,30) to (48,16). Its radius starts at 4, grows to 5 for t in
            // [0.3, 0.6), then shrinks to 3, to 2, and finally to 1 for t at or above 0.95, so it
            // tapers to a point. Example: t = 0.5 gives x = 41, y = 23, radius 5.
            int x = (int)(34 + t * 14);
            int y = (int)(30 - t * 14);
            int rad = 4;
            if (t >= 0.3f) {
                if (t < 0.6f) rad = 5;
                else if (t < 0.8f) rad = 3;
                else if (t < 0.95f) rad = 2;
                else rad = 1;
            }
            pmWave.fillCircle(x, y, rad);
        }

        // Cut out diagonal gaps (using transparency)
        pmWave.setBlending(Pixmap.Blending.None);
        // With Blending.None a pixel is overwritten with the current colour, alpha included; under
        // SourceOver a fully transparent colour would leave the pixel unchanged, so the cut-outs
        // need this mode.
        pmWave.setColor(0,0,0,0);
        // i from -5 to 5 writes (23,31) to (33,41) and (24,30) to (34,40): two adjacent diagonals
        // that form a gap about two pixels wide, crossing the stroke at right angles where the
        // wave curve meets the trail dots.
        for(int i=-5; i<=5; i++) {
            pmWave.drawPixel(28+i, 36+i);
            pmWave.drawPixel(29+i, 35+i);
        }

        // The second gap, with i from -6 to 6, runs from (27,25) to (39,37) and from (28,24) to
        // (40,36), centred where the trail dots end and the head begins.
        for(int i=-6; i<=6; i++) {
            pmWave.drawPixel(33+i, 31+i);
            pmWave.drawPixel(34+i, 30+i);
        }

        Texture idWave = new Texture(pmWave);
        pmWave.dispose();
        waveIcon = ImageManager.addTextureDefault(idWave);

        menuClose = ImageManager.loadImage(2, "images/icons/menu/ic_menu_close.png");
        menuHome = ImageManager.loadImage(2, "images/icons/menu/ic_home.png");
        menuMoney = ImageManager.loadImage(2, "images/icons/menu/ic_menu_attach_money.png");
        menuPayments = ImageManager.loadImage(2, "images/icons/menu/ic_payments.png");
        menuVisibility = ImageManager.loadImage(2, "images/icons/menu/ic_menu_visibility.png");

        decoShield = ImageManager.loadImage(2, "images/icons/menu/ic_deco_shield.png");
        decoSwords = ImageManager.loadImage(2, "images/icons/menu/ic_deco_swords.png");
        decoCastle = ImageManager.loadImage(2, "images/icons/menu/ic_deco_castle.png");

        ImageManager.loadImage(2, "images/icons/menu/ic_folder.png");

        // Generated tank shape; its texture id is not kept
        Pixmap pm = new Pixmap(64, 64, Pixmap.Format.RGBA8888);
        pm.setColor(0,0,0,0); pm.fill();
        pm.setColor(1,1,1,1);

        // Body
        pm.fillTriangle(10, 24, 32, 14, 32, 34);
        // With the previous triangle this forms a hull from x 10 to 54 meeting on x=32; the
        // rectangle below it spans x 22 to 41 and y 34 to 41.
        pm.fillTriangle(54, 24, 32, 14, 32, 34);
        pm.fillRectangle(22, 34, 20, 8);
        // Turret
        pm.drawLine(32, 24, 14, 24);
        // Each turret stroke is two one-pixel lines side by side: horizontal from x 32 to 14 at y
        // 24 and 25, then vertical from y 24 to 40 at x 14 and 15, ending in a radius-3 circle at
        // (14,40).
        pm.drawLine(32, 25, 14, 25);
        pm.drawLine(14, 24, 14, 40);
        pm.drawLine(15, 24, 15, 40);
        pm.fillCircle(14, 40, 3);

        Texture id = new Texture(pm);
        pm.dispose();
        ImageManager.addTextureDefault(id);

        // NAV ICONS
        navMap = ImageManager.loadImage(2, "images/icons/menu/ic_nav_map.png");
        navUpgrades = ImageManager.loadImage(2, "images/icons/menu/ic_nav_upgrades.png");

        // White Upgrades Icon: every visible pixel becomes white, alpha is kept
        try {
            // findScenario resolves the path to a FileHandle; if nothing exists there, the same
            // file is tried again under an assets/ prefix.
            FileHandle nodeFile = ScenarioHost.findScenario("images/icons/menu/ic_nav_upgrades.png");
            if (!nodeFile.exists()) nodeFile = ScenarioHost.findScenario("assets/images/icons/menu/ic_nav_upgrades.png");

            // The pixel copy is built only when one of the two paths exists; otherwise the else
            // branch logs and reuses navUpgrades.
            if (nodeFile.exists()) {
                Pixmap src = new Pixmap(nodeFile);
                Pixmap srcData = src;
                // The copy takes the source's format from getFormat(), and the loops below cover its width
                // columns by its height rows.
                Pixmap white = new Pixmap(srcData.getWidth(), srcData.getHeight(), src.getFormat());

                // Pixmap.getPixel returns the colour as RGBA8888 whatever the format, so alpha is
                // the low byte. For example, 0x3366CC80 gives alpha 0x80 and is rewritten as
                // 0xFFFFFF80: white with the same transparency.
                for (int y = 0; y < srcData.getHeight(); y++) {
                    for (int x = 0; x < srcData.getWidth(); x++) {
                        // This local pixel shadows the static field of the same name inside the
                        // loop body; the field is not touched here.
                        int pixel = srcData.getPixel(x, y);
                        int alpha = pixel & 0xFF;
                        // Fully transparent pixels are written as 0, so the copy stays clear there
                        // instead of picking up white RGB.
                        if (alpha == 0) {
                            white.drawPixel(x, y, 0);
                        } else {
                            white.drawPixel(x, y, 0xFFFFFF00 | alpha);
                        }
                    }
                }
                // The Texture is created from white before either pixmap is disposed, the same
                // order used for the drawn icons.
                Texture idUp = new Texture(white);
                navUpgradesWhite = ImageManager.addTextureDefault(idUp);
                src.dispose();
                white.dispose();
            } else {
                ScenarioHost.log.log("Images", "FAILED TO CREATE WHITE UPGRADES ICON: SOURCE FILE NOT FOUND");
                navUpgradesWhite = navUpgrades;
            }
        } catch (Exception e) {
            // Any exception in the try block, including one thrown after the new texture was
            // registered, ends with navUpgradesWhite set to the plain navUpgrades id.
            ScenarioHost.log.error("Images", "ERROR CREATING WHITE UPGRADES ICON", e);
            navUpgradesWhite = navUpgrades;
        }

        navDiplomacy = ImageManager.loadImage(2, "images/icons/menu/ic_nav_diplomacy.png");
        navMilitary = ImageManager.loadImage(2, "images/icons/menu/ic_nav_military.png");
        navMenu = ImageManager.loadImage(2, "images/icons/menu/ic_nav_menu.png");

        // ASSET ICONS
        cursorWhite = ImageManager.loadImage(2, "ui/cursor_tactical_white.png");

        // CLICKER ICONS
        playClicker = ImageManager.loadImage(2, "images/icons/menu/ic_play_clicker.png");
        pauseClicker = ImageManager.loadImage(2, "images/icons/menu/ic_pause_clicker.png");
        ImageManager.loadImage(2, "images/icons/menu/ic_ad_clicker.png");

        // BUILDINGS
        buildingWeapons = ImageManager.loadImage(2, "images/buildings/icons/WeaponsFactory.png");
        buildingTank = ImageManager.loadImage(2, "images/buildings/icons/tankfactory.png");
        buildingArtillery = ImageManager.loadImage(2, "images/buildings/icons/ArtilleryFactory.png");
        buildingSawmill = ImageManager.loadImage(2, "images/buildings/icons/Sawmill.png");
        buildingFortification = ImageManager.loadImage(2, "images/buildings/icons/Fortification.png");
        buildingNuclear = ImageManager.loadImage(2, "images/buildings/icons/Nuclear.png");
        buildingRocketPad = ImageManager.loadImage(2, "images/buildings/icons/rocketPad.png");
        buildingWorkshop = ImageManager.loadImage(2, "images/buildings/icons/workshop.png");

        // Both 02.jpg and 02.png are loaded, each through its own call; none of these sprite ids
        // is stored.
        ImageManager.loadImage(2, "images/buildings/sprites/02.jpg");
        ImageManager.loadImage(2, "images/buildings/sprites/02.png");
        ImageManager.loadImage(2, "images/buildings/sprites/04.png");
        ImageManager.loadImage(2, "images/buildings/sprites/100.png");
        ImageManager.loadImage(2, "images/buildings/sprites/14.png");
        ImageManager.loadImage(2, "images/buildings/sprites/43.jpg");
        ImageManager.loadImage(2, "images/buildings/sprites/61.png");
        ImageManager.loadImage(2, "images/buildings/sprites/63.png");
        ImageManager.loadImage(2, "images/buildings/sprites/70.png");
        ImageManager.loadImage(2, "images/buildings/sprites/71.png");
        ImageManager.loadImage(2, "images/buildings/sprites/72.png");
        ImageManager.loadImage(2, "images/buildings/sprites/Oil Refinery_Big.png");
        ImageManager.loadImage(2, "images/buildings/sprites/SawmillBig.png");
        ImageManager.loadImage(2, "images/buildings/sprites/steelMill_Big.png");

        // BUTTONS
        buttonAdd = ImageManager.loadImage(2, "images/buttons/add.png");
        decoArrow = ImageManager.loadImage(2, "images/buttons/arrow.png");
        ImageManager.loadImage(2, "images/buttons/minus.png");
        ImageManager.loadImage(2, "images/buttons/remove.png");
        ImageManager.loadImage(2, "images/buttons/up.png");
        buttonV = ImageManager.loadImage(2, "images/buttons/v.png");
        ImageManager.loadImage(2, "images/buttons/v_active.png");
        ImageManager.loadImage(2, "images/buttons/x.png");

        // MAPS
        mapBackground = ImageManager.loadImage(1, "images/maps/bg_map.png");
        mapCircleBackground = ImageManager.loadImage(2, "images/maps/circleBackground.png");
        mapCircleBorder = ImageManager.loadImage(2,"images/maps/circleBackgroundBorder.png");
        mapShipHexagon = ImageManager.loadImage(2, "images/maps/ship_hexagon.png");
        ImageManager.loadImage(2, "images/maps/plusMaps.png");
        mapShadowBlur = ImageManager.loadImage(2, "images/maps/ShadowBlur.png");

        // MAP OBJECTS
        ImageManager.loadImage(2, "images/objects/artilleryIcons.png");
        mapBorderLine = ImageManager.loadImage(2, "images/objects/BorderLine.png");
        ImageManager.loadImage(2, "images/objects/city.png");
        ImageManager.loadImage(2, "images/objects/city2.png");
        ImageManager.loadImage(2, "images/objects/city3.png");
        ImageManager.loadImage(2, "images/objects/city4.png");
        ImageManager.loadImage(2, "images/objects/city5.png");
        mapDot = ImageManager.loadImage(2, "images/objects/dot.png");
        ImageManager.loadImage(2, "images/objects/HaveTank.png");
        ImageManager.loadImage(2, "images/objects/InfantryIcons.png");
        ImageManager.loadImage(2, "images/objects/lightTank.png");
        nuclearWeapons = ImageManager.loadImage(2, "images/objects/nuclear_weapons.png");
        ImageManager.loadImage(2, "images/objects/nuclearLine.png");
        nuclearWeapon = ImageManager.loadImage(2, "images/objects/nuclearWeapon.png");
        ImageManager.loadImage(2, "images/objects/trade_line.png");
        ImageManager.loadImage(2, "images/objects/trade_line2.png");

        ImageManager.loadImage(2, "images/overlays/trade_line.png");

        // Wallet Icon (Generated)
        Pixmap pmGold = new Pixmap(64, 64, Pixmap.Format.RGBA8888);
        pmGold.setColor(0, 0, 0, 0); pmGold.fill();

        // Silver Ring
        pmGold.setColor(0.75f, 0.75f, 0.75f, 1.0f); // Silver
        // The silver disc has radius 12 at (32,26); the next step clears a radius-8 disc at the
        // same centre, leaving a ring 4 pixels wide.
        pmGold.fillCircle(32, 26, 12); // Silver ring source

        // Cutout Center
        pmGold.setBlending(Pixmap.Blending.None);
        // Because Blending.None is set just above, this transparent fill replaces the silver
        // pixels. SourceOver is restored right after, so the gold body is drawn normally.
        pmGold.setColor(0, 0, 0, 0);
        pmGold.fillCircle(32, 26, 8);
        pmGold.setBlending(Pixmap.Blending.SourceOver);

        // Gold Body (Wallet)
        pmGold.setColor(0.9f, 0.75f, 0.15f, 1.0f); // Gold
        // The body rectangle covers x 14 to 49 and y 26 to 51, hiding the lower half of the ring,
        // so only its upper arc shows above the wallet.
        pmGold.fillRectangle(14, 26, 36, 26); // Solid background for wallet
        // The four radius-4 circles sit near the body's corners and reach a couple of pixels past
        // its edges; for example, the one at (16,50) extends to y 54, below the rectangle's last
        // row at 51.
        pmGold.fillCircle(16, 28, 4);
        pmGold.fillCircle(48, 28, 4);
        pmGold.fillCircle(16, 50, 4);
        pmGold.fillCircle(48, 50, 4);
        pmGold.fillRectangle(14, 28, 36, 22);
        pmGold.fillRectangle(16, 26, 32, 26);

        // Outline
        pmGold.setColor(1f, 0.9f, 0.4f, 1f); // Lighter Gold
        // drawRectangle outlines the same 36 by 26 area as the body fill, in a lighter gold.
        pmGold.drawRectangle(14, 26, 36, 26);

        // Coin Slot
        pmGold.setColor(0.1f, 0.1f, 0.1f, 1.0f); // Dark slot
        // The slot is a dark circle at (32,36) with a rectangle running down from it over x 30 to
        // 34 and y 36 to 45, drawn last so it sits on top of the gold.
        pmGold.fillCircle(32, 36, 4);
        pmGold.fillRectangle(30, 36, 5, 10);

        Texture idGold = new Texture(pmGold);
        pmGold.dispose();
        iconWallet = ImageManager.addTextureDefault(idGold);

        // Role names over the ids above, and the three images that have no other use.
        timeIcon = ImageManager.loadImage(2, "images/icons/stats/icon_time.png");
        // The alias assignments below read fields set earlier in load(), so they must stay after
        // every load they copy; moved earlier, they would copy the default 0.
        iconAircraft = ImageManager.loadImage(2, "images/icons/resources/ic_aircraft.png");
        flagPlaceholder = ImageManager.loadImage(1, "images/icons/flag_placeholder.png");
        // aircraftIcon is assigned after iconAircraft on the line above for the same reason.
        aircraftIcon = iconAircraft;
        defaultIcon = resourceGeneric;
        goldIcon = iconGold;
        diplomacyIcon = navDiplomacy;
        diplomacyRelations = diplomacyHeart;
        soldiersIcon = statManpower;
        strengthIcon = iconStrength;
        workersIcon = statWorker;
        exhaustionIcon = statWarExhaustion;
        revolutionIcon = materialFire;
        formableIcon = materialEvents;
        menuIcon = navMenu;
        militaryIcon = navMilitary;
        warIcon = diplomacyWar;
        warsIcon = diplomacyWar;
        peaceIcon = diplomacyTruce;
        infantryIcon = iconInfantry;
        artilleryIcon = iconArtillery;
        tankIcon = iconTank;
        tanksIcon = iconTank;
        nukesIcon = nuclearWeapon;
        ironIcon = iconIron;
        coalIcon = iconCoal;
        oilIcon = iconOil;
        rubberIcon = iconRubber;
        uraniumIcon = resourceUranium;
        resourceOre = resourceIron;
        statHappiness = materialHealing;
        gratitudeSpark = menuFlare;
        conquestIcon = iconMap;
        developmentIcon = navUpgrades;
        decoNavalShip = mapShipHexagon;
        arrowIcon = decoArrow;
        iconCastle = decoCastle;
        iconNuclear = buildingNuclear;

        // Flag Loading
        long startTime = System.currentTimeMillis();
        // The elapsed time logged at the end covers only the flag step, and it is logged even when
        // the manager was already initialized and nothing was loaded.
        CountryFlagManager flagManager = CountryFlagManager.getInstance();
        // loadedFlags is the manager's defaultFlags map itself, not a copy, so each put changes
        // the manager directly.
        HashMap<String, Integer> loadedFlags = flagManager.defaultFlags;
        // The manager has its own initialized flag, also set before any file is read, so this
        // block runs only while that flag is false.
        if (!flagManager.initialized) {
            flagManager.initialized = true;
            try {
                // The outer try catches failures from listing or iterating the file names; after
                // such a failure the maps keep whatever was added before it.
                Iterator<String> iterator = CountryFlagManager.listInternalPngFiles("images/flags").iterator();
                int loadedCount = 0;
                while (iterator.hasNext()) {
                    String fileName = iterator.next();
                    // Key is the upper-cased file name without its extension
                    String flagKey = fileName.substring(0, fileName.length() - 4).toUpperCase();
                    // For a file named de.png the key is DE and the path is images/flags/de.png;
                    // two names that differ only in case give the same key, and the later put
                    // wins.
                    String path = "images/flags/" + fileName;
                    try {
                        int textureId = ImageManager.loadImage(1, path);
                        // Only non-negative ids are stored and counted, so a negative return is
                        // treated as a failed load and that flag is left out of both maps.
                        if (textureId >= 0) {
                            loadedFlags.put(flagKey, textureId);
                            flagManager.scenarioFlags.put(flagKey, textureId);
                            loadedCount++;
                        }
                    } catch (Exception e) {
                        // A failure on one file is logged, and the loop moves on to the next name.
                        ScenarioHost.log.error("CountryFlagManager", "Failed to load flag: " + fileName, e);
                    }
                }
                ScenarioHost.log.debug("CountryFlagManager", "Loaded " + loadedCount + " flags from images/flags");
            } catch (Exception e) {
                ScenarioHost.log.error("CountryFlagManager", "Error loading flags: " + e.getMessage(), e);
            }
            // flagsByCode is emptied and refilled from defaultFlags after the loop, even if
            // listing failed, so it ends up holding exactly the entries defaultFlags has at that
            // point.
            HashMap<String, Integer> flags = flagManager.flagsByCode;
            flags.clear();
            flags.putAll(loadedFlags);
        }
        long endTime = System.currentTimeMillis();
        ScenarioHost.log.debug("Images", "Flags loading took: " + (endTime - startTime) + "ms");
    }
}
