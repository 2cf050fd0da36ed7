package app.war;

import java.util.ArrayList;
import java.util.Iterator;
import app.audio.Game;
import app.core.ScenarioHost;
import game.country.Country;
import game.country.GameManager;
import graphics.Camera;
import math.CameraPosition;
import math.MathUtil;
import math.Point2;
import math.Point3;
import ru.nortarex.david.cgs.menus.LayoutConfig;
import screen.BaseScreen;
import app.ui.AllianceRequestDialog;
import app.ui.EpidemicStartPanel;
import app.ui.EpidemicWarningDialog;
import app.ui.FormablesPanel;
import viewport.FitViewport;
import weapons.Projectile;

public final class GameScreen extends BaseScreen
{
	public static final class ShotRequest
	{
		public int tileX;
		public int owned;
		public int armies;
		public float delay;
	}

	public Game camera;

	public LayoutConfig layoutConfig;

	public FormablesPanel eventPanel;

	public Camera camera2;

	public FitViewport viewport;

	public EpidemicStartPanel blastEffect;

	public EpidemicWarningDialog dialogBox;

	public AllianceRequestDialog animationLayer;

	public float zoomLevel = 0.0F;

	public boolean dragging = false;

	public float dragStartX = 0.0F;

	public float dragStartY = 0.0F;

	public float touchX = 0.0F;

	public float touchY = 0.0F;

	public float elapsed2 = 0.0F;

	public float brushScale = 1.0F;

	public float minZoom = 0.1F;

	public float maxZoom = 2.0F;

	public final float cellSize;

	public final Point2 cameraTarget;

	public final Point2 dragVelocity;

	public final Point2 anchorPoint;

	public boolean needsRedraw;

	public final CameraPosition bounds;

	public float animTarget;

	public final ArrayList pendingActions;

	public float fadeAlpha;

	public final void updateCamera(float deltaTime)
	{
		float previousZoom = camera2.zoom;

		// A NaN or infinite zoom target would poison every later lerp, so it falls back to the
		// widest zoom.
		if (Float.isNaN(this.brushScale) || Float.isInfinite(this.brushScale))
			this.brushScale = this.maxZoom;
		
		camera2.zoom = MathUtil.lerp(this.camera2.zoom, this.brushScale, 10.0F * deltaTime);
		
		// Clamping and re-anchoring run only on frames where the zoom actually moved.
		if (previousZoom != camera2.zoom)
		{
			if (Float.isNaN(camera2.zoom) || Float.isInfinite(camera2.zoom))
				camera2.zoom = this.maxZoom;
			
			camera2.zoom = MathUtil.clamp(camera2.zoom, this.minZoom, this.maxZoom);
			clampCameraTarget();
		}
		
		Point2 cameraVelocity = dragVelocity;
		Point2 cameraTarget = this.cameraTarget;
		
		// WASD / arrow keys pan the camera; while the menu is open the camera stops
		// Key codes: 29/21 = A/left, 32/22 = D/right, 51/19 = W/up, 47/20 = S/down
		if (this.layoutConfig == null || !this.layoutConfig.visible || !this.layoutConfig.open)
		{
			float panSpeed = 4500.0F * deltaTime; // smooth keyboard panning
			
			if (ScenarioHost.audio.isKeyPressed(29) || ScenarioHost.audio.isKeyPressed(21))
			{
				cameraTarget.x -= panSpeed;
			}
			
			if (ScenarioHost.audio.isKeyPressed(32) || ScenarioHost.audio.isKeyPressed(22))
			{
				cameraTarget.x += panSpeed;
			}
			
			if (ScenarioHost.audio.isKeyPressed(51) || ScenarioHost.audio.isKeyPressed(19))
			{
				cameraTarget.y += panSpeed;
			}
			
			if (ScenarioHost.audio.isKeyPressed(47) || ScenarioHost.audio.isKeyPressed(20))
			{
				cameraTarget.y -= panSpeed;
			}
		}
		else
		{
			cameraTarget.setZero();
			cameraVelocity.setZero();
		}
		
		// Cap the pan speed
		if (cameraTarget.length() > 12000.0F)
		{
			float k = 12000.0F;
			float sq = cameraTarget.x * cameraTarget.x + cameraTarget.y * cameraTarget.y;
			
			if (sq != 0.0F && sq != k * k)
				cameraTarget.scale((float) Math.sqrt((k * k) / sq));
		}
		
		Point3 camPos = camera2.position;
		
		// Move the camera by its current velocity
		camPos.x += cameraTarget.x * deltaTime;
		camPos.y += cameraTarget.y * deltaTime;
		
		float panResistance = 2400.0F * deltaTime;
		
		if (cameraTarget.length() <= panResistance)
		{
			cameraTarget.setZero();
		}
		else
		{
			cameraTarget.normalize();
			cameraTarget.scale(panResistance);
			cameraTarget.subtract(cameraTarget);
		}
		
		if (!this.needsRedraw)
		{
			if (cameraVelocity.x * cameraVelocity.x + cameraVelocity.y * cameraVelocity.y > 0.0F)
			{
				cameraTarget.add(cameraVelocity);
				// Decay factor 1 - 2*dt, e.g. 0.968 at 60 fps; the max keeps it from going
				// negative when a frame takes over half a second.
				cameraVelocity.scale(Math.max(0.0F, 1.0F - 2.0F * deltaTime));
				
				if (cameraVelocity.length() < 0.1F)
					cameraVelocity.setZero();
			}
		}
		
		Point2 camTarget = this.anchorPoint;
		
		if (this.dragging)
		{
			float dx = this.touchX - this.dragStartX;
			float dy = this.touchY - this.dragStartY;
			float len = (float) Math.sqrt(dx * dx + dy * dy);
			// Drags shorter than 8 px do not move the camera; the speed grows with how far past
			// this zone the finger is.
			float deadZone = 8.0F;
			
			if (len > deadZone)
			{
				float normX = dx / len;
				float normY = dy / len;
				float aspectRatio = this.viewport.worldWidth / this.viewport.screenWidth;
				float dragFactor = 55.0F;
				// E.g. len 18, aspect 1, zoom 1, dt 1/60 gives (18 - 8) * 55 / 60 ≈ 9.2 world
				// units this frame.
				float moveDist = (len - deadZone) * (aspectRatio * camera2.zoom) * deltaTime * dragFactor;
				
				camera2.position.x += normX * moveDist;
				camera2.position.y -= normY * moveDist;
				camTarget.x = camera2.position.x;
				camTarget.y = camera2.position.y;
				// A drag overrides keyboard and fling motion, so both are zeroed.
				cameraTarget.setZero();
				cameraVelocity.setZero();
			}
		}
		
		if (this.zoomLevel > 0.0F)
			this.zoomLevel = Math.max(0.0F, this.zoomLevel - deltaTime);
		
		// Re-anchors after the drag and keyboard moves so the lerp below aims at an in-bounds
		// point.
		clampCameraTarget();
		
		float halfW = camera2.viewportWidth * camera2.zoom / 2.0F;
		float halfH = camera2.viewportHeight * camera2.zoom / 2.0F;
		
		CameraPosition bound = this.bounds;
		
		// Keep the visible area inside the map; centre it when the map is smaller
		if (halfW * 2.0F >= bound.width)
		{
			camera2.position.x = bound.width / 2.0F;
			cameraTarget.x = 0.0F;
			cameraVelocity.x = 0.0F;
		}
		else if (camera2.position.x < halfW)
		{
			camera2.position.x = halfW;
			// At an edge, only motion pointing back into the map survives.
			cameraTarget.x = Math.max(0.0F, cameraTarget.x);
			cameraVelocity.x = Math.max(0.0F, cameraVelocity.x);
		}
		else if (camera2.position.x > bound.width - halfW)
		{
			camera2.position.x = bound.width - halfW;
			cameraTarget.x = Math.min(0.0F, cameraTarget.x);
			cameraVelocity.x = Math.min(0.0F, cameraVelocity.x);
		}
		
		if (halfH * 2.0F >= bound.height)
		{
			camera2.position.y = bound.height / 2.0F;
			cameraTarget.y = 0.0F;
			cameraVelocity.y = 0.0F;
		}
		else if (camera2.position.y < halfH)
		{
			camera2.position.y = halfH;
			cameraTarget.y = Math.max(0.0F, cameraTarget.y);
			cameraVelocity.y = Math.max(0.0F, cameraVelocity.y);
		}
		else if (camera2.position.y > bound.height - halfH)
		{
			camera2.position.y = bound.height - halfH;
			cameraTarget.y = Math.min(0.0F, cameraTarget.y);
			cameraVelocity.y = Math.min(0.0F, cameraVelocity.y);
		}
		
		float smoothFactor = 0.3F;
		
		if (!this.needsRedraw)
		{
			// Closes 30% of the remaining gap to the anchor on each call.
			camera2.position.x = MathUtil.lerp(camera2.position.x, camTarget.x, smoothFactor);
			camera2.position.y = MathUtil.lerp(camera2.position.y, camTarget.y, smoothFactor);
		}
		
		camera2.update();
	}
	
	/**
	 * Writes the camera position, limited to the map, into anchorPoint; on an axis where the view
	 * covers the whole map, min and max are both the map centre.
	 */
	public final void clampCameraTarget()
	{
		if (camera2 == null)
			return;
		
		float viewW = camera2.viewportWidth * camera2.zoom;
		float viewH = camera2.viewportHeight * camera2.zoom;
		float minX, maxX, g, h;
		
		if (viewW >= bounds.width)
		{
			g = bounds.width / 2.0F;
			
			minX = g;
			maxX = g;
			
		}
		else
		{
			minX = viewW / 2.0F;
			maxX = bounds.width - minX;
		}
		
		float minY, maxY;
		
		if (viewH >= bounds.height)
		{
			h = bounds.height / 2.0F;
			
			minY = h;
			maxY = h;
			
		}
		else
		{
			minY = viewH / 2.0F;
			maxY = bounds.height - minY;
		}
		
		Camera cam = camera2;
		Point3 camPos = cam.position;
		this.anchorPoint.x = MathUtil.clamp(camPos.x, minX, maxX);
		this.anchorPoint.y = MathUtil.clamp(this.camera2.position.y, minY, maxY);
	}

	/**
	 * fadeAlpha is one clock shared by the whole queue; it resets only when the queue empties, so
	 * each delay counts from when the queue last started filling.
	 */
	public final void firePendingShots(float deltaTime)
	{
		ArrayList pending = pendingActions;
		
		if (pending.isEmpty())
			return;

		fadeAlpha += deltaTime;

		Iterator iterator = pending.iterator();

		while (iterator.hasNext())
		{
			ShotRequest shot = (ShotRequest) iterator.next();

			float delay = shot.delay;

			// Not due yet
			if (!(fadeAlpha >= delay))
				continue;

			GameManager manager = GameManager.getInstance();

			Country host = manager != null ? manager.isHost2 : null;

			if (host == null || host.nuclearWeapons <= 0L)
			{
				// With no host country or no warheads left, every queued shot is dropped, not just
				// this one.
				pending.clear();
				return;
			}

			Projectile launcher = findReadyLauncher();

			if (launcher == null)
				break;

			int owner = shot.owned;
			int army = shot.armies;

			launchNuke(launcher, shot.tileX, owner, army);

			iterator.remove();
		}

		if (pending.isEmpty())
			fadeAlpha = 0.0F;
	}
}
