/*
 * Draws the achievement screen each frame: a full-screen carousel that holds each image in vs for
 * eight seconds and then crossfades to the next, a dark gradient, a panel with a title, an
 * unlocked/total count and an overall bar, a scissor-clipped scrolling list of achievement rows, a
 * scrollbar and a back button. show installs an InputHandler built with this screen, loads the
 * achievement list from CountryHistory and lays out. resize stores the new size in ScreenMetrics,
 * then rebuilds the projection and the layout. layoutWidgets sets the geometry and scroll range
 * that render reads. render moves scrollOffset by scrollVelocity only while dragging is false.
 */
package app.war;

import app.assets.GameImages;
import app.assets.ImageManager;
import app.audio.CountryHistory;
import app.core.ScenarioHost;
import com.badlogic.gdx.math.Rectangle;
import app.util.MathUtil;
import com.badlogic.gdx.ScreenAdapter;
import app.ui.UiWidget;
import app.util.GlClear;
import app.util.LayoutUtil;
import app.widget.LabeledButton;
import app.widget.Widget;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;
import game.country.LanguageManager;

import java.util.ArrayList;

// 精简成就展示界面 - 支持轮播和点亮动画
public final class AchievementScreen extends ScreenAdapter {
    public AchievementScreen() { }

    public static final Color BACKGROUND_COLOR = new Color(0.04f, 0.04f, 0.10f, 1f);
    public static final Color HIGHLIGHT_COLOR = new Color(0.95f, 0.78f, 0.25f, 1f);
    public static final Color LOCKED_COLOR = new Color(0.15f, 0.13f, 0.06f, 0.7f);
    public static final Color LOCKED_BG_COLOR = new Color(0.08f, 0.08f, 0.10f, 0.5f);
    public static final Color BAR_TRACK_COLOR = new Color(0.25f, 0.22f, 0.18f, 0.4f);
    public static final Color BAR_FILL_COLOR = new Color(0.85f, 0.65f, 0.15f, 0.8f);
    public static final Color CHECK_COLOR = new Color(0.30f, 0.85f, 0.35f, 1f);
    /**
     * Seconds of the opening fade: render clamps fadeTime to this, so fadeAlpha climbs from 0 to 1
     * over half a second and then holds at 1.
     */
    private static final float FADE_DURATION = 0.5f;

    public GameContext m_game;
    public SpriteBatch batch;
    public Matrix4 projection;
    public UiWidget menu;

    public ArrayList achievements;
    public int listX, listY, listWidth, listHeight;
    public int itemHeight, itemSpacing;
    public float fadeTime = 0f;
    public float elapsedTime = 0f;

    public float scrollOffset = 0;
    public float maxScroll = 0;
    /**
     * listRight holds a width (listWidth minus scale(40)), not a right-edge coordinate; rows, the
     * scissor box and the back button position all use it as a width.
     */
    public int listTop, listLeft, listRight, listHeightVisible;
    public float scrollVelocity = 0f;
    public boolean dragging = false;
    public int selectedIndex;
    public int pendingCount;

    /**
     * Unlike elapsedTime, which show resets to replay the row entry animation, animTime is never
     * reset and only drives the shimmer band.
     */
    public float animTime = 0f;
    public int firstItemY = 0;

    // 解锁展示轮播系统
    private static final float FRAME_DISPLAY_DURATION = 8.0f;  // 每帧展示8秒
    private static final float FRAME_FADE_DURATION = 1.5f;     // 淡入淡出切换时间
    /**
     * Image ids for the background carousel; render indexes it with currentIndex and nextIndex and
     * uses its length as a modulus, so it must be non-null and non-empty before the first render.
     */
    public int[] vs;
    public int currentIndex;
    public int nextIndex;
    /**
     * flipTimer counts seconds the current image has been held, flipProgress counts seconds into
     * the crossfade while flipping is true; only one of them advances in a given frame.
     */
    public float flipTimer;
    public float flipProgress;
    public boolean flipping;

    @Override
    public final void show() {
        ScenarioHost.input.setInputProcessor(new InputHandler(this, 0));
        updateProjection();
        // layoutWidgets reads achievements.size(), so the list must be loaded first; resetting
        // elapsedTime afterwards replays the staggered slide-in each time the screen is shown.
        achievements = CountryHistory.getInstance().items;

        layoutWidgets();

        // 重置入场动画计时器
        elapsedTime = 0f;
    }

    @Override
    public final void render(float delta) {
        fadeTime = Math.min(fadeTime + delta, FADE_DURATION);
        float fadeAlpha = fadeTime / FADE_DURATION;

        // 更新计时器
        elapsedTime += delta;
        animTime += delta;

        if (menu != null) menu.update(delta);

        // 滚动惯性更新
        if (!dragging && Math.abs(scrollVelocity) > 0.5f) {
            // While not dragging, velocity moves the offset and decays by 8% per frame until its
            // magnitude is 0.5 or less, at which point motion stops without zeroing it. Example: a
            // velocity of 10 falls to about 0.497 after 36 frames and the list stops.
            scrollOffset = MathUtil.mulAdd(scrollVelocity, delta, 60f, scrollOffset);
            scrollVelocity *= 0.92f;
            // Clamping keeps inertia from carrying scrollOffset outside 0..maxScroll.
            scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset));
        }

        // 更新轮播帧计时
        if (!flipping) {
            // Each image holds for FRAME_DISPLAY_DURATION, then crossfades over
            // FRAME_FADE_DURATION. With three images, flipping starts at 8 s with nextIndex 1, at
            // 9.5 s currentIndex becomes 1 and the hold timer starts again from zero, so a full
            // cycle lasts 28.5 s.
            flipTimer += delta;
            if (flipTimer >= FRAME_DISPLAY_DURATION) {
                flipTimer = 0f;
                flipping = true;
                flipProgress = 0f;
                // 计算下一帧
                nextIndex = (currentIndex + 1) % vs.length;
            }
        } else {
            flipProgress += delta;
            if (flipProgress >= FRAME_FADE_DURATION) {
                flipping = false;
                flipProgress = 0f;
                // 切换到下一帧
                currentIndex = nextIndex;
                // nextIndex is recomputed at once so it already points one ahead of the new
                // current image.
                nextIndex = (currentIndex + 1) % vs.length;
            }
        }

        GlClear.clear(BACKGROUND_COLOR);
        // The projection from updateProjection makes y grow downward, so every y coordinate below
        // is measured from the top of the screen.
        batch.setProjectionMatrix(projection);
        batch.begin();

        // 绘制轮播帧背景
        if (flipping) {
            // 交叉淡化过渡
            float t = flipProgress / FRAME_FADE_DURATION;
            // 使用缓动函数
            float eased = t * t * (3f - 2f * t); // smoothstep

            // 当前帧淡出，下一帧淡入
            float currentAlpha = (1f - eased) * fadeAlpha;
            // Smoothstep gives eased 0.15625 at t 0.25 and 0.5 at t 0.5; the two alphas always sum
            // to fadeAlpha, so the crossfade stays within the opening fade.
            float nextAlpha = eased * fadeAlpha;

            // The outgoing image is drawn first so the incoming one blends over it.
            drawFrame(vs[currentIndex], currentAlpha);
            drawFrame(vs[nextIndex], nextAlpha);
        } else {
            drawFrame(vs[currentIndex], fadeAlpha);
        }

        // ==== 渐变底栏 ====
        batch.setColor(0f, 0f, 0.02f, fadeAlpha * 0.7f);
        ImageManager.getImage(GameImages.gradientVerticalFull).drawScaled(batch, 0, ScreenMetrics.screenHeight / 3, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight * 2 / 3);

        // ==== 内容面板 ====
        int pad = ScreenMetrics.scale(6);
        ScreenMetrics.drawPanel(batch, listX - pad, listY - pad, listWidth + ScreenMetrics.scale(12), listHeight + ScreenMetrics.scale(12));

        // 标题
        ScreenMetrics.drawTitle(batch, LanguageManager.getString("ach_screen_title"), listX + listWidth / 2, listY + ScreenMetrics.scale(28), ScreenMetrics.titleFont);

        // 总完成进度
        int unlockedCount = CountryHistory.getInstance().getUnlockedCount();
        int total = CountryHistory.getInstance().items.size();
        ScreenMetrics.drawCenteredText(batch, unlockedCount + " / " + total, listX + listWidth / 2, listY + ScreenMetrics.scale(50), HIGHLIGHT_COLOR);

        // ==== 成就图标 ====
        {
            int iconSize = ScreenMetrics.scale(22);
            int iconX = MathUtil.centerWithin(60, listX + listWidth / 2, iconSize);
            int iconY = listY + ScreenMetrics.scale(19);
            batch.setColor(HIGHLIGHT_COLOR);
            ImageManager.getImage(GameImages.achievementIcon).drawScaled(batch, iconX, iconY, iconSize, iconSize);
            batch.setColor(Color.WHITE);
        }

        // 分隔线
        ScreenMetrics.drawSectionBar(batch, listLeft, listY + ScreenMetrics.scale(68), listRight, ScreenMetrics.dividerColor);

        // ==== 迷你总进度条 ====
        int miniBarX = listLeft + ScreenMetrics.scale(8);
        int miniBarY = listY + ScreenMetrics.scale(72);
        int miniBarW = listRight - ScreenMetrics.scale(16);
        int miniBarH = ScreenMetrics.scale(5);
        // With zero achievements the ratio falls back to 0 instead of dividing by zero. Example: 7
        // of 20 unlocked gives 0.35, filling 35% of miniBarW.
        float totalPct = total > 0 ? (float) unlockedCount / total : 0f;
        batch.setColor(BAR_TRACK_COLOR);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, miniBarX, miniBarY, miniBarW, miniBarH);
        batch.setColor(BAR_FILL_COLOR);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, miniBarX, miniBarY, (int) (miniBarW * totalPct), miniBarH);
        batch.setColor(Color.WHITE);

        // ==== 成就列表 ====
        batch.flush();
        // The flush just before this draws everything already batched without clipping. The
        // scissor box is given in bottom-up window coordinates, so the top-based list area is
        // flipped: its lower edge listTop + listHeightVisible becomes screenHeight minus that
        // value.
        ScissorStack.pushScissors(new Rectangle(listLeft, ScreenMetrics.screenHeight - (listTop + listHeightVisible), listRight, listHeightVisible));

        int textSize = ScreenMetrics.scale(30);

        for (int i = 0; i < achievements.size(); i++) {
            CountryHistory.Achievement ach = (CountryHistory.Achievement) achievements.get(i);
            // Each row's y comes from its index through rowY, shifted up by scrollOffset, so
            // scrolling never needs a new layout.
            int y = MathUtil.rowY(itemHeight, itemSpacing, i, firstItemY) - (int) scrollOffset;

            // 可见性剔除
            if (y + itemHeight < listTop || y > listTop + listHeightVisible) continue;

            // 入场动画: 从右侧 overshoot 弹入
            float delay = i * 0.06f;
            // Row i starts 0.06*i s after show and animates over 0.4 s; rows whose start time has
            // not come yet are skipped entirely. Example: row 5 starts at 0.3 s and finishes at
            // 0.7 s.
            float animT = (elapsedTime - delay) / 0.4f;
            if (animT < 0) continue; // 未到触发时间

            animT = Math.min(1f, animT);
            float s = 1.70158f;
            double elasticTerm = Math.pow(Math.min(1f, Math.max(0f, animT)) - 1f, 2.0);
            double backInTerm = Math.pow(Math.min(1f, Math.max(0f, animT)) - 1f, 3.0);
            // With u = animT - 1, beta = s*u^2 + (s+1)*u^3 + 1, an ease-out-back curve. At animT 0
            // beta is 0 and the row sits a full scale(60) to the right; at 0.5 it is about 1.088,
            // so the row has slid about 9% of scale(60) past its place to the left; at 1 it
            // settles at exactly 1.
            float beta = (float) elasticTerm * s + ((s + 1f) * (float) backInTerm + 1f);

            float xOffset = (1f - beta) * ScreenMetrics.scale(60); // 从右侧滑入
            // Opacity reaches full halfway through the slide, at animT 0.5.
            float alpha = Math.min(1f, animT * 2f);

            // bx moves with the slide offset while the scissor box stays fixed, so the part of a
            // sliding row beyond the list edge is clipped.
            int bx = listLeft + (int) xOffset, bw = listRight, bh = itemHeight;
            boolean unlocked = ach.unlocked;
            boolean selected = (i == selectedIndex);
            Color themeColor = ach.getColor();

            // 选中高亮背景
            if (selected) {
                // Selected rows get the theme colour at 25% of each channel when unlocked, or a
                // fixed dark grey-blue when locked.
                batch.setColor(
                    unlocked ? themeColor.r * 0.25f : 0.14f,
                    unlocked ? themeColor.g * 0.25f : 0.14f,
                    unlocked ? themeColor.b * 0.25f : 0.16f,
                    alpha * 0.85f);
            } else {
                Color bgColor = unlocked ? LOCKED_COLOR : LOCKED_BG_COLOR;
                batch.setColor(bgColor.r, bgColor.g, bgColor.b, bgColor.a * alpha);
            }
            ImageManager.getImage(GameImages.pixel).drawScaled(batch, bx, y, bw, bh);

            // 解锁项目的微光纹理
            if (unlocked) {
                // shimmerPos runs over 0..2 at 0.15 per second, with each row offset by 0.3.
                // Columns scale(2) wide within 0.08 row widths of it are tinted, peaking at
                // strength 0.06 at the centre. While shimmerPos is above 1 the band is off the
                // row, which gives a pause in each 13.3 s cycle. Example: animTime 2 on row 1
                // gives 0.6, lighting 0.52 to 0.68 of the width.
                float shimmerPos = (animTime * 0.15f + i * 0.3f) % 2f;
                for (int px = 0; px < bw; px += ScreenMetrics.scale(2)) {
                    float nx = (float) px / bw;
                    float shimmerDist = Math.abs(nx - shimmerPos);
                    if (shimmerDist < 0.08f) {
                        float strength = (1f - shimmerDist / 0.08f) * 0.06f;
                        batch.setColor(themeColor.r, themeColor.g, themeColor.b, strength * alpha);
                        ImageManager.getImage(GameImages.pixel).drawScaled(batch, bx + px, y, ScreenMetrics.scale(2), bh);
                    }
                }
            }

            // 分隔线
            batch.setColor(ScreenMetrics.dividerColor.r, ScreenMetrics.dividerColor.g, ScreenMetrics.dividerColor.b, alpha * 0.3f);
            ImageManager.getImage(GameImages.pixel).drawScaled(batch, bx, y + bh - 1, bw, 1);
            batch.setColor(Color.WHITE);

            // 左侧颜色条
            int stripeW = selected ? ScreenMetrics.scale(4) : ScreenMetrics.scale(3);
            // The left stripe is wider when selected; locked rows use the theme colour at half
            // brightness and lower opacity.
            if (unlocked) {
                batch.setColor(themeColor.r, themeColor.g, themeColor.b, alpha * (selected ? 1f : 0.8f));
            } else {
                batch.setColor(themeColor.r * 0.5f, themeColor.g * 0.5f, themeColor.b * 0.5f, alpha * (selected ? 0.5f : 0.3f));
            }
            ImageManager.getImage(GameImages.pixel).drawScaled(batch, bx, y, stripeW, bh);

            // 成就图标
            int iconX = MathUtil.drawLeadingIcon(batch, Color.WHITE, 10, bx);
            int iconY = LayoutUtil.verticalCenter(bh, textSize, 2, y);

            // 图标发光
            if (unlocked) {
                batch.setColor(themeColor.r, themeColor.g, themeColor.b, alpha * (selected ? 0.25f : 0.15f));
            } else {
                batch.setColor(0.30f, 0.30f, 0.30f, alpha * 0.15f);
            }
            // The glow is the mapDot image, extending scale(3) past the icon on every side, drawn
            // behind it.
            ImageManager.getImage(GameImages.mapDot).drawScaled(batch, iconX - ScreenMetrics.scale(3), iconY - ScreenMetrics.scale(3), textSize + ScreenMetrics.scale(6), textSize + ScreenMetrics.scale(6));

            if (unlocked) {
                batch.setColor(themeColor.r, themeColor.g, themeColor.b, alpha);
            } else {
                batch.setColor(1f, 1f, 1f, alpha * 0.4f);
            }
            // Unlocked icons are tinted with the theme colour; locked ones are drawn white at 40%
            // opacity.
            ImageManager.getImage(ach.iconId).drawScaled(batch, iconX, iconY, textSize, textSize);
            batch.setColor(Color.WHITE);

            // 成就名称
            int cf = ScreenMetrics.scale(10) + (iconX + textSize);
            // cf is where text starts, scale(10) right of the icon; cr is scale(10) in from the
            // row's right edge, where the check mark and the progress bar align.
            int cr = bx + bw - ScreenMetrics.scale(10);

            Color titleColor = unlocked ? new Color(themeColor.r, themeColor.g, themeColor.b, alpha) : new Color(0.95f, 0.95f, 0.95f, alpha * 0.9f);
            int titleY = y + ScreenMetrics.scale(14);
            String name = LanguageManager.getString(ach.nameKey);
            ScreenMetrics.drawText(batch, name, cf, titleY, titleColor);

            // 描述文本
            Color descColor = unlocked
                    ? new Color(0.90f, 0.87f, 0.80f, alpha * 0.85f)
                    : new Color(0.85f, 0.85f, 0.85f, alpha * 0.80f);
            // Descriptions and progress labels are skipped when smallFont is null, while names are
            // drawn regardless.
            if (ScreenMetrics.smallFont != null) {
                ScreenMetrics.drawSmallText(batch, LanguageManager.getString(ach.descKey), cf, titleY + ScreenMetrics.scale(16), descColor);
            }

            // 状态指示器
            if (unlocked) {
                ScreenMetrics.drawSymbol(batch, "✔", cr, y + bh / 2 - ScreenMetrics.scale(5), new Color(CHECK_COLOR.r, CHECK_COLOR.g, CHECK_COLOR.b, alpha));
            } else {
                // Locked rows show a bar right-aligned to cr, with a progress/target label centred
                // above it.
                int barW = MathUtil.clampSize(10, cr - cf, ScreenMetrics.scale(100));
                int barH = ScreenMetrics.scale(6);
                int barX = cr - barW;
                int barY = y + bh / 2 - barH / 2 + ScreenMetrics.scale(8);
                batch.setColor(BAR_TRACK_COLOR.r, BAR_TRACK_COLOR.g, BAR_TRACK_COLOR.b, BAR_TRACK_COLOR.a * alpha);
                ImageManager.getImage(GameImages.pixel).drawScaled(batch, barX, barY, barW, barH);
                // A target of zero yields 0 here because this branch only runs for locked items;
                // otherwise the fill is capped at full. Example: progress 3 of 4 fills 75% of
                // barW, and 6 of 4 still fills 100%.
                float pct = ach.target > 0 ? Math.min(1f, (float) ach.progress / ach.target) : (ach.unlocked ? 1f : 0f);
                if (pct > 0) {
                    batch.setColor(themeColor.r, themeColor.g, themeColor.b, alpha * 0.80f);
                    ImageManager.getImage(GameImages.pixel).drawScaled(batch, barX, barY, (int) (barW * pct), barH);
                }
                batch.setColor(Color.WHITE);

                String progText = ach.progress + "/" + ach.target;
                Color progColor = new Color(0.80f, 0.77f, 0.70f, alpha * 0.9f);
                if (ScreenMetrics.smallFont != null) {
                    GlyphLayout gl = ScreenMetrics.glyphLayout;
                    // The shared glyphLayout measures the label so it can be centred on the bar's
                    // midpoint.
                    gl.setText(ScreenMetrics.smallFont, progText);
                    ScreenMetrics.drawSmallText(batch, progText, barX + barW / 2 - (int) (gl.width / 2f), barY - ScreenMetrics.scale(14), progColor);
                }
            }
        }

        // Flush before popping so the rows are drawn while the scissor is still active.
        batch.flush();
        ScissorStack.popScissors();

        // 滚动条
        if (maxScroll > 0) {
            int sbX = listX + listWidth - ScreenMetrics.scale(8);
            // Thumb height is the visible share of all content, at least scale(20), and its
            // position maps 0..maxScroll onto the free track. Example: 400 visible and maxScroll
            // 400 give a 200 px thumb, and scrollOffset 100 puts it 50 px below listTop.
            int sbH = Math.max(ScreenMetrics.scale(20), (int) (listHeightVisible * (listHeightVisible / (maxScroll + listHeightVisible))));
            int sbY = listTop + (int) ((listHeightVisible - sbH) * (scrollOffset / maxScroll));
            ScreenMetrics.fillRect(batch, sbX, listTop, ScreenMetrics.scale(4), listHeightVisible, ScreenMetrics.dividerColor);
            ScreenMetrics.fillRect(batch, sbX, sbY, ScreenMetrics.scale(4), sbH, ScreenMetrics.scrollbarColor);
        }

        // 返回按钮
        batch.setColor(1f, 1f, 1f, fadeAlpha);
        // Menu children are drawn directly at offset 0,0 with the batch tinted by fadeAlpha; null
        // or hidden widgets are skipped.
        if (menu != null && menu.visible) {
            ArrayList children = menu.children;
            for (int i = 0; i < children.size(); i++) {
                Widget w = (Widget) children.get(i);
                if (w != null && w.visible) w.draw(batch, 0, 0);
            }
        }
        batch.setColor(Color.WHITE);
        batch.end();
    }

    @Override
    public final void resize(int w, int h) {
        // Layout reads ScreenMetrics, so the new size must be stored before layoutWidgets runs;
        // updateProjection reads its size from ScenarioHost.graphics instead.
        ScreenMetrics.screenWidth = w;
        ScreenMetrics.screenHeight = h;
        updateProjection();
        layoutWidgets();
    }

    /**
     * Recomputes the list geometry, the back button and the scroll range from ScreenMetrics and
     * the achievement count, creating a new menu on each call; render reads every value set here.
     */
    public final void layoutWidgets() {
        int w = ScreenMetrics.screenWidth, h = ScreenMetrics.screenHeight;

        itemHeight = ScreenMetrics.scale(52);
        itemSpacing = ScreenMetrics.scale(4);
        int count = achievements.size();

        listWidth = MathUtil.clampSize(30, w, ScreenMetrics.scale(520));
        listHeight = MathUtil.clampSize(40, h, ScreenMetrics.scale(70) + MathUtil.rowY(itemHeight, itemSpacing, count, ScreenMetrics.scale(100)));

        listX = (w - listWidth) / 2;
        listY = (h - listHeight) / 2;

        listLeft = listX + ScreenMetrics.scale(20);
        listRight = listWidth - ScreenMetrics.scale(40);
        // 列表起始位置
        firstItemY = listY + ScreenMetrics.scale(90);

        ArrayList<Widget> btns = new ArrayList<Widget>();
        // The button is scale(170) wide, or about half the row width when rows are narrow, and is
        // right-aligned to listLeft + listRight.
        int bw = Math.min(ScreenMetrics.scale(170), (listRight - ScreenMetrics.scale(16)) / 2);
        int bh = ScreenMetrics.scale(42);
        int by = MathUtil.centerWithin(18, listY + listHeight, bh);
        // The button's action calls m_game.goBack, so m_game must be set before it is pressed.
        btns.add(new LabeledButton(listLeft + listRight - bw, by, bw, bh, LanguageManager.getString("menu_back"), ScreenMetrics.scrollbarColor, Color.WHITE, new Runnable() { public void run() { m_game.goBack(); } }));

        menu = new UiWidget();
        menu.setBounds(listX, listY, listWidth, listHeight, btns);
        menu.setVisible(true);

        // 滚动区域
        listTop = listY + ScreenMetrics.scale(82);
        // The visible scroll area runs from listTop down to scale(10) above the back button, so it
        // must be computed after by.
        listHeightVisible = by - listTop - ScreenMetrics.scale(10);
        // Total row height plus spacing minus the visible height, floored at 0. Example: 10 rows
        // of 52 with spacing 4 make 560; with 400 visible, maxScroll is 160.
        maxScroll = Math.max(0, itemHeight * count + itemSpacing * count - listHeightVisible);
        // Pulls scrollOffset back into range when a resize shrinks the scroll range.
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;
    }

    /**
     * Stretches one carousel image over the whole screen at the given opacity and leaves the batch
     * colour at that alpha for the caller.
     */
    public final void drawFrame(int texIdx, float alpha) {
        batch.setColor(1f, 1f, 1f, alpha);
        ImageManager.getImage(texIdx).drawScaled(batch,0,0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
    }

    /**
     * Builds a y-down projection: after setToOrtho2D, setting M11 to -2/h and M13 to 1 maps y 0 to
     * clip +1 (the top) and y h to -1 (the bottom). Each call allocates a new Matrix4.
     */
    public final void updateProjection() {
        int w = ScenarioHost.graphics.getWidth(), h = ScenarioHost.graphics.getHeight();
        projection = new Matrix4();
        projection.setToOrtho2D(0, 0, w, (float) h);
        projection.val[Matrix4.M11] = -2f / h;
        projection.val[Matrix4.M13] = 1f;
    }
}
