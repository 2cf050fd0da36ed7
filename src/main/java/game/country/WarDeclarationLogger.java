/*
 * Deferred AI war declaration. The constructor captures the two country ids, their names, the
 * relation value and both power figures. run asks the AiController's world to declare war and logs
 * only when declareWar returns non-null. Every kind value takes the same path and writes the same
 * message.
 */
package game.country;

import app.core.AppContext;

public final class WarDeclarationLogger implements Runnable {
    public final int kind;

    // Declares the war and logs the decision with the values captured at creation.
    public WarDeclarationLogger(final AiController brain, final int sourceId, final int targetId,
                                final String sourceName, final String targetName,
                                final int relation, final float sourcePower, final float targetPower, final int kind) {
        this.kind = kind;
        this.brain = brain;
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.sourceName = sourceName;
        this.targetName = targetName;
        this.relation = relation;
        this.sourcePower = sourcePower;
        this.targetPower = targetPower;
    }

    public final AiController brain;
      public final int sourceId;
      public final int targetId;
      public final String sourceName;
      public final String targetName;
      public final int relation;
      public final float sourcePower;
      public final float targetPower;

    @Override
    public void run() {
        // The tick in the log is read from brain when run executes, not when the task was built.
        // Powers are truncated to int, so 123.9 prints as 123.
        switch (kind) {
            case 0:
                if (this.brain.world != null &&
                        this.brain.world.declareWar(this.sourceId, this.targetId, null) != null) {
                    AppContext.ScenarioHost.log.log("AIBrain",this.sourceName + " declares war on " + this.targetName
                                    + " (relation: " + this.relation + ", power: "
                                    + (int) this.sourcePower + " vs " + (int) this.targetPower
                                    + ", tick: " + this.brain.tick + ")");
                }
                break;
            default:
                if (this.brain.world != null &&
                        this.brain.world.declareWar(this.sourceId, this.targetId, null) != null) {
                    AppContext.ScenarioHost.log.log("AIBrain",this.sourceName + " declares war on " + this.targetName
                                    + " (relation: " + this.relation + ", power: "
                                    + (int) this.sourcePower + " vs " + (int) this.targetPower
                                    + ", tick: " + this.brain.tick + ")");
                }
                break;
        }
    }
}
