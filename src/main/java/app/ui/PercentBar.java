/*
 * Draws a settings progress bar and, on every draw, rewrites its paired label to the value
 * followed by %. mode picks the value: 0 is borderThickness, 1 is sdfThickness, 2 is glowSize, and
 * any other value is gradientAlpha.
 */
package app.ui;

import app.util.LayoutUtil;
import app.war.Ui;
import app.widget.LabelWidget;
import app.widget.Widget;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

/** Progress bar of the settings screen that shows one value as a percentage. */
public final class PercentBar extends Widget{
		public final SettingsScreen screen;
		public final int barWidth;
		public final LabelWidget label;
	public final int mode;
	public PercentBar(SettingsScreen screen,int x, int y, int w, int h, int barW, LabelWidget label, int mode){
		super(x, y, w, h, true, true);
		this.mode = mode;
		this.screen = screen;
		this.barWidth = barW;
		this.label = label;
	}
	
	
	public final void draw(SpriteBatch batch, int ox, int oy){
		switch(mode){
			case 0:{
				// Bars for modes 0–2 draw at 30% alpha while borders are disabled, and the tint is
				// reset to white after each one.
				if (screen.settings.bordersDisabled)
                	batch.setColor(1.0f, 1.0f, 1.0f, 0.3f);
				// The bar is drawn 9 dp off the widget origin in y, with 300 as the last argument
				// where the gradient bar passes 100.
				SettingsScreen.drawProgressBar(batch, posX + ox, posY + oy + Ui.dp(9), this.width, barWidth, screen.borderThickness, 300);
				String text = LayoutUtil.concat(new StringBuilder(), screen.borderThickness,"%");
				label.setText(text);
				batch.setColor(Color.WHITE);
			}break;
			case 1:{
				if (screen.settings.bordersDisabled)
                	batch.setColor(1.0f, 1.0f, 1.0f, 0.3f);
				SettingsScreen.drawProgressBar(batch, posX + ox, posY + oy + Ui.dp(9), this.width, barWidth, screen.sdfThickness, 300);
				String text = LayoutUtil.concat(new StringBuilder(), screen.sdfThickness,"%");
				label.setText(text);
				batch.setColor(Color.WHITE);
			}break;
			case 2:{
				if (screen.settings.bordersDisabled)
                	batch.setColor(1.0f, 1.0f, 1.0f, 0.3f);
				SettingsScreen.drawProgressBar(batch, posX + ox, posY + oy + Ui.dp(9), this.width, barWidth, screen.glowSize, 300);
				String text = LayoutUtil.concat(new StringBuilder(), screen.glowSize,"%");
				label.setText(text);
				batch.setColor(Color.WHITE);
			}break;
			default:{
				// The gradient bar never dims and leaves the batch tint as it was.
				SettingsScreen.drawProgressBar(batch, posX + ox, posY + oy + Ui.dp(9), this.width, barWidth, screen.gradientAlpha, 100);
				String text = LayoutUtil.concat(new StringBuilder(), screen.gradientAlpha ,"%");
				label.setText(text);
			}
		}
	}
	
} // end class PercentBar;
