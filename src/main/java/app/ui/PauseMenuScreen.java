/*
 * A modal pause menu panel. The constructor lays out, top-down, a margin, title, separator, four
 * stacked buttons and a decoration row, keeps those offsets for drawing, and builds the child
 * widgets. Becoming visible parks the panel above the screen, and each update slides it toward a
 * vertically centered target. While visible it takes every touch, fires the topmost child under
 * the finger on press, and draws a full-screen dim, the panel, a dot pattern, the title and the
 * separator before the children.
 */
package app.ui;

import app.assets.GameImages;
import app.assets.ImageManager;
import app.util.MathUtil;
import app.util.LayoutUtil;
import app.war.GameContext;
import app.war.GameScreen;
import app.war.Ui;
import app.widget.LabeledButton;
import app.widget.TextureActor;
import app.widget.Widget;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import game.country.LanguageManager;

import java.util.ArrayList;

/**
 * Pause menu — animated panel that slides from the top of the screen.
 * Auto-sized to fit its buttons, centered on the screen.
 */
public final class PauseMenuScreen extends UiWidget {

    public static final Color TITLE_COLOR    = Ui.accentColor;
    public static final Color PANEL_COLOR    = new Color(0.60f, 0.55f, 0.50f, 0.35f);
    public static final Color OVERLAY_COLOR  = new Color(0, 0, 0, 0.45f);
    public static final Color PATTERN_COLOR  = new Color(0.75f, 0.70f, 0.63f, 0.35f);

    // Listeners
    public final GameScreen.MenuListener    menuListener;
    public final GameScreen.SaveListener    saveListener;
    public final GameScreen.OptionsListener optionsListener;
    public final GameContext game;

    // Animation
    public float currentY;
    /**
     * Top edge where the slide ends, computed once in the constructor so the panel is centered
     * vertically.
     */
    public final float targetY;
    public boolean sliding;

    // Layout (cached from constructor for draw based on relative coords)
    public final int bounds_margin, bounds_titleY, bounds_firstBtnTopY, bounds_saveBtnTopY,
            bounds_optionsBtnTopY, bounds_mainMenuBtnTopY, bounds_y;

    public PauseMenuScreen(GameContext gameActivity, GameScreen.MenuListener menuListener,
                           GameScreen.SaveListener saveListener,
                           GameScreen.OptionsListener optionsListener) {
        this.game = gameActivity;
        this.menuListener = menuListener;
        this.saveListener = saveListener;
        this.optionsListener = optionsListener;
        animated = false;

        int w = Ui.screenWidth, h = Ui.screenHeight;
        int padX = Ui.scale(32);
        int btnH = Ui.scale(60);
        int btnGap = Ui.scale(24);
        int titleH = Ui.scale(52);
        int separatorH = Ui.scale(3);
        int deco = Ui.scale(24);
        int decoGap = Ui.scale(18);
        int flagH = Ui.scale(44);

        // Panel width comes from MathUtil.percentCapped with 60 percent of the screen width and a
        // scaled 380; buttons span the panel width minus padding on both sides.
        int panelW = MathUtil.percentCapped(60, w, Ui.scale(380));
        int innerW = panelW - padX * 2;

        // Title sits below the margin; the separator is drawn at titleY
        int yPos = padX;
        // Every yPos is an offset from the panel top. Assuming Ui.scale returns its argument:
        // title band ends at 32+52=84 (titleY), buttons start at 111, 195, 279 and 363,
        // afterButtons is 447 and totalH is 447+44+16=507.
        yPos += titleH;
        final int titleY = yPos;
        yPos += separatorH + btnGap;

        final int firstBtnTopY = yPos;
        yPos += btnH + btnGap;

        final int saveBtnTopY = yPos;
        yPos += btnH + btnGap;

        final int optionsBtnTopY = yPos;
        yPos += btnH + btnGap;

        final int mainMenuBtnTopY = yPos;
        yPos += btnH + btnGap;

        final int afterButtons = yPos;
        final int totalH = afterButtons + flagH + padX / 2;

        int panelX = w / 2 - panelW / 2;
        // With h=1080 and totalH=507 the target is 540-253=287; the start sits the whole panel
        // height plus 50 above the top edge.
        targetY = h / 2 - totalH / 2;
        currentY = -totalH - 50;

        this.bounds_margin = padX;
        this.bounds_titleY = titleY;
        this.bounds_firstBtnTopY = firstBtnTopY;
        this.bounds_saveBtnTopY = saveBtnTopY;
        this.bounds_optionsBtnTopY = optionsBtnTopY;
        this.bounds_mainMenuBtnTopY = mainMenuBtnTopY;
        this.bounds_y = afterButtons;

        ArrayList<Widget> widgets = new ArrayList<>();
        // Resume, options and main menu send DispatchAction codes 0, 1 and 2; the save/load button
        // uses ShowResearchScreen instead.
        LabeledButton resumeButton = new LabeledButton(padX, firstBtnTopY, innerW, btnH,
                LanguageManager.getString("pause_resume"), Ui.highlightColor, Color.WHITE,
                new DispatchAction(this, 0));
        resumeButton.iconIndex = GameImages.menuPlay;
        widgets.add(resumeButton);
        String loadText = LanguageManager.getString("menu_save_load");
        // A missing key is detected as null or as the key echoed back, and falls back to English
        // text.
        if (loadText == null || loadText.equals("menu_save_load")) loadText = "Save / Load";
        loadText = loadText.toUpperCase();
        LabeledButton saveLoadButton = new LabeledButton(padX, saveBtnTopY, innerW, btnH,
                loadText, Ui.buttonColor, TITLE_COLOR,
                new ShowResearchScreen(this));
        saveLoadButton.iconIndex = GameImages.menuSettings;
        widgets.add(saveLoadButton);
        LabeledButton optionsButton = new LabeledButton(padX, optionsBtnTopY, innerW, btnH,
                LanguageManager.getString("pause_options"), Ui.buttonColor, TITLE_COLOR,
                new DispatchAction(this, 1));
        optionsButton.iconIndex = GameImages.menuSettings;
        widgets.add(optionsButton);
        LabeledButton mainMenuButton = new LabeledButton(padX, mainMenuBtnTopY, innerW, btnH,
                LanguageManager.getString("pause_main_menu"), Ui.buttonColor, TITLE_COLOR,
                new DispatchAction(this, 2));
        mainMenuButton.iconIndex = GameImages.menuHome;
        widgets.add(mainMenuButton);

        // Bottom decorations: shield | combat indicator | castle
        int buffX = panelW / 2;
        // Three icons and two gaps form one block centered on the panel's middle; with deco 24 and
        // gap 18 the block is 108 wide and starts at panelW/2 - 54.
        int decorBlockW = deco * 3 + decoGap * 2;
        int decorStartX = buffX - decorBlockW / 2;
        int decorY = LayoutUtil.rowY(flagH, deco, 2, afterButtons);

        widgets.add(new TextureActor(decorStartX, decorY, deco, deco, GameImages.decoShield, PANEL_COLOR, 0));
        widgets.add(new CombatIndicatorButton(decorStartX + deco + decoGap, decorY, deco, deco, false, true, 2));
        widgets.add(new TextureActor(MathUtil.stepOffset(deco, decoGap, 2, decorStartX), decorY, deco, deco, GameImages.decoCastle, PANEL_COLOR, 0));

        setBoundsChildren(panelX, (int) currentY, panelW, totalH, widgets, false, true);
        setVisible(false);
    }

    /**
     * Reports every point as inside, whatever the panel's bounds.
     */
    @Override public boolean contains2(int tx, int ty) { return true; }

    @Override
    public boolean touchDown2(int sx, int sy) {
        // Only a hidden menu lets touches pass through.
        if (!visible) return false;
        // Releases a child still held from an earlier touch before hit-testing the new one.
        if (pressedChild != null) { pressedChild.disabled = false; pressedChild = null; }
        // Scans last to first, so the child drawn on top wins where children overlap; only visible
        // children with resizable set are tested, and edges count as inside.
        for (int i = children.size() - 1; i >= 0; i--) {
            Widget c = children.get(i);
            if (!c.visible || !c.resizable) continue;
            if (sx >= c.posX && sx <= c.posX + c.width && sy >= c.posY && sy <= c.posY + c.height) {
                // The child's action runs at once on press, not on release; it stays disabled
                // while held and touchUp only releases it.
                c.disabled = true;
                pressedChild = c;
                c.act();
                return true;
            }
        }
        // A touch that misses every child is still consumed.
        return true;
    }

    @Override
    public boolean touchUp2(int sx, int sy) {
        if (pressedChild != null) { pressedChild.disabled = false; pressedChild = null; }
        return true;
    }

    @Override
    public void draw(SpriteBatch batch) {
        if (!visible) return;
        final int x = posX, y = posY, w = width, h = height;

        // Dim the whole screen behind the panel
        batch.setColor(OVERLAY_COLOR);
        ImageManager.getImage(GameImages.pixel).draw(batch, 0, 0, Ui.screenWidth, Ui.screenHeight);
        batch.setColor(Color.WHITE);

        Ui.drawPanel(batch, x, y, w, h);

        int pad = Ui.scale(8);
        int ix = x + pad, iy = y + pad;
        int iw = w - pad * 2, ih = h - pad * 2;

        // Pattern dots
        batch.setColor(PATTERN_COLOR);
        int gap = Ui.scale(14);
        int dotSize = Ui.scale(2);
        // Dots are placed every 14 scaled pixels inside an 8-pixel inset, starting one gap in from
        // its corner.
        for (int px = gap; px < iw; px += gap)
            for (int py = gap; py < ih; py += gap)
                ImageManager.getImage(GameImages.pixel).draw(batch, ix + px, iy + py, dotSize, dotSize);

        // Title
        batch.setColor(Color.WHITE);
        // The title is centered in the title band, whose scaled 52 height repeats the
        // constructor's titleH.
        Ui.drawTitle(batch, LanguageManager.getString("pause_title"),
                x + w / 2, y + bounds_margin + Ui.scale(52) / 2, TITLE_COLOR);

        // Separator
        int sepW = w / 3;
        int sepX = x + w / 2 - sepW / 2;
        batch.setColor(Ui.highlightColor);
        // The separator is a third of the panel width, centered, at the bounds_titleY offset,
        // filling the scaled 3 pixels the layout reserved.
        ImageManager.getImage(GameImages.pixel).draw(batch, sepX, y + bounds_titleY, sepW, Ui.scale(3));
        batch.setColor(Color.WHITE);

        // Children
        for (Widget c : children) {
            if (c == null || !c.visible) continue;
            c.draw(batch, 0, 0);
        }
    }

    @Override
    public void setVisible(boolean visible) {
        // Only a hidden-to-visible change restarts the slide from above the screen; showing an
        // already visible menu keeps its position.
        if (visible && !this.visible) {
            currentY = -height - 50;
            setPosY((int) currentY);
            sliding = true;
        } else if (!visible) {
            sliding = false;
        }
        super.setVisible(visible);
    }

    /** The menu stack's per-frame step: the slide-in, then the children. */
    @Override
    public void update(float delta) {
        updateSlide(delta);
    }

    public void updateSlide(float delta) {
        if (!visible) return;
        if (sliding) {
            // MathUtil.approach moves currentY toward targetY with rate 12 and the frame delta;
            // within one pixel it snaps to the target and the slide stops.
            currentY = MathUtil.approach(targetY, currentY, 12f, delta, currentY);
            if (Math.abs(targetY - currentY) < 1) { currentY = targetY; sliding = false; }
            setPosY((int) currentY);
        }
        // Children update on every visible frame, also after the slide has finished.
        super.update(delta);
    }
}
