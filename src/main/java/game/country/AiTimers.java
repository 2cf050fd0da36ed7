/*
 * Keeps global timers for AI-related state. A countdown rolls into a 180-second cooldown, a latch
 * is set after 30 seconds of the player being short of gold while at war, and an idle timeout
 * fires after 240 seconds. update must be called each frame with the elapsed seconds.
 * isGoldDepleted and isTimedOut read the latched flags, and reset restarts the idle cycle.
 */
package game.country;

import app.war.WarManager;

public final class AiTimers {
    public static AiTimers instance;

    /**
     * Creates the shared instance on first call with every timer stopped and every flag cleared.
     */
    public static AiTimers getInstance() {
        if (instance == null) {
            final AiTimers a = new AiTimers();
            a.countingDown = false;
            a.countdownSeconds = 0;
            a.goldLowSeconds = 0;
            a.goldDepleted = false;
            a.cooldownActive = false;
            a.cooldownSeconds = 0;
            a.alertActive = false;
            a.timeoutReady = false;
            a.idleSeconds = 0;
            instance = a;
        }
        return instance;
    }

      public boolean countingDown;
      public float countdownSeconds;
      public float goldLowSeconds;
      public boolean goldDepleted;
      public boolean cooldownActive;
      public float cooldownSeconds;
      public boolean alertActive;
      public boolean timeoutReady;
      public float idleSeconds;

    public final boolean isGoldDepleted() {
        return this.goldDepleted;
    }

    public final boolean isTimedOut() {
        return this.timeoutReady;
    }

    public final void reset() {
        this.idleSeconds = 0;
        if (this.timeoutReady) this.timeoutReady = false;
        if (this.alertActive) this.alertActive = false;
    }

    public final void update(final float delta) {
        // Nothing advances while the game is paused, at speed 0 or in host-only mode, and delta is
        // used without scaling by game speed.
        if (GameManager.getInstance().paused || GameManager.getInstance().gameSpeed == 0) return;
        if (GameManager.getInstance().hostOnly) return;

        if (this.cooldownActive) {
            this.cooldownSeconds -= delta;
            if (this.cooldownSeconds <= 0) {
                this.cooldownActive = false;
            }
        }

        // When the countdown runs out, a 180-second cooldown starts, and the gold check below is
        // skipped while it lasts.
        if (this.countingDown) {
            this.countdownSeconds -= delta;
            if (this.countdownSeconds <= 0) {
                this.countingDown = false;
                this.cooldownActive = true;
                this.cooldownSeconds = 180;
            }
        }

        if (!this.countingDown && !this.goldDepleted && !this.cooldownActive) {
            final Country player = GameManager.getInstance().playerCountry;
            final WarManager domain = GameManager.getInstance().world;
            if (player != null && domain != null) {
                boolean atWar = false;
                for (final Object o : domain.wars) {
                    final WarManager.War pw = (WarManager.War) o;
                    // The player counts as at war when some war not marked enabled has the
                    // player's name as its from or to key.
                    if (!pw.enabled &&
                            (pw.from.key.equals(player.getName()) ||
                                    pw.to.key.equals(player.getName()))) {
                        atWar = true;
                        break;
                    }
                }
                // Low gold with a negative net income while at war counts toward depletion
                if (atWar && player.getGold() < 50L && player.getLastNetGoldIncome() < 0L) {
                    // Thirty accumulated seconds latch goldDepleted, and nothing in this class
                    // clears it. Each second outside the low-gold condition subtracts one, never
                    // going below 0, so 20 seconds low followed by 5 seconds fine leaves 15.
                    this.goldLowSeconds += delta;
                    if (this.goldLowSeconds >= 30) {
                        this.goldDepleted = true;
                        this.goldLowSeconds = 0;
                    }
                } else {
                    this.goldLowSeconds = Math.max(0, this.goldLowSeconds - delta);
                }
            }
        }

        // The idle timer stops counting while an alert is active or a timeout is already waiting;
        // reset clears both flags and restarts the count from 0.
        if (!this.alertActive && !this.timeoutReady) {
            this.idleSeconds += delta;
            if (this.idleSeconds >= 240) {
                this.timeoutReady = true;
                this.idleSeconds = 0;
            }
        }
    }
}
