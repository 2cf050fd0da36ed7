/*
 * Moves an agent each frame along a list of waypoints when one is set, otherwise straight toward
 * its target with a local detour around tiles it can't enter. Passability and tile ownership come
 * from the WarManager passed to move. lifeTimer resets to 5 s while the agent stands on friendly
 * ground and runs down elsewhere; move returns false once it hits zero so the caller can drop the
 * agent.
 */
package game.country;

import app.war.WarManager;

import java.util.ArrayList;

/**
 * Агент маршрута: двигается по маршруту или к цели, обходя препятствия.
 */
public final class PathAgent {
	/**
	 * Shared by all agents; the first agent built with the first constructor gets id 1.
	 */
	public static int idCounter = 0;

	public final int id;
	public final int ownerColor;
	public final int teamColor;

	public float posX, posY;
	public int targetX, targetY;
	public ArrayList<int[]> path;  // маршрут [x,y]
	public int pathIndex = 0;
	public float lifeTimer = 5.0f;  // секунды до удаления вне своей территории

	public PathAgent(int ownerColor, int teamColor, float px, float py, int tx, int ty) {
		this.id = ++idCounter;
		this.ownerColor = ownerColor;
		this.teamColor = teamColor;
		this.posX = px;
		this.posY = py;
		this.targetX = tx;
		this.targetY = ty;
	}

	/**
	 * Restores an agent with a known id without touching idCounter; target stays 0,0 and path
	 * stays null until set.
	 */
	public PathAgent(int id, int ownerColor, int teamColor, float px, float py, float lifeTimer) {
		this.id = id;
		this.ownerColor = ownerColor;
		this.teamColor = teamColor;
		this.posX = px;
		this.posY = py;
		this.lifeTimer = lifeTimer;
	}

	/** Возвращает true, если таймер жизни уже начал убывать */
	public boolean isOutsideOwnTerritory() {
		// True once move has cut the timer below 5, which only happens off friendly ground.
		return lifeTimer < 5.0f;
	}

	/** Возвращает true если агент ещё активен */
	public boolean move(float dt, WarManager world, int width, int height) {
		// For example, dt 0.5 gives a 15 px step.
		float speed = 30f * dt;  // пикселей в секунду

		// Path mode does not check passability; the agent heads for each waypoint in turn.
		if (path != null && pathIndex < path.size()) {
			int[] next = path.get(pathIndex);
			targetX = next[0];
			targetY = next[1];

			float dx = targetX - posX;
			float dy = targetY - posY;
			float dist = (float) Math.sqrt(dx * dx + dy * dy);
			// Within 1 px of a waypoint the index advances and the agent does not move this frame.
			if (dist < 1f) {
				pathIndex++;
			} else {
				// Capping the step at the distance keeps the agent from overshooting the waypoint.
				float step = Math.min(speed, dist);
				posX += dx / dist * step;
				posY += dy / dist * step;
			}
		} else {
			// Простое движение к цели
			float dx = targetX - posX;
			float dy = targetY - posY;
			float dist = (float) Math.sqrt(dx * dx + dy * dy);
			if (dist > 1f) {
				float nx = dx / dist;
				float ny = dy / dist;
				float moveStep = Math.min(speed, dist);
				float newX = posX + nx * moveStep;
				float newY = posY + ny * moveStep;

				// A step whose target tile is off the map is dropped, and the agent stays put this
				// frame.
				int ix = (int) newX, iy = (int) newY;
				if (ix >= 0 && ix < width && iy >= 0 && iy < height) {
					boolean isPass = world.isPassage(ix, iy);
					int tileOwner = world.getTileOwner(ix, iy);
					boolean ownTile = (tileOwner == teamColor);

					if (isPass || ownTile) {
						posX = newX;
						posY = newY;
					} else {
						// Попытка обойти препятствие: вперёд, перпендикуляры, диагонали под 45°, назад
						float bestDot = -99f;
						float bestNx = 0, bestNy = 0;
						// The two diagonals are the heading turned 45° each way, scaled by 0.707
						// to stay unit length.
						float diag = (nx + ny) * 0.707f;
						float[][] dirs = {
							{nx, ny},
							{ny, -nx},
							{-ny, nx},
							{diag, (ny - nx) * 0.707f},
							{(nx - ny) * 0.707f, diag},
							{-nx, -ny},
						};
						for (float[] d : dirs) {
							float testX = posX + d[0] * moveStep;
							float testY = posY + d[1] * moveStep;
							int tx = (int) testX, ty = (int) testY;
							if (tx >= 0 && tx < width && ty >= 0 && ty < height) {
								if (world.isPassage(tx, ty) || world.getTileOwner(tx, ty) == teamColor) {
									// Highest dot wins, so the preference order is forward (1),
									// diagonals (0.707), sideways (0), then back (-1).
									float dot = d[0] * nx + d[1] * ny;
									if (dot > bestDot) {
										bestDot = dot;
										bestNx = d[0];
										bestNy = d[1];
									}
								}
							}
						}
						// If no candidate is open, bestDot keeps its start value and the agent
						// does not move.
						if (bestDot > -99f) {
							posX += bestNx * moveStep;
							posY += bestNy * moveStep;
						}
					}
				}
			}
		}

		// Проверяем, находимся ли мы на своей территории
		int px = (int) posX, py = (int) posY;
		// Off the map the timer is neither reset nor reduced.
		if (px >= 0 && px < width && py >= 0 && py < height) {
			int tileOwnerTeam = world.getTileOwner(px, py);
			// ownerGrid is indexed row first, by y and then x.
			int gridOwner = world.ownerGrid[py][px];
			boolean fromIndepZone = (tileOwnerTeam == teamColor || tileOwnerTeam == ownerColor ||
				gridOwner == ownerColor);
			if (fromIndepZone) {
				lifeTimer = 5.0f;  // продлеваем жизнь — мы между своими
			} else {
				// At dt 0.016 the timer lasts about 313 frames off friendly ground.
				lifeTimer -= dt;
				if (lifeTimer <= 0) return false;  // удаляем
			}
		}

		return true;
	}
}
