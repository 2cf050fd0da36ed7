/*
 * Draws hover tooltips with word wrapping and inline icons written as [I:number] tags. showTooltip
 * picks a spot near an anchor point and hands it to drawTooltip. drawTooltip wraps and measures
 * the lines, clamps the box onto the screen, and runs a shared hover timer. When the same text is
 * drawn on consecutive frames for 3 seconds, it stores the text and bounds in the static lastText
 * and tooltip fields and stops drawing the transient version. All of this state is static and
 * shared by every caller. measureWidth, wrapText and the draw loop parse tags the same way and
 * share one static GlyphLayout, so each measurement overwrites the last.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.ArrayList;
import java.util.Iterator;

import app.assets.GameImages;
import app.assets.ImageManager;
import app.core.ScenarioHost;
import app.util.MathUtil;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import app.util.MiscUtils;
import app.war.Ui;

/**
 * Reusable tooltip renderer with text wrapping and stat icon support.
 * <p>
 * Icon tags: {@code [I:imageId]} in tooltip text are replaced with inline icons.
 */
public final class Tooltip {

    /**
     * Created on the first transient draw that shows the timer ring, then kept for reuse.
     */
    public static ShapeRenderer debugRenderer;
    /**
     * Scratch layout shared by every measurement; its width is read immediately after each setText
     * call.
     */
    public static final GlyphLayout glyphLayout = new GlyphLayout();
    
    // Persistent Tooltip State - All static for global sync
    public static String lastText = null;
    /**
     * Bounds captured when a tooltip turns persistent; tooltipW leaves out the scale(24) reserved
     * for the timer ring.
     */
    public static int tooltipX = -1;
    public static int tooltipY = -1;
    public static int tooltipW = -1;
    public static int tooltipH = -1;

    // Hover Delay State - All static for global sync
    public static float hoverTime = 0f;
    /**
     * The text currently being hovered; hoverTime accumulates only while this stays the same.
     */
    public static String hoverTarget = null;
    /**
     * Frame id of the last transient draw, used to detect a gap in hovering.
     */
    public static long lastHoverFrame = -1;

    /**
     * Draw a tooltip near the mouse position.
     */
    public static void showTooltip(SpriteBatch batch, String text) {
        if (text == null || text.trim().isEmpty()) {
            return;
        }

        // MiscUtils.count and MiscUtils.limit serve as the anchor x and y.
        int x = MiscUtils.count;
        int y = MiscUtils.limit;

        // The wrap width is scale(380) or 60% of the screen width, whichever is smaller; for
        // example, on a 500-pixel screen the cap is 300 whenever scale(380) exceeds that.
        float maxWidth = Math.min(Ui.scale(380), Ui.screenWidth * 0.6f);
        ArrayList lines = wrapText(text, maxWidth);
        float lineHeight = Ui.tooltipFont.getLineHeight();
        if (Ui.scale(18) > lineHeight) {
            lineHeight = Ui.scale(18);
        }
        // This height is used here only to decide whether to flip the box above the anchor;
        // drawTooltip measures again itself.
        int tooltipH = (int) (lines.size() * lineHeight) + Ui.scale(12) * 2;

        int tooltipX = x + Ui.scale(16);
        int tooltipY = y + Ui.scale(16);

        // Keep on screen
        if (tooltipY + tooltipH > Ui.screenHeight) {
            tooltipY = MathUtil.offsetAbove(16, y, tooltipH);
        }
        // Clamped at the top edge after flipping, for an anchor near the top of a short screen.
        if (tooltipY < 0) {
            tooltipY = 0;
        }

        // These locals hide the static fields of the same names; only the position is passed on,
        // and drawTooltip clamps it again.
        drawTooltip(tooltipX, tooltipY, batch, text, false);
    }

    /**
     * Draw a tooltip at a specific location.
     * @param persistent whether to stay until mouse moves away
     */
    public static void drawTooltip(int x, int y, SpriteBatch batch, String text, boolean persistent) {
        if (text == null || text.trim().isEmpty()) {
            return;
        }

        // If transient and we are currently showing the SAME text persistently, skip
        if (!persistent && text.equals(lastText)) {
            return;
        }

        float maxWidth = Math.min(Ui.scale(380), Ui.screenWidth * 0.6f);
        ArrayList lines = wrapText(text, maxWidth);
        int iconSize = Ui.scale(18);
        int iconGap = Ui.scale(4);

        float lineHeight = Ui.tooltipFont.getLineHeight();
        // Each line is at least as tall as an icon, so icons on one line do not overlap the next.
        if (iconSize > lineHeight) {
            lineHeight = iconSize;
        }

        float measuredMaxWidth = 0f;
        Iterator lineIter = lines.iterator();
        while (lineIter.hasNext()) {
            String line = (String) lineIter.next();
            // Width of the widest wrapped line, with each icon tag counted as iconSize plus
            // iconGap.
            float lineWidth = measureWidth(line);
            if (lineWidth > measuredMaxWidth) {
                measuredMaxWidth = lineWidth;
            }
        }
        int padding = Ui.scale(12);
        int width = (int)measuredMaxWidth + padding * 2;

        int height = (int)(lines.size() * lineHeight) + padding * 2;

        // Calculate predicted width including potential timer space
        int extraW = !persistent && lastText == null ? Ui.scale(24) : 0;
        int totalWidth = width + extraW;

        // Keep on screen
        if (x + totalWidth > Ui.screenWidth) {
            // Shifted left to leave a scale(16) margin; for example, with screen width 800, total
            // width 300 and x 600, x becomes 484 when scale(16) is 16. It is then clamped to 0 for
            // very wide boxes.
            x = Ui.screenWidth - totalWidth - Ui.scale(16);
            if (x < 0) {
                x = 0;
            }
        }
        if (y + height > Ui.screenHeight) {
            y = Ui.screenHeight - height - Ui.scale(16);
            if (y < 0) {
                y = 0;
            }
        }

        // Central Hover Logic
        if (!persistent && lastText == null) {
            // Not currently showing persistent tooltip
            long currentFrame = ScenarioHost.graphics.getFrameId();
            
            // Same target if text matches AND frame is consecutive (prevents jitter)
            if (text.equals(hoverTarget) && currentFrame <= lastHoverFrame + 1) {
                hoverTime += ScenarioHost.graphics.getDeltaTime();
                
                // After 3 seconds the bounds are recorded and the method returns without drawing
                // this frame.
                if (hoverTime >= 3f) {
                    // Start PERSISTENCE
                    lastText = text;
                    tooltipX = x;
                    tooltipY = y;
                    // The timer space is removed again, since a persistent tooltip does not
                    // reserve it.
                    tooltipW = totalWidth - Ui.scale(24);
                    tooltipH = height;
                    // Reset hoverTime so that when we return, we start fresh
                    hoverTime = 0f; 
                    return; 
                }
            } else {
                // New target, reset
                hoverTarget = text;
                hoverTime = 0f;
            }
            // Recorded on every transient call, including resets, so the next frame counts as
            // consecutive.
            lastHoverFrame = currentFrame;
        }

        int shadowOffset = Ui.scale(4);
        batch.setColor(0, 0, 0, 0.4f);
        ImageManager.getImage(GameImages.pixel).drawScaled(batch, x + shadowOffset, y + shadowOffset, totalWidth, height);

        // Persistent tooltips use a different frame colour from transient ones.
        Color bgLocal = persistent ? Ui.highlightColor : Ui.accentColor;
        Ui.drawFramedRect(x, y, totalWidth, height, Ui.scale(2), Ui.panelColor, bgLocal, batch);

        // Draw Timer/Chunk for Non-Persistent tooltips
        if (!persistent && lastText == null) {
            int radius = Ui.scale(8);
            int cx = x + totalWidth - padding - radius;
            // Aligned with the start of the text
            int cy = y + padding + radius;
            
            // The SpriteBatch must be ended before the ShapeRenderer begins, and it is restarted
            // afterwards so the caller's batch is left in its drawing state.
            batch.end();
            if (debugRenderer == null) {
                debugRenderer = new ShapeRenderer();
            }
            ScenarioHost.gl.glEnable(GL20.GL_BLEND);
            ScenarioHost.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            
            // Uses the batch's projection so that the ring lands in the same coordinates as the
            // box.
            debugRenderer.setProjectionMatrix(batch.getProjectionMatrix());
            debugRenderer.begin(ShapeRenderer.ShapeType.Line);
            ScenarioHost.gl.glLineWidth(2f);
            
            // Draw full circle faint
            debugRenderer.setColor(Ui.accentColor.r, Ui.accentColor.g, Ui.accentColor.b, 0.3f);
            debugRenderer.circle(cx, cy, radius);
            
            // Draw arc based on hover delay
            Color chunkColor = Ui.accentColor;
            debugRenderer.setColor(chunkColor.r, chunkColor.g, chunkColor.b, 1f);
            
            // Progress
            float progress = Math.min(1f, hoverTime / 3f);
            if (progress > 0f) {
                // The arc starts at 270 degrees and sweeps in proportion to the hover time; for
                // example, hoverTime 1.5 gives a 180-degree half ring.
                float angle = progress * 360f;
                debugRenderer.arc(cx, cy, radius, 270f, angle, 30);
            }
            
            debugRenderer.end();
            ScenarioHost.gl.glLineWidth(1f);
            batch.begin();
        }

        Ui.tooltipFont.setColor(Ui.textColor);
        // Align text to center of first line height
        float currentY = y + padding + (lineHeight - Ui.tooltipFont.getCapHeight()) / 2f;
        
        // Render Lines with Custom Parser
        for (Iterator iter = lines.iterator(); iter.hasNext(); currentY += lineHeight) {
            String line = (String) iter.next();
            float currentX = x + padding;
            
            // Mini-parser for this line
            int pos = 0;
            // Walks the line left to right, drawing each text run and then each icon; currentX
            // advances exactly as measureWidth adds, so the drawn width matches the measured box.
            while (pos < line.length()) {
                int open = line.indexOf("[I:", pos);
                if (open == -1) {
                    // No more icons, draw rest
                    String part = line.substring(pos);
                    Ui.tooltipFont.draw(batch, part, currentX, currentY);
                    break;
                }
                
                int close = line.indexOf("]", open);
                // An unclosed tag is drawn as literal text together with the rest of the line.
                if (close == -1) {
                    // Malformed, draw rest and abort
                    String part = line.substring(pos);
                    Ui.tooltipFont.draw(batch, part, currentX, currentY);
                    break;
                }
                
                // Draw text before icon
                if (open > pos) {
                    String part = line.substring(pos, open);
                    GlyphLayout layout = glyphLayout;
                    layout.setText(Ui.tooltipFont, part);
                    Ui.tooltipFont.draw(batch, part, currentX, currentY);
                    currentX += layout.width;
                }
                
                // The text between "[I:" and "]" is parsed as an image id; for example, "[I:42]"
                // gives 42.
                String idStr = line.substring(open + 3, close);
                // If parsing or drawing throws, the icon is skipped and currentX does not advance
                // for it.
                try {
                    int id = Integer.parseInt(idStr);
                    // Icons are tinted with the text colour, and the batch tint is reset to white
                    // right after.
                    batch.setColor(Ui.textColor);
                    float iconY = currentY + Ui.tooltipFont.getCapHeight()/2f - iconSize/2f;
                    ImageManager.getImage(id).drawScaled(batch, (int)currentX, (int)iconY, iconSize, iconSize);
                    batch.setColor(Color.WHITE);
                    currentX += iconSize + iconGap;
                    Ui.tooltipFont.setColor(Ui.textColor);
                } catch (Exception e) {
                    // Skip invalid icon
                }
                
                // Parsing resumes just past the closing bracket.
                pos = close + 1;
            }
        }

        // The shared font's colour is reset to white for later users.
        Ui.tooltipFont.setColor(Color.WHITE);
    }

    /**
     * Measure the pixel width of a line including [I:id] tags.
     */
    public static float measureWidth(String line) {
        // Must match the icon size and gap used in drawTooltip, or the box will not fit the drawn
        // line.
        int iconSize = Ui.scale(18);
        int iconGap = Ui.scale(4);
        float totalWidth = 0f;
        
        int pos = 0;
        // For example, "Gold [I:5] 10" measures as the width of "Gold ", plus iconSize plus
        // iconGap, plus the width of " 10".
        while (pos < line.length()) {
            int open = line.indexOf("[I:", pos);
            if (open == -1) {
                // Rest of text
                GlyphLayout layout = glyphLayout;
                layout.setText(Ui.tooltipFont, line.substring(pos));
                totalWidth += layout.width;
                break;
            }
            
            int close = line.indexOf("]", open);
            if (close == -1) {
                // Malformed tag at end, treat as text
                GlyphLayout layout = glyphLayout;
                layout.setText(Ui.tooltipFont, line.substring(pos));
                totalWidth += layout.width;
                break;
            }
            
            // Text before icon
            if (open > pos) {
                glyphLayout.setText(Ui.tooltipFont, line.substring(pos, open));
                totalWidth += glyphLayout.width;
            }
            
            // Icon width
            totalWidth += iconSize + iconGap;
            pos = close + 1;
        }
        
        return totalWidth;
    }

    /** Wrap text to the given width, measuring words including icon tags. */
    public static ArrayList wrapText(String text, float maxWidth) {
        ArrayList lines = new ArrayList();
        // The width of a space is measured once and added between words.
        glyphLayout.setText(Ui.tooltipFont, " ");
        float spaceWidth = glyphLayout.width;

        // Each newline starts a new line, and an empty paragraph becomes a blank line;
        // String.split drops trailing empty pieces, so a trailing newline adds no line.
        String[] paragraphs = text.split("\n");
        for (String paragraph : paragraphs) {
            if (paragraph.isEmpty()) {
                lines.add("");
            } else {
                // Splits on single spaces, so consecutive spaces give empty words of zero width
                // that still add a space.
                String[] words = paragraph.split(" ");
                StringBuilder line = new StringBuilder();
                float lineWidth = 0f;
                for (String word : words) {
                    float wordWidth = measureWidth(word);
                    float addWidth = (line.length() > 0 ? spaceWidth : 0f) + wordWidth;
                    
                    // A line is broken only when it already holds a word, so a single word wider
                    // than maxWidth gets a line of its own and is not split.
                    if (line.length() > 0 && lineWidth + addWidth > maxWidth) {
                        lines.add(line.toString());
                        line.setLength(0);
                        lineWidth = 0f;
                    }
                    
                    if (line.length() > 0) {
                        line.append(' ');
                        lineWidth += spaceWidth;
                    }
                    line.append(word);
                    lineWidth += wordWidth;
                }
                // The last partial line of each paragraph is always added, even when it is empty.
                lines.add(line.toString());
            }
        }
        return lines;
    }
}
