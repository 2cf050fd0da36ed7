/*
 * Dialog callback that trims the confirmed text, parses it as an integer, stores it as the terrain
 * type's defense bonus and marks the map editor dirty. Text that fails to parse is ignored,
 * leaving both unchanged, and cancelling does nothing.
 */
package app.war;

import app.colorpicker.TextInputDialog;
import app.growth.TerrainType;

public final class IntegerInputListener
  implements TextInputDialog.Callback
{
  public final MapEditorScreen owner;
  public final TerrainType target;
  
  public IntegerInputListener(final MapEditorScreen editor, final TerrainType terrain) {
    this.owner = editor;
    this.target = terrain;
  }
  
  @Override
  public final void onConfirm(final String s) {
    try {
      this.target.defenseBonus = Integer.parseInt(s.trim());
      // Reached only after a successful parse, so invalid input never marks the map dirty.
      this.owner.dirty = true;
    }
    catch (final Exception ex) {}
  }
  
  @Override
  public final void onCancel() {
  }
}
