/*
 * Predicate over war-map objects with a kind fixed at construction: 0 tests ClickMarkers, 1 tests
 * Launchers, and any other value tests Cannons. Each kind compares the owner stored on the object
 * with the current owner of its y,x cell in the war manager's ownerGrid2. test casts its argument
 * to the type for its kind, so an object of another type throws ClassCastException.
 */
package app.war;

import java.util.function.Predicate;

public final class TerritoryPredicate implements Predicate {
  public final int kind;
  public final WarManager state;

  @Override
  public final boolean test(final Object o) {
    switch (this.kind) {
      case 0:
        {
          final app.war.WarManager.ClickMarker c = (app.war.WarManager.ClickMarker) o;
          // A marker whose cell has changed owner passes. One still on its owner's cell fails if
          // that owner is selected or is on either side of any war whose enabled flag is false;
          // otherwise it passes.
          if (this.state.ownerGrid2[c.y][c.x] == c.ownerColorKey) {
            if (c.ownerColorKey != this.state.selected) {
              for (int i = 0; i < this.state.wars.size(); ++i) {
                final app.war.WarManager.War war = (app.war.WarManager.War) this.state.wars.get(i);
                if (!war.enabled
                    && (war.from.id == c.ownerColorKey || war.to.id == c.ownerColorKey)) {
                  return false;
                }
              }
              return true;
            }
            return false;
          }
          return true;
        }
      case 1:
        {
          final app.war.WarManager.Launcher l = (app.war.WarManager.Launcher) o;
          // Launchers and cannons pass once their cell no longer belongs to the owner they
          // recorded.
          return this.state.ownerGrid2[l.y][l.x] != l.ownerColorKey;
        }
      default:
        {
          final app.war.WarManager.Cannon b = (app.war.WarManager.Cannon) o;
          return this.state.ownerGrid2[b.y][b.x] != b.ownerColorKey;
        }
    }
  }

  public TerritoryPredicate(final WarManager state, final int kind) {
    this.kind = kind;
    this.state = state;
  }
}
