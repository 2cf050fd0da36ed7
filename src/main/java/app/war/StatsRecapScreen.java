/*
 * Draws a five-page recap of saved Statistics. Each frame it clears the screen and draws a
 * page-tinted gradient, a title that fades and slides into place over 0.8 s, the page's figures,
 * five indicator dots and back/next labels. The creator fills the public fields
 * (LaunchRecapRunnable sets game, batch, stats and the paging flags), then calls setupOrthoCamera
 * and setupLayout so render has a projection and content bounds. render reads page and the four
 * button flags but never changes them, so paging and presses are driven by the input handler.
 * Figures count up from zero during the first 1.2 s of elapsed time.
 */
package app.war;

import anim.Easing;
import app.assets.GameImages;
import app.assets.ImageEntry;
import app.assets.ImageManager;
import app.assets.CountryFlagManager;
import app.audio.Statistics;
import app.core.ScenarioHost;
import app.util.GlClear;
import app.util.LayoutUtil;
import app.util.MathUtil;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import game.country.LanguageManager;
import com.badlogic.gdx.ScreenAdapter;

/**
 * Animated wrap-up screen showing cumulative statistics across five slides.
 */
public final class StatsRecapScreen extends ScreenAdapter {

  // Background clear color
  public static final Color BACKGROUND_COLOR = new Color(0.04f, 0.04f, 0.08f, 1f);

  public GameContext game;
  public SpriteBatch batch;
  /**
   * Built by setupOrthoCamera and null until then; render passes it to the batch.
   */
  public Matrix4 projection;

  /**
   * Valid pages are 0–4; render's body switch has no case for other values, so they draw no
   * figures.
   */
  public int page = 0;
  private static final int PAGE_COUNT = 5; // 5 pages: time, wars, conquests, development, favorite country

  /**
   * Capped at 0.8 in render; it alone drives the fade and slide of both the title and the body.
   */
  public float fadeTime = 0f;
  /**
   * These four flags only choose between the bright and dimmed label color in render.
   */
  public boolean canGoBack = false;
  public boolean canGoForward = false;
  public boolean backPressed = false;
  public boolean nextPressed = false;

  // Layout bounds (computed in setupLayout())
  public int contentX, contentY, contentWidth, contentHeight;
  /**
   * render places labels using the X values but derives its own Y from headerCenterY; the Y fields
   * and buttonHeight feed isInside.
   */
  public int backButtonX, backButtonY, nextButtonX, nextButtonY;
  public int buttonWidth, buttonHeight;

  /**
   * Must be set before the first render, which reads it on every page.
   */
  public Statistics stats;

  // Animation state
  public float elapsed = 0f;

  /**
   * Whether the point (px, py) lies inside a button placed at (x, y).
   */
  public static boolean isInside(StatsRecapScreen screen, int x, int y, int px, int py) {
    // Half-open on the right and bottom: with x = 100 and buttonWidth = 160, px 100 through 259
    // hits and 260 misses.
    return px >= x && px < x + screen.buttonWidth && py >= y && py < y + screen.buttonHeight;
  }

  public final void setupLayout() {
    // Reads the shared UiUtil screen size, so resize must update it before calling this.
    int w = UiUtil.screenWidth, h = UiUtil.screenHeight;
    contentWidth = LayoutUtil.limitWidth(30, w, UiUtil.dp(750));
    contentHeight = UiUtil.dp(600);
    // Centres the content box, then lifts it by dp(10); for example, a content width of 700 on a
    // 1000-wide screen gives contentX = 150.
    contentX = (w - contentWidth) / 2;
    contentY = (h - contentHeight) / 2 - UiUtil.dp(10);

    buttonWidth = UiUtil.dp(160);
    buttonHeight = UiUtil.dp(70);

    // Both buttons sit dp(20) inside the content's bottom corners: back on the left, next flush to
    // the right edge.
    backButtonX = contentX + UiUtil.dp(20);
    backButtonY = contentY + contentHeight - buttonHeight - UiUtil.dp(20);
    nextButtonX = contentX + contentWidth - UiUtil.dp(20) - buttonWidth;
    nextButtonY = contentY + contentHeight - buttonHeight - UiUtil.dp(20);
  }

  @Override
  public final void render(float delta) {
    // Clamping here keeps titleAlpha at exactly 1 once 0.8 s have passed, however long the page
    // stays open.
    fadeTime = Math.min(fadeTime + delta, 0.8f);
    elapsed += delta;

    // Background
    GlClear.clear(BACKGROUND_COLOR);
    batch.setProjectionMatrix(projection);
    batch.begin();

    int w = UiUtil.screenWidth, h = UiUtil.screenHeight;


    // ── Page background tint ──
    Color tint = null;
    switch (page) {
      // Pages 3 and higher share the same warm tint.
      case 0: tint = new Color(0.08f, 0.05f, 0.12f, 0.6f); break;
      case 1: tint = new Color(0.12f, 0.03f, 0.03f, 0.6f); break;
      case 2: tint = new Color(0.03f, 0.08f, 0.05f, 0.6f); break;
      case 3: tint = new Color(0.1f, 0.08f, 0.03f, 0.6f); break;
      default: tint = new Color(0.1f, 0.08f, 0.03f, 0.6f); break;
    }
    batch.setColor(tint);
    ImageManager.getImage(GameImages.gradientVerticalFull).drawScaled(batch, 0, 0, w, h);
    batch.setColor(Color.WHITE);

    // Once eased, titleAlpha also sets the slide: at alpha 0 the header sits dp(30) lower, and at
    // alpha 1 it is at contentY, because the flipped projection makes y grow downward.
    float titleAlpha = Easing.fadeIn.apply(Math.min(fadeTime / 0.8f, 1f));
    float titleSlideOffset = (1f - titleAlpha) * UiUtil.dp(30);
    // Every later element is offset from headerCenterY, so the whole page slides in with the
    // title.
    int headerCenterY = (int) (contentY + titleSlideOffset);

    // ── Title ──
    batch.setColor(1f, 1f, 1f, titleAlpha);
    // Any page other than 0–3 shows the legacy title.
    String titleText = (page == 0) ? LanguageManager.getString("stat_recap_slide_time") :
                       (page == 1) ? LanguageManager.getString("stat_recap_slide_wars") :
                       (page == 2) ? LanguageManager.getString("stat_recap_slide_conquest") :
                       (page == 3) ? LanguageManager.getString("stat_recap_slide_development") :
                                     LanguageManager.getString("stat_recap_slide_legacy");
    Color titleColor = new Color(1, 1, 1, titleAlpha);
    UiUtil.drawValueText(batch, titleText,
      contentX + contentWidth / 2, headerCenterY + UiUtil.dp(18), titleColor);

    // ── Decorative line ──
    Color lineCol = new Color(1f, 1f, 1f, 0.4f * titleAlpha);
    // The decorative line is inset dp(60) on each side; lineX and lineW are reused for every
    // divider.
    int lineW = contentWidth - UiUtil.dp(120);
    int lineX = contentX + UiUtil.dp(60);
    batch.setColor(lineCol);
    ImageManager.getImage(GameImages.pixel).drawScaled(batch, lineX, headerCenterY + UiUtil.dp(50), lineW, 1);
    batch.setColor(Color.WHITE);

    // ── Stats with animated number counting ──
    float bodyAlpha = titleAlpha;
    Color highlightColor = new Color(0.9f, 0.9f, 0.9f, bodyAlpha * 0.8f);
    Color valueColor = new Color(1, 1, 1, bodyAlpha);

    int cx = contentX + contentWidth / 2;
    int slideY = headerCenterY;

    switch (page) {
      case 0: { // Play Time
        int centerY = slideY + UiUtil.dp(120);
        drawIcon(cx, centerY - UiUtil.dp(20), bodyAlpha, GameImages.timeIcon);
        UiUtil.drawLabelText(batch, LanguageManager.getString("stat_play_time"), cx, centerY + UiUtil.dp(35), highlightColor);
        UiUtil.drawValueText(batch, stats.formatPlayTime(), cx, centerY + UiUtil.dp(90), valueColor);
        // Games Started underneath
        drawDivider(lineX, slideY + UiUtil.dp(260), bodyAlpha, lineW);
        int subY = slideY + UiUtil.dp(310);
        UiUtil.drawLabelText(batch, LanguageManager.getString("stat_games_started"), cx, subY, highlightColor);
        UiUtil.drawValueText(batch, formatValue(stats.gamesStarted), cx, subY + UiUtil.dp(55), valueColor);
        break;
      }
      case 1: { // Wars Won & Lost
        int centerY = slideY + UiUtil.dp(120);
        drawIcon(cx, centerY - UiUtil.dp(20), bodyAlpha, GameImages.warsIcon);

        // Column centres are computed the same way on pages 1–4: the left is dp(80) in from
        // contentX plus half a column, and the right comes from rightColumnCenter.
        int colW = LayoutUtil.columnWidth(160, contentWidth, 2);
        int leftCardX = contentX + UiUtil.dp(80);
        int halfCol = colW / 2;
        int leftCenterX = leftCardX + halfCol;
        int rightCenterX = LayoutUtil.rightColumnCenter(80, contentX + contentWidth, halfCol);
        int rowY = centerY + UiUtil.dp(35);

        UiUtil.drawLabelText(batch, LanguageManager.getString("stat_wars_won"), leftCenterX, rowY, highlightColor);
        UiUtil.drawValueText(batch, formatValue(stats.warsWon), leftCenterX, rowY + UiUtil.dp(55), valueColor);

        UiUtil.drawLabelText(batch, LanguageManager.getString("stat_wars_lost"), rightCenterX, rowY, highlightColor);
        Color lossColor = new Color(1f, 0.6f, 0.6f, bodyAlpha);
        UiUtil.drawValueText(batch, formatValue(stats.warsLost), rightCenterX, rowY + UiUtil.dp(55), lossColor);

        // Win rate percentage
        drawDivider(lineX, slideY + UiUtil.dp(260), bodyAlpha, lineW);
        int rateY = slideY + UiUtil.dp(310);
        // Win rate needs at least one war: 3 won and 1 lost gives round(300 / 4) = 75, shown as
        // "75%". With no wars a dash is shown, avoiding a division by zero. The percentage does
        // not count up.
        int totalWars = stats.warsWon + stats.warsLost;
        String pct = totalWars > 0 ? Math.round(stats.warsWon * 100f / totalWars) + "%" : "—";
        UiUtil.drawLabelText(batch, LanguageManager.getString("stat_win_rate"), cx, rateY, highlightColor);
        UiUtil.drawValueText(batch, pct, cx, rateY + UiUtil.dp(55), valueColor);
        break;
      }
      case 2: { // Provinces Conquered
        int centerY = slideY + UiUtil.dp(120);
        drawIcon(cx, centerY - UiUtil.dp(20), bodyAlpha, GameImages.conquestIcon);

        UiUtil.drawLabelText(batch, LanguageManager.getString("stat_provinces_conquered"), cx, centerY + UiUtil.dp(35), highlightColor);
        UiUtil.drawValueText(batch, formatValue(stats.provincesConquered), cx, centerY + UiUtil.dp(90), valueColor);

        // Countries Capitulated + Max Provinces Held
        drawDivider(lineX, slideY + UiUtil.dp(260), bodyAlpha, lineW);
        int subY = slideY + UiUtil.dp(310);

        int colW = LayoutUtil.columnWidth(160, contentWidth, 2);
        int leftCardX = contentX + UiUtil.dp(80);
        int halfCol = colW / 2;
        int leftCenterX = leftCardX + halfCol;
        int rightCenterX = LayoutUtil.rightColumnCenter(80, contentX + contentWidth, halfCol);

        UiUtil.drawLabelText(batch, LanguageManager.getString("stat_countries_capitulated"), leftCenterX, subY, highlightColor);
        UiUtil.drawValueText(batch, formatValue(stats.countriesCapitulated), leftCenterX, subY + UiUtil.dp(55), valueColor);

        UiUtil.drawLabelText(batch, LanguageManager.getString("stat_max_provinces_held"), rightCenterX, subY, highlightColor);
        UiUtil.drawValueText(batch, formatValue(stats.maxProvincesHeld), rightCenterX, subY + UiUtil.dp(55), valueColor);
        break;
      }
      case 3: { // Development
        // Page 3 uses tighter offsets (100, 220, 340) than the other pages, so its three sections
        // fit in the content height.
        int centerY = slideY + UiUtil.dp(100);
        drawIcon(cx, centerY - UiUtil.dp(20), bodyAlpha, GameImages.developmentIcon);

        UiUtil.drawLabelText(batch, LanguageManager.getString("stat_max_population"), cx, centerY + UiUtil.dp(30), highlightColor);
        UiUtil.drawValueText(batch, formatValue(stats.maxPopulation), cx, centerY + UiUtil.dp(85), valueColor);

        // Upgrades purchased
        drawDivider(lineX, slideY + UiUtil.dp(220), bodyAlpha, lineW);
        int subY = slideY + UiUtil.dp(250);
        UiUtil.drawLabelText(batch, LanguageManager.getString("stat_upgrades_purchased"), cx, subY, highlightColor);
        UiUtil.drawValueText(batch, formatValue(stats.upgradesPurchased), cx, subY + UiUtil.dp(55), valueColor);

        // Diplomacy
        drawDivider(lineX, slideY + UiUtil.dp(340), bodyAlpha, lineW);
        int dipY = slideY + UiUtil.dp(370);

        int colW = LayoutUtil.columnWidth(160, contentWidth, 2);
        int leftCardX = contentX + UiUtil.dp(80);
        int halfCol = colW / 2;
        int leftCenterX = leftCardX + halfCol;
        int rightCenterX = LayoutUtil.rightColumnCenter(80, contentX + contentWidth, halfCol);

        UiUtil.drawLabelText(batch, LanguageManager.getString("stat_friends_made"), leftCenterX, dipY, highlightColor);
        UiUtil.drawValueText(batch, formatValue(stats.friendsMade), leftCenterX, dipY + UiUtil.dp(55), valueColor);

        UiUtil.drawLabelText(batch, LanguageManager.getString("stat_enemies_made"), rightCenterX, dipY, highlightColor);
        Color enemyC = new Color(1f, 0.6f, 0.6f, bodyAlpha);
        UiUtil.drawValueText(batch, formatValue(stats.enemiesMade), rightCenterX, dipY + UiUtil.dp(55), enemyC);
        break;
      }
      case 4: { // Favorite Country + Combat
        int centerY = slideY + UiUtil.dp(80);
        // Label
        UiUtil.drawLabelText(batch, LanguageManager.getString("stat_favorite_country"), cx, centerY, highlightColor);

        // Try to show flag
        String favCountry = stats.getMostPlayed();
        // The display name is looked up even for "Unknown", and it is drawn on either branch
        // below.
        String displayName = LanguageManager.lookupCountryName(favCountry, stats.lastScenarioPath);
        int flagW = UiUtil.dp(135);
        int flagH = UiUtil.dp(90);
        int flagY = centerY + UiUtil.dp(45);

        if (!favCountry.equals("Unknown")) {
          // Draw flag with border
          ImageEntry flagImg = ImageManager.getImage(CountryFlagManager.getInstance().getFlagIndex(favCountry, null));
          // Without a flag image, the box size stands in, so the scale is 1 and only the border is
          // drawn.
          float nw = flagImg != null ? flagImg.width : flagW;
          float nh = flagImg != null ? flagImg.height : flagH;
          // The flag is fitted inside the box keeping its aspect ratio: a 300×150 image in a
          // 135×90 box scales by min(0.45, 0.6) = 0.45 to 135×68.
          float scale = Math.min((float) flagW / nw, (float) flagH / nh);
          int sw = Math.round(nw * scale);
          int sh = Math.round(nh * scale);
          int fx = cx - sw / 2;
          int fy = MathUtil.centeredStart(flagH, sh, 2, flagY);

          batch.setColor(1, 1, 1, highlightColor.a);
          // A pixel stretched 3 px larger on each side is drawn before the flag, so only a frame
          // shows around it, at the highlight alpha (0.8 × bodyAlpha).
          int bw = 3;
          ImageManager.getImage(GameImages.pixel).drawScaled(batch, fx - bw, fy - bw, sw + bw * 2, sh + bw * 2);
          batch.setColor(1, 1, 1, bodyAlpha);
          if (flagImg != null) flagImg.drawScaled(batch, fx, fy, sw, sh);
          batch.setColor(Color.WHITE);
        } else {
          // No flag — draw a placeholder icon instead
          int iconS = UiUtil.dp(90);
          batch.setColor(1, 1, 1, bodyAlpha * 0.5f);
          ImageManager.getImage(GameImages.flagPlaceholder)
            .drawScaled(batch, cx - iconS / 2, flagY, iconS, iconS);
          batch.setColor(Color.WHITE);
        }

        // Country name below flag
        UiUtil.drawValueText(batch, displayName, cx, flagY + flagH + UiUtil.dp(40), valueColor);

        // Combat stats
        drawDivider(lineX, slideY + UiUtil.dp(280), bodyAlpha, lineW);
        int subY = slideY + UiUtil.dp(315);

        int colW = LayoutUtil.columnWidth(160, contentWidth, 2);
        int leftCardX = contentX + UiUtil.dp(80);
        int halfCol = colW / 2;
        int leftCenterX = leftCardX + halfCol;
        int rightCenterX = LayoutUtil.rightColumnCenter(80, contentX + contentWidth, halfCol);

        UiUtil.drawLabelText(batch, LanguageManager.getString("stat_casualties_inflicted"), leftCenterX, subY, highlightColor);
        // Casualties go through formatNumber directly, so unlike the other figures they do not
        // count up.
        UiUtil.drawValueText(batch, UiUtil.formatNumber(stats.casualtiesInflicted), leftCenterX, subY + UiUtil.dp(55), valueColor);

        UiUtil.drawLabelText(batch, LanguageManager.getString("stat_revolutions_suppressed"), rightCenterX, subY, highlightColor);
        UiUtil.drawValueText(batch, formatValue(stats.revolutionsSuppressed), rightCenterX, subY + UiUtil.dp(55), valueColor);
        break;
      }
    }

    // ── Page indicator dots ──
    int dotSize = UiUtil.dp(12);
    // This count is a literal rather than PAGE_COUNT; it needs changing together with the page
    // count.
    int numDots = 5;
    int dotSpacing = UiUtil.dp(20);
    // Total row width is 5 × 12 + 4 × 20 = 140 dp, so the dots start 70 dp left of the centre.
    int dotsTotalW = numDots * dotSize + (numDots - 1) * dotSpacing;
    int dotsStartX = cx - dotsTotalW / 2;
    // The dots are anchored to headerCenterY + contentHeight, so they slide with the page.
    int dotsY = contentHeight + headerCenterY - UiUtil.dp(55);

    for (int i = 0; i < numDots; i++) {
      // The current page's dot is white at 0.9 × bodyAlpha; the others are light gray at 0.2 ×
      // bodyAlpha.
      float dotAlpha = (i == page) ? bodyAlpha * 0.9f : 0.2f * bodyAlpha;
      Color dotColor = (i == page) ? Color.WHITE : new Color(0.8f, 0.8f, 0.8f, 1f);
      batch.setColor(dotColor.r, dotColor.g, dotColor.b, dotAlpha);
      ImageManager.getImage(GameImages.mapDot)
        .drawScaled(batch, LayoutUtil.stepPosition(dotSize, dotSpacing, i, dotsStartX), dotsY, dotSize, dotSize);
    }
    batch.setColor(Color.WHITE);

    // ── Back/Next buttons ──
    int btnY = headerCenterY + contentHeight - UiUtil.dp(45);
    // Back is hidden on the first page and next on the last; a pressed or enabled button draws
    // white, otherwise it draws dimmed gray.
    if (page > 0) {
      Color backAlpha;
      if (canGoBack || backPressed) {
        backAlpha = new Color(1f, 1f, 1f, bodyAlpha);
      } else {
        backAlpha = new Color(0.7f, 0.7f, 0.7f, bodyAlpha);
      }
      UiUtil.drawButtonText(batch, LanguageManager.getString("recap_btn_back"), backButtonX + UiUtil.dp(10), btnY - UiUtil.dp(10), backAlpha);
    }
    if (page < PAGE_COUNT - 1) {
      Color nextAlpha;
      if (canGoForward || nextPressed) {
        nextAlpha = new Color(1f, 1f, 1f, bodyAlpha);
      } else {
        nextAlpha = new Color(0.7f, 0.7f, 0.7f, bodyAlpha);
      }
      String nextText = LanguageManager.getString("recap_btn_next");
      int textRight = nextButtonX + buttonWidth - UiUtil.dp(10);
      int textY = btnY - UiUtil.dp(10);
      // Right-align the label inside the next button
      if (nextText != null) {
        BitmapFont font = UiUtil.buttonFont;
        if (font != null) {
          GlyphLayout layout = UiUtil.glyphLayout;
          layout.setText(font, nextText);
          UiUtil.drawButtonText(batch, nextText, textRight - (int) layout.width, textY, nextAlpha);
        }
      }
    }

    // ── Tap hint on last page ──
    if (page == PAGE_COUNT - 1) {
      Color hintC = new Color(0.8f, 0.8f, 0.8f, bodyAlpha * 0.7f);
      UiUtil.drawHintText(batch, LanguageManager.getString("recap_click_continue"), cx, dotsY - UiUtil.dp(40), hintC);
    }

    batch.end();
  }

  @Override
  public final void resize(int width, int height) {
    // setupLayout reads UiUtil's shared size, so that size is updated first; the camera reads the
    // window size from ScenarioHost.graphics.
    UiUtil.screenWidth = width;
    UiUtil.screenHeight = height;
    setupOrthoCamera();
    setupLayout();
  }

  /**
   * Returns a formatted number string with a counting animation.
   */
  public final String formatValue(long targetValue) {
    // After 1.2 s the exact value is returned; before that the target is scaled by the eased
    // progress and rounded, so a target of 200 at eased 0.5 shows 100.
    if (elapsed >= 1.2f) return UiUtil.formatNumber(targetValue);
    float countProgress = Math.min(elapsed / 1.2f, 1f);
    float eased = Easing.countUp.apply(countProgress);
    long displayValue = Math.round((double) targetValue * eased);
    return UiUtil.formatNumber(displayValue);
  }

  /**
   * Draws a horizontal divider line.
   */
  public final void drawDivider(int lineX, int y, float alpha, int width) {
    // Dividers use 30% of the page alpha, and white is restored afterwards so later draws are not
    // tinted.
    batch.setColor(1f, 1f, 1f, alpha * 0.3f);
    ImageManager.getImage(GameImages.pixel).drawScaled(batch, lineX, y, width, 1);
    batch.setColor(Color.WHITE);
  }

  /**
   * Draws a translucent icon horizontally centered on cx.
   */
  public final void drawIcon(int cx, int y, float alpha, int pix) {
    int iconSize = UiUtil.dp(32);
    // Icons are a fixed dp(32) square at half the page alpha.
    batch.setColor(1f, 1f, 1f, alpha * 0.5f);
    ImageManager.getImage(pix).drawScaled(batch, cx - iconSize / 2, y, iconSize, iconSize);
    batch.setColor(Color.WHITE);
  }

  public final void setupOrthoCamera() {
    int width = ScenarioHost.graphics.getWidth();
    int height = ScenarioHost.graphics.getHeight();
    Matrix4 matrix = projection = new Matrix4();
    float h = height;
    // setToOrtho2D maps y from 0 at the bottom to h at the top.
    matrix.setToOrtho2D(0, 0, width, h);
    // Flip the y axis so that the origin is at the top left
    float[] values = projection.val;
    // Entry 5 is the y scale and entry 13 the y translation. With -2/h and 1, y = 0 maps to +1
    // (the top) and y = h maps to -1 (the bottom), so all layout coordinates grow downward.
    values[5] = -2.0f / h;
    values[13] = 1.0f;
  }
}
