/*
 * Turns main-menu pointer events into state on the MainMenuScreen: hover flags, pressed-button
 * indices, scroll position and velocity, and screen changes. The notice dialog is checked before
 * the link-confirm dialog, and while either is open each handler consumes the event and affects
 * nothing else. Outside dialogs, touchDown chooses between the play, settings and link buttons and
 * a tap-or-scroll gesture. touchDragged turns that gesture into a scroll after an 8 dp move, and
 * touchUp finishes whichever one is active. Button-panel hit tests add scrollY to the pointer Y,
 * turning screen Y into content Y.
 */
package app.war;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

import app.assets.GameImages;
import app.core.ScenarioHost;
import com.badlogic.gdx.InputAdapter;
import game.country.GameSettings;
import service.SaveManager;
import app.audio.SoundManager;
import ui.ButtonPanel;
import widget.MenuButton;

/**
 * メインメニュー画面の入力処理。
 *
 * お知らせダイアログ・リンク確認ダイアログが表示中の場合はその操作のみを受け付ける。
 * それ以外ではプレイ／設定ボタン、リンクボタン、ボタンパネルのタップとスクロールを扱う。
 */
public final class MenuInputHandler extends InputAdapter {

    // ドラッグ開始時の Y 座標
    public float touchStartY;
    public final MainMenuScreen screen;
    // タップとして扱う途中かどうか（一定距離動くとスクロールに切り替わる）
    public boolean tapPending = false;

    public MenuInputHandler(MainMenuScreen screen) {
        this.screen = screen;
    }

    /**
     * Recomputes hover flags from the pointer position. Dialog buttons use inclusive right and
     * bottom edges, and the menu buttons use exclusive ones. It returns true only while a dialog
     * is open, so in the normal menu the move is left unconsumed.
     */
    @Override
    public final boolean mouseMoved(int x, int y) {
        MainMenuScreen menu = screen;
        if (menu.noticeOpen) {
            // Hover is reset to -1 first, so moving off the OK box clears it.
            menu.noticeHover = -1;
            int okX = menu.noticeOkX;
            if (x >= okX && x <= okX + menu.noticeOkW) {
                int okY = menu.noticeOkY;
                if (y >= okY && y <= okY + menu.noticeOkH) {
                    menu.noticeHover = 0;
                }
            }
            return true;
        }
        if (menu.linkDialogOpen) {
            menu.linkDialogHover = -1;
            int openX = menu.openButtonX;
            if (x >= openX && x <= openX + menu.dialogButtonW) {
                int openY = menu.openButtonY;
                if (y >= openY && y <= openY + menu.dialogButtonH) {
                    menu.linkDialogHover = 0;
                    return true;
                }
            }
            int cancelX = menu.cancelButtonX;
            if (x >= cancelX && x <= cancelX + menu.dialogButtonW) {
                int cancelY = menu.cancelButtonY;
                if (y >= cancelY && y <= cancelY + menu.dialogButtonH) {
                    menu.linkDialogHover = 1;
                }
            }
            return true;
        }
        ScenarioHost.graphics.getWidth();
        ScenarioHost.graphics.getHeight();

        int playX = menu.playX;
        int playY = menu.playY;
        int playSize = menu.playSize;
        menu.playHovered = x >= playX && x < playX + playSize && y >= playY && y < playY + playSize;

        int settingsX = menu.settingsX;
        int settingsY = menu.settingsY;
        int settingsSize = menu.settingsSize;
        menu.settingsHovered = x >= settingsX && x < settingsX + settingsSize
                && y >= settingsY && y < settingsY + settingsSize;

        for (MainMenuScreen.LinkButton link : menu.links) {
            link.hovered = x >= link.x && x < link.x + link.size && y >= link.y && y < link.y + link.size;
        }

        ButtonPanel panel = menu.buttonPanel;
        if (panel != null) {
            ArrayList buttons = panel.buttons;
            if (buttons != null) {
                for (MenuButton button : (ArrayList<MenuButton>) buttons) {
                    if (button != null && button.visible) {
                        boolean hovered;
                        if (x >= button.x && x < button.x + button.width) {
                            // ボタンパネルはスクロール量を加えた座標で判定する
                            int panelY = (int) menu.scrollY + y;
                            // With scrollY 120 and pointer y 300, the button is tested at content
                            // y 420.
                            hovered = panelY >= button.y && panelY < button.y + button.height;
                        } else {
                            hovered = false;
                        }
                        button.hovered = hovered;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public final boolean scrolled(float amountX, float amountY) {
        MainMenuScreen menu = screen;
        float maxScroll = menu.maxScroll;
        // Without scrollable content the wheel event is left unconsumed. Each notch moves 30
        // units: from scrollY 50, amountY 1 gives 80, clamped to maxScroll if that is smaller,
        // such as 60. Zeroing scrollVelocity discards the drag velocity that touchDragged set.
        if (maxScroll > 0.0F) {
            menu.scrollY = Math.max(0.0F, Math.min(maxScroll, menu.scrollY += amountY * 30.0F));
            menu.scrollVelocity = 0.0F;
            return true;
        }
        return false;
    }

    @Override
    public final boolean touchDown(int x, int y, int pointer, int button) {
        MainMenuScreen menu = screen;
        // Dialogs only record which button was pressed here. The action runs in touchUp, and only
        // when the release lands on the same button.
        if (menu.noticeOpen) {
            // 表示直後 0.4 秒間は操作を受け付けない
            if (!(menu.noticeTime < 0.4F)) {
                int okX = menu.noticeOkX;
                if (x >= okX && x <= okX + menu.noticeOkW) {
                    int okY = menu.noticeOkY;
                    if (y >= okY && y <= okY + menu.noticeOkH) {
                        menu.noticePressed = 0;
                    }
                }
            }
            return true;
        }
        if (menu.linkDialogOpen) {
            // The link dialog has the same 0.4 s guard, timed from the linkDialogTime reset made
            // when the dialog opens.
            if (!(menu.linkDialogTime < 0.4F)) {
                int openX = menu.openButtonX;
                if (x >= openX && x <= openX + menu.dialogButtonW) {
                    int openY = menu.openButtonY;
                    if (y >= openY && y <= openY + menu.dialogButtonH) {
                        menu.linkDialogPressed = 0;
                        return true;
                    }
                }
                int cancelX = menu.cancelButtonX;
                if (x >= cancelX && x <= cancelX + menu.dialogButtonW) {
                    int cancelY = menu.cancelButtonY;
                    if (y >= cancelY && y <= cancelY + menu.dialogButtonH) {
                        menu.linkDialogPressed = 1;
                    }
                }
            }
            return true;
        }

        int playX = menu.playX;
        if (x >= playX && x < playX + menu.playSize) {
            int playY = menu.playY;
            if (y >= playY && y < playY + menu.playSize) {
                GameContext game = menu.game;
                // Builds the game screen field by field: it resets camera, drag and fade state and
                // attaches the batch and save data. Then it loads resources and sets the
                // projection before handing the screen to replaceScreen.
                GameScreen gameScreen = new GameScreen();
                gameScreen.backgroundIndex = 0;
                gameScreen.nextBackgroundIndex = 1;
                gameScreen.fadeProgress = 0.0F;
                gameScreen.fadeTimer = 0.0F;
                gameScreen.fading = false;
                gameScreen.cameraX = 0.0F;
                gameScreen.cameraY = 0.0F;
                gameScreen.selectedIndex = -1;
                gameScreen.dragStartX = 0.0F;
                gameScreen.dragStartY = 0.0F;
                gameScreen.velocityX = 0.0F;
                gameScreen.velocityY = 0.0F;
                gameScreen.dragging = false;
                gameScreen.activePointer = -1;
                gameScreen.game = game;
                gameScreen.batch = game.batch;
                gameScreen.backgroundImages = new int[]{
                        GameImages.background1, GameImages.background2, GameImages.background3,
                        GameImages.background4, GameImages.background5};
                // 背景を 5 枚からランダムに選び、次の背景はその次の番号にする
                gameScreen.nextBackgroundIndex = ((gameScreen.backgroundIndex = (int) (Math.random() * 5)) + 1) % 5;
                gameScreen.saveData = SaveManager.getInstance().data;
                gameScreen.loadResources();
                gameScreen.updateProjection();
                game.replaceScreen(gameScreen);
                return true;
            }
        }

        int settingsX = menu.settingsX;
        if (x >= settingsX && x < settingsX + menu.settingsSize) {
            int settingsY = menu.settingsY;
            if (y >= settingsY && y < settingsY + menu.settingsSize) {
                GameContext game = menu.game;
                game.replaceScreen(new SettingsScreen(game));
                return true;
            }
        }

        for (MainMenuScreen.LinkButton link : menu.links) {
            int linkX = link.x;
            if (x >= linkX && x < linkX + link.size) {
                int linkY = link.y;
                if (y >= linkY && y < linkY + link.size) {
                    // リンク確認ダイアログを開く
                    menu.selectedLink = link;
                    menu.linkDialogOpen = true;
                    // Resetting linkDialogTime restarts the 0.4 s guard, so a quick release of the
                    // same tap is ignored by the dialog.
                    menu.linkDialogTime = 0.0F;
                    menu.linkDialogPressed = -1;
                    menu.linkDialogHover = -1;
                    SoundManager.getInstance().play(SoundManager.SoundEffect.SCREEN_TRANSITION);
                    menu.linkDialogItems.clear();
                    return true;
                }
            }
        }

        // Any other touch starts a possible tap. touchStartY anchors the drag distance, and
        // scrollStart anchors the scroll offset that touchDragged builds on.
        touchStartY = y;
        tapPending = true;
        menu.scrollDragging = false;
        ButtonPanel panel = menu.buttonPanel;
        // The panel receives the press in content coordinates, and only when it is active.
        boolean handled = panel != null && panel.active ? panel.touchDown(x, (int) menu.scrollY + y) : false;
        menu.scrollStart = menu.scrollY;
        menu.scrollVelocity = 0.0F;
        // A touch the panel did not handle is still claimed when the menu can scroll and the touch
        // falls inside the scroll area, so a drag there can scroll.
        if (!handled) {
            if (!(menu.maxScroll > 0.0F)) {
                return false;
            }
            int areaX = menu.scrollAreaX;
            if (x < areaX || x > areaX + menu.scrollAreaW) {
                return false;
            }
            int areaY = menu.scrollAreaY;
            if (y < areaY || y > areaY + menu.scrollAreaH) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final boolean touchDragged(int x, int y, int pointer) {
        // Dragging also updates hover flags, as a mouse move would.
        mouseMoved(x, y);
        MainMenuScreen menu = screen;
        if (menu.maxScroll > 0.0F) {
            float delta = touchStartY - y;
            // Once the finger moves more than 8 dp, the gesture stops being a tap for the rest of
            // this touch.
            if (tapPending && Math.abs(delta) > Ui.dp(8)) {
                tapPending = false;
                ButtonPanel panel = menu.buttonPanel;
                if (panel != null) {
                    // 画面外の座標で離したことにして押下状態を解除する
                    panel.touchUp(-999, -999);
                }
                menu.scrollDragging = true;
            }
            if (menu.scrollDragging) {
                float previous = menu.scrollY;
                // From scrollStart 100, touchStartY 500 and y 460, delta is 40 and scrollY becomes
                // 140 before clamping to [0, maxScroll]. Velocity is the clamped change divided by
                // the frame's delta time.
                float target = menu.scrollY = menu.scrollStart + delta;
                menu.scrollVelocity = ((menu.scrollY = Math.max(0.0F, Math.min(menu.maxScroll, target))) - previous)
                        / ScenarioHost.graphics.getDeltaTime();
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean touchUp(int x, int y, int pointer, int button) {
        MainMenuScreen menu = screen;
        SoundManager.SoundEffect click = SoundManager.SoundEffect.BUTTON_CLICK;
        if (menu.noticeOpen) {
            if (!(menu.noticeTime < 0.4F)) {
                // The notice closes only when OK was both pressed and released inside its box.
                // Accepting sets noticeAccepted and saves the settings, and noticePressed is
                // cleared on every release after the guard.
                if (menu.noticePressed == 0) {
                    int okX = menu.noticeOkX;
                    if (x >= okX && x <= okX + menu.noticeOkW) {
                        int okY = menu.noticeOkY;
                        if (y >= okY && y <= okY + menu.noticeOkH) {
                            SoundManager.getInstance().play(click);
                            menu.noticeOpen = false;
                            GameSettings settings = GameSettings.getInstance();
                            settings.noticeAccepted = true;
                            settings.save();
                        }
                    }
                }
                menu.noticePressed = -1;
            }
            return true;
        }
        if (menu.linkDialogOpen) {
            if (!(menu.linkDialogTime < 0.4F)) {
                int pressed = menu.linkDialogPressed;
                if (pressed != -1) {
                    // 指を離した位置のボタン（0: 開く, 1: キャンセル, -1: なし）
                    int released;
                    int openX = menu.openButtonX;
                    int openY = menu.openButtonY;
                    int cancelX = menu.cancelButtonX;
                    int cancelY = menu.cancelButtonY;
                    if (x >= openX && x <= openX + menu.dialogButtonW
                            && y >= openY && y <= openY + menu.dialogButtonH) {
                        released = 0;
                    } else if (x >= cancelX && x <= cancelX + menu.dialogButtonW
                            && y >= cancelY && y <= cancelY + menu.dialogButtonH) {
                        released = 1;
                    } else {
                        released = -1;
                    }
                    // If the release is on a different button than the press, or outside both, the
                    // dialog stays open. A match on either button closes it.
                    if (released == pressed) {
                        SoundManager.getInstance().play(click);
                        if (released == 0) {
                            try {
                                String url = menu.selectedLink.url;
                                com.badlogic.gdx.backends.android.AndroidApplicationBase app = ScenarioHost.log;
                                Uri uri = Uri.parse(url);
                                try {
                                    // Opens the link with a VIEW intent through the Android
                                    // application. A missing handler is ignored, and other
                                    // exceptions are logged with the URL.
                                    app.startActivity(new Intent("android.intent.action.VIEW", uri));
                                } catch (ActivityNotFoundException e) {
                                    // 対応するアプリが無い場合は何もしない
                                }
                            } catch (Exception e) {
                                ScenarioHost.log.error("MainMenuScreen", "Failed to open URL: ".concat(menu.selectedLink.url), e);
                            }
                        }
                        menu.linkDialogOpen = false;
                        menu.selectedLink = null;
                    }
                }
                menu.linkDialogPressed = -1;
            }
            return true;
        }
        menu.scrollDragging = false;
        // A release that never became a scroll is passed to the active panel as a tap in content
        // coordinates, and the panel's result is returned. After a scroll, the panel's press is
        // cancelled with an off-screen release.
        if (tapPending) {
            tapPending = false;
            ButtonPanel panel = menu.buttonPanel;
            if (panel != null && panel.active) {
                return panel.touchUp(x, y + (int) menu.scrollY);
            }
        } else {
            ButtonPanel panel = menu.buttonPanel;
            if (panel != null) {
                panel.touchUp(-999, -999);
            }
        }
        return false;
    }
}
