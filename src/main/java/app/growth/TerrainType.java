/*
 * Holds one terrain's colour and its gameplay values; DEFAULT carries the neutral values returned
 * for unmatched or out-of-range cells.
 */
package app.growth;

public final class TerrainType {
	/**
	 * A single shared instance with public mutable fields, so changing it changes every lookup
	 * that returns it.
	 */
	public static final TerrainType DEFAULT = new TerrainType("default", 0, 1, 10, 10, 1, false, false);
	public String name;
	public int color;
	public float captureSpeed;
	public int attackBonus;
	public int defenseBonus;
	public float movementSpeed;
	public boolean isWater;
	public boolean transparent;

	public TerrainType(String name, int color, float captureSpeed, int attackBonus, int defenseBonus, float movementSpeed, boolean isWater, boolean transparent) {
		this.name = name;
		this.color = color;
		this.captureSpeed = captureSpeed;
		this.attackBonus = attackBonus;
		this.defenseBonus = defenseBonus;
		this.movementSpeed = movementSpeed;
		this.isWater = isWater;
		this.transparent = transparent;
	}
}
