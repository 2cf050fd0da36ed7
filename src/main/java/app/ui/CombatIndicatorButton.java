/*
 * A Widget that draws a centered glyph, where a mode fixed at construction decides the tint. Mode
 * 0 uses GameEndDialog.iconBackground, mode 2 uses PauseMenuScreen.PANEL_COLOR, and mode 1 draws
 * nothing. The localization-key constructor forces mode 1 and sets the tooltip from
 * LanguageManager.
 */
package app.ui;

import app.widget.Widget;
import app.war.Ui;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import game.country.LanguageManager;

public final class CombatIndicatorButton
extends Widget
{
	public final int mode;


	public CombatIndicatorButton(int x, int y, int width, int height, boolean resizable, boolean visible, int mode)
	{
		super(x, y, width, height, resizable, visible);
		this.mode = mode;
	}

	/**
	 * Always produces mode 1, so draw renders nothing for such a button; only its tooltip is set.
	 */
	public CombatIndicatorButton(int x, int y, int width, int height, String localizationKey)
	{
		super(x, y, width, height, false, true);
		mode = 1;
		tooltip = LanguageManager.getString(localizationKey);
	}

	private void clearState()
	{
	}

	private void renderActive(SpriteBatch batch, int x, int y)
	{
	}

	private void renderIdle(SpriteBatch batch, int x, int y)
	{
	}

	private void renderPressed(SpriteBatch batch, int x, int y)
	{
	}

	private void resetState()
	{
	}

	@Override
	public void act()
	{
		if (mode != 1)
		{
			return;
		}

	}

	@Override
	public final void draw(SpriteBatch batch, int x, int y)
	{
		switch (mode)
		{
			case 0:
			{
				if (!visible)
				{
					return;
				}

				// posX and posY are offsets from the x, y origin passed in, and the glyph is
				// centered in the widget's box. For example, x=100, posX=10 and width=40 give a
				// center x of 140.
				int resolvedX = x + posX;
				int resolvedY = y + posY;
				Ui.drawTextCentered(batch, "\u2694", resolvedX + width / 2, resolvedY + height / 2, GameEndDialog.iconBackground);
				break;
			}

			case 1:
			{
				break;
			}

			case 2:
			{
				if (!visible)
				{
					return;
				}

				int resolvedX = x + posX;
				int resolvedY = y + posY;
				Ui.drawTextCentered(batch, "\u2694", resolvedX + width / 2, resolvedY + height / 2, PauseMenuScreen.PANEL_COLOR);
			}
		}

	}
}
