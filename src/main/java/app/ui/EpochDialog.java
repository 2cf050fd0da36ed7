/*
 * Modal popup announcing the epoch given by index. It dims the screen and draws a panel with a top
 * bar in that epoch's palette color, the epoch name and description, and a bonus line whose
 * multiplier comes from the epoch's entry in EpochState.epochCounts. It also draws a fixed debuff
 * line and an acknowledge button. The caller runs it through show, a per-frame update and draw,
 * and touchDown/touchUp against the button rectangle stored by the latest draw. Confirming calls
 * EpochState.activatePending, hides the dialog and resets the index to -1.
 */
package app.ui;

import app.assets.GameImages;
import app.assets.ImageManager;
import app.audio.SoundManager;
import app.audio.SoundManager.SoundType;
import app.core.ScenarioHost;
import app.util.AlignUtil;
import app.util.LayoutUtil;
import app.war.Ui;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.Align;
import game.country.EpochState;
import game.country.LanguageManager;

public final class EpochDialog
{

	// ======================== BUTTON ========================
	private static final int BUTTON_BOTTOM_MARGIN = 20;

	private static final float ACTIVATION_DELAY = 0.1f;
	private static final float FADE_DURATION = 0.4f;
	private static final float SCALE_DURATION = 0.2f;
	private static final float INITIAL_SCALE = 0.85f;

	public boolean visible = false;
	/**
	 * A negative value means no epoch: draw returns early, and a successful confirm sets the index
	 * back to -1.
	 */
	public int epochIndex = -1;

	public float elapsed = 0f;
	public boolean pressed = false;

	public int dialogX, dialogY, dialogWidth, dialogHeight;
	public int buttonX, buttonY, buttonWidth, buttonHeight;

	// Pre-allocated colors
	public final Color titleColor = new Color();
	public final Color bodyColor = new Color();
	public final Color positiveColor = new Color();
	public final Color negativeColor = new Color();
	public final Color buttonFillColor = new Color();
	public final Color buttonTextColor = new Color();
	

	public void draw(SpriteBatch batch)
	{
		if (!visible || epochIndex < 0)
			return;

		int screenWidth = ScenarioHost.graphics.getWidth();
		int screenHeight = ScenarioHost.graphics.getHeight();

		// Alpha reaches 1 after FADE_DURATION, and the overlay peaks at half of that, 0.5.
		float fade = Math.min(1f, elapsed / FADE_DURATION);

		// Dark overlay
		batch.setColor(0, 0, 0, fade * 0.5f);
		ImageManager.getImage(GameImages.pixel).drawScaled(batch, 0, 0, screenWidth, screenHeight);

		// Calculate dimensions
		dialogWidth = LayoutUtil.clampWidth(40, screenWidth, Ui.scale(380));
		int textAreaWidth = dialogWidth - Ui.scale(40);

		String description = EpochState.getDescription(epochIndex);

		// Word-wrap measurement
		Ui.font.getData().setScale(1.0f, 1.0f);
		Ui.layout.setText(Ui.font, description, Color.WHITE, textAreaWidth, Align.center, true);

		int descHeight = (int) Ui.layout.height;
		dialogHeight = Ui.scale(220) + descHeight;

		// Scale animation
		float scale = Math.min(1f, elapsed / SCALE_DURATION) * 0.15f + INITIAL_SCALE;
		int scaledWidth = (int) (dialogWidth * scale);
		int scaledHeight = (int) (dialogHeight * scale);

		// Center dialog
		dialogX = (screenWidth - dialogWidth) / 2;
		dialogY = (screenHeight - dialogHeight) / 2;
		// Centering uses the scaled size, which then replaces dialogWidth and dialogHeight, so the
		// button position and touch tests follow the animation.
		dialogX = (screenWidth - scaledWidth) / 2;
		dialogY = (screenHeight - scaledHeight) / 2;
		dialogWidth = scaledWidth;
		dialogHeight = scaledHeight;

		// Get epoch color
		float[] epochColor = (epochIndex >= 0 && epochIndex < 4) ? EpochState.palette[epochIndex]
				: EpochState.palette[0];

		// Top bar color from epoch palette
		bodyColor.set(epochColor[0], epochColor[1], epochColor[2], fade);

		// Draw dialog panel
		batch.setColor(1, 1, 1, fade);
		Ui.drawPanel(batch, dialogX, dialogY, dialogWidth, dialogHeight);

		// Epoch color top bar
		batch.setColor(1, 1, 1, fade);
		int barHeight = Ui.scale(6);
		batch.setColor(bodyColor);
		ImageManager.getImage(GameImages.pixel).drawScaled(batch, dialogX + Ui.scale(4), dialogY + Ui.scale(4), dialogWidth - Ui.scale(8), barHeight);
		batch.setColor(Color.WHITE);

		int textY = dialogY;
		String title = "\u26a1 " + EpochState.getName(epochIndex);
		textY = LayoutUtil.centerInRow(20, textY, barHeight);
		titleColor.set(Ui.highlightColor.r, Ui.highlightColor.g, Ui.highlightColor.b, fade);
		Ui.smallFont.getData().setScale(1.0f, 1.0f);
		Ui.layout.setText(Ui.smallFont, title);
		int titleWidth = (int) Ui.layout.width;
		int titleX = AlignUtil.alignX(dialogWidth, titleWidth, 2, dialogX);
		Ui.drawSmallText(batch, title, titleX, textY, titleColor);

		textY += Ui.scale(28);

		// Accent divider
		batch.setColor(Ui.accentColor.r, Ui.accentColor.g, Ui.accentColor.b, fade);
		ImageManager.getImage(GameImages.pixel).drawScaled(batch, dialogX + Ui.scale(20), textY, textAreaWidth, Ui.scale(1));

		textY += Ui.scale(8);

		// Description text (word-wrapped, centered)
		Ui.font.getData().setScale(1.0f, 1.0f);
		// Drawn in titleColor, the highlight color at the current fade, although the measurement
		// above used white. The wrap width is the same, so the height matches descHeight.
		Ui.layout.setText(Ui.font, description, 0, description.length(), titleColor, textAreaWidth, Align.center, true, null);
		Ui.font.draw(batch, Ui.layout, dialogX + Ui.scale(20), textY);

		textY = LayoutUtil.centerInRow(24, descHeight, textY);

		EpochState epochState = EpochState.getInstance();
		// Indices outside 0 to 3 use a count of 0, just as the palette lookup falls back to entry
		// 0.
		float mult = LayoutUtil.bonusMultiplier(epochIndex >= 0 && epochIndex < 4 ? epochState.epochCounts[epochIndex] : 0, 0.5f, 2.0f, 5.0f);

		// Bonus text
		String bonusKey = "epoch_bonus_prod";
		// An index with no case keeps the production key set just above.
		switch (epochIndex)
		{
			case 0:
				bonusKey = "epoch_bonus_prod";
				break;
			case 1:
				bonusKey = "epoch_bonus_trade";
				break;
			case 2:
				bonusKey = "epoch_bonus_mil";
				break;
			case 3:
				bonusKey = "epoch_bonus_diplo";
				break;
		}
		// The multiplier is formatted with one decimal, so 1.5 becomes "1.5", and inserted into
		// the localized template.
		String bonusText = "\u2714 " + LanguageManager.formatString(bonusKey, String.format("%.1f", mult));
		Ui.font.setColor(Color.WHITE);
		positiveColor.set(0.15f, 0.55f, 0.15f, fade);
		Ui.drawTextLeft(batch, bonusText, dialogX + Ui.scale(20), textY, positiveColor);

		textY += Ui.scale(18);
		// Only the -20% figure and its prefix are fixed text; the rest comes from the localized
		// key.
		String debuffText = LayoutUtil.localizedAppend("epoch_debuff_other", new StringBuilder("\u26a0 -20% "));
		negativeColor.set(0.7f, 0.3f, 0.1f, fade);
		Ui.drawTextLeft(batch, debuffText, dialogX + Ui.scale(20), textY, negativeColor);

		textY += Ui.scale(24);

		// OK Button at bottom
		buttonWidth = Ui.scale(200);
		buttonHeight = Ui.scale(40);
		buttonX = AlignUtil.alignX(dialogWidth, buttonWidth, 2, dialogX);
		buttonY = dialogY + dialogHeight - buttonHeight - Ui.scale(BUTTON_BOTTOM_MARGIN);

		// While pressed, both the button and its label shift by 2 px.
		int btnOffset = pressed ? 2 : 0;

		// Epoch-colored button
		float er = epochColor[0], eg = epochColor[1], eb = epochColor[2];
		buttonFillColor.set(er * 0.8f, eg * 0.8f, eb * 0.8f, fade);
		Ui.drawButton(buttonX, buttonY, buttonWidth, buttonHeight, btnOffset, buttonFillColor, batch);

		String btnText = LanguageManager.getString("epoch_acknowledge");
		Ui.font.getData().setScale(1.0f, 1.0f);
		Ui.layout.setText(Ui.font, btnText);

		Ui.drawButtonText(batch, btnText,
				LayoutUtil.centerWithOffset(buttonWidth, (int) Ui.layout.width, 2, buttonX, btnOffset),
				LayoutUtil.centerWithOffset(buttonHeight, (int) Ui.layout.height, 2, buttonY, btnOffset),
				buttonTextColor.set(1f, 1f, 1f, fade));

		// Reset batch color
		batch.setColor(Color.WHITE);
	}

	/**
	 * Resets timing and press state. The index is not range-checked here; draw and the bonus
	 * lookup handle out-of-range values.
	 */
	public void show(int epochIdx)
	{
		this.epochIndex = epochIdx;
		this.visible = true;
		this.elapsed = 0f;
		this.pressed = false;
		SoundManager.getInstance().play(SoundType.SCREEN_TRANSITION);
	}

	public void touchDown(int x, int y)
	{
		if (!visible) return;

		if (elapsed < ACTIVATION_DELAY)
			return;

		if (x >= buttonX && x <= buttonX + buttonWidth && y >= buttonY && y <= buttonY + buttonHeight)
		{
			pressed = true;
		}
	}

	public void touchUp(int x, int y)
	{
		if (!visible) return;

		if (elapsed < ACTIVATION_DELAY)
			return;

		// Needs both the press and the release on the button. activatePending takes no argument,
		// so it acts on EpochState's own pending epoch rather than on epochIndex.
		if (pressed && x >= buttonX && x <= buttonX + buttonWidth && y >= buttonY && y <= buttonY + buttonHeight)
		{
			// Activate the pending epoch
			EpochState state = EpochState.getInstance();
			state.activatePending();

			visible = false;
			epochIndex = -1;
			SoundManager.getInstance().play(SoundType.BUTTON_CLICK);
		}
		// Cleared on every release that passes the visibility and delay checks, hit or miss.
		pressed = false;
	}

	public void update(float delta)
	{
		if (!visible) return;
		elapsed += delta;
	}
}
