package ru.nortarex.david.cgs.menus;

/**
 * The war-building column {@link LayoutConfig} under the name some callers use (for its
 * {@code BuildingType}); it adds nothing.
 */
public class BuildMenu extends LayoutConfig {
}
