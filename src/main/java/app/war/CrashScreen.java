/*
 * libGDX screen that shows an error report: a one-line summary, a scrollable trace, and Copy and
 * OK buttons. The constructors build the full report, the summary and a trace capped at 80 lines.
 * show creates the batch and a y-down camera and installs the input handlers. render lays
 * everything out again each frame and stores the button rectangles in fields, which the touch
 * handlers then hit-test. Copy puts the full report on the clipboard and shows a "copied" label
 * for two seconds. OK, Escape or Enter clear the crash flags on the game context and resume it.
 */
package app.war;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.assets.GameImages;
import app.assets.ImageManager;
import app.audio.SoundManager;
import app.core.ScenarioHost;
import game.country.LanguageManager;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.graphics.OrthographicCamera;
import app.util.MathUtil;
import app.util.LayoutUtil;

public final class CrashScreen extends ScreenAdapter {
  public SpriteBatch batch;
  public OrthographicCamera camera;
  public final GameContext screen;
  /**
   * The full text placed on the clipboard; it can be longer than what the trace area shows.
   */
  public final String report;
  public int panelX;
  public int topPad;
  public int panelWidth;
  public int panelHeight;
  public int copyBtnX;
  public int copyBtnY;
  public int copyBtnWidth;
  public int copyBtnHeight;
  public int okBtnX;
  public int okBtnY;
  public int okBtnWidth;
  public int okBtnHeight;
  public boolean copyPressed;
  public boolean okPressed;
  /**
   * Shown above the trace; render cuts it to 120 characters.
   */
  public final String summary;
  public final String traceText;
  /**
   * Pixels the trace is scrolled up, always clamped to the range 0 to maxScroll by the input
   * handlers.
   */
  public float scrollOffset;
  /**
   * Recomputed on every render from the wrapped trace height, so the scroll limit follows resizes.
   */
  public float maxScroll;
  /**
   * Seconds since show; drives the fade-in.
   */
  public float time;
  /**
   * Seconds left to show the "copied" label; it counts down in render.
   */
  public float copiedTimer;
  public boolean dragging;
  public int dragStartY;

  @Override
  public final void show() {
    this.batch = new SpriteBatch();
    (this.camera = new OrthographicCamera())
        .setToOrtho(true, ScenarioHost.graphics.getWidth(),
            ScenarioHost.graphics.getHeight());
    this.batch.setProjectionMatrix(this.camera.combined);
    this.time = 0.0F;
    this.scrollOffset = 0.0F;
    ScenarioHost.input.setInputProcessor(new InputAdapter() {
      // 111 = Escape, 66 = Enter, 31 = C, 129/130 = left/right Ctrl
      @Override public final boolean keyDown(final int keycode) {
        // Escape and Enter dismiss the screen. C copies only while either Ctrl key is held. Other
        // keys return false, so they are not consumed.
        if (keycode != 111 && keycode != 66) {
          if (keycode == 31
              && (ScenarioHost.input.isKeyPressed(129)
                  || ScenarioHost.input.isKeyPressed(130))) {
            CrashScreen.copyToClipboard(CrashScreen.this);
            return true;
          }
        } else {
          CrashScreen.dismiss(CrashScreen.this);
          return true;
        }
        return false;
      }

      @Override public final boolean scrolled(final float amountX, final float amountY) {
        final float scrollSpeed = 30.0f;
        // Each wheel unit moves the trace 30 pixels; for example, offset 100 with amountY 2 gives
        // 160 before clamping.
        CrashScreen.this.scrollOffset += amountY * scrollSpeed;
        CrashScreen.this.scrollOffset = Math.max(0.0f,
            Math.min(CrashScreen.this.scrollOffset, CrashScreen.this.maxScroll));
        return true;
      }

      @Override public final boolean touchDown(final int screenX, final int screenY, final int pointer, final int button) {
        // A press on a button only arms it, and the action fires on release inside the same
        // button, so sliding off cancels it. A press anywhere else starts a drag scroll.
        if (CrashScreen.hitTest(CrashScreen.this, screenX, screenY, CrashScreen.this.copyBtnX, CrashScreen.this.copyBtnY,
            CrashScreen.this.copyBtnWidth, CrashScreen.this.copyBtnHeight)) {
          CrashScreen.this.copyPressed = true;
        } else if (CrashScreen.hitTest(CrashScreen.this,
            screenX, screenY, CrashScreen.this.okBtnX, CrashScreen.this.okBtnY, CrashScreen.this.okBtnWidth,
            CrashScreen.this.okBtnHeight)) {
          CrashScreen.this.okPressed = true;
        } else {
          CrashScreen.this.dragging = true;
          CrashScreen.this.dragStartY = screenY;
        }
        return true;
      }

      @Override public final boolean touchUp(final int screenX, final int screenY, final int pointer, final int button) {
        if (CrashScreen.this.copyPressed && CrashScreen.hitTest(CrashScreen.this, screenX, screenY, CrashScreen.this.copyBtnX,
            CrashScreen.this.copyBtnY, CrashScreen.this.copyBtnWidth, CrashScreen.this.copyBtnHeight)) {
          CrashScreen.copyToClipboard(CrashScreen.this);
        } else if (CrashScreen.this.okPressed && CrashScreen.hitTest(CrashScreen.this,
            screenX, screenY, CrashScreen.this.okBtnX, CrashScreen.this.okBtnY, CrashScreen.this.okBtnWidth,
            CrashScreen.this.okBtnHeight)) {
          CrashScreen.dismiss(CrashScreen.this);
        }
        // The pressed and dragging states are cleared on every release, whether or not an action
        // fired.
        CrashScreen.this.copyPressed = (CrashScreen.this.okPressed = false);
        CrashScreen.this.dragging = false;
        return true;
      }

      @Override public final boolean touchDragged(final int screenX, final int screenY, final int pointer) {
        if (CrashScreen.this.dragging) {
          // The content follows the pointer: dragging down 15 pixels lowers the offset by 15.
          // dragStartY is updated on each event, so every delta covers only the latest movement.
          final float dragDelta = (float) (screenY - CrashScreen.this.dragStartY);
          CrashScreen.this.scrollOffset -= dragDelta;
          CrashScreen.this.scrollOffset = Math.max(0.0f,
              Math.min(CrashScreen.this.scrollOffset, CrashScreen.this.maxScroll));
          CrashScreen.this.dragStartY = screenY;
        }
        return true;
      }
    });
  }

  @Override
  public final void dispose() {
    // Setting the field to null means a second dispose call does not dispose the batch again.
    if (this.batch != null) {
      this.batch.dispose();
      this.batch = null;
    }
  }

  @Override
  public final void resize(final int width, final int height) {
    // A non-null camera means show has already run, so the batch exists as well.
    if (this.camera != null) {
      this.camera.setToOrtho(true, width, height);
      this.batch.setProjectionMatrix(this.camera.combined);
    }
  }

  @Override
  public final void render(final float delta) {
    this.time += delta;
    if (this.copiedTimer > 0.0f) {
      this.copiedTimer -= delta;
    }
    // 16384 = GL_COLOR_BUFFER_BIT
    ScenarioHost.gl.glClearColor(0.12f, 0.04f, 0.04f, 1.0f);
    ScenarioHost.gl.glClear(16384);
    // Until both fonts are loaded, only the clear runs, and the button rectangles keep their
    // previous values.
    if (ScreenMetrics.bodyFont == null || ScreenMetrics.smallFont == null) return;
    final int width = ScenarioHost.graphics.getWidth();
    final int height = ScenarioHost.graphics.getHeight();
    // Opacity rises linearly to 1 over the first 0.3 seconds; at 0.15 seconds it is 0.5.
    final float alpha = Math.min(1.0f, this.time / 0.3f);
    final float maxPanelWidth = 700.0f;
    this.panelWidth = MathUtil.clampSize(20, width, ScreenMetrics.scale((int) maxPanelWidth));
    this.panelHeight = height - ScreenMetrics.scale(40);
    this.panelX = (width - this.panelWidth) / 2;
    final int topPad = this.topPad = ScreenMetrics.scale(20);
    this.copyBtnWidth = ScreenMetrics.scale(140);
    this.copyBtnHeight = ScreenMetrics.scale(44);
    this.okBtnWidth = ScreenMetrics.scale(140);
    this.okBtnHeight = ScreenMetrics.scale(44);
    final int buttonGap = ScreenMetrics.scale(15);
    // The Copy and OK buttons are placed as one row whose width is both button widths plus the
    // gap.
    final int buttonsX = LayoutUtil.center(this.panelWidth,
        this.copyBtnWidth + buttonGap + this.okBtnWidth, 2, this.panelX);
    // The row sits scale(16) above the panel's bottom edge, which lies at topPad plus panelHeight.
    final int buttonsY = topPad + this.panelHeight - this.copyBtnHeight
        - ScreenMetrics.scale(16);
    this.copyBtnX = buttonsX;
    this.copyBtnY = buttonsY;
    this.okBtnX = this.copyBtnX + this.copyBtnWidth + buttonGap;
    this.okBtnY = buttonsY;
    final SpriteBatch batch = this.batch;
    batch.begin();
    batch.setColor(0.0f, 0.0f, 0.0f, 0.75f * alpha);
    ImageManager.getImage(GameImages.pixel).draw(batch, 0, 0, width, height);
    batch.setColor(1.0f, 1.0f, 1.0f, alpha);
    ScreenMetrics.drawPanel(batch, this.panelX, this.topPad, this.panelWidth, this.panelHeight);
    final int headerY = this.topPad + 5;
    final int headerHeight = ScreenMetrics.scale(38);
    batch.setColor(0.7f, 0.1f, 0.1f, 0.85f * alpha);
    ImageManager.getImage(GameImages.pixel).draw(batch,
        this.panelX + 5, headerY, this.panelWidth - 10, headerHeight);
    batch.setColor(com.badlogic.gdx.graphics.Color.WHITE);
    final Color titleColor = new Color(0.0f, 0.0f, 0.0f, alpha);
    if (ScreenMetrics.titleFont != null) {
      final com.badlogic.gdx.graphics.g2d.GlyphLayout titleLayout = ScreenMetrics.sharedLayout;
      titleLayout.setText(ScreenMetrics.titleFont, "CRITICAL ERROR");
      ScreenMetrics.drawTitleText(batch, "CRITICAL ERROR",
          LayoutUtil.center(this.panelWidth, (int) titleLayout.width, 2, this.panelX),
          LayoutUtil.center(headerHeight, (int) titleLayout.height, 2, headerY), titleColor);
    }
    final int summaryY = headerY + headerHeight + ScreenMetrics.scale(12);
    final int contentPad = ScreenMetrics.scale(16);
    final int bottomGap = ScreenMetrics.scale(10);
    final int contentX = this.panelX + contentPad;
    final int contentWidth = this.panelWidth - ScreenMetrics.scale(32);
    // The trace area ends bottomGap above the buttons.
    final int contentBottom = this.copyBtnY - bottomGap;
    final Color summaryColor = new Color(0.0f, 0.0f, 0.0f, alpha);

    final BitmapFont summaryFont = ScreenMetrics.bodyFont;
    String summaryLine;
    // A longer summary keeps 117 characters plus "...", so the drawn line is exactly 120
    // characters.
    if (this.summary.length() > 120) {
      summaryLine = this.summary.substring(0, 117) + "...";
    } else {
      summaryLine = this.summary;
    }
    final com.badlogic.gdx.graphics.g2d.GlyphLayout layout = ScreenMetrics.sharedLayout;
    // Wraps at the content width; 8 is libGDX's left alignment.
    layout.setText(summaryFont, summaryLine, summaryColor, (float) contentWidth, 8, true);
    final float summaryHeight = layout.height;
    summaryFont.setColor(summaryColor);
    summaryFont.draw(batch, layout, (float) contentX,
        summaryY);
    final int dividerY = summaryY + (int) summaryHeight + ScreenMetrics.scale(8);
    batch.setColor(0.6f, 0.2f, 0.2f, 0.5f *  alpha);
    ImageManager.getImage(GameImages.pixel).draw(batch,
        contentX, dividerY, contentWidth, 1);
    final int traceTop = MathUtil.nextRowY(batch,
        com.badlogic.gdx.graphics.Color.WHITE, 6, dividerY);
    // The trace area fills the space between the divider row and the gap above the buttons.
    final int traceHeight = contentBottom - traceTop;
    final BitmapFont traceFont = ScreenMetrics.smallFont;
    final Color traceColor = new Color(0.0f, 0.0f, 0.0f, alpha);
    final com.badlogic.gdx.graphics.g2d.GlyphLayout traceLayout = new com.badlogic.gdx.graphics.g2d.GlyphLayout();
    traceLayout.setText(traceFont, this.traceText, traceColor, (float) contentWidth, 8, true);
    final float traceTextHeight = traceLayout.height;
    // The scroll range is the overflow plus scale(10) of padding; for example, 900 pixels of text
    // in a 600-pixel box with padding 10 gives 310. Text a few pixels shorter than the box still
    // gets a small range.
    this.maxScroll = Math.max(0.0f,
        traceTextHeight - (float) traceHeight + ScreenMetrics.scale(10));
    final GL20 gl = ScenarioHost.gl;
    // 3089 = GL_SCISSOR_TEST, clips the trace to its box
    batch.flush();
    gl.glEnable(3089);
    // glScissor measures y from the bottom of the window, so the y-down bottom edge is converted
    // as height minus contentBottom.
    gl.glScissor(contentX,
        height - contentBottom, contentWidth, traceHeight);
    traceFont.setColor(traceColor);
    traceFont.draw(batch, this.traceText, (float) contentX,
        traceTop -  this.scrollOffset, (float) contentWidth, 8, true);
    batch.flush();
    gl.glDisable(3089);
    // The scrollbar appears only when the trace overflows and the box is taller than 20 pixels.
    if (this.maxScroll > 0.0f && traceHeight > 20) {
      final int barX = this.panelX + this.panelWidth - ScreenMetrics.scale(14);
      final int barWidth = ScreenMetrics.scale(4);
      // Thumb length follows the visible fraction, with a floor of scale(20); for example, a
      // 400-pixel box over 1600 pixels of text gives 100.
      final int thumbHeight = Math.max(ScreenMetrics.scale(20),
          (int) ((float) traceHeight / traceTextHeight * traceHeight));
      // The thumb travels from traceTop down to traceTop plus traceHeight minus thumbHeight as the
      // offset goes from 0 to maxScroll.
      final int thumbY = (int) (this.scrollOffset / this.maxScroll * (traceHeight - thumbHeight)) + traceTop;
      batch.setColor(0.2f, 0.15f, 0.1f, alpha * 0.3f);
      ImageManager.getImage(GameImages.pixel).draw(batch,
          barX, traceTop, barWidth, traceHeight);
      batch.setColor(0.7f, 0.3f, 0.2f, alpha * 0.7f);
      ImageManager.getImage(GameImages.pixel).draw(batch,
          barX, thumbY, barWidth, thumbHeight);
      batch.setColor(com.badlogic.gdx.graphics.Color.WHITE);
    }
    // Pressed buttons are drawn shifted by 2 pixels
    final int copyOffset;
    final int okOffset;
    copyOffset = (this.copyPressed ? 2 : 0);
    okOffset = (this.okPressed ? 2 : 0);
    final Color copyColor = new Color(0.55f, 0.3f, 0.1f, alpha);
    final Color okColor = new Color(0.15f, 0.4f, 0.15f, alpha);
    batch.setColor(1.0f, 1.0f, 1.0f, alpha);
    ScreenMetrics.drawButton(this.copyBtnX, this.copyBtnY, this.copyBtnWidth, this.copyBtnHeight, copyOffset, copyColor, batch);
    ScreenMetrics.drawButton(this.okBtnX, this.okBtnY, this.okBtnWidth, this.okBtnHeight, okOffset, okColor, batch);
    final Color labelColor = new Color(0.0f, 0.0f, 0.0f, alpha);
    String copyLabel;
    // The copy label switches back from "copied" once the two-second timer runs out.
    if (this.copiedTimer > 0.0f) {
      copyLabel = LanguageManager.getString("copied");
    } else {
      copyLabel = LanguageManager.getString("copy");
    }
    layout.setText(summaryFont, copyLabel);
    ScreenMetrics.drawButtonText(batch, copyLabel, MathUtil.centerWithOffset(this.copyBtnWidth,
        (int) layout.width, 2, this.copyBtnX, copyOffset), MathUtil.centerWithOffset(this.copyBtnHeight,
        (int) layout.height, 2, this.copyBtnY, copyOffset), labelColor);
    layout.setText(summaryFont, "OK");
    ScreenMetrics.drawButtonText(batch, "OK", MathUtil.centerWithOffset(this.okBtnWidth, (int) layout.width, 2, this.okBtnX, okOffset), MathUtil.centerWithOffset(this.okBtnHeight, (int) layout.height, 2, this.okBtnY, okOffset), labelColor);
    final Color hintColor = new Color(0.0f, 0.0f, 0.0f, alpha * 0.6f);
    final BitmapFont hintFont = ScreenMetrics.smallFont;
    if (hintFont != null) {
      layout.setText(hintFont, "Ctrl+C to copy  |  Scroll to see full trace");
      // The hint sits just above the panel's bottom edge, under the buttons.
      ScreenMetrics.drawSmallText(batch, "Ctrl+C to copy  |  Scroll to see full trace",
          LayoutUtil.center(this.panelWidth, (int) layout.width, 2, this.panelX),
          this.topPad + this.panelHeight - ScreenMetrics.scale(4), hintColor);
    }
    batch.setColor(com.badlogic.gdx.graphics.Color.WHITE);
    batch.end();
  }

  /**
   * A failure to play the click sound is ignored. If clearing the context's crash state or
   * resuming throws, a TaskRunnable built with 6 is posted to the log handler instead.
   */
  public static void dismiss(final CrashScreen target) {
    try {
      SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
    } catch (final Exception ex) {
    }
    try {
      target.screen.crashShowing = false;
      target.screen.crashScreen = null;
      target.screen.crashPending = false;
      target.screen.resumeAfterCrash();
    } catch (final Exception ex2) {
      ScenarioHost.log.handler.post(new TaskRunnable(6, ScenarioHost.log));
    }
  }

  /**
   * Edges are inclusive, so a button at left 10 with width 140 accepts x from 10 to 150. The
   * target argument is not read.
   */
  public static boolean hitTest(final CrashScreen target, final int x, final int y, final int left,
      final int top, final int width, final int height) {
    return x >= left && x <= left + width && y >= top && y <= top + height;
  }

  /**
   * Copies the full report, not the capped trace. The timer starts only if setting the clipboard
   * succeeds; on failure the error is logged and no click sound plays.
   */
  public static void copyToClipboard(final CrashScreen target) {
    try {
      final com.badlogic.gdx.utils.Clipboard clipboard = ScenarioHost.log.getClipboard();
      final String s = target.report;
      clipboard.setContents(s);
      target.copiedTimer = 2.0f;
    } catch (final Exception ex) {
      ScenarioHost.log.error("CrashScreen", "Failed to copy to clipboard", ex);
      return;
    }
    try {
      SoundManager.getInstance().play(SoundManager.SoundType.BUTTON_CLICK);
    } catch (final Exception ex2) {
    }
  }

  /**
   * For a raw report string, the summary is a fixed label and the whole string becomes the trace,
   * with no line cap.
   */
  public CrashScreen(final GameContext screen, final String report) {
    this.copyPressed = false;
    this.okPressed = false;
    this.scrollOffset = 0.0f;
    this.maxScroll = 0.0f;
    this.time = 0.0f;
    this.copiedTimer = 0.0f;
    this.dragging = false;
    this.dragStartY = 0;
    this.screen = screen;
    this.report = report;
    this.summary = "CRASH / ERROR";
    this.traceText = report;
  }

  public CrashScreen(final GameContext screen, final Throwable t) {
    this.copyPressed = false;
    this.okPressed = false;
    this.scrollOffset = 0.0f;
    this.maxScroll = 0.0f;
    this.time = 0.0f;
    this.copiedTimer = 0.0f;
    this.dragging = false;
    this.dragStartY = 0;
    this.screen = screen;
    final StringWriter stringWriter = new StringWriter();
    final PrintWriter printWriter = new PrintWriter(stringWriter);
    t.printStackTrace(printWriter);
    final String string = stringWriter.toString();
    final StringBuilder sb = new StringBuilder();
    // The header holds the time, thread, exception class and message; a null message is written as
    // "null".
    sb.append("=== CGS Crash Report ===\nTime: ");
    sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
    sb.append("\nThread: ");
    sb.append(Thread.currentThread().getName());
    sb.append("\nException: ");
    sb.append(t.getClass().getName());
    sb.append("\nMessage: ");
    sb.append(t.getMessage());
    sb.append("\n\n--- Stack Trace ---\n");
    sb.append(string);
    this.report = sb.toString();
    // For example, an IllegalStateException with message "bad" gives "IllegalStateException: bad",
    // and with no message just "IllegalStateException".
    this.summary = t.getClass().getSimpleName()
        + ((t.getMessage() != null)
            ? (": " + t.getMessage())
            : "");
    final String[] split = string.split("\n");
    final StringBuilder sb2 = new StringBuilder();
    // The trace keeps the first 80 lines; 95 lines give 80 lines plus "... (15 more lines)".
    for (int i = 0; i < Math.min(split.length, 80); ++i) {
      sb2.append(split[i]);
      sb2.append("\n");
    }
    if (split.length > 80) {
      sb2.append("... (");
      sb2.append(split.length - 80);
      sb2.append(" more lines)\n");
    }
    this.traceText = sb2.toString();
  }
}
