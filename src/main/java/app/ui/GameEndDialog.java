/*
 * Modal end-of-game panel. Once shown, it slides in from off screen at negative Y to the vertical
 * center of the screen. It offers four buttons (continue, choose a new country, observe the world,
 * main menu) above a decorative row of three icons. The constructor computes every offset once and
 * hands the children to setBoundsChildren. draw paints the dimming, panel, dot pattern, title and
 * underline, then the children on top. setVisible(true) restarts the slide, and updateAnimation
 * must then be called each frame to move it.
 */
package app.ui;

import app.war.NewCountryCallback;
import app.war.ObserveCallback;
import app.war.MainMenuCallback;
import app.war.ResumeCallback;
import app.war.Ui;

import app.assets.GameImages;
import app.assets.ImageManager;
import app.util.LayoutUtil;
import app.util.MathUtil;
import app.widget.LabeledButton;
import app.widget.TextureActor;
import app.widget.Widget;
import game.country.LanguageManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.ArrayList;

public final class GameEndDialog extends UiWidget {
    /**
     * Picks the drawn title: VICTORY when true, DEFEAT otherwise. It is read on every draw, so it
     * can be set before or after showing.
     */
    public boolean victory;
    public final ResumeCallback resumeListener;
    public final NewCountryCallback newCountryListener;
    public final ObserveCallback observeListener;
    public final MainMenuCallback mainMenuListener;

    public static final Color titleColor = Ui.titleColor;
    /**
     * buttonX is the outer padding and also serves as the top margin of the title. All Y values
     * here are offsets from the panel's own posY.
     */
    public final int buttonX, titleBarY;
    public final int resumeButtonY, newCountryButtonY, observeButtonY, mainMenuButtonY;
    public final int iconRowY;
    public float currentY;
    public boolean sliding;
    /**
     * Resting Y that centers the panel: screenH / 2 - totalH / 2, computed with integer division
     * before widening to float.
     */
    public final float targetY;
    public static final Color iconBackground = new Color(0.6f, 0.55f, 0.5f, 0.35f);
    public static final Color dimColor = new Color(0f, 0f, 0f, 0.45f);
    public static final Color barColor = new Color(0.75f, 0.7f, 0.63f, 0.35f);

    public GameEndDialog(ResumeCallback resumeListener, NewCountryCallback newCountryListener,
                         ObserveCallback observeListener, MainMenuCallback mainMenuListener) {
        this.victory = false;
        this.resumeListener = resumeListener;
        this.newCountryListener = newCountryListener;
        this.observeListener = observeListener;
        this.mainMenuListener = mainMenuListener;

        animated = false;

        int screenW = Ui.screenWidth;
        int screenH = Ui.screenHeight;
        // Every size passes through Ui.dp so the layout scales with screen density. titleH and
        // lineH must stay equal to the literal dp(52) and dp(3) used in draw.
        int pad = Ui.dp(32), btnH = Ui.dp(60), btnGap = Ui.dp(24), titleH = Ui.dp(52), lineH = Ui.dp(3), iconSize = Ui.dp(24), iconGap = Ui.dp(18);
        int iconRowGap = Ui.dp(44);

        int dialogW = MathUtil.fitWidth(60, screenW, Ui.dp(450));
        int btnW = dialogW - pad * 2;

        // Vertical layout: title, underline, four buttons, icon row
        this.buttonX = pad;
        // At a dp factor of 1: titleBarY = 52 + 32 = 84, and resumeButtonY = 84 + 3 + 24 = 111.
        // Each later button adds btnStep 84, giving 195, 279 and 363, and iconRowY = 447.
        this.titleBarY = titleH + buttonX;
        this.resumeButtonY = lineH + btnGap + titleBarY;
        int btnStep = btnGap + btnH;
        this.newCountryButtonY = resumeButtonY + btnStep;
        this.observeButtonY = newCountryButtonY + btnStep;
        this.mainMenuButtonY = observeButtonY + btnStep;
        this.iconRowY = mainMenuButtonY + btnStep;
        // Adds half the padding plus the icon row and its gap. With the numbers above, totalH = 16
        // + 447 + 44 = 507.
        int totalH = buttonX / 2 + (iconRowY + iconRowGap);
        int halfDialogW = dialogW / 2;
        int panelX = screenW / 2 - halfDialogW;
        this.targetY = screenH / 2 - totalH / 2;
        // Starts the panel its own height plus 50 below zero, so its far edge is 50 units off
        // screen before the slide begins.
        currentY = -totalH - 50f;

        ArrayList<Widget> children = new ArrayList<>();
        String resumeText = LanguageManager.getString("pause_resume") != null ? LanguageManager.getString("pause_resume") : "CONTINUE";
        Color resumeBtnColor = Ui.buttonColorA;
        Color resumeIconColor = Color.WHITE;
        // Each button gets a dispatcher holding this dialog and a fixed index, 0 to 3 in the order
        // continue, new country, observe, main menu.
        CallbackDispatcher resumeAction = new CallbackDispatcher(this, 0);
        LabeledButton resumeBtn = new LabeledButton(buttonX, resumeButtonY, btnW, btnH, resumeText, resumeBtnColor, resumeIconColor, resumeAction);
        resumeBtn.iconIndex = GameImages.menuPlay;
        children.add(resumeBtn);
        String newCountryText = LanguageManager.getString("menu_new_country") != null ? LanguageManager.getString("menu_new_country") : "CHOOSE NEW COUNTRY";
        Color newCountryBtnColor = Ui.accentColor;
        Color newCountryIconColor = Color.WHITE;
        CallbackDispatcher newCountryAction = new CallbackDispatcher(this, 1);
        LabeledButton newCountryBtn = new LabeledButton(buttonX, newCountryButtonY, btnW, btnH, newCountryText, newCountryBtnColor, newCountryIconColor, newCountryAction);
        newCountryBtn.iconIndex = GameImages.iconHandshake;
        children.add(newCountryBtn);
        String observeText = LanguageManager.getString("menu_observe_world") != null ? LanguageManager.getString("menu_observe_world") : "OBSERVE WORLD";
        Color observeBtnColor = Ui.buttonColorB;
        CallbackDispatcher observeAction = new CallbackDispatcher(this, 2);
        Color observeIconColor = titleColor;
        LabeledButton observeBtn = new LabeledButton(buttonX, observeButtonY, btnW, btnH, observeText, observeBtnColor, observeIconColor, observeAction);
        observeBtn.iconIndex = GameImages.navMap;
        children.add(observeBtn);
        String mainMenuText = LanguageManager.getString("pause_main_menu") != null ? LanguageManager.getString("pause_main_menu") : "MAIN MENU";
        CallbackDispatcher mainMenuAction = new CallbackDispatcher(this, 3);
        LabeledButton mainMenuBtn = new LabeledButton(buttonX, mainMenuButtonY, btnW, btnH, mainMenuText, observeBtnColor, observeIconColor, mainMenuAction);
        mainMenuBtn.iconIndex = GameImages.menuHome;
        children.add(mainMenuBtn);

        // Row of three decorative icons centered under the buttons
        int iconStartX = halfDialogW - (iconGap * 2 + iconSize * 3) / 2;
        int iconY = LayoutUtil.rowY(iconRowGap, iconSize, 2, iconRowY);
        TextureActor iconShield = new TextureActor(iconStartX, iconY, iconSize, iconSize, GameImages.decoShield, iconBackground, 0);
        children.add(iconShield);
        CombatIndicatorButton iconCountry = new CombatIndicatorButton(iconStartX + iconSize + iconGap, iconY, iconSize, iconSize, false, true, 0);
        children.add(iconCountry);
        int iconCastleX = MathUtil.columnX(iconSize, iconGap, 2, iconStartX);
        TextureActor iconCastle = new TextureActor(iconCastleX, iconY, iconSize, iconSize, GameImages.decoCastle, iconBackground, 0);
        children.add(iconCastle);

        setBoundsChildren(panelX, (int) currentY, dialogW, totalH, children, false, true);
        setVisible(false);
    }

    @Override
    public boolean touchDown2(int x, int y) {
        // When hidden, returns false so touches reach whatever lies beneath.
        if (!visible) return false;
        super.touchDown2(x, y);
        // Returns true even when no child handled the touch, so nothing underneath gets input
        // while the dialog is shown. contains2 extends this to the whole screen.
        return true;
    }

    @Override
    public void draw(SpriteBatch batch) {
        if (!visible) return;
        int x = posX;
        int y = posY;
        int w = width;
        int h = height;
        batch.setColor(dimColor);
        // Stretches the one-pixel image over the full screen with the translucent black tint to
        // dim the game behind the dialog.
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, 0, 0, Ui.screenWidth, Ui.screenHeight);
        batch.setColor(Color.WHITE);
        Ui.drawPanel(batch, x, y, w, h);
        int innerPad = Ui.dp(8);
        int patternX = x + innerPad;
        int patternY = y + innerPad;
        int patternW = w - innerPad * 2;
        int patternH = h - innerPad * 2;
        // Dotted background pattern inside the panel
        batch.setColor(barColor);
        int step = Ui.dp(14);
        int dotSize = Ui.dp(2);
        // Starting at step and stopping before the inner width and height keeps every dot off the
        // inset border. Each dot is a dp(2) square placed every dp(14).
        for (int px = step; px < patternW; px += step) {
            for (int py = step; py < patternH; py += step) {
                ImageManager.getImage(GameImages.pixel).drawScaled(batch, patternX + px, patternY + py, dotSize, dotSize);
            }
        }
        batch.setColor(Color.WHITE);
        String title = victory ? "V I C T O R Y" : "D E F E A T";
        int titleCenterX = w / 2 + x;
        int titleTop = buttonX + y;
        // Centers the title vertically within the title band, which starts one padding below the
        // panel's edge.
        Ui.drawTextCentered(batch, title, titleCenterX, Ui.dp(52) / 2 + titleTop, titleColor);
        int lineW = w / 3;
        int lineX = titleCenterX - lineW / 2;
        batch.setColor(Ui.accentColor);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, lineX, titleBarY + y, lineW, Ui.dp(3));
        batch.setColor(Color.WHITE);
        for (Widget w2 : (ArrayList<Widget>) children) {
            // Children are drawn with zero offset after the background, pattern and title, so they
            // appear above them.
            if (w2 != null && w2.visible) w2.draw(batch, 0, 0);
        }
    }

    @Override
    public boolean contains2(int x, int y) {
        // Treats every point as inside, which, together with touchDown2, makes the dialog modal
        // over the whole screen.
        return true;
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible && !this.visible) {
            // The panel resets off screen only when going from hidden to shown. Calling
            // setVisible(true) while already visible leaves any slide in progress or finished
            // untouched.
            setPosY((int) (currentY = -height - 50f));
            sliding = true;
        } else if (!visible) {
            sliding = false;
        }
        super.setVisible(visible);
    }

    public void updateAnimation(float delta) {
        if (!visible) return;
        if (sliding) {
            currentY = MathUtil.approach(targetY, currentY, 12f, delta, currentY);
            // Snaps to targetY within one unit so the slide ends exactly at center and sliding
            // turns off. Later frames then only run update.
            if (Math.abs(targetY - currentY) < 1f) {
                currentY = targetY;
                sliding = false;
            }
            setPosY((int) currentY);
        }
        // Runs the base update on every visible frame, even after the slide has ended. Nothing
        // here runs while hidden.
        update(delta);
    }
}
