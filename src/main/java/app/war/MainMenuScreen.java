/*
 * Runs the main menu screen: each render call first advances all animation state (background image
 * cross-fade, accelerometer parallax, embers, corner particles, popup sparks, scroll momentum),
 * then draws every layer back to front in one SpriteBatch pass. buildMenu lays out a scrolling
 * column of six buttons, picking the top-level or sub-menu set from inSubmenu and hasSave, and it
 * is rerun by show and resize. Two popups, a gratitude notice and a social-link prompt, share a
 * dimmed overlay and a spark emitter. The draw methods write the rectangles they just drew into
 * public fields, which hold the bounds from the last frame each was drawn.
 */
package app.war;

import app.assets.GameImages;
import app.assets.ImageEntry;
import app.assets.ImageManager;
import app.audio.AudioManager;
import app.audio.CountryHistory;
import app.core.ScenarioHost;
import app.util.GlClear;
import app.util.LayoutUtil;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import app.ui.PanelStyle;
import app.ui.UiWidget;
import app.util.MathUtil;
import app.widget.LabeledButton;
import app.widget.Widget;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.Matrix4;
import game.country.GameSettings;
import game.country.LanguageManager;
import game.country.SaveManager;
import ru.nortarex.david.cgs.menus.MenuScreen;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Layout and drawing use a y-down space of ScreenMetrics.screenWidth by screenHeight, set up by
 * updateProjection. So y = 0 is the top edge, and things placed near y = h, such as the corner
 * buttons, sit at the bottom.
 */
public final class MainMenuScreen extends ScreenAdapter {

	/**
	 * Clear colour for each frame, applied before anything else is drawn.
	 */
	public static final Color bg = new Color(0.03f, 0.03f, 0.08f, 1f);
	/**
	 * Colour of the version label, drawn near the bottom-left corner at (8, h - 16).
	 */
	public static final Color versionColor = new Color(0.55f, 0.55f, 0.7f, 0.85f);

	/**
	 * Bounds of the social popup as drawSocial last drew it; they are recomputed every frame the
	 * popup is open, while it scales in.
	 */
	public int popupX;
	public int popupY;
	public int popupWidth;
	public int popupHeight;
	/**
	 * Size and positions of the two social popup buttons, written by drawSocial. The first button
	 * (index 1) is the cancel button on the left; the second (index 0) is the follow button on the
	 * right.
	 */
	public int socialButtonWidth;
	public int socialButtonHeight;
	public int secondButtonX;
	public int secondButtonY;
	public int firstButtonX;
	public int firstButtonY;
	/**
	 * Bounds of the gratitude popup as drawGratitude last drew it, recomputed each frame while it
	 * scales in.
	 */
	public int gratitudeX;
	public int gratitudeY;
	public int gratitudeWidth;
	public int gratitudeHeight;
	/**
	 * Confirm button rectangle inside the gratitude popup, written by drawGratitude on every frame
	 * it is drawn.
	 */
	public int confirmButtonWidth;
	public int confirmButtonHeight;
	/**
	 * Y-down orthographic projection that updateProjection builds from the backbuffer size; render
	 * sets it on the batch before the first draw.
	 */
	public Matrix4 projection;
	public int confirmButtonX;
	/**
	 * Container that every buildMenu call recreates. render updates it each frame, and its visible
	 * children are drawn shifted by the scroll offset and clipped to the panel.
	 */
	public UiWidget menuPanel;
	public int confirmButtonY;
	/**
	 * Layout of the centred button column, all in scaled units from buildMenu. menuFooterY marks
	 * the middle of the extra gap above the last button, where the dashed divider is drawn.
	 */
	public int menuButtonWidth;
	public int menuButtonHeight;
	public int menuButtonGap;
	public int menuPadding;
	public int menuFooterY;
	public int menuX;
	public int menuY;
	public int menuWidth;
	public int menuHeight;
	/**
	 * Bounds of the two square corner buttons, recomputed in every render from the screen size.
	 * The right one sits 14 scaled units in from the bottom-right corner, and the left one sits
	 * another 14 units to its left.
	 */
	public int rightPanelX;
	public int rightPanelY;
	public int rightPanelSize;
	public int leftPanelX;
	public int leftPanelY;
	public int leftPanelSize;
	/**
	 * Indices into slotColors for the shown and the upcoming background. nextSlot is kept equal to
	 * (currentSlot + 1) modulo the array length.
	 */
	public int currentSlot = 0;
	public int nextSlot = 1;
	/**
	 * slotTimer counts the 8-second hold between flips; slotFlipTimer counts the 1.5-second
	 * cross-fade while slotFlipping is true.
	 */
	public float slotTimer = 0f;
	public float slotFlipTimer = 0f;
	public boolean slotFlipping = false;
	/**
	 * Seconds since this screen object first rendered, capped at 0.8. time / 0.8 is the fade-in
	 * factor that scales most alphas. show does not reset it, so the fade-in runs once per
	 * instance.
	 */
	public float time = 0f;
	public final ArrayList<MenuScreen.MenuParticle> particles = new ArrayList<>();
	/**
	 * Parallax offsets eased toward targets taken from the accelerometer; they shift the
	 * background images, the dot grid and the embers by different factors.
	 */
	public float backgroundOffsetX = 0f;
	public float backgroundOffsetY = 0f;
	/**
	 * Reused for the FPS readout so that no Color is allocated per frame.
	 */
	public final Color fpsColor = new Color();
	/**
	 * When true, the matching corner button pulses with a wider, brighter glow range and its icon
	 * is drawn fully opaque instead of at 0.85.
	 */
	public boolean upgradesHighlighted = false;
	/**
	 * elapsed and menuTimer both grow by dt each frame; they drive the pulse phases of the right
	 * and left corner buttons respectively.
	 */
	public float elapsed = 0f;
	public boolean achievementsHighlighted = false;
	public float menuTimer = 0f;
	/**
	 * Social icons, stacked upward from just above the right corner button in list order.
	 */
	public final ArrayList<SocialLink> socialLinks = new ArrayList<>();
	/**
	 * While socialOpen is true and selectedSocial is non-null, the social tint, spark emitter and
	 * popup are active. socialTimer drives the popup's 0.4-second open animation.
	 */
	public boolean socialOpen = false;
	public SocialLink selectedSocial = null;
	public float socialTimer = 0f;
	/**
	 * Index of the pressed and of the hovered social popup button: 0 for follow, 1 for cancel, -1
	 * for none. A hovered button is lightened only while nothing is pressed.
	 */
	public int socialPressedButton = -1;
	public int socialHoveredButton = -1;
	/**
	 * Live popup sparks. They keep moving and fading after a popup closes but are drawn only while
	 * one is open. sparkTimer banks elapsed time for emission.
	 */
	public final ArrayList<Spark> sparks = new ArrayList<>();
	public float sparkTimer = 0f;
	/**
	 * gratitudeOpen shows the gratitude popup. gratitudePressed and gratitudeHovered use 0 for the
	 * confirm button and -1 for none.
	 */
	public boolean gratitudeOpen = false;
	public float gratitudeTimer = 0f;
	public int gratitudePressed = -1;
	public int gratitudeHovered = -1;
	/**
	 * Scroll position in the button column, kept within [0, maxScroll] by render and buildMenu.
	 * maxScroll is 0 when the column fits inside the panel.
	 */
	public float scrollOffset = 0f;
	public float maxScroll = 0f;
	/**
	 * While scrollLocked is true, render leaves scrollOffset and scrollVelocity untouched.
	 * Otherwise scrollVelocity, in units per second, carries the column on with decay.
	 */
	public boolean scrollLocked = false;
	public float scrollTouchY = 0f;
	public float scrollVelocity = 0f;
	/**
	 * Selects the button set buildMenu lays out: false for the top-level menu, true for the
	 * sub-menu with new game, continue and multiplayer.
	 */
	public boolean inSubmenu = false;
	/**
	 * True when at least one save is listed. The constructor and show refresh it, and buildMenu
	 * uses it to grey out the continue button.
	 */
	public boolean hasSave = false;
	public final GameContext game;
	public final SpriteBatch batch;
	public final PanelStyle particleField;
	/**
	 * Image indices of the twelve full-screen backgrounds the screen cycles through; render passes
	 * them to drawLogo.
	 */
	public final int[] slotColors;
	/**
	 * Embers created in the constructor and recycled in place by render; no shown code adds or
	 * removes any after construction.
	 */
	public final ArrayList<Ember> emberList;

	/**
	 * Steps run in this order: a random background slot is picked, embers are seeded, the save
	 * check and social links are prepared, then buildMenu and updateProjection produce the layout
	 * and the y-down projection.
	 */
	public MainMenuScreen(GameContext game) {
		this.game = game;
		this.batch = game.batch;
		particleField = new PanelStyle();
		particleField.loadTextures();
		slotColors = new int[] {
			GameImages.background0, GameImages.background1, GameImages.background2, GameImages.background3,
			GameImages.background4, GameImages.background5, GameImages.background6, GameImages.background7,
			GameImages.background8, GameImages.background9, GameImages.background10, GameImages.background11
		};
		// Math.random() is below 1, so the cast gives a slot in [0, 12) and never reaches the
		// array length.
		currentSlot = (int) (Math.random() * slotColors.length);
		nextSlot = (currentSlot + 1) % slotColors.length;
		emberList = new ArrayList<>();
		int w = ScenarioHost.graphics.getWidth(), h = ScenarioHost.graphics.getHeight();
		// reset with anywhere = true spreads the first embers over the whole height, rather than
		// spawning all of them below the bottom edge.
		for (int i = 0; i < 50; i++) {
			Ember e = new Ember();
			e.reset(w, h, true);
			emberList.add(e);
		}
		hasSave = SaveManager.listSaves().size() > 0;
		// The first link added is drawn lowest, just above the right corner button, and each later
		// one is drawn above the previous.
		socialLinks.add(new SocialLink(GameImages.socialBusty, "https://boosty.example/maker", "Boosty", new Color(0.95f, 0.45f, 0.1f, 1f)));
		socialLinks.add(new SocialLink(GameImages.socialYoutube, "https://video.example/@maker", "YouTube", new Color(0.9f, 0.12f, 0.12f, 1f)));
		socialLinks.add(new SocialLink(GameImages.socialTelegram, "https://chat.example/maker", "Telegram", new Color(0.12f, 0.6f, 0.88f, 1f)));
		socialLinks.add(new SocialLink(GameImages.iconMap, "https://maker.example", "ExampleWorks", new Color(0.9f, 0.12f, 0.12f, 1f)));
		buildMenu();
		updateProjection();
	}

	@Override
	public final void show() {
		ScenarioHost.input.setInputProcessor(new InputHandler2(this));
		AudioManager audio = AudioManager.getInstance();
		AudioManager.MusicMode menuMode = AudioManager.MusicMode.MENU;
		// Music restarts, with fade state cleared, when the mode is not already MENU or the audio
		// state is anything other than IDLE; otherwise current playback is left alone.
		if (audio.mode != menuMode || audio.state != AudioManager.State.IDLE) {
			audio.mode = menuMode;
			audio.fadingOut = false;
			audio.fadeTimer = 0f;
			audio.fadeVolume = 0f;
			// alternate between the two menu tracks
			int trackIndex = audio.menuTrackIndex;
			// Example: menuTrackIndex 4 plays menuTracks[0] and stores 5, so the next restart
			// plays menuTracks[1].
			String track = AudioManager.menuTracks[trackIndex % 2];
			audio.menuTrackIndex = trackIndex + 1;
			audio.playTrack(track);
		}
		game.menuActive = true;
		game.tintActive = false;
		// Resetting inSubmenu before buildMenu makes every show start on the top-level button set.
		inSubmenu = false;
		hasSave = SaveManager.listSaves().size() > 0;
		buildMenu();
		// Resetting the timer and input state replays the scale-in animation. Clearing the list
		// leaves no sparks from an earlier popup.
		if (!GameSettings.getInstance().legacyFlag) {
			gratitudeOpen = true;
			gratitudeTimer = 0f;
			gratitudePressed = -1;
			gratitudeHovered = -1;
			sparks.clear();
		}
	}

	@Override
	public final void dispose() {}

	@Override
	public final void render(float dt) {
		ArrayList<Ember> embers = emberList;
		ArrayList<MenuScreen.MenuParticle> particles = this.particles;
		ArrayList<Spark> sparkList = sparks;
		ArrayList<SocialLink> socials = socialLinks;
		int[] colors = slotColors;
		// The social tint takes precedence over the gratitude tint when both popups are open.
		if (socialOpen && selectedSocial != null) {
			Color tint = selectedSocial.color;
			game.tintR = tint.r;
			game.tintG = tint.g;
			game.tintB = tint.b;
			game.tintActive = true;
		} else if (gratitudeOpen) {
			game.tintR = 0.9f;
			game.tintG = 0.12f;
			game.tintB = 0.12f;
			game.tintActive = true;
		} else {
			game.tintActive = false;
		}
		// Example: with dt = 0.1 the fade factor is 0.125 after one frame and reaches 1 after
		// eight frames, where it stays.
		time = Math.min(time + dt, 0.8f);
		float fade = time / 0.8f;
		float[] tilt = {ScenarioHost.input.getAccelerometerX(), ScenarioHost.input.getAccelerometerY()};
		float tiltX = tilt[0];
		float tiltY = tilt[1];
		// Targets are -8 times accelerometer x and 4 times (accelerometer y - 5), passed to
		// MathUtil.approach with rate 2.5.
		backgroundOffsetX = MathUtil.approach(-tiltX * 8f, backgroundOffsetX, 2.5f, dt, backgroundOffsetX);
		backgroundOffsetY = MathUtil.approach((tiltY - 5f) * 4f, backgroundOffsetY, 2.5f, dt, backgroundOffsetY);
		UiWidget panel = menuPanel;
		if (panel != null) {
			panel.update(dt);
		}
		// Velocity decays by 0.9 per 1/60 s step. Raising it to the power dt * 60 makes the decay
		// match at any frame rate: dt = 1/30 gives 0.81. The offset is clamped after moving, and
		// velocity is zeroed once its magnitude is 1 or less.
		if (!scrollLocked && Math.abs(scrollVelocity) > 1f) {
			scrollOffset = scrollVelocity * dt + scrollOffset;
			scrollVelocity = (float) (Math.pow(0.9f, dt * 60f) * scrollVelocity);
			scrollOffset = Math.max(0f, Math.min(maxScroll, scrollOffset));
		} else if (!scrollLocked) {
			scrollVelocity = 0f;
		}
		// hoverAmount steps toward 1 while hovered and toward 0 otherwise at rate 8. It drives
		// icon growth, glow strength and tooltip fade.
		for (SocialLink link : socials) {
			if (link.hovered) {
				link.hoverAmount = MathUtil.stepUp(dt, 8f, link.hoverAmount, 1f);
			} else {
				link.hoverAmount = MathUtil.stepDown(dt, 8f, link.hoverAmount, 0f);
			}
		}
		// Each background is held for 8 s, then cross-faded to nextSlot over 1.5 s. With twelve
		// images, slot 11 flips to (11 + 1) % 12 = 0.
		if (!slotFlipping) {
			slotTimer += dt;
			if (slotTimer >= 8f) {
				slotTimer = 0f;
				slotFlipping = true;
				slotFlipTimer = 0f;
				nextSlot = (currentSlot + 1) % colors.length;
			}
		} else {
			slotFlipTimer += dt;
			if (slotFlipTimer >= 1.5f) {
				slotFlipping = false;
				slotFlipTimer = 0f;
				currentSlot = nextSlot;
				nextSlot = (currentSlot + 1) % colors.length;
			}
		}
		int w = ScreenMetrics.screenWidth;
		int h = ScreenMetrics.screenHeight;
		// Ember movement is added per frame rather than per second: the sine wobble and driftX
		// move x, and driftY moves y. Alpha drifts by at most 0.002 per frame and is clamped to
		// [0.05, 0.6].
		for (Ember e : embers) {
			e.phase += dt;
			e.x = (float) Math.sin(e.phase * 0.5) * 0.15f + e.driftX + e.x;
			e.y += e.driftY;
			e.alpha = Math.max(0.05f, Math.min(0.6f, (float) Math.sin(e.phase * e.wobbleSpeed) * 0.002f + e.alpha));
			// An ember more than 40 units past the top or either side is respawned. y is then
			// overwritten to lie 0 to 20 units below the bottom edge, replacing the 0 to 40 that
			// reset chose.
			if (e.y < -40f || e.x < -40f || e.x > w + 40) {
				e.reset(w, h, false);
				e.y = (float) h + (float) (Math.random() * 20.0);
			}
		}
		// About 8% of frames spawn a particle at the bottom-right corner (w, h). Example at 800 by
		// 600, ignoring the random angle offset: atan2(-300, 400) gives cos 0.8 and sin -0.6. So
		// vx = -0.8 * speed (leftward) and vy = -0.6 * speed (upward), aiming the particle toward
		// the screen.
		if (Math.random() < 0.08) {
			float cornerX = w;
			float cornerY = h;
			float dirX = cornerX / 2f - 0f;
			float dirY = cornerY / 2f - cornerY;
			float angle = (float) Math.atan2(dirY, dirX) + (float) MathUtil.randomOffset(0.4, 0.2);
			float speed = (float) Math.random() * ScreenMetrics.scale(250) + ScreenMetrics.scale(350);
			float vx = -((float) Math.cos(angle) * speed);
			float vy = (float) Math.sin(angle) * speed;
			float life = (float) Math.random() * 0.9f + 0.7f;
			float size = (float) Math.random() * ScreenMetrics.scale(4) + ScreenMetrics.scale(3);
			Color c = new Color(1f, 0.8f, 0.2f, 1f);
			particles.add(new MenuScreen.MenuParticle(cornerX, cornerY, vx, vy, life, size, c));
		}
		// Expired particles are removed before they move, so a particle does not move on the frame
		// its lifetime runs out. Velocity is damped by 0.92 per 1/60 s step, with the same
		// frame-rate-independent form as the scroll momentum.
		for (Iterator<MenuScreen.MenuParticle> it = particles.iterator(); it.hasNext();) {
			MenuScreen.MenuParticle p = it.next();
			p.lifeSpan -= dt;
			if (p.lifeSpan <= 0f) {
				it.remove();
				continue;
			}
			p.x += p.velocityX * dt;
			p.y += p.velocityY * dt;
			float frames = dt * 60f;
			p.x = MathUtil.addJitter((float) (Math.random() * ScreenMetrics.scale(4) - ScreenMetrics.scale(2)), frames, 0.3f, p.x);
			p.y = MathUtil.addJitter((float) (Math.random() * ScreenMetrics.scale(4) - ScreenMetrics.scale(2)), frames, 0.3f, p.y);
			float damping = (float) Math.pow(0.92, dt * 60.0);
			p.velocityX *= damping;
			p.velocityY *= damping;
		}
		// Banked time is spent in 0.04 s steps, one spark per step, which is 25 sparks per second.
		// Capping the bank at 0.3 s limits a long frame to seven sparks. Sparks start within 12
		// scaled units of the screen centre and fly off in a random direction at 90 to 150 scaled
		// units per second.
		if (socialOpen && selectedSocial != null) {
			sparkTimer += dt;
			if (sparkTimer > 0.3f) sparkTimer = 0.3f;
			while (sparkTimer >= 0.04f) {
				sparkTimer -= 0.04f;
				double angle = Math.random() * 2.0 * Math.PI;
				float speed = (float) Math.random() * ScreenMetrics.scale(60) + ScreenMetrics.scale(90);
				float vx = (float) Math.cos(angle) * speed;
				float vy = (float) Math.sin(angle) * speed;
				float size = (float) Math.random() * ScreenMetrics.scale(16) + ScreenMetrics.scale(20);
				float startX = w / 2f + (float) (Math.random() * ScreenMetrics.scale(24) - ScreenMetrics.scale(12));
				float startY = h / 2f + (float) (Math.random() * ScreenMetrics.scale(24) - ScreenMetrics.scale(12));
				sparkList.add(new Spark(startX, startY, vx, vy, size, selectedSocial.iconKey, selectedSocial.color));
			}
		} else if (gratitudeOpen) {
			sparkTimer += dt;
			if (sparkTimer > 0.3f) sparkTimer = 0.3f;
			while (sparkTimer >= 0.04f) {
				sparkTimer -= 0.04f;
				double angle = Math.random() * 2.0 * Math.PI;
				float speed = (float) Math.random() * ScreenMetrics.scale(60) + ScreenMetrics.scale(90);
				float vx = (float) Math.cos(angle) * speed;
				float vy = (float) Math.sin(angle) * speed;
				float size = (float) Math.random() * ScreenMetrics.scale(16) + ScreenMetrics.scale(20);
				Color c = new Color(0.9f, 0.12f, 0.12f, 1f);
				float startX = w / 2f + (float) (Math.random() * ScreenMetrics.scale(24) - ScreenMetrics.scale(12));
				float startY = h / 2f + (float) (Math.random() * ScreenMetrics.scale(24) - ScreenMetrics.scale(12));
				sparkList.add(new Spark(startX, startY, vx, vy, size, GameImages.gratitudeSpark, c));
			}
		} else {
			// Emptying the bank while no popup is open stops a reopened popup from emitting a
			// burst at once.
			sparkTimer = 0f;
		}
		// Each spark loses 0.35 alpha per second, so it lives about 2.9 s. The 0.995 damping per
		// 1/60 s step barely slows it.
		for (Iterator<Spark> it = sparkList.iterator(); it.hasNext();) {
			Spark spark = it.next();
			spark.x += spark.velocityX * dt;
			spark.y += spark.velocityY * dt;
			double frames = dt * 60f;
			spark.velocityX *= (float) Math.pow(0.995f, frames);
			spark.velocityY *= (float) Math.pow(0.995f, frames);
			spark.angle += spark.spinSpeed * dt;
			spark.alpha -= dt * 0.35f;
			if (spark.alpha <= 0f) {
				it.remove();
			}
		}
		// From here on, layers are drawn back to front: background images, darkening gradients,
		// dot grid, embers, menu panel and buttons, scroll bar, version text, particles, corner
		// buttons, social icons, FPS, then the popup overlay.
		GlClear.clear(bg);
		batch.setProjectionMatrix(projection);
		batch.begin();
		// During a flip, the outgoing and incoming images are drawn with complementary weights, 1
		// - blend and blend, each times the fade-in factor.
		if (slotFlipping) {
			float blendT = slotFlipTimer / 1.5f;
			float blend = MathUtil.smoothStep(blendT, 2f, 3f, blendT * blendT);
			drawLogo(colors[currentSlot], (1f - blend) * fade);
			drawLogo(colors[nextSlot], blend * fade);
		} else {
			drawLogo(colors[currentSlot], fade);
		}
		// Three darkening layers: a gradient over the lower two thirds, another over the top
		// third, and a flat black wash at 15% over the whole screen.
		batch.setColor(0f, 0f, 0.02f, fade * 0.7f);
		ImageManager.getImage(GameImages.gradientVerticalFull).drawScaled(batch, 0, h / 3, w, h * 2 / 3);
		batch.setColor(0f, 0f, 0.03f, fade * 0.3f);
		ImageManager.getImage(GameImages.gradientVertical).drawScaled(batch, 0, 0, w, h / 3);
		batch.setColor(0f, 0f, 0f, fade * 0.15f);
		ImageManager.getImage(GameImages.pixel).drawScaled(batch, 0, 0, w, h);
		drawBackground(backgroundOffsetX, backgroundOffsetY, fade);
		for (Ember e : embers) {
			batch.setColor(e.emberColor.r, e.emberColor.g, e.emberColor.b, e.alpha * fade);
			// Embers shift by 1.2 times the parallax offset, against 1.0 for the background images
			// and 0.8 for the dot grid, which gives layered depth. Each ember is drawn at least 2
			// units square.
			int px = (int) (e.x - e.size / 2f + backgroundOffsetX * 1.2f);
			int py = (int) (e.y - e.size / 2f + backgroundOffsetY * 1.2f);
			int sz = Math.max(2, (int) e.size);
			ImageManager.getImage(GameImages.mapDot).drawScaled(batch, px, py, sz, sz);
		}
		// The panel frame extends 6 scaled units beyond the menu rectangle on every side.
		int panelX = menuX - ScreenMetrics.scale(6);
		int panelY = menuY - ScreenMetrics.scale(6);
		int panelW = ScreenMetrics.scale(12) + menuWidth;
		int panelH = ScreenMetrics.scale(12) + menuHeight;
		ScreenMetrics.drawPanel(batch, panelX, panelY, panelW, panelH);
		batch.setColor(1f, 1f, 1f, fade);
		int innerX = menuX;
		int innerY = menuY + menuPadding;
		int innerW = menuWidth;
		int innerH = menuHeight - menuPadding * 2;
		// Ratios from ScreenMetrics logical units to backbuffer pixels; glScissor takes pixels.
		float scissorScaleX = (float) ScenarioHost.graphics.getWidth() / ScreenMetrics.screenWidth;
		float scissorScaleY = ScenarioHost.graphics.getHeight() / (float) ScreenMetrics.screenHeight;
		int innerBottom = innerY + innerH;
		// Flushing first keeps everything batched so far from being clipped by the scissor enabled
		// next.
		batch.flush();
		// 3089 = GL_SCISSOR_TEST; clip the menu buttons to the panel
		ScenarioHost.gl.glEnable(3089);
		float innerHeight = innerH;
		// The GL scissor origin is bottom-left, so the y-down bottom edge is flipped. Example:
		// screenHeight 600, innerBottom 500 and a pixel ratio of 2 give a box starting at (600 -
		// 500) * 2 = 200.
		ScenarioHost.gl.glScissor((int) (innerX * scissorScaleX), (int) ((ScreenMetrics.screenHeight - innerBottom) * scissorScaleY), (int) (innerW * scissorScaleX), (int) (scissorScaleY * innerHeight));
		// Dashed divider at menuFooterY: dashes are 8 scaled units long with 6 units between them,
		// the last is trimmed to the button width, and all move with the scroll offset.
		int titleY = menuFooterY;
		batch.setColor(ScreenMetrics.highlightColor);
		int dotSpacing = ScreenMetrics.scale(8);
		int dotGap = ScreenMetrics.scale(6);
		for (int dx = 0; dx < menuButtonWidth; dx += dotSpacing + dotGap) {
			int w2 = Math.min(dotSpacing, menuButtonWidth - dx);
			ImageManager.getImage(GameImages.pixel).drawScaled(batch, menuX + menuPadding + dx, titleY - ScreenMetrics.scale(1) - (int) scrollOffset, w2, Math.max(1, ScreenMetrics.scale(2)));
		}
		batch.setColor(Color.WHITE);
		UiWidget drawnPanel = menuPanel;
		if (drawnPanel != null && drawnPanel.visible) {
			// Children are drawn with the negative scroll offset: scrolling by s moves every
			// button up by s units inside the clipped area.
			for (Widget child : (ArrayList<Widget>) drawnPanel.children) {
				if (child != null && child.visible) {
					child.draw(batch, 0, -(int) scrollOffset);
				}
			}
		}
		// This flush sends the clipped button draws before the scissor is turned off; without it
		// they would be drawn later, unclipped.
		batch.flush();
		ScenarioHost.gl.glDisable(3089);
		// Handle length is the visible share of the content, at least 20 scaled units. Example:
		// innerH 400 and maxScroll 100 give 400 * 400 / 500 = 320, and at scrollOffset 50 the
		// handle starts 80 * 0.5 = 40 below innerY. The maxScroll > 0 check also keeps the
		// division defined.
		if (maxScroll > 0f) {
			int scrollBarX = menuX + menuWidth - ScreenMetrics.scale(12);
			int handleH = Math.max(ScreenMetrics.scale(20), (int) (innerHeight * (innerHeight / ((int) maxScroll + innerH))));
			batch.setColor(ScreenMetrics.accent);
			ImageManager.getImage(GameImages.pixel).drawScaled(batch, scrollBarX - ScreenMetrics.scale(1), innerY, ScreenMetrics.scale(3), innerH);
			batch.setColor(ScreenMetrics.primaryColor);
			ImageManager.getImage(GameImages.pixel).drawScaled(batch, scrollBarX - ScreenMetrics.scale(2), innerY + (int) ((innerH - handleH) * (scrollOffset / maxScroll)), ScreenMetrics.scale(5), handleH);
			batch.setColor(Color.WHITE);
		}
		if (ScreenMetrics.uiFont != null) {
			ScreenMetrics.drawText(batch, LanguageManager.formatString("app_version", new Object[] {"0.47"}), 8, h - 16, versionColor);
		}
		elapsed += dt;
		// Corner button bounds are recomputed every frame, so they follow a resize without
		// buildMenu.
		rightPanelX = w - (rightPanelSize = ScreenMetrics.scale(66)) - ScreenMetrics.scale(14);
		rightPanelY = h - rightPanelSize - ScreenMetrics.scale(14);
		menuTimer += dt;
		leftPanelX = rightPanelX - (leftPanelSize = ScreenMetrics.scale(66)) - ScreenMetrics.scale(14);
		leftPanelY = rightPanelY;
		int socialBaseSize = ScreenMetrics.scale(52);
		int socialHoverGrow = ScreenMetrics.scale(6);
		int socialSpacing = ScreenMetrics.scale(12);
		int socialCenterX = rightPanelX + rightPanelSize / 2;
		int socialStartY = rightPanelY - ScreenMetrics.scale(28);
		// Each slot sits base size plus spacing (64 scaled units) above the previous. A hovered
		// icon grows by up to 6 units and stays centred horizontally. The resulting rectangle is
		// stored in the link.
		for (int i = 0; i < socials.size(); i++) {
			SocialLink link = socials.get(i);
			link.iconSize = (int) (socialHoverGrow * link.hoverAmount + socialBaseSize);
			int ix = socialCenterX - link.iconSize / 2;
			int iy = socialStartY - socialBaseSize / 2;
			iy -= link.iconSize / 2;
			link.buttonX = ix;
			link.buttonY = iy;
			link.hoverTime += dt;
			socialStartY -= socialBaseSize + socialSpacing;
		}
		// A large shadow is drawn at the bottom-right corner (w, h), under the particles that
		// spawn there.
		batch.setColor(0f, 0f, 0f, fade * 0.75f);
		particleField.drawShadow(batch, w, h, ScreenMetrics.scale(320));
		batch.setColor(Color.WHITE);
		for (MenuScreen.MenuParticle p : particles) {
			float life = p.lifeSpan / p.maxLife;
			// Alpha rises then falls with the remaining-life ratio: ratio 1 gives 0, ratio 0.9
			// gives (1 - 0.9) / 0.2 = 0.5, ratio 0.8 gives 1, and below that alpha equals the
			// ratio. It is then scaled by 0.9 and the fade factor.
			float alphaFade = (life > 0.8f) ? (1f - life) / 0.2f : life;
			batch.setColor(p.color.r, p.color.g, p.color.b, alphaFade * 0.9f * fade);
			particleField.drawShadow(batch, (int) p.x, (int) p.y, (int) (p.size * 3f));
			ImageManager.getImage(GameImages.mapDot).drawScaled(batch, (int) (p.x - p.size / 2f), (int) (p.y - p.size / 2f), (int) p.size, (int) p.size);
			batch.setColor(Color.WHITE);
		}
		// sin * 0.5 + 0.5 maps the phase to [0, 1], repeating every π seconds. It goes to
		// MathUtil.lerpScaled, with a larger range when the button is highlighted.
		float leftPulse = (float) Math.sin(menuTimer * 2.0) * 0.5f + 0.5f;
		if (achievementsHighlighted) {
			batch.setColor(0.95f, 0.75f, 0.2f, MathUtil.lerpScaled(leftPulse, 0.1f, 0.25f, fade));
		} else {
			batch.setColor(0.85f, 0.65f, 0.15f, MathUtil.lerpScaled(leftPulse, 0.05f, 0.1f, fade));
		}
		// Each corner button is four stacked layers: a pulsing glow 6 units out, an accent border
		// 3 units out, a dark fill, and the icon inset by 12 units.
		ImageManager.getImage(GameImages.mapDot).drawScaled(batch, leftPanelX - ScreenMetrics.scale(6), leftPanelY - ScreenMetrics.scale(6), ScreenMetrics.scale(12) + leftPanelSize, ScreenMetrics.scale(12) + leftPanelSize);
		Color accent = ScreenMetrics.accent;
		float borderAlpha = fade * 0.8f;
		batch.setColor(accent.r, accent.g, accent.b, borderAlpha);
		int borderInset = ScreenMetrics.scale(3);
		ImageManager.getImage(GameImages.mapDot).drawScaled(batch, leftPanelX - borderInset, leftPanelY - borderInset, leftPanelSize + borderInset * 2, leftPanelSize + borderInset * 2);
		float panelAlpha = fade * 0.85f;
		batch.setColor(0.12f, 0.1f, 0.06f, panelAlpha);
		ImageManager.getImage(GameImages.mapDot).drawScaled(batch, leftPanelX, leftPanelY, leftPanelSize, leftPanelSize);
		int iconPad = ScreenMetrics.scale(12);
		float lIconAlpha = achievementsHighlighted ? 1f : 0.85f;
		batch.setColor(0.95f, 0.78f, 0.25f, lIconAlpha * fade);
		ImageManager.getImage(GameImages.achievementIcon).drawScaled(batch, leftPanelX + iconPad, leftPanelY + iconPad, leftPanelSize - iconPad * 2, leftPanelSize - iconPad * 2);
		batch.setColor(Color.WHITE);
		float rightPulse = (float) Math.sin(elapsed * 2.0) * 0.5f + 0.5f;
		if (upgradesHighlighted) {
			batch.setColor(0.95f, 0.75f, 0.2f, MathUtil.lerpScaled(rightPulse, 0.1f, 0.25f, fade));
		} else {
			batch.setColor(0.85f, 0.65f, 0.15f, MathUtil.lerpScaled(rightPulse, 0.05f, 0.1f, fade));
		}
		ImageManager.getImage(GameImages.mapDot).drawScaled(batch, rightPanelX - ScreenMetrics.scale(6), rightPanelY - ScreenMetrics.scale(6), ScreenMetrics.scale(12) + rightPanelSize, ScreenMetrics.scale(12) + rightPanelSize);
		batch.setColor(accent.r, accent.g, accent.b, borderAlpha);
		ImageManager.getImage(GameImages.mapDot).drawScaled(batch, rightPanelX - borderInset, rightPanelY - borderInset, rightPanelSize + borderInset * 2, rightPanelSize + borderInset * 2);
		batch.setColor(0.12f, 0.1f, 0.06f, panelAlpha);
		ImageManager.getImage(GameImages.mapDot).drawScaled(batch, rightPanelX, rightPanelY, rightPanelSize, rightPanelSize);
		iconPad = ScreenMetrics.scale(12);
		float rIconAlpha = upgradesHighlighted ? 1f : 0.85f;
		batch.setColor(0.95f, 0.78f, 0.25f, rIconAlpha * fade);
		ImageManager.getImage(GameImages.navUpgradesWhite).drawScaled(batch, rightPanelX + iconPad, rightPanelY + iconPad, rightPanelSize - iconPad * 2, rightPanelSize - iconPad * 2);
		batch.setColor(Color.WHITE);
		// Count badge over the right button's top-right corner, drawn only when the count is
		// positive and a font is loaded. Its width is the text width plus 8 scaled units, at least
		// 20, and it overhangs the button's right edge by 6 units.
		int pins = CountryHistory.getInstance().count();
		CountryHistory.getInstance().countryList.size();
		if (pins > 0 && ScreenMetrics.uiFont != null) {
			String text = String.valueOf(pins);
			GlyphLayout layout = ScreenMetrics.glyphLayout;
			layout.setText(ScreenMetrics.uiFont, text);
			int bw = Math.max(ScreenMetrics.scale(20), ScreenMetrics.scale(8) + (int) layout.width);
			int bh = ScreenMetrics.scale(18);
			int bx = ScreenMetrics.scale(6) + (rightPanelX + rightPanelSize - bw);
			int by = rightPanelY - ScreenMetrics.scale(2);
			batch.setColor(ScreenMetrics.primaryColor.r, ScreenMetrics.primaryColor.g, ScreenMetrics.primaryColor.b, fade);
			ImageManager.getImage(GameImages.pixel).drawScaled(batch, bx, by, bw, bh);
			ScreenMetrics.drawText(batch, text, bw / 2 + bx - (int) (layout.width / 2f), ScreenMetrics.scale(2) + by, new Color(1f, 1f, 1f, fade));
		}
		// Social icons use the same layering as the corner buttons. Every alpha is scaled by
		// socialFade, so unhovered icons stay dim until hoverAmount rises.
		for (SocialLink link : socials) {
			float hoverPhase = (float) Math.sin(link.hoverTime * 2.0) * 0.5f + 0.5f;
			float socialFade = MathUtil.lerpScaled(link.hoverAmount, 0.15f, 0.85f, fade);
			if (link.hovered) {
				batch.setColor(0.95f, 0.75f, 0.2f, MathUtil.lerpScaled(hoverPhase, 0.1f, 0.25f, socialFade));
			} else {
				batch.setColor(0.85f, 0.65f, 0.15f, MathUtil.lerpScaled(hoverPhase, 0.04f, 0.08f, socialFade));
			}
			ImageManager.getImage(GameImages.mapDot).drawScaled(batch, link.buttonX - ScreenMetrics.scale(5), link.buttonY - ScreenMetrics.scale(5), ScreenMetrics.scale(10) + link.iconSize, ScreenMetrics.scale(10) + link.iconSize);
			Color linkAccent = ScreenMetrics.accent;
			batch.setColor(linkAccent.r, linkAccent.g, linkAccent.b, socialFade * 0.8f);
			int socialBorder = ScreenMetrics.scale(2);
			ImageManager.getImage(GameImages.mapDot).drawScaled(batch, link.buttonX - socialBorder, link.buttonY - socialBorder, socialBorder * 2 + link.iconSize, socialBorder * 2 + link.iconSize);
			batch.setColor(0.12f, 0.1f, 0.06f, socialFade * 0.85f);
			ImageManager.getImage(GameImages.mapDot).drawScaled(batch, link.buttonX, link.buttonY, link.iconSize, link.iconSize);
			int iconInset = ScreenMetrics.scale(10);
			float iconAlpha = link.hovered ? 1f : 0.8f;
			batch.setColor(1f, 1f, 1f, iconAlpha * socialFade);
			ImageManager.getImage(link.iconKey).drawScaled(batch, link.buttonX + iconInset, link.buttonY + iconInset, link.iconSize - iconInset * 2, link.iconSize - iconInset * 2);
			batch.setColor(Color.WHITE);
			// The tooltip appears once hoverAmount passes 0.01 and fades with it. It sits 12
			// scaled units left of the icon, vertically centred, with a shadow offset by 3 units
			// and a one-pixel accent border on all four edges.
			if (link.hoverAmount > 0.01f && ScreenMetrics.uiFont != null) {
				GlyphLayout labelLayout = ScreenMetrics.glyphLayout;
				labelLayout.setText(ScreenMetrics.uiFont, link.label);
				float textWidth = labelLayout.width;
				float textHeight = labelLayout.height;
				int tooltipH = ScreenMetrics.scale(28);
				int tooltipW = (int) (textWidth + ScreenMetrics.scale(16));
				int tooltipX = link.buttonX - tooltipW - ScreenMetrics.scale(12);
				int tooltipY = link.buttonY + link.iconSize / 2 - tooltipH / 2;
				float tooltipFade = link.hoverAmount * fade;
				batch.setColor(0f, 0f, 0f, tooltipFade * 0.35f);
				ImageManager.getImage(GameImages.pixel).drawScaled(batch, tooltipX + 3, tooltipY + 3, tooltipW, tooltipH);
				batch.setColor(ScreenMetrics.panelColor.r, ScreenMetrics.panelColor.g, ScreenMetrics.panelColor.b, tooltipFade * 0.9f);
				ImageManager.getImage(GameImages.pixel).drawScaled(batch, tooltipX, tooltipY, tooltipW, tooltipH);
				batch.setColor(linkAccent.r, linkAccent.g, linkAccent.b, tooltipFade * 0.8f);
				ImageManager.getImage(GameImages.pixel).drawScaled(batch, tooltipX, tooltipY, tooltipW, 1);
				ImageManager.getImage(GameImages.pixel).drawScaled(batch, tooltipX, tooltipY + tooltipH - 1, tooltipW, 1);
				ImageManager.getImage(GameImages.pixel).drawScaled(batch, tooltipX, tooltipY, 1, tooltipH);
				ImageManager.getImage(GameImages.pixel).drawScaled(batch, tooltipW + tooltipX - 1, tooltipY, 1, tooltipH);
				int textInset = ScreenMetrics.scale(8);
				int textX = tooltipX + textInset;
				int textY = tooltipY + tooltipH / 2 - (int) textHeight / 2;
				Color tooltipText = new Color(ScreenMetrics.textColor.r, ScreenMetrics.textColor.g, ScreenMetrics.textColor.b, tooltipFade);
				ScreenMetrics.drawText(batch, link.label, textX, textY, tooltipText);
			}
		}
		// FPS colour is green at 55 and above, amber from 30 to 54, and red below 30; the readout
		// is drawn near the top-right corner.
		if (GameSettings.getInstance().showFps && ScreenMetrics.uiFont != null) {
			int fps = ScenarioHost.graphics.getFramesPerSecond();
			Color fpsColor = this.fpsColor;
			if (fps >= 55) {
				fpsColor.set(0.3f, 1f, 0.5f, fade);
			} else if (fps >= 30) {
				fpsColor.set(1f, 0.85f, 0.2f, fade);
			} else {
				fpsColor.set(1f, 0.3f, 0.3f, fade);
			}
			ScreenMetrics.drawText(batch, LayoutUtil.withPrefix(fps, "FPS: "), w - 70, 14, fpsColor);
		}
		// With no popup open, the batch is only restarted around game.updateProjectionFromMenu.
		// With one open, the screen is first dimmed and the sparks are drawn under the projection
		// still in effect.
		boolean gratitudeShowing = gratitudeOpen;
		if (!gratitudeShowing && (!socialOpen || selectedSocial == null)) {
			batch.end();
			game.updateProjectionFromMenu();
			batch.begin();
		} else {
			// The dim reaches 70% black after 0.4 s of the open popup's timer, using gratitude's
			// timer whenever that popup is open.
			float dim = Math.min(1f, (gratitudeShowing ? gratitudeTimer : socialTimer) / 0.4f);
			batch.setColor(0f, 0f, 0f, dim * 0.7f);
			ImageManager.getImage(GameImages.pixel).drawScaled(batch, 0, 0, w, h);
			for (Spark spark : sparkList) {
				batch.setColor(spark.sparkColor.r, spark.sparkColor.g, spark.sparkColor.b, Math.min(1f, spark.alpha * 1.3f) * fade);
				ImageEntry sEntry = ImageManager.getImage(spark.glyph);
				float halfSize = spark.size / 2f;
				int drawY = (int) (spark.y - halfSize);
				float origin = (int) halfSize;
				float drawSize = (int) spark.size;
				// Sparks rotate about their centre by angle, in degrees, and are flipped
				// vertically to match the y-down projection.
				batch.draw(sEntry.texture, (int) (spark.x - halfSize), drawY, origin, origin, drawSize, drawSize, 1f, 1f, spark.angle, 0, 0, sEntry.width, sEntry.height, false, true);
			}
			batch.setColor(Color.WHITE);
			batch.end();
			game.updateProjectionFromMenu();
			batch.begin();
		}
		// Gratitude is checked first here, so it is drawn instead of the social popup when both
		// are open, though the tint and sparks above favour the social one.
		if (gratitudeOpen) {
			drawGratitude(dt);
		} else if (socialOpen && selectedSocial != null) {
			drawSocial(dt);
		}
		batch.setColor(Color.WHITE);
		batch.setColor(Color.WHITE);
		batch.end();
	}

	@Override
	public final void hide() {
		game.menuActive = false;
		game.tintActive = false;
	}

	@Override
	public final void resize(int w, int h) {
		ScreenMetrics.screenWidth = w;
		ScreenMetrics.screenHeight = h;
		updateProjection();
		buildMenu();
	}

	/**
	 * Lays out six full-width buttons top to bottom, with the last one pushed down by an extra
	 * footer gap. It fits the panel height to the screen, derives maxScroll from the overflow, and
	 * recreates every widget in a new menuPanel.
	 */
	public final void buildMenu() {
		int totalWidth = ScreenMetrics.screenWidth;
		int totalHeight = ScreenMetrics.screenHeight;
		menuButtonWidth = MathUtil.fitSize(80, totalWidth, ScreenMetrics.scale(320));
		menuButtonHeight = ScreenMetrics.scale(56);
		menuButtonGap = ScreenMetrics.scale(16);
		menuPadding = ScreenMetrics.scale(32);
		int footerGap = ScreenMetrics.scale(32);
		// six buttons with five gaps between them
		int buttonsHeight = 5 * menuButtonGap + menuButtonHeight * 6;
		int doublePadding = menuPadding * 2;
		menuWidth = menuButtonWidth + doublePadding;
		int contentHeight = buttonsHeight + footerGap;
		// Example, if ScreenMetrics.scale returns its argument: the buttons take 6 * 56 + 5 * 16 =
		// 416, content is 448, and the wanted height is 512. If fitSize returns 400, maxScroll =
		// 448 - (400 - 64) = 112.
		int clampedHeight = MathUtil.fitSize(32, totalHeight, doublePadding + contentHeight);
		menuHeight = clampedHeight;
		menuX = (totalWidth - menuWidth) / 2;
		menuY = (totalHeight - clampedHeight) / 2;
		maxScroll = Math.max(0, contentHeight - (clampedHeight - menuPadding * 2));
		// Re-clamping keeps the current offset valid when the overflow shrinks, for example after
		// the window grows taller.
		scrollOffset = Math.max(0f, Math.min(maxScroll, scrollOffset));
		int startX = menuX + menuPadding;
		int startY = menuPadding + menuY;
		ArrayList<Widget> list = new ArrayList<>();
		if (!inSubmenu) {
			int y = startY;
			boolean ready = game.gameReady;
			// Buttons that depend on game.gameReady are grey, with resizable cleared, until it is
			// true. Each button carries a MenuAction code for this screen.
			LabeledButton b1 = new LabeledButton(startX, y, menuButtonWidth, menuButtonHeight, LanguageManager.getString("menu_play"), ready ? ScreenMetrics.primaryColor : Color.GRAY, ready ? Color.WHITE : Color.LIGHT_GRAY, new MenuAction(this, 3));
			if (!ready) b1.resizable = false;
			b1.iconIndex = GameImages.menuPlay;
			b1.iconOnRight = true;
			list.add(b1);
			y += menuButtonHeight + menuButtonGap;
			LabeledButton b2 = new LabeledButton(startX, y, menuButtonWidth, menuButtonHeight, LanguageManager.getString("menu_settings"), ScreenMetrics.secondaryColor, ScreenMetrics.accent, new MenuAction(this, 4));
			b2.iconIndex = GameImages.menuSettings;
			b2.iconOnRight = true;
			list.add(b2);
			y += menuButtonHeight + menuButtonGap;
			LabeledButton b3 = new LabeledButton(startX, y, menuButtonWidth, menuButtonHeight, LanguageManager.getString("menu_help"), ScreenMetrics.secondaryColor, ScreenMetrics.accent, new MenuAction(this, 5));
			b3.iconIndex = GameImages.menuHelp;
			b3.iconOnRight = true;
			list.add(b3);
			y += menuButtonHeight + menuButtonGap;
			LabeledButton b6 = new LabeledButton(startX, y, menuButtonWidth, menuButtonHeight, LanguageManager.getString("menu_editor"), ScreenMetrics.warningColor, ScreenMetrics.accent, new MenuAction(this, 6));
			b6.iconIndex = GameImages.menuSettings;
			b6.iconOnRight = true;
			list.add(b6);
			y += menuButtonHeight + menuButtonGap;
			boolean tutorialPassed = GameSettings.getInstance().tutorialPassed;
			Color tutColor1 = tutorialPassed ? ScreenMetrics.secondaryColor : new Color(0.9f, 0.75f, 0.1f, 1f);
			Color tutColor2 = tutorialPassed ? ScreenMetrics.accent : new Color(0.1f, 0.1f, 0.1f, 1f);
			boolean tutorialReady = game.gameReady;
			LabeledButton b7 = new LabeledButton(startX, y, menuButtonWidth, menuButtonHeight, LanguageManager.getString("menu_tutorial"), tutorialReady ? tutColor1 : Color.GRAY, tutorialReady ? tutColor2 : Color.LIGHT_GRAY, new MenuAction(this, 7));
			if (!tutorialReady) b7.resizable = false;
			b7.iconIndex = GameImages.menuHelp;
			b7.iconOnRight = true;
			list.add(b7);
			y += menuButtonHeight + menuButtonGap;
			// menuFooterY is the middle of the extra gap before the exit button; render draws the
			// dashed divider there.
			menuFooterY = footerGap / 2 + y;
			LabeledButton b5 = new LabeledButton(startX, y + footerGap, menuButtonWidth, menuButtonHeight, LanguageManager.getString("menu_exit"), ScreenMetrics.dangerColor, Color.WHITE, new ExitAction(0));
			b5.iconIndex = GameImages.menuExit;
			b5.iconOnRight = true;
			list.add(b5);
		} else {
			int y = startY;
			// These sub-menu labels fall back to built-in English text when no translation is
			// returned.
			String newGameText = LanguageManager.getString("menu_new_game") != null ? LanguageManager.getString("menu_new_game") : "New Game";
			boolean ready = game.gameReady;
			LabeledButton b = new LabeledButton(startX, y, menuButtonWidth, menuButtonHeight, newGameText, ready ? ScreenMetrics.primaryColor : Color.GRAY, ready ? Color.WHITE : Color.LIGHT_GRAY, new MenuAction(this, 8));
			if (!ready) b.resizable = false;
			b.iconIndex = GameImages.menuPlay;
			b.iconOnRight = true;
			list.add(b);
			y += menuButtonHeight + menuButtonGap;
			String loadText = LanguageManager.getString("menu_load_game") != null ? LanguageManager.getString("menu_load_game") : "Continue";
			boolean loadReady = game.gameReady;
			// Continue is coloured only when the game is ready and a save exists.
			LabeledButton b2 = new LabeledButton(startX, y, menuButtonWidth, menuButtonHeight, loadText, loadReady && hasSave ? ScreenMetrics.primaryColor : Color.GRAY, loadReady && hasSave ? Color.WHITE : Color.LIGHT_GRAY, new MenuAction(this, 9));
			if (!loadReady || !hasSave) b2.resizable = false;
			b2.iconIndex = GameImages.menuSettings;
			b2.iconOnRight = true;
			list.add(b2);
			y += menuButtonHeight + menuButtonGap;
			boolean multiplayerReady = game.gameReady;
			LabeledButton b3 = new LabeledButton(startX, y, menuButtonWidth, menuButtonHeight, LanguageManager.getString("menu_multiplayer"), multiplayerReady ? ScreenMetrics.secondaryColor : Color.GRAY, multiplayerReady ? ScreenMetrics.accent : Color.LIGHT_GRAY, new MenuAction(this, 10));
			if (!multiplayerReady) b3.resizable = false;
			b3.iconIndex = GameImages.menuMultiplayer;
			b3.iconOnRight = true;
			list.add(b3);
			y += menuButtonHeight + menuButtonGap;
			LabeledButton b4 = new LabeledButton(startX, y, menuButtonWidth, menuButtonHeight, LanguageManager.getString("menu_settings"), ScreenMetrics.secondaryColor, ScreenMetrics.accent, new MenuAction(this, 0));
			b4.iconIndex = GameImages.menuSettings;
			b4.iconOnRight = true;
			list.add(b4);
			y += menuButtonHeight + menuButtonGap;
			boolean tutorialPassed = GameSettings.getInstance().tutorialPassed;
			Color tutColor1 = tutorialPassed ? ScreenMetrics.secondaryColor : new Color(0.9f, 0.75f, 0.1f, 1f);
			Color tutColor2 = tutorialPassed ? ScreenMetrics.accent : new Color(0.1f, 0.1f, 0.1f, 1f);
			boolean tutorialReady = game.gameReady;
			LabeledButton b8 = new LabeledButton(startX, y, menuButtonWidth, menuButtonHeight, LanguageManager.getString("menu_tutorial"), tutorialReady ? tutColor1 : Color.GRAY, tutorialReady ? tutColor2 : Color.LIGHT_GRAY, new MenuAction(this, 1));
			if (!tutorialReady) b8.resizable = false;
			b8.iconIndex = GameImages.menuHelp;
			b8.iconOnRight = true;
			list.add(b8);
			y += menuButtonHeight + menuButtonGap;
			menuFooterY = footerGap / 2 + y;
			y = y + footerGap;
			String backText = LanguageManager.getString("menu_back") != null ? LanguageManager.getString("menu_back") : "Back";
			LabeledButton backBtn = new LabeledButton(startX, y, menuButtonWidth, menuButtonHeight, backText, ScreenMetrics.dangerColor, Color.WHITE, new MenuAction(this, 2));
			backBtn.iconIndex = GameImages.menuExit;
			backBtn.iconOnRight = true;
			list.add(backBtn);
		}
		// The panel is sized to the whole screen and receives the newly built button list.
		menuPanel = new UiWidget();
		menuPanel.setBoundsChildren(0, 0, totalWidth, totalHeight, list, true, true);
		menuPanel.setVisible(true);
	}

	/**
	 * Draws one background image at the given alpha. It is oversized by 220 by 120 units and
	 * shifted by the parallax offset, so its edges stay off-screen while the offset stays within
	 * ±110 horizontally and ±60 vertically.
	 */
	public final void drawLogo(int imgIndex, float alpha) {
		int w = ScreenMetrics.screenWidth;
		int h = ScreenMetrics.screenHeight;
		batch.setColor(1f, 1f, 1f, alpha);
		ImageEntry logoEntry = ImageManager.getImage(imgIndex);
		int logoX = (int) (-110f + backgroundOffsetX);
		int logoY = (int) (-60f + backgroundOffsetY);
		logoEntry.drawScaled(batch, logoX, logoY, (int) (w + 220f), (int) (h + 120f));
	}

	/**
	 * Tiles 2-unit dots every 16 units, shifted by 0.8 times the offset modulo 16. Java's
	 * remainder keeps the sign of the dividend, so a positive shift is moved back by 16 to start
	 * at or left of 0. Offset 10 gives 8, then -8; offset -25 gives -20 % 16 = -4, left as is.
	 */
	public final void drawBackground(float offsetX, float offsetY, float fade) {
		int w = ScreenMetrics.screenWidth;
		int h = ScreenMetrics.screenHeight;
		batch.setColor(0.75f, 0.7f, 0.63f, fade * 0.2f);
		int ox = (int) (offsetX * 0.8f) % 16;
		int oy = (int) (offsetY * 0.8f) % 16;
		if (ox > 0) ox -= 16;
		if (oy > 0) oy -= 16;
		for (int x = ox; x < w; x += 16) {
			for (int y = oy; y < h; y += 16) {
				ImageManager.getImage(GameImages.pixel).drawScaled(batch, x, y, 2, 2);
			}
		}
		batch.setColor(Color.WHITE);
	}

	/**
	 * Advances gratitudeTimer, which only moves while this popup is drawn. Then measures the
	 * wrapped description to size the panel, and draws panel, top strip, badge, title, divider,
	 * description and confirm button, storing the panel and button bounds.
	 */
	public final void drawGratitude(float dt) {
		gratitudeTimer += dt;
		float alpha = Math.min(1f, gratitudeTimer / 0.4f);
		int screenW = ScreenMetrics.screenWidth;
		int screenH = ScreenMetrics.screenHeight;
		int titleW = MathUtil.fitSize(40, screenW, ScreenMetrics.scale(460));
		String descText = LanguageManager.getString("menu_gratitude_desc");
		String titleText = LanguageManager.getString("menu_gratitude_title");
		String okText = LanguageManager.getString("menu_gratitude_confirm");
		int textWidth = titleW - ScreenMetrics.scale(40);
		ScreenMetrics.titleFont.getData().setScale(1f, 1f);
		GlyphLayout layout = ScreenMetrics.glyphLayout;
		BitmapFont bodyFont = ScreenMetrics.titleFont;
		float wrapWidth = textWidth;
		layout.setText(bodyFont, descText, Color.WHITE, wrapWidth, 1, true);
		// Panel height is 176 scaled units of fixed chrome plus the wrapped description height,
		// measured with the same font and wrap width used to draw it.
		int titleH = ScreenMetrics.scale(176) + (int) layout.height;
		// Scale grows from 0.85 to 1 over 0.4 s; at 0.2 s it is 0.925. The panel stays centred
		// because its position is recomputed from the scaled size.
		float scale = Math.min(1f, gratitudeTimer / 0.4f) * 0.15f + 0.85f;
		gratitudeWidth = (int) (titleW * scale);
		gratitudeHeight = (int) (titleH * scale);
		gratitudeX = (screenW - gratitudeWidth) / 2;
		gratitudeY = (screenH - gratitudeHeight) / 2;
		batch.setColor(1f, 1f, 1f, alpha);
		ScreenMetrics.drawPanel(batch, gratitudeX, gratitudeY, gratitudeWidth, gratitudeHeight);
		int topStripH = ScreenMetrics.scale(6);
		batch.setColor(0.9f, 0.12f, 0.12f, alpha);
		ImageManager.getImage(GameImages.pixel).drawScaled(batch, ScreenMetrics.scale(4) + gratitudeX, ScreenMetrics.scale(4) + gratitudeY, gratitudeWidth - ScreenMetrics.scale(8), topStripH);
		batch.setColor(Color.WHITE);
		float sparkAlpha = Math.min(1f, gratitudeTimer / 0.25f);
		// The badge grows from 0 to 64 scaled units over 0.25 s, and it is skipped while its size
		// is 0.
		int sparkSize = (int) (ScreenMetrics.scale(64) * sparkAlpha);
		int halfSpark = sparkSize / 2;
		// the badge straddles the top edge of the panel
		int sparkX = gratitudeWidth / 2 + gratitudeX - halfSpark;
		int sparkY = gratitudeY - halfSpark;
		if (sparkSize > 0) {
			float pulse = (float) Math.sin(gratitudeTimer * 4.0) * 0.5f + 0.5f;
			batch.setColor(0.9f, 0.12f, 0.12f, (pulse * 0.1f + 0.4f) * alpha);
			ImageManager.getImage(GameImages.mapDot).drawScaled(batch, sparkX - ScreenMetrics.scale(6), sparkY - ScreenMetrics.scale(6), ScreenMetrics.scale(12) + sparkSize, ScreenMetrics.scale(12) + sparkSize);
			batch.setColor(ScreenMetrics.accent.r, ScreenMetrics.accent.g, ScreenMetrics.accent.b, alpha);
			int outlinePad = ScreenMetrics.scale(3);
			ImageManager.getImage(GameImages.mapDot).drawScaled(batch, sparkX - outlinePad, sparkY - outlinePad, outlinePad * 2 + sparkSize, outlinePad * 2 + sparkSize);
			batch.setColor(0.12f, 0.1f, 0.06f, 0.95f * alpha);
			ImageManager.getImage(GameImages.mapDot).drawScaled(batch, sparkX, sparkY, sparkSize, sparkSize);
			int glyphInset = ScreenMetrics.scale(12);
			batch.setColor(1f, 1f, 1f, alpha);
			ImageManager.getImage(GameImages.gradientFull).drawScaled(batch, sparkX + glyphInset, sparkY + glyphInset, sparkSize - glyphInset * 2, sparkSize - glyphInset * 2);
			batch.setColor(Color.WHITE);
		}
		int cursorY = ScreenMetrics.scale(36) + gratitudeY;
		ScreenMetrics.headerFont.getData().setScale(1f, 1f);
		layout.setText(ScreenMetrics.headerFont, titleText);
		int titleTextWidth = (int) layout.width;
		int titleTextX = LayoutUtil.center(gratitudeWidth, titleTextWidth, 2, gratitudeX);
		Color titleColor = new Color(ScreenMetrics.textColor.r, ScreenMetrics.textColor.g, ScreenMetrics.textColor.b, alpha);
		ScreenMetrics.drawTitleText(batch, titleText, titleTextX, cursorY, titleColor);
		int dividerY = ScreenMetrics.scale(28) + cursorY;
		batch.setColor(ScreenMetrics.highlightColor.r, ScreenMetrics.highlightColor.g, ScreenMetrics.highlightColor.b, alpha);
		ImageManager.getImage(GameImages.pixel).drawScaled(batch, ScreenMetrics.scale(20) + gratitudeX, dividerY, gratitudeWidth - ScreenMetrics.scale(40), ScreenMetrics.scale(1));
		int descY = MathUtil.applyColorOffset(batch, Color.WHITE, 20, dividerY);
		ScreenMetrics.titleFont.getData().setScale(1f, 1f);
		layout.setText(ScreenMetrics.titleFont, descText, 0, descText.length(), titleColor, wrapWidth, 1, true, null);
		ScreenMetrics.titleFont.draw(batch, layout, ScreenMetrics.scale(20) + gratitudeX, descY);
		ScreenMetrics.titleFont.setColor(Color.WHITE);
		confirmButtonWidth = gratitudeWidth - ScreenMetrics.scale(80);
		confirmButtonHeight = ScreenMetrics.scale(44);
		confirmButtonX = LayoutUtil.center(gratitudeWidth, confirmButtonWidth, 2, gratitudeX);
		// The confirm button is 80 scaled units narrower than the panel, centred, with its bottom
		// edge 20 units above the panel's.
		confirmButtonY = gratitudeY + gratitudeHeight - confirmButtonHeight - ScreenMetrics.scale(20);
		boolean hovered = gratitudeHovered == 0;
		// State 2 is passed for a pressed button. Hover lightens the colour 15% toward white only
		// while nothing is pressed.
		int state = gratitudePressed == 0 ? 2 : 0;
		Color btnColor = new Color(0.9f, 0.12f, 0.12f, alpha);
		if (hovered && gratitudePressed == -1) btnColor.lerp(Color.WHITE, 0.15f);
		ScreenMetrics.drawButton(confirmButtonX, confirmButtonY, confirmButtonWidth, confirmButtonHeight, state, btnColor, batch);
		ScreenMetrics.titleFont.getData().setScale(1f, 1f);
		layout.setText(ScreenMetrics.titleFont, okText);
		int textOkWidth = (int) layout.width;
		int textOkHeight = (int) layout.height;
		ScreenMetrics.drawTitleText(batch, okText, MathUtil.centerPressed(confirmButtonWidth, textOkWidth, 2, confirmButtonX, state), MathUtil.centerPressed(confirmButtonHeight, textOkHeight, 2, confirmButtonY, state), Color.WHITE);
	}

	/**
	 * Same structure as drawGratitude, driven by socialTimer and coloured by selectedSocial. The
	 * header shows the link label, and the description is chosen by comparing that label with
	 * three fixed strings; any other label gets the website text.
	 */
	public final void drawSocial(float dt) {
		socialTimer += dt;
		float alpha = Math.min(1f, socialTimer / 0.4f);
		int screenW = ScreenMetrics.screenWidth;
		int screenH = ScreenMetrics.screenHeight;
		int titleW = MathUtil.fitSize(40, screenW, ScreenMetrics.scale(420));
		String urlText = selectedSocial.label;
		String titleText = LanguageManager.getString("menu_social_follow");
		String cancelText = LanguageManager.getString("menu_social_cancel");
		String descText;
		if (selectedSocial.label.equals("Boosty")) {
			descText = LanguageManager.getString("menu_social_boosty");
		} else if (selectedSocial.label.equals("YouTube")) {
			descText = LanguageManager.getString("menu_social_youtube");
		} else if (selectedSocial.label.equals("Telegram")) {
			descText = LanguageManager.getString("menu_social_telegram");
		} else {
			descText = LanguageManager.getString("menu_social_website");
		}
		int textWidth = titleW - ScreenMetrics.scale(40);
		ScreenMetrics.titleFont.getData().setScale(1f, 1f);
		GlyphLayout layout = ScreenMetrics.glyphLayout;
		BitmapFont bodyFont = ScreenMetrics.titleFont;
		float wrapWidth = textWidth;
		layout.setText(bodyFont, descText, Color.WHITE, wrapWidth, 1, true);
		int titleH = ScreenMetrics.scale(176) + (int) layout.height;
		float scale = Math.min(1f, socialTimer / 0.4f) * 0.15f + 0.85f;
		popupWidth = (int) (titleW * scale);
		popupHeight = (int) (titleH * scale);
		popupX = (screenW - popupWidth) / 2;
		popupY = (screenH - popupHeight) / 2;
		batch.setColor(1f, 1f, 1f, alpha);
		ScreenMetrics.drawPanel(batch, popupX, popupY, popupWidth, popupHeight);
		int topStripH = ScreenMetrics.scale(6);
		batch.setColor(selectedSocial.color.r, selectedSocial.color.g, selectedSocial.color.b, alpha);
		ImageManager.getImage(GameImages.pixel).drawScaled(batch, ScreenMetrics.scale(4) + popupX, ScreenMetrics.scale(4) + popupY, popupWidth - ScreenMetrics.scale(8), topStripH);
		batch.setColor(Color.WHITE);
		float iconAlpha = Math.min(1f, socialTimer / 0.25f);
		int iconSize = (int) (ScreenMetrics.scale(64) * iconAlpha);
		int halfIcon = iconSize / 2;
		int iconX = popupWidth / 2 + popupX - halfIcon;
		int iconY = popupY - halfIcon;
		if (iconSize > 0) {
			float pulse = (float) Math.sin(socialTimer * 4.0) * 0.5f + 0.5f;
			batch.setColor(selectedSocial.color.r, selectedSocial.color.g, selectedSocial.color.b, MathUtil.lerpScaled(pulse, 0.1f, 0.4f, alpha));
			ImageManager.getImage(GameImages.mapDot).drawScaled(batch, iconX - ScreenMetrics.scale(6), iconY - ScreenMetrics.scale(6), ScreenMetrics.scale(12) + iconSize, ScreenMetrics.scale(12) + iconSize);
			batch.setColor(ScreenMetrics.accent.r, ScreenMetrics.accent.g, ScreenMetrics.accent.b, alpha);
			int outlinePad = ScreenMetrics.scale(3);
			ImageManager.getImage(GameImages.mapDot).drawScaled(batch, iconX - outlinePad, iconY - outlinePad, outlinePad * 2 + iconSize, outlinePad * 2 + iconSize);
			batch.setColor(0.12f, 0.1f, 0.06f, 0.95f * alpha);
			ImageManager.getImage(GameImages.mapDot).drawScaled(batch, iconX, iconY, iconSize, iconSize);
			int glyphInset = ScreenMetrics.scale(12);
			batch.setColor(1f, 1f, 1f, alpha);
			ImageManager.getImage(selectedSocial.iconKey).drawScaled(batch, iconX + glyphInset, iconY + glyphInset, iconSize - glyphInset * 2, iconSize - glyphInset * 2);
			batch.setColor(Color.WHITE);
		}
		int cursorY = ScreenMetrics.scale(36) + popupY;
		ScreenMetrics.headerFont.getData().setScale(1f, 1f);
		layout.setText(ScreenMetrics.headerFont, urlText);
		int titleTextWidth = (int) layout.width;
		int titleTextX = LayoutUtil.center(popupWidth, titleTextWidth, 2, popupX);
		Color titleColor = new Color(ScreenMetrics.textColor.r, ScreenMetrics.textColor.g, ScreenMetrics.textColor.b, alpha);
		ScreenMetrics.drawTitleText(batch, urlText, titleTextX, cursorY, titleColor);
		int dividerY = ScreenMetrics.scale(28) + cursorY;
		batch.setColor(ScreenMetrics.highlightColor.r, ScreenMetrics.highlightColor.g, ScreenMetrics.highlightColor.b, alpha);
		ImageManager.getImage(GameImages.pixel).drawScaled(batch, ScreenMetrics.scale(20) + popupX, dividerY, popupWidth - ScreenMetrics.scale(40), ScreenMetrics.scale(1));
		int descY = MathUtil.applyColorOffset(batch, Color.WHITE, 20, dividerY);
		ScreenMetrics.titleFont.getData().setScale(1f, 1f);
		layout.setText(ScreenMetrics.titleFont, descText, 0, descText.length(), titleColor, wrapWidth, 1, true, null);
		ScreenMetrics.titleFont.draw(batch, layout, ScreenMetrics.scale(20) + popupX, descY);
		ScreenMetrics.titleFont.setColor(Color.WHITE);
		int buttonGap = ScreenMetrics.scale(20);
		// Two equal buttons fill the width inside 20-unit margins with a 20-unit gap between them,
		// each (popupWidth - 40 - 20) / 2 wide. Cancel (index 1) goes on the left and follow
		// (index 0) on the right.
		socialButtonWidth = (popupWidth - ScreenMetrics.scale(40) - buttonGap) / 2;
		socialButtonHeight = ScreenMetrics.scale(44);
		firstButtonX = ScreenMetrics.scale(20) + popupX;
		firstButtonY = popupY + popupHeight - socialButtonHeight - ScreenMetrics.scale(20);
		secondButtonX = firstButtonX + socialButtonWidth + buttonGap;
		secondButtonY = firstButtonY;
		drawSocialButton(batch, firstButtonX, firstButtonY, socialButtonWidth, socialButtonHeight, 1, cancelText, alpha);
		drawSocialButton(batch, secondButtonX, secondButtonY, socialButtonWidth, socialButtonHeight, 0, titleText, alpha);
	}

	/**
	 * Index 0 uses the link colour and any other index uses grey. The label is centred with
	 * MathUtil.centerPressed, which also receives the pressed state.
	 */
	public final void drawSocialButton(SpriteBatch batch, int x, int y, int w, int h, int buttonIndex, String text, float alpha) {
		boolean hovered = socialHoveredButton == buttonIndex;
		int state = socialPressedButton == buttonIndex ? 2 : 0;
		Color color = new Color();
		if (buttonIndex == 0) {
			color.set(selectedSocial.color.r, selectedSocial.color.g, selectedSocial.color.b, alpha);
		} else {
			color.set(0.5f, 0.5f, 0.5f, alpha);
		}
		if (hovered && socialPressedButton == -1) color.lerp(Color.WHITE, 0.15f);
		ScreenMetrics.drawButton(x, y, w, h, state, color, batch);
		ScreenMetrics.titleFont.getData().setScale(1f, 1f);
		GlyphLayout layout = ScreenMetrics.glyphLayout;
		layout.setText(ScreenMetrics.titleFont, text);
		int textWidth = (int) layout.width;
		int textHeight = (int) layout.height;
		ScreenMetrics.drawTitleText(batch, text, MathUtil.centerPressed(w, textWidth, 2, x, state), MathUtil.centerPressed(h, textHeight, 2, y, state), Color.WHITE);
	}

	/**
	 * Builds the y-down projection from the backbuffer size rather than from ScreenMetrics.
	 */
	public final void updateProjection() {
		int width = ScenarioHost.graphics.getWidth();
		int height = ScenarioHost.graphics.getHeight();
		Matrix4 matrix = projection = new Matrix4();
		float h = height;
		matrix.setToOrtho2D(0, 0, width, h);
		// flip the y axis so that the origin is the top left corner
		float[] values = projection.val;
		// In the column-major matrix, val[5] is the y scale and val[13] the y translation: y = 0
		// maps to 1, the top in normalised coordinates, and y = h maps to 1 - 2 = -1, the bottom.
		values[5] = -2f / h;
		values[13] = 1f;
	}

	/**
	 * One social icon: the fixed icon key, link, label and colour, plus per-frame state. render
	 * writes buttonX, buttonY and iconSize each frame and eases hoverAmount toward hovered.
	 */
	public static final class SocialLink {
		public int buttonX;
		public int buttonY;
		public int iconSize;
		public boolean hovered = false;
		public float hoverTime = 0f;
		public float hoverAmount = 0f;
		public final int iconKey;
		public final String url;
		public final String label;
		public final Color color;

		public SocialLink(int iconKey, String url, String label, Color color) {
			this.iconKey = iconKey;
			this.url = url;
			this.label = label;
			this.color = color;
		}
	}

	/**
	 * A drifting background ember. Its position, drift and alpha are in logical units per frame,
	 * and phase is advanced by dt for the sine wobble.
	 */
	public static final class Ember {
		public float x;
		public float y;
		public float driftX;
		public float driftY;
		public float alpha;
		public float size;
		public float wobbleSpeed;
		public float phase;
		public Color emberColor;

		/**
		 * With anywhere true, the ember may start at any height; otherwise it starts 0 to 40 units
		 * below the bottom edge. driftY is always between -0.55 and -0.15, so embers rise. The
		 * colour is red-orange 40%, orange 40% and yellow 20% of the time.
		 */
		public final void reset(int width, int height, boolean anywhere) {
			x = (float) (Math.random() * width);
			y = anywhere ? (float) (Math.random() * height) : (float) height + (float) (Math.random() * 40.0);
			driftX = (float) MathUtil.randomOffset(0.4, 0.2);
			driftY = (float) -(Math.random() * 0.4 + 0.15);
			size = (float) (Math.random() * 4.0 + 2.0);
			alpha = (float) (Math.random() * 0.4 + 0.1);
			wobbleSpeed = (float) (Math.random() * 0.3 + 0.1);
			phase = (float) (Math.random() * 6.28);
			double roll = Math.random();
			if (roll < 0.4) {
				emberColor = new Color(1f, 0.2f, 0.05f, 1f);
			} else if (roll < 0.8) {
				emberColor = new Color(1f, 0.5f, 0f, 1f);
			} else {
				emberColor = new Color(1f, 0.8f, 0.1f, 1f);
			}
		}
	}

	/**
	 * A popup spark. glyph is an image key, and angle is a rotation in degrees that starts random
	 * and changes by spinSpeed per second.
	 */
	public static final class Spark {
		public float x;
		public float y;
		public float velocityX;
		public float velocityY;
		public final float size;
		public final int glyph;
		public final Color sparkColor;
		public float alpha;
		public float angle;
		public final float spinSpeed;

		public Spark(float x, float y, float velocityX, float velocityY, float size, int glyph, Color sparkColor) {
			this.x = x;
			this.y = y;
			this.velocityX = velocityX;
			this.velocityY = velocityY;
			this.size = size;
			this.glyph = glyph;
			this.sparkColor = sparkColor;
			// Each spark starts fully opaque; render fades it at 0.35 per second and removes it at
			// zero.
			alpha = 1f;
			angle = (float) (Math.random() * 360.0);
			spinSpeed = (float) MathUtil.randomOffset(200.0, 100.0);
		}
	}
}
