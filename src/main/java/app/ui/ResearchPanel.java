/*
 * Shows the player's current research. draw paints the panel, a title, a progress bar for the
 * technology at the head of the player country's research queue, and the visible children. update2
 * fills the icon and labels from the same queue head. Both look up the player country through
 * GameManager on every call and skip their work when the manager, the country or the queue is
 * missing. Progress is the country's science points divided by the technology's effective science
 * cost, clamped to 0..1.
 */
package app.ui;

import app.assets.GameImages;
import app.assets.ImageManager;
import app.war.ResearchListener;
import app.war.Ui;
import app.widget.LabelWidget;
import app.widget.TextureActor;
import app.widget.Widget;
import game.country.Country;
import game.country.GameManager;
import game.country.LanguageManager;
import game.country.Technology;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.ArrayList;

/**
 * Research panel with icon, name, progress, queue.
 */
public final class ResearchPanel extends UiWidget {

    public TextureActor icon;
    public LabelWidget nameLabel, progressLabel, queuedLabel;
    public ResearchListener researchListener;

    public static final Color borderColor = Ui.accentColor;
    public static final Color bgColor = new Color(0.34f, 0.38f, 0.30f, 1f);
    public static final Color titleColor = new Color(0.60f, 0.43f, 0.00f, 1f);
    /** Text colour of the progress and queue lines under the technology name. */
    public static final Color SUBTITLE_COLOR = Ui.labelColor;

    /** Same as {@link #setBoundsChildren}. */
    public final void layout(int x, int y, int width, int height, ArrayList children, boolean visible, boolean moveChildren) {
        setBoundsChildren(x, y, width, height, children, visible, moveChildren);
    }
    
    @Override
    public final void draw(SpriteBatch batch) {
        if (!visible) return;
        int titleH = Ui.scale(26);
        Ui.drawPanel(batch, posX, posY, width, height);

        // If the language key is missing, the English title is used.
        String title = LanguageManager.hasKey("upg_science_title") ? LanguageManager.getString("upg_science_title") : "Research";
        // The shared font is scaled only for the title and reset straight after, so other text
        // using Ui.font keeps its normal size.
        Ui.font.getData().setScale(0.85f, 0.85f);
        Ui.drawCenteredText(batch, title, posX + width / 2, posY + titleH / 2 + Ui.scale(3), titleColor);
        Ui.font.getData().setScale(1.0f, 1.0f);
		// Mini progress bar
        GameManager manager = GameManager.getInstance();
        Country p = manager != null ? manager.playerCountry : null;
        if (p != null && p.researchQueue != null && !p.researchQueue.isEmpty()) {
            Technology tech = Technology.getById(p.researchQueue.get(0));
            if (tech != null) {
                float sCost = Technology.getEffectiveScienceCost(tech, p);
                // Example: 150 points against a cost of 300 gives 0.5. Points above the cost clamp
                // to 1, so the bar never overflows.
                float progress = Math.min(1f, Math.max(0f, p.sciencePoints / sCost));
                int barW = width - Ui.scale(24), barH = Ui.scale(6);
                int barX = posX + Ui.scale(12), barY = posY + Ui.scale(32);
                // The bar sits 52 scaled units below barY and has a one-pixel border. The fill
                // below is inset by one pixel on each side.
                Ui.drawBar(barX, barY + Ui.scale(52), barW, barH, 1, new Color(0.15f, 0.15f, 0.15f, 0.8f), Ui.accentColor, batch);
                // Example: barW 200 and progress 0.5 give (198 * 0.5) = 99 pixels of fill. Zero
                // progress draws no fill or outline.
                int fillW = (int) ((barW - 2) * progress);
                if (fillW > 0) {
                    Color brCol = Technology.getBranchColor(tech.branch);
                    // The branch colour is brightened by 1.4, with each channel capped at 1.
                    batch.setColor(new Color(Math.min(1, brCol.r * 1.4f), Math.min(1, brCol.g * 1.4f), Math.min(1, brCol.b * 1.4f), 1));
                    ImageManager.getImage(GameImages.pixel).drawScaled(batch, barX + 1, barY + Ui.scale(52) + 1, fillW, barH - 2);
					// An accent outline is drawn around the filled part: left edge, right edge,
					// top line and bottom line.
					batch.setColor(Ui.accentColor);
                    ImageManager.getImage(GameImages.pixel).drawScaled(batch, barX + 1, barY + Ui.scale(52) + 1, 1, barH - 2);
                    ImageManager.getImage(GameImages.pixel).drawScaled(batch, barX + 1 + fillW - 1, barY + Ui.scale(52) + 1, 1, barH - 2);
                    ImageManager.getImage(GameImages.pixel).drawScaled(batch, barX + 1, barY + Ui.scale(52) + 1, fillW, 1);
					ImageManager.getImage(GameImages.pixel).drawScaled(batch, barX + 1, barY + Ui.scale(52) + 1 + barH - 3, fillW, 1);
                }
				// Resets the tint so later batch draws are not coloured.
				batch.setColor(Color.WHITE);
            }
        }

        for (Widget child : children) {
            if (child == null) continue;
            // Null and hidden children are skipped.
            if (child.visible)  child.draw(batch, 0, 0);
        }
    }

    /** The menu stack's per-frame step: the children, then the research shown (update2). */
    @Override
    public void update(float delta) {
        super.update(delta);
        update2(delta);
    }

    public final void update2(float delta) {
        GameManager manager = GameManager.getInstance();
        if (manager == null) return;
        Country p = manager.playerCountry;
        if (p == null) return;

        ArrayList<String> researchQ = p.researchQueue;
        Technology activeTech = null;
        if (researchQ != null && !researchQ.isEmpty()) {
            // An id that getById cannot resolve leaves activeTech null, so the panel shows the
            // empty state.
            activeTech = Technology.getById(researchQ.get(0));
        }

        if (activeTech != null) {
            icon.textureIndex = Technology.getTechnologyIcon(activeTech);
            icon.visible = true;
            nameLabel.setText(LanguageManager.getString(activeTech.nameKey));
            float sCost = Technology.getEffectiveScienceCost(activeTech, p);
            // Points and cost are truncated to whole numbers before formatting.
            progressLabel.setText(Ui.formatNumber((long) p.sciencePoints) + " / " + Ui.formatNumber((long) sCost));
            // The head of the queue is the active research, so only the remaining entries count.
            // Example: 3 entries give 2 queued, and 1 entry clears the label.
            int queued = researchQ.size() - 1;
            if (queued > 0) {
                queuedLabel.setText(LanguageManager.formatString("upg_queued_count", queued));
            } else {
                queuedLabel.setText("");
            }
        } else {
            // With no resolvable research, the icon is hidden and only the empty-state text is
            // shown.
            icon.visible = false;
            nameLabel.setText(LanguageManager.getString("cgsminiresearchpanel_emptytext"));
            progressLabel.setText("");
            queuedLabel.setText("");
        }
    }
}
