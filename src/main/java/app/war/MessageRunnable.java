package app.war;

import app.core.ScenarioHost;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;
import game.country.Country;

/**
 * kind 0 logs the capitulation acknowledgement, kind 1 runs Country.runProductionTick2, and any
 * other kind has no visible effect.
 */
public final class MessageRunnable implements Runnable {
    public final int kind;

    public MessageRunnable(int i) {
        this.kind = i;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ScenarioHost.log.log("WarManager", "Player acknowledged capitulation warning.");
                return;
            case 1:
                Country.runProductionTick2();
                return;
            default:
                // AlarmManagerSchedulerBroadcastReceiver's empty upload callback (lambda$onReceive$0). A read of
                // AlarmManagerSchedulerBroadcastReceiver.a stood here: R8's class-initialisation barrier on a
                // synthetic static field the real class lacks; the real class has no static initialiser.
                return;
        }
    }
}
