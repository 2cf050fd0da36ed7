/*
 * Deferred AI action that brings a country into a war by declaring war on targetId, then logs the
 * reason when declareWar returns non-null. The constructor captures the ids, the names and a kind,
 * and run chooses the log wording by kind. No declaration is attempted when brain.world is null.
 */
package game.country;

import app.core.AppContext;

public final class WarJoinTask implements Runnable {
    public final int kind;

    // The kind selects which join reason is logged.
    public WarJoinTask(final AiController brain, final int sourceId, final int targetId,
                       final String sourceName, final String allyName, final String enemyName, final int kind) {
        this.kind = kind;
        this.brain = brain;
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.sourceName = sourceName;
        this.allyName = allyName;
        this.enemyName = enemyName;
    }

    public final AiController brain;
      public final int sourceId;
      public final int targetId;
      public final String sourceName;
      public final String allyName;
      public final String enemyName;

    @Override
    public void run() {
          // Kinds 0 and 2 log a defend-ally message, while kind 1 and every other value log an
          // assist-attacking-ally message. The declareWar call is identical for all kinds.
          switch (kind) {
              case 0:
                  if (this.brain.world != null &&
                          this.brain.world.declareWar(this.sourceId, this.targetId, null) != null) {
                      AppContext.ScenarioHost.log.log("AIBrain",
                              this.sourceName + " joins war to defend ally " + this.allyName + " against "
                              + this.enemyName);
                  }
                  break;
              case 1:
                  if (this.brain.world != null &&
                          this.brain.world.declareWar(this.sourceId, this.targetId, null) != null) {
                      AppContext.ScenarioHost.log.log("AIBrain",
                              this.sourceName + " joins war to assist attacking ally " + this.allyName + " against "
                              + this.enemyName);
                  }
                  break;
              case 2:
                  if (this.brain.world != null &&
                          this.brain.world.declareWar(this.sourceId, this.targetId, null) != null) {
                      AppContext.ScenarioHost.log.log("AIBrain",
                              this.sourceName + " joins war to defend ally " + this.allyName + " against "
                              + this.enemyName);
                  }
                  break;
              default:
                  if (this.brain.world != null &&
                          this.brain.world.declareWar(this.sourceId, this.targetId, null) != null) {
                      AppContext.ScenarioHost.log.log("AIBrain",
                              this.sourceName + " joins war to assist attacking ally " + this.allyName + " against "
                              + this.enemyName);
                  }
                  break;
          }
    }
}
