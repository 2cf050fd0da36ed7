/*
 * Runs one tutorial step, chosen by actionId, on the player's country and the TutorialManager
 * given at construction. Step 0 tops up diplomacy points. Steps 1 to 4 call grantTutorialResources
 * with a step key, and steps 3 and 4 first raise prerequisite building levels. Steps 0, 2, 3 and 4
 * report a key to the dispatcher's callback when one is set. Any other id pays a flat reward and
 * clears the dispatcher's pending tutorials. Player changes are skipped when there is no
 * GameManager or player country, but grants, tracking and clearing still happen.
 */
package game.country;

import app.war.TutorialAction;

public final class ActionTask implements Runnable {
    public final int actionId;
    public final TutorialManager dispatcher;

    public ActionTask(TutorialManager dispatcher, int actionId) {
        this.actionId = actionId;
        this.dispatcher = dispatcher;
    }

    @Override
    public final void run() {
        switch (this.actionId) {
            case 0: {
                GameManager manager = GameManager.getInstance();
                if (manager != null) {
                    Country playerManager = manager.playerCountry;
                    if (playerManager != null) {
                        long diplomacyPoints = playerManager.getDiplomacyPoints();
                        // Tops diplomacy points up to exactly 120 without ever lowering them: 45
                        // points gain 75, and 130 are left alone.
                        if (diplomacyPoints < 120L) {
                            manager.playerCountry.addDiplomacyPoints(120L - diplomacyPoints);
                        }
                    }
                }

                TutorialAction callback = this.dispatcher.callback;
                if (callback != null) {
                    callback.track("dip_declare_war");
                }
                break;
            }
            case 1: {
                TutorialManager tutorialManager = this.dispatcher;
                // The same key is granted twice in a row, and this step reports nothing to the
                // callback.
                TutorialManager.grantTutorialResources(tutorialManager, "clickpower");
                TutorialManager.grantTutorialResources(tutorialManager, "clickpower");
                GameManager manager = GameManager.getInstance();
                if (manager != null) {
                    Country playerManager = manager.playerCountry;
                    if (playerManager != null) {
                        playerManager.addGold(15000L);
                    }
                }
                break;
            }
            case 2: {
                TutorialManager tutorialManager = this.dispatcher;
                TutorialManager.grantTutorialResources(tutorialManager, "iron_mine");
                TutorialAction callback = tutorialManager.callback;
                if (callback != null) {
                    callback.track("iron_mine");
                }
                break;
            }
            case 3: {
                GameManager manager = GameManager.getInstance();
                if (manager != null) {
                    Country playerManager = manager.playerCountry;
                    if (playerManager != null) {
                        // Each prerequisite is raised to level 1 only if below it, so higher
                        // levels are kept, and the change is then pushed through updateCountry.
                        if (playerManager.getCoalMineLevel() < 1) {
                            manager.playerCountry.setCoalMineLevel(1);
                        }

                        if (manager.playerCountry.getIronMineLevel() < 1) {
                            manager.playerCountry.setIronMineLevel(1);
                        }

                        manager.updateCountry(manager.playerCountry);
                    }
                }

                TutorialManager tutorialManager = this.dispatcher;
                TutorialManager.grantTutorialResources(tutorialManager, "steel_mill");
                TutorialAction callback = tutorialManager.callback;
                if (callback != null) {
                    callback.track("steel_mill");
                }
                break;
            }
            case 4: {
                GameManager manager = GameManager.getInstance();
                if (manager != null) {
                    Country playerManager = manager.playerCountry;
                    if (playerManager != null) {
                        // Applies the same floor-at-1 rule as step 3, this time over four
                        // buildings.
                        if (playerManager.getMunitionsFactoryLevel() < 1) {
                            manager.playerCountry.setMunitionsFactoryLevel(1);
                        }

                        if (manager.playerCountry.getSteelMillLevel() < 1) {
                            manager.playerCountry.setSteelMillLevel(1);
                        }

                        if (manager.playerCountry.getIronMineLevel() < 1) {
                            manager.playerCountry.setIronMineLevel(1);
                        }

                        if (manager.playerCountry.getCoalMineLevel() < 1) {
                            manager.playerCountry.setCoalMineLevel(1);
                        }

                        manager.updateCountry(manager.playerCountry);
                    }
                }

                TutorialManager tutorialManager = this.dispatcher;
                TutorialManager.grantTutorialResources(tutorialManager, "artillery_factory");
                TutorialAction callback = tutorialManager.callback;
                if (callback != null) {
                    callback.track("artillery_factory");
                }
                break;
            }
            // Any id outside 0 to 4, negative ones included, adds 5000 gold and 10 diplomacy
            // points, and empties pendingTutorials even when there is no player country.
            default: {
                GameManager manager = GameManager.getInstance();
                if (manager != null) {
                    Country playerManager = manager.playerCountry;
                    if (playerManager != null) {
                        playerManager.addGold(5000L);
                        manager.playerCountry.addDiplomacyPoints(10L);
                    }
                }

                this.dispatcher.pendingTutorials.clear();
            }
        }
    }
}
