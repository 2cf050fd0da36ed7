/*
 * Binds one AgeScreen to an action code. run() either moves the age down or up, or confirms it:
 * the age is clamped to 0–99, saved to settings, passed to the ad service when one exists, and the
 * game advances. Any other code returns to language selection.
 */
package app.war;

/** Action of the age screen's buttons: 0 "<", 1 ">", 2 confirm, 3 (or any other) back to language selection. */
public final class AgeScreenAction implements Runnable {

  public final AgeScreen owner;
  public final int action;

  public AgeScreenAction(AgeScreen owner, int action) {
    this.action = action;
    this.owner = owner;
  }

  @Override
  public final void run() {
    switch (action) {
      case 0: {
        // Setting hasInitialAge here is what later lets the confirm action take effect.
        owner.hasInitialAge = true;
        AgeScreen.setAge(owner, owner.age - 1);
        break;
      }
      case 1: {
        owner.hasInitialAge = true;
        AgeScreen.setAge(owner, owner.age + 1);
        break;
      }
      case 2: {
        // Confirm is ignored until hasInitialAge is true, so an untouched default age is not
        // saved.
        if (owner.hasInitialAge) {
          owner.settings.playerAge = Math.max(0, Math.min(99, owner.age));
          owner.settings.ageSet = true;
          owner.settings.save();
          if (owner.game.adService != null)
            owner.game.adService.initializeAdsPrivacy(owner.age);
          owner.game.onAgeConfirmed();
          owner.game.proceed();
        }
        break;
      }
      default:
        owner.game.showScreen(new LanguageSelectScreen(owner.game));
        break;
    }
  }
}
