package ru.nortarex.david.cgs.menus;

import app.assets.GameImages;
import app.assets.ImageManager;
import app.core.ScenarioHost;
import app.ui.UiWidget;
import app.util.MathUtil;
import app.war.Ui;
import app.war.UpgradesEditorScreen;
import app.widget.LabeledButton;
import app.widget.Widget;
import game.country.Country;
import game.country.GameManager;
import game.country.LanguageManager;
import game.country.PlayerState;
import game.country.ResourceCost;
import game.country.TechTree;
import game.country.Technology;
import game.country.TutorialManager;
import game.country.TutorialStep;
import ru.nortarex.david.cgs.game.InputAction;
import ru.nortarex.david.cgs.game.actions.ResearchTechAction;
import ru.nortarex.david.cgs.game.actions.ToggleProductionPauseAction;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The upgrades menu: on the buildings tab the player's buildings of one category (economy,
 * infrastructure, projects, military) as rows with level, next cost and a buy button; on the
 * tech tree tab the technologies on their radial tree (drag to pan, wheel to zoom) with a detail
 * pane to queue research. Purchases go to {@link #listener} (the game screen sends an
 * {@code UpgradeBuildingAction}), production pauses and research to {@link #actionListener}.
 * Levels and costs are read from the player's country each frame.
 */
public final class CGSUpgradesMenu extends UiWidget {
    /** The panel colour. */
    public static final Color STYLE = new Color(0.95f, 0.90f, 0.80f, 0.97f);

    /** Buys an upgrade: a built-in type, or a scenario upgrade by its key (the type is then null). */
    public interface Listener {
        void onUpgrade(UpgradeType type, String script);

        /** Same as {@link #onUpgrade}: the name the buy buttons use. */
        default void onSelect(UpgradeType type, String selection) {
            onUpgrade(type, selection);
        }
    }

    /** Takes the actions the menu sends on its own (production pauses, research). */
    public interface ActionListener {
        void perform(InputAction action);
    }

    /** The two views of the menu. */
    public enum Tab {
        BUILDINGS,
        TECH_TREE
    }

    /**
     * The building categories; the key is the category name in the tech tree's upgrade table, the
     * tab id what a tap on its button reports to the tutorial.
     */
    public enum Category {
        ECONOMY("economy", "category_economy", "Economy", "tab_eco"),
        INFRASTRUCTURE("infrastructure", "category_infrastructure", "Infrastructure", "tab_infra"),
        PROJECTS("projects", "category_projects", "Projects", "tab_proj"),
        MILITARY("military", "category_military", "Military", "tab_mil");

        public final String key;
        public final String textKey;
        public final String fallback;
        public final String tabId;

        Category(String key, String textKey, String fallback, String tabId) {
            this.key = key;
            this.textKey = textKey;
            this.fallback = fallback;
            this.tabId = tabId;
        }
    }

    /**
     * The built-in upgrades. Each has a key in the tech tree's upgrade table (its name without
     * underscores, lower case); the category comes from that table. Actions and saves refer to
     * them by name.
     */
    public enum UpgradeType {
        CLICK_POWER,
        AUTO_INCOME,
        FINANCE,
        TAX_OFFICE,
        TRADE_POST,
        IRON_MINE,
        COAL_MINE,
        OIL_WELL,
        SAWMILL,
        RUBBER_PLANTATION,
        ALUMINUM_MINE,
        URANIUM_MINE,
        COPPER_MINE,
        STEEL_MILL,
        OIL_REFINERY,
        MUNITIONS_FACTORY,
        PARTS_WORKSHOP,
        RAILROAD,
        UNIVERSITY,
        LIGHT_INDUSTRY,
        ELECTRONICS_PLANT,
        AUTO_PLANT,
        MECH_BARRACKS,
        BARRACKS,
        WEAPONS_FACTORY,
        ARTILLERY_FACTORY,
        TANK_FACTORY,
        AIRCRAFT_FACTORY,
        NAVAL_SHIPYARD,
        NUCLEAR_REACTOR,
        SPACE_CENTER,
        FORTIFICATION,
        DIPLOMAT;

        /** The built-in production lines that Country stops by key while they are paused (isProductionPaused). */
        static final java.util.Set<String> PAUSABLE = java.util.Set.of("ironmine", "coalmine", "oilwell", "sawmill",
                "rubberplantation", "aluminummine", "uraniummine", "coppermine", "steelmill", "oilrefinery",
                "munitionsfactory", "partsworkshop", "autoplant", "electronicsplant", "lightindustry", "weaponsfactory",
                "artilleryfactory", "tankfactory", "aircraftfactory", "navalshipyard", "nuclearreactor", "spacecenter",
                "barracks", "mechbarracks", "diplomat");

        /** The key of this upgrade in the tech tree and the country's level table. */
        public String key() {
            return name().replace("_", "").toLowerCase(Locale.ROOT);
        }

        /** The built-in type of a key, or null for a scenario upgrade. Case and underscores are ignored. */
        public static UpgradeType forKey(String key) {
            if (key == null) return null;
            String norm = key.replace("_", "").toLowerCase(Locale.ROOT);
            for (UpgradeType type : values()) {
                if (type.key().equals(norm)) return type;
            }
            return null;
        }
    }

    /** One row of the buildings list. */
    public static final class Entry {
        /** The built-in type, or null for a scenario upgrade. */
        public UpgradeType type;
        /** The key in the tech tree's upgrade table. */
        public String key;
        /** The technology that unlocks it is researched (or none is needed). */
        public boolean done;
        /** The player's current level. */
        public long progress;
        /** The buy button of the row. */
        public LabeledButton buyButton;
        /** The pause button, for upgrades that produce something (a production entry or a built-in line); else null. */
        public LabeledButton pauseButton;

        public Entry(UpgradeType type, String key) {
            this.type = type;
            this.key = key;
        }
    }

    /** The buy action of a scenario upgrade: its key is what is bought. */
    public static final class UpgradeItem {
        public final String selection;

        public UpgradeItem(String selection) {
            this.selection = selection;
        }
    }

    /** The centre of a technology node on screen. */
    public static final class NodePoint extends Vector2 {
        public NodePoint(float x, float y) {
            super(x, y);
        }
    }

    public static final Color categoryFill = new Color(0.84f, 0.78f, 0.66f, 1f);

    public Listener listener;
    public ActionListener actionListener;

    public Tab currentTab = Tab.BUILDINGS;
    public Category category = Category.ECONOMY;
    public final ArrayList<Entry> entries = new ArrayList<>();

    /** Bounds of the category tabs (tutorial targets tab_eco, tab_mil, tab_infra, tab_proj). */
    public final Rectangle ecoTab = new Rectangle();
    public final Rectangle milTab = new Rectangle();
    public final Rectangle infraTab = new Rectangle();
    public final Rectangle projTab = new Rectangle();

    /** Scroll of the buildings list in pixels, 0 to maxScroll. */
    public float scroll;
    public float maxScroll;

    /** The tech tree view: pan in pixels from the centre, and zoom. */
    public float panX;
    public float panY;
    public float zoom = 1f;
    public Technology selectedTech;
    /** The epoch whose technologies the tree shows (0 to 4), chosen on the row of epoch tiles as in the upgrades editor. */
    public int selectedEpoch;
    /** Bounds of the epoch tiles above the tree (tutorial targets epoch_0 ... epoch_4). */
    public final Rectangle[] epochTabs = {new Rectangle(), new Rectangle(), new Rectangle(), new Rectangle(), new Rectangle()};

    public LabeledButton treeButton;
    public LabeledButton closeButton;
    public LabeledButton researchButton;
    public final LabeledButton[] categoryButtons = new LabeledButton[4];

    /** The menu is shown and its slide in has finished. */
    public boolean open;
    /** The screen size the panel was last placed for. */
    public int layoutWidth = -1;
    public int layoutHeight = -1;

    // Touch state: where the last press or drag was, and whether it moved.
    public boolean pressed;
    public boolean dragged;
    public int lastTouchX;
    public int lastTouchY;

    public CGSUpgradesMenu(Listener listener) {
        this.listener = listener;
        this.visible = false;
        Color fill = categoryFill;
        Color text = Ui.textColor;
        treeButton = new LabeledButton(0, 0, 1, 1, "", fill, text, new Runnable() {
            @Override
            public void run() {
                setTab(currentTab == Tab.BUILDINGS ? Tab.TECH_TREE : Tab.BUILDINGS);
                if (currentTab == Tab.TECH_TREE) TutorialManager.getInstance().onPlayerAction(TutorialStep.StepType.CLICK_UI, "upg_tree_btn");
            }
        });
        closeButton = new LabeledButton(0, 0, 1, 1, "X", Ui.closeColor, Color.WHITE, new Runnable() {
            @Override
            public void run() {
                setVisible(false);
                TutorialManager.getInstance().onPlayerAction(TutorialStep.StepType.CLICK_UI, "upg_close_btn");
            }
        });
        categoryButtons[0] = new LabeledButton(0, 0, 1, 1, MenuScreen.text(Category.ECONOMY.textKey, Category.ECONOMY.fallback), fill, text, new EconomyCategoryAction(this));
        categoryButtons[1] = new LabeledButton(0, 0, 1, 1, MenuScreen.text(Category.INFRASTRUCTURE.textKey, Category.INFRASTRUCTURE.fallback), fill, text, new InfrastructureCategoryAction(this));
        categoryButtons[2] = new LabeledButton(0, 0, 1, 1, MenuScreen.text(Category.PROJECTS.textKey, Category.PROJECTS.fallback), fill, text, new ProjectsCategoryAction(this));
        categoryButtons[3] = new LabeledButton(0, 0, 1, 1, MenuScreen.text(Category.MILITARY.textKey, Category.MILITARY.fallback), fill, text, new MilitaryCategoryAction(this));
        researchButton = new LabeledButton(0, 0, 1, 1, LanguageManager.getString("ingame_btn_research"), Ui.enabledColor, Color.WHITE, new Runnable() {
            @Override
            public void run() {
                toggleResearch(selectedTech);
            }
        });
    }

    // ── Tabs and categories ──

    /** Switches between the buildings list and the tech tree. */
    public void setTab(Tab tab) {
        if (tab == null) return;
        boolean opened = tab == Tab.TECH_TREE && currentTab != Tab.TECH_TREE;
        currentTab = tab;
        refresh((int) scroll);
        if (opened) showEpoch(selectedEpoch);
    }

    /** Shows the buildings of a category, from the top of the list. */
    public void selectCategory(Category category) {
        if (category == null) return;
        this.category = category;
        currentTab = Tab.BUILDINGS;
        refresh(0);
        TutorialManager.getInstance().onPlayerAction(TutorialStep.StepType.CLICK_UI, category.tabId);
    }

    /** Shows the technologies of an epoch, their ring centred in the tree area at zoom 1, none selected. */
    public void showEpoch(int epoch) {
        selectedEpoch = Math.max(0, Math.min(UpgradesEditorScreen.EPOCH_NAMES.length - 1, epoch));
        selectedTech = null;
        zoom = 1f;
        panX = -treeWidth() / 2f;
        panY = Ui.dp(40);
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible && !this.visible) refresh((int) scroll);
        super.setVisible(visible);
    }

    /** Shows or hides the menu at once, without the slide in from the screen edge. */
    public void setVisibleFlag(boolean visible) {
        if (visible && !this.visible) refresh((int) scroll);
        this.moving = false;
        this.visible = visible;
    }

    /** Height of the visible part of the buildings list. */
    public int getViewHeight() {
        return Math.max(0, posY + height - Ui.dp(8) - listTop());
    }

    // ── Layout ──

    public final int treeWidth() {
        return currentTab == Tab.TECH_TREE ? Ui.dp(320) : 0;
    }

    /** Top of the list: header 44, gap 10, category row 36, gap 10, gap 10 (design units). */
    public final int listTop() {
        return posY + Ui.dp(44) + Ui.dp(10) + Ui.dp(36) + Ui.dp(10) + Ui.dp(10);
    }

    /**
     * Rebuilds the rows of the current category and places the panel and its buttons; the list
     * scroll is set to the given offset (clamped).
     */
    public void refresh(int scrollTo) {
        int sw = Ui.screenWidth;
        int sh = Ui.screenHeight;
        layoutWidth = sw;
        layoutHeight = sh;
        int top = MenuScreen.topBarHeight() + MenuScreen.armyBarHeight() + Ui.dp(6);
        // Ends over the economy sub-row (40 high, 6 above the tab bar), which stays tappable.
        int bottom = sh - MenuScreen.tabBarHeight() - Ui.dp(6) - Ui.dp(40) - Ui.dp(6);
        int w = currentTab == Tab.TECH_TREE ? Math.min(sw - Ui.dp(16), Ui.dp(960)) : Math.min(sw - Ui.dp(16), Ui.dp(560));
        int h = Math.max(Ui.dp(200), bottom - top);
        int x = (sw - w) / 2;
        // Plain field writes: the children are rebuilt below with absolute positions.
        this.posX = x;
        this.posY = top;
        this.width = w;
        this.height = h;

        ArrayList list = this.children;
        list.clear();
        int header = Ui.dp(44);
        treeButton.label = currentTab == Tab.BUILDINGS ? MenuScreen.text("upgrades_tech_tree", "Tree") : MenuScreen.text("upgrades_buildings", "Back");
        MenuScreen.place(treeButton, x + Ui.dp(3) + Ui.dp(8), MathUtil.centerInRow(44, Ui.dp(28), 2, Ui.dp(3) + top), Ui.dp(70), Ui.dp(28));
        int close = Ui.dp(28);
        MenuScreen.place(closeButton, MathUtil.alignEnd(3, x + w - treeWidth(), close) - Ui.dp(8), MathUtil.centerInRow(44, close, 2, Ui.dp(3) + top), close, close);
        list.add(treeButton);
        list.add(closeButton);

        entries.clear();
        if (currentTab == Tab.BUILDINGS) {
            int rowY = top + header + Ui.dp(10);
            int tabW = (w - Ui.dp(16) - Ui.dp(6) * 3) / 4;
            Rectangle[] bounds = {ecoTab, infraTab, projTab, milTab};
            for (int i = 0; i < 4; i++) {
                LabeledButton button = categoryButtons[i];
                MenuScreen.place(button, x + Ui.dp(8) + i * (tabW + Ui.dp(6)), rowY, tabW, Ui.dp(36));
                bounds[i].set(button.posX, button.posY, button.width, button.height);
                list.add(button);
            }
            buildEntries(list);
            for (Rectangle r : epochTabs) r.set(0, 0, 0, 0);
        } else {
            MenuScreen.place(researchButton, x + w - Ui.dp(320) + Ui.dp(16), top + h - Ui.dp(56), Ui.dp(320) - Ui.dp(32), Ui.dp(40));
            list.add(researchButton);
            for (Rectangle r : new Rectangle[] {ecoTab, infraTab, projTab, milTab}) r.set(0, 0, 0, 0);
            // The epoch tiles, 32 wide and 12 apart, centred over the tree area below the header.
            int tile = Ui.dp(32);
            int startX = x + (w - treeWidth() - (tile * epochTabs.length + Ui.dp(12) * (epochTabs.length - 1))) / 2;
            for (int i = 0; i < epochTabs.length; i++) epochTabs[i].set(startX + i * (tile + Ui.dp(12)), top + header + Ui.dp(4), tile, tile);
        }
        int rows = entries.size();
        maxScroll = Math.max(0, rows * (Ui.dp(86) + Ui.dp(10)) - getViewHeight());
        scroll = MathUtil.clamp(scrollTo, 0f, maxScroll);
        placeRows();
    }

    /** The upgrade table of the game, or the default one before a game has set it. */
    public static TechTree techTree() {
        GameManager gm = GameManager.getInstance();
        if (gm != null && gm.techTree != null) return gm.techTree;
        return TechTree.createDefaults();
    }

    /** Fills {@link #entries} with the current category: built-in upgrades first, then scenario ones. */
    public final void buildEntries(ArrayList list) {
        Map<String, TechTree.Upgrade> table = techTree().upgrades;
        ArrayList<String> keys = new ArrayList<>();
        for (UpgradeType type : UpgradeType.values()) {
            TechTree.Upgrade upgrade = table.get(type.key());
            if (upgrade != null && category.key.equalsIgnoreCase(upgrade.category)) keys.add(type.key());
        }
        ArrayList<String> custom = new ArrayList<>();
        for (Map.Entry<String, TechTree.Upgrade> e : table.entrySet()) {
            if (UpgradeType.forKey(e.getKey()) == null && e.getValue() != null && category.key.equalsIgnoreCase(e.getValue().category)) {
                custom.add(e.getKey());
            }
        }
        custom.sort(null);
        keys.addAll(custom);
        Color fill = Ui.enabledColor;
        for (String key : keys) {
            UpgradeType type = UpgradeType.forKey(key);
            Entry entry = new Entry(type, key);
            Runnable buy = type != null ? new UpgradeTypeSelectAction(this, type) : new UpgradeItemSelectAction(this, new UpgradeItem(key));
            entry.buyButton = new LabeledButton(0, 0, Ui.dp(90), Ui.dp(32), MenuScreen.text("upgrades_buy", "Buy"), fill, Color.WHITE, buy);
            list.add(entry.buyButton);
            TechTree.Upgrade upgrade = table.get(key);
            if (upgrade != null && (upgrade.production != null && !upgrade.production.isEmpty() || UpgradeType.PAUSABLE.contains(key))) {
                final UpgradeType pausedType = type;
                final String pausedKey = type == null ? key : null;
                entry.pauseButton = new LabeledButton(0, 0, Ui.dp(32), Ui.dp(32), null, new Color(0.84f, 0.78f, 0.66f, 1f), Ui.textColor, new Runnable() {
                    @Override
                    public void run() {
                        if (actionListener != null) actionListener.perform(new ToggleProductionPauseAction(0, pausedType, pausedKey));
                    }
                });
                list.add(entry.pauseButton);
            }
            entries.add(entry);
        }
    }

    /** Moves the row buttons with the scroll; rows outside the list view are hidden. */
    public final void placeRows() {
        int listX = posX + Ui.dp(8);
        int listW = width - Ui.dp(16);
        int listY = listTop();
        int viewBottom = listY + getViewHeight();
        int btnW = Ui.dp(90);
        int btnH = Ui.dp(32);
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            int y = MathUtil.rowStart(10, Ui.dp(86), i, listY) - (int) scroll;
            boolean shown = y >= listY - Ui.dp(2) && y + Ui.dp(86) <= viewBottom + Ui.dp(2);
            MenuScreen.place(entry.buyButton, listX + listW - btnW - Ui.dp(8), y + Ui.dp(86) - btnH - Ui.dp(8), btnW, btnH);
            entry.buyButton.visible = shown;
            if (entry.pauseButton != null) {
                MenuScreen.place(entry.pauseButton, entry.buyButton.posX - Ui.dp(40), entry.buyButton.posY, Ui.dp(32), btnH);
                entry.pauseButton.visible = shown;
            }
        }
    }

    // ── Tech tree ──

    public static List<Technology> technologies() {
        GameManager gm = GameManager.getInstance();
        if (gm != null && gm.techTree != null && gm.techTree.technologies != null && !gm.techTree.technologies.isEmpty()) {
            return gm.techTree.technologies;
        }
        return Technology.ALL_TECHNOLOGIES;
    }

    /** Where a technology's node is drawn: at its radius and angle (degrees, counter-clockwise) around the centre. */
    public NodePoint nodePosition(Technology tech, float centerX, float centerY, float zoom) {
        double angle = Math.toRadians(tech.theta);
        float radius = tech.r * treeUnit() * zoom;
        return new NodePoint(centerX + (float) Math.cos(angle) * radius, centerY - (float) Math.sin(angle) * radius);
    }

    /**
     * Pixels per unit of a technology's radius: the ring of the selected epoch fits the tree area
     * (left of the detail pane, below the epoch tiles) at zoom 1, as in the upgrades editor.
     */
    public final float treeUnit() {
        int maxR = 0;
        for (Technology tech : technologies()) {
            if (tech.epoch == selectedEpoch) maxR = Math.max(maxR, Math.abs(tech.r));
        }
        float room = Math.min((width - treeWidth()) / 2f - Ui.dp(50), (height - Ui.dp(84)) / 2f - Ui.dp(28));
        return maxR > 0 && room > 0 ? room / maxR : Ui.scaled(1);
    }

    /** The tree is centred on the panel (the detail pane lies over its right part; showEpoch pans it to the free area). */
    public final float treeCenterX() {
        return posX + width / 2f + panX;
    }

    public final float treeCenterY() {
        return posY + height / 2f + panY;
    }

    /** The technology of the shown epoch whose node contains the point (the nearest where nodes overlap), or null. */
    public final Technology techAt(int x, int y) {
        float w = Ui.dp(90) * zoom;
        float h = Ui.dp(45) * zoom;
        Technology hit = null;
        float best = Float.MAX_VALUE;
        for (Technology tech : technologies()) {
            if (tech.epoch != selectedEpoch) continue;
            NodePoint p = nodePosition(tech, treeCenterX(), treeCenterY(), zoom);
            float distance = Math.abs(x - p.x) + Math.abs(y - p.y);
            if (Math.abs(x - p.x) <= w / 2f && Math.abs(y - p.y) <= h / 2f && distance < best) {
                hit = tech;
                best = distance;
            }
        }
        return hit;
    }

    public static Country player() {
        GameManager gm = GameManager.getInstance();
        return gm != null ? (Country) gm.playerCountry : null;
    }

    /**
     * The queue takes the technology (as ResearchTechAction does): its prerequisites and its
     * branch (virtual parent) are researched or queued, and it is open to the player in this year.
     */
    public static boolean canResearch(Technology tech, Country country) {
        if (tech == null || country == null || country.hasTech(tech.id)) return false;
        for (String pre : tech.prerequisites) {
            if (!country.hasTech(pre) && !country.isTechQueued(pre)) return false;
        }
        Technology parent = Technology.getVirtualParent(tech);
        if (parent != null && !country.hasTech(parent.id) && !country.isTechQueued(parent.id)) return false;
        GameManager gm = GameManager.getInstance();
        int year = gm != null ? gm.startYear + gm.gameDays / 365 : 0;
        return tech.isAvailable(country.getTag(), year);
    }

    /** Queues the technology for research, or takes it out of the queue. */
    public final void toggleResearch(Technology tech) {
        Country country = player();
        if (tech == null || country == null || actionListener == null) return;
        boolean queued = country.researchQueue != null && country.researchQueue.contains(tech.id);
        if (!queued && !canResearch(tech, country)) return;
        actionListener.perform(new ResearchTechAction(0, country.getName(), tech.id, !queued));
        if (!queued) TutorialManager.getInstance().onPlayerAction(TutorialStep.StepType.CLICK_UI, tech.id);
    }

    // ── Input ──

    @Override
    public boolean touchDown2(int x, int y) {
        if (!this.visible) return false;
        pressed = contains2(x, y);
        dragged = false;
        lastTouchX = x;
        lastTouchY = y;
        boolean child = super.touchDown2(x, y);
        return child || pressed;
    }

    /** Follows a drag: scrolls the list, or pans the tree. */
    @Override
    public boolean isInside(int x, int y) {
        if (!this.visible || !pressed) return false;
        int dx = x - lastTouchX;
        int dy = y - lastTouchY;
        if (Math.abs(dx) + Math.abs(dy) > Ui.dp(4)) dragged = true;
        lastTouchX = x;
        lastTouchY = y;
        if (!dragged) return true;
        // A drag is not a press of the button under it.
        if (pressedChild != null) {
            pressedChild.disabled = false;
            pressedChild = null;
        }
        if (currentTab == Tab.BUILDINGS) {
            scroll = MathUtil.clamp(scroll - dy, 0f, maxScroll);
            placeRows();
        } else {
            panX += dx;
            panY += dy;
        }
        return true;
    }

    @Override
    public boolean touchUp2(int x, int y) {
        if (!pressed) return super.touchUp2(x, y);
        pressed = false;
        if (super.touchUp2(x, y)) return true;
        if (!dragged && currentTab == Tab.TECH_TREE && x < posX + width - treeWidth()) {
            for (int i = 0; i < epochTabs.length; i++) {
                if (!epochTabs[i].contains(x, y)) continue;
                showEpoch(i);
                TutorialManager.getInstance().onPlayerAction(TutorialStep.StepType.CLICK_UI, "epoch_" + i);
                return true;
            }
            Technology tech = techAt(x, y);
            if (tech != null) selectedTech = tech;
        }
        return contains2(x, y);
    }

    /** Mouse wheel over the menu: scrolls the list or zooms the tree. */
    @Override
    public boolean tick(float amount) {
        if (!this.visible || !contains2(ScenarioHost.input.getX(), ScenarioHost.input.getY())) return false;
        if (currentTab == Tab.BUILDINGS) {
            scroll = MathUtil.clamp(scroll + amount * Ui.dp(60), 0f, maxScroll);
            placeRows();
        } else {
            zoom = MathUtil.clamp(zoom * (1f - amount * 0.1f), 0.4f, 2.5f);
        }
        return true;
    }

    // ── Frame ──

    @Override
    public void update(float delta) {
        super.update(delta);
        if (!this.visible) {
            open = false;
            return;
        }
        open = this.visible && !this.moving;
        if (Ui.screenWidth != layoutWidth || Ui.screenHeight != layoutHeight) refresh((int) scroll);
        Country country = player();
        for (Entry entry : entries) {
            entry.progress = country != null ? country.getUpgradeLevel(entry.key) : 0;
            String tech = Technology.getGatingTech(entry.type != null ? entry.type.name() : entry.key);
            entry.done = tech == null || (country != null && country.hasTech(tech));
            entry.buyButton.grayscale = !entry.done;
            if (entry.pauseButton != null) {
                boolean paused = country != null && country.isProductionPaused(entry.key);
                entry.pauseButton.setIconIndex(paused ? GameImages.playClicker : GameImages.pauseClicker);
            }
        }
        if (currentTab == Tab.TECH_TREE) {
            boolean queued = selectedTech != null && country != null && country.researchQueue != null && country.researchQueue.contains(selectedTech.id);
            researchButton.visible = selectedTech != null && (queued || canResearch(selectedTech, country));
            researchButton.label = queued ? MenuScreen.text("research_dequeue", "Remove from queue") : LanguageManager.getString("ingame_btn_research");
        }
        // The buttons are in the order of Category: economy, infrastructure, projects, military.
        for (int i = 0; i < 4; i++) {
            categoryButtons[i].fillColor = Category.values()[i] == category ? Ui.accentColor : categoryFill;
            categoryButtons[i].textColor = Category.values()[i] == category ? Color.WHITE : Ui.textColor;
        }
    }

    @Override
    public void draw(SpriteBatch batch) {
        if (!this.visible) return;
        Ui.drawBox(posX, posY, width, height, Ui.dp(2), STYLE, Ui.borderColor, batch);
        String title = currentTab == Tab.BUILDINGS ? MenuScreen.text(category.textKey, category.fallback) : MenuScreen.text("upgrades_tech_tree", "Technologies");
        Ui.glyphLayout.setText(Ui.font, title);
        Ui.drawText(batch, title, posX + (width - treeWidth()) / 2f - Ui.glyphLayout.width / 2f,
                MathUtil.centerInRow(44, (int) Ui.glyphLayout.height, 2, Ui.dp(3) + posY), Ui.titleColor);
        if (currentTab == Tab.BUILDINGS) drawRows(batch);
        else drawTree(batch);
        for (Object o : children) {
            Widget widget = (Widget) o;
            if (widget != null && widget.visible) widget.draw(batch, 0, 0);
        }
        batch.setColor(Color.WHITE);
    }

    public final void drawRows(SpriteBatch batch) {
        Country country = player();
        int listX = posX + Ui.dp(8);
        int listW = width - Ui.dp(16);
        int rowH = Ui.dp(86);
        for (Entry entry : entries) {
            if (!entry.buyButton.visible) continue;
            int y = entry.buyButton.posY + entry.buyButton.height + Ui.dp(8) - rowH;
            Ui.drawBox(listX, y, listW, rowH, Ui.dp(1), entry.done ? Ui.rowColor : Ui.oddRowColor, Ui.dividerColor, batch);
            int icon = Ui.dp(40);
            batch.setColor(entry.done ? Color.WHITE : Color.GRAY);
            ImageManager.getImage(entry.type != null ? iconOf(entry.type) : GameImages.resourceGeneric)
                    .drawScaled(batch, listX + Ui.dp(10), y + (rowH - icon) / 2, icon, icon);
            batch.setColor(Color.WHITE);
            int textX = listX + Ui.dp(20) + icon;
            int textW = entry.buyButton.posX - textX - Ui.dp(8) - (entry.pauseButton != null ? Ui.dp(40) : 0);
            Ui.drawText(batch, Ui.ellipsize(Ui.font, displayName(entry), textW), textX, y + Ui.dp(10), Ui.titleColor);
            Ui.drawText(batch, MenuScreen.text("upgrades_level", "Level") + " " + entry.progress, textX, y + Ui.dp(34), Ui.textColor);
            String line;
            if (!entry.done) {
                Technology tech = Technology.getById(Technology.getGatingTech(entry.type != null ? entry.type.name() : entry.key));
                String techName = tech != null ? LanguageManager.getString(tech.nameKey) : "?";
                line = MenuScreen.text("upgrades_requires", "Requires") + ": " + techName;
            } else {
                line = country != null ? costText(country, entry.key) : "";
            }
            Ui.drawText(batch, Ui.ellipsize(Ui.font, line, textW), textX, y + Ui.dp(58), entry.done ? Ui.valueColor : Ui.dangerColor);
        }
    }

    /** The image of a built-in upgrade (read when drawn, after the images are loaded). */
    public static int iconOf(UpgradeType type) {
        switch (type) {
            case CLICK_POWER: return GameImages.iconGold;
            case AUTO_INCOME: return GameImages.menuMoney;
            case FINANCE: return GameImages.iconWallet;
            case TAX_OFFICE: return GameImages.menuPayments;
            case TRADE_POST: return GameImages.iconHandshake;
            case IRON_MINE: return GameImages.iconIron;
            case COAL_MINE: return GameImages.iconCoal;
            case OIL_WELL: return GameImages.iconOil;
            case SAWMILL: return GameImages.buildingSawmill;
            case RUBBER_PLANTATION: return GameImages.iconRubber;
            case ALUMINUM_MINE: return GameImages.resourceGeneric;
            case URANIUM_MINE: return GameImages.resourceUranium;
            case COPPER_MINE: return GameImages.resourceGeneric;
            case STEEL_MILL: return GameImages.buildingWorkshop;
            case OIL_REFINERY: return GameImages.resourceOil;
            case MUNITIONS_FACTORY: return GameImages.buildingWeapons;
            case PARTS_WORKSHOP: return GameImages.buildingWorkshop;
            case RAILROAD: return GameImages.menuTrain;
            case UNIVERSITY: return GameImages.materialScience;
            case LIGHT_INDUSTRY: return GameImages.buildingWorkshop;
            case ELECTRONICS_PLANT: return GameImages.materialScience;
            case AUTO_PLANT: return GameImages.menuCar;
            case MECH_BARRACKS: return GameImages.iconTank;
            case BARRACKS: return GameImages.iconInfantry;
            case WEAPONS_FACTORY: return GameImages.buildingWeapons;
            case ARTILLERY_FACTORY: return GameImages.buildingArtillery;
            case TANK_FACTORY: return GameImages.buildingTank;
            case AIRCRAFT_FACTORY: return GameImages.menuRocket;
            case NAVAL_SHIPYARD: return GameImages.mapShipHexagon;
            case NUCLEAR_REACTOR: return GameImages.buildingNuclear;
            case SPACE_CENTER: return GameImages.buildingRocketPad;
            case FORTIFICATION: return GameImages.buildingFortification;
            case DIPLOMAT: return GameImages.iconHandshake;
            default: return GameImages.resourceGeneric;
        }
    }

    /** The localized name of a row: "upgrade_" + key when the bundle has it, else the key in words. */
    public static String displayName(Entry entry) {
        String textKey = "upgrade_" + entry.key;
        if (LanguageManager.hasKey(textKey)) return LanguageManager.getString(textKey);
        String words = entry.type != null ? entry.type.name().replace('_', ' ') : entry.key.replace('_', ' ');
        StringBuilder out = new StringBuilder(words.length());
        boolean start = true;
        for (char c : words.toCharArray()) {
            out.append(start ? Character.toUpperCase(c) : Character.toLowerCase(c));
            start = c == ' ';
        }
        return out.toString();
    }

    /** The next level's price: gold (with the game's cost multiplier) and the resources it takes. */
    public static String costText(Country country, String key) {
        ResourceCost cost = country.getResourceCostForUpgrade(key);
        if (cost == null) return "";
        StringBuilder out = new StringBuilder();
        out.append(Ui.formatNumber((long) (PlayerState.getCostMultiplier() * cost.gold))).append(' ').append(MenuScreen.text("resource_gold", "gold"));
        appendCost(out, cost.iron, "iron");
        appendCost(out, cost.coal, "coal");
        appendCost(out, cost.oil, "oil");
        appendCost(out, cost.timber, "wood");
        appendCost(out, cost.rubber, "rubber");
        appendCost(out, cost.aluminum, "aluminum");
        appendCost(out, cost.uranium, "uranium");
        appendCost(out, cost.copper, "copper");
        appendCost(out, cost.steel, "steel");
        appendCost(out, cost.fuel, "fuel");
        appendCost(out, cost.ammo, "ammo");
        appendCost(out, cost.mechParts, "mechParts");
        appendCost(out, cost.electronics, "electronics");
        appendCost(out, cost.consumerGoods, "consumergoods");
        appendCost(out, cost.trucks, "trucks");
        if (cost.extraResources != null) {
            for (Map.Entry<String, Long> e : cost.extraResources.entrySet()) {
                if (e.getValue() != null) appendCost(out, e.getValue(), e.getKey());
            }
        }
        return out.toString();
    }

    public static void appendCost(StringBuilder out, long amount, String resource) {
        if (amount <= 0) return;
        out.append(", ").append(Ui.formatNumber(amount)).append(' ').append(MenuScreen.text("resource_" + resource.toLowerCase(Locale.ROOT), resource));
    }

    public final void drawTree(SpriteBatch batch) {
        Country country = player();
        List<Technology> techs = technologies();
        float cx = treeCenterX();
        float cy = treeCenterY();
        float nodeW = Ui.dp(90) * zoom;
        float nodeH = Ui.dp(45) * zoom;
        int left = posX + Ui.dp(4);
        int right = posX + width - treeWidth() - Ui.dp(4);
        int top = posY + Ui.dp(44) + Ui.dp(40);
        int bottom = posY + height - Ui.dp(4);
        for (int i = 0; i < epochTabs.length; i++) {
            Rectangle tile = epochTabs[i];
            boolean on = i == selectedEpoch;
            Ui.drawBox(tile.x, tile.y, tile.width, tile.height, Ui.dp(2), on ? Ui.accentColor : categoryFill, Ui.borderColor, batch);
            Ui.drawCenteredText(batch, UpgradesEditorScreen.EPOCH_NAMES[i], tile.x + tile.width / 2f, tile.y + tile.height / 2f, on ? Color.WHITE : Ui.textColor);
        }
        // Links to the prerequisites of the same epoch first, so the nodes cover them.
        batch.setColor(0.4f, 0.35f, 0.3f, 0.8f);
        for (Technology tech : techs) {
            if (tech.epoch != selectedEpoch) continue;
            NodePoint p = nodePosition(tech, cx, cy, zoom);
            for (String pre : tech.prerequisites) {
                Technology parent = Technology.getById(pre);
                if (parent == null || parent.epoch != selectedEpoch) continue;
                NodePoint q = nodePosition(parent, cx, cy, zoom);
                drawLink(batch, q.x, q.y, p.x, p.y, left, top, right, bottom);
            }
        }
        for (Technology tech : techs) {
            if (tech.epoch != selectedEpoch) continue;
            NodePoint p = nodePosition(tech, cx, cy, zoom);
            int x = (int) (p.x - nodeW / 2f);
            int y = (int) (p.y - nodeH / 2f);
            if (x < left || y < top || x + nodeW > right || y + nodeH > bottom) continue;
            boolean done = country != null && country.hasTech(tech.id);
            boolean queued = country != null && country.researchQueue != null && country.researchQueue.contains(tech.id);
            Color fill = done ? new Color(0.55f, 0.75f, 0.45f, 1f)
                    : queued ? new Color(0.55f, 0.70f, 0.90f, 1f)
                    : canResearch(tech, country) ? Ui.rowColor : new Color(0.70f, 0.68f, 0.64f, 1f);
            Ui.drawBox(x, y, (int) nodeW, (int) nodeH, tech == selectedTech ? Ui.dp(3) : Ui.dp(1), fill, Technology.getBranchColor(tech.branch), batch);
            int icon = (int) Math.min(nodeH - Ui.dp(8), Ui.dp(24) * zoom);
            batch.setColor(Color.WHITE);
            ImageManager.getImage(Technology.getTechnologyIcon(tech)).drawScaled(batch, x + Ui.dp(4), y + ((int) nodeH - icon) / 2, icon, icon);
            if (zoom >= 0.7f) {
                String name = Ui.ellipsize(Ui.font, LanguageManager.getString(tech.nameKey), (int) nodeW - icon - Ui.dp(10));
                Ui.drawText(batch, name, x + icon + Ui.dp(6), y + (int) nodeH / 2f - Ui.dp(8), Ui.textColor);
            }
        }
        drawDetails(batch, country);
    }

    /** A straight link between two node centres, skipped when an end lies outside the tree area. */
    public static void drawLink(SpriteBatch batch, float x1, float y1, float x2, float y2, int left, int top, int right, int bottom) {
        if (Math.min(x1, x2) < left || Math.max(x1, x2) > right || Math.min(y1, y2) < top || Math.max(y1, y2) > bottom) return;
        float dx = x2 - x1;
        float dy = y2 - y1;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        if (length < 1f) return;
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
        com.badlogic.gdx.graphics.Texture pixel = ImageManager.getImage(GameImages.pixel).getTexture();
        batch.draw(pixel, x1, y1 - 1f, 0f, 1f, length, 2f, 1f, 1f, angle, 0, 0, 1, 1, false, false);
    }

    /** The pane at the right of the tree: name, description, cost and state of the selected technology. */
    public final void drawDetails(SpriteBatch batch, Country country) {
        int paneX = posX + width - treeWidth();
        int paneW = treeWidth();
        Ui.drawBox(paneX, posY + Ui.dp(4), paneW - Ui.dp(4), height - Ui.dp(8), Ui.dp(1), Ui.listBg, Ui.dividerColor, batch);
        Technology tech = selectedTech;
        int x = paneX + Ui.dp(16);
        int w = paneW - Ui.dp(32);
        if (tech == null) {
            Ui.drawText(batch, Ui.wrapText(Ui.font, MenuScreen.text("upgrades_pick_tech", "Pick a technology on the tree."), w), x, posY + Ui.dp(20), Ui.mutedColor);
            return;
        }
        Ui.drawText(batch, Ui.ellipsize(Ui.font, LanguageManager.getString(tech.nameKey), w), x, posY + Ui.dp(20), Ui.titleColor);
        String description = tech.descriptionKey != null ? LanguageManager.getString(tech.descriptionKey) : "";
        Ui.drawText(batch, Ui.wrapText(Ui.font, description, w), x, posY + Ui.dp(50), Ui.textColor);
        String state;
        if (country != null && country.hasTech(tech.id)) {
            state = MenuScreen.text("research_done", "Researched");
        } else {
            float cost = Technology.getEffectiveScienceCost(tech, country);
            state = MenuScreen.text("research_cost", "Science") + ": " + Ui.formatNumber((long) cost);
            if (country != null && country.researchQueue != null && country.researchQueue.contains(tech.id)) {
                state += " (" + MenuScreen.text("research_queued", "queued") + " #" + (country.researchQueue.indexOf(tech.id) + 1) + ")";
            }
        }
        Ui.drawText(batch, state, x, posY + height - Ui.dp(90), Ui.valueColor);
    }
}
