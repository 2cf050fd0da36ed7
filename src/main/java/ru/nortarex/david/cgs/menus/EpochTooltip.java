/*
 * Builds the epoch tooltip text from the shared EpochState. While an epoch runs, it shows the
 * epoch's name, remaining duration and speed multiplier. Otherwise it shows progress toward the
 * current epoch: the tasks left, a focus line, an instruction and the points earned. It returns
 * null while the menu has no epoch label.
 */
package ru.nortarex.david.cgs.menus;

import app.util.LayoutUtil;
import app.widget.Widget;
import game.country.EpochState;
import game.country.LanguageManager;

public final class EpochTooltip extends Widget {
    public final MenuScreen menu;

    public EpochTooltip(MenuScreen menu, int x, int y, int width, int height) {
        super(x, y, width, height, false, true);
        this.menu = menu;
    }

    @Override
    public final String getTooltip() {
        if (this.menu.epochLabel != null) {
            EpochState state = EpochState.getInstance();
            String text;
            if (state.active) {
                String epochName = EpochState.getName(state.activeEpoch);
                int duration = (int) state.durationLeft;
                float speed = state.speedMultiplier;
                // The duration is truncated to an int and the multiplier is formatted with one
                // decimal place.
                text = LanguageManager.formatString("epoch_active", epochName, String.valueOf(duration), String.format("%.1f", Float.valueOf(speed)));
            } else {
                int epoch = state.epochIndex;
                float threshold = state.getThreshold(epoch);
                float[] points = state.epochPoints;
                // Progress is capped at 100%: 40 of 100 points gives 40, and 130 gives 100.
                int percent = (int) (Math.min(1.0f, points[state.epochIndex] / threshold) * 100.0f);
                String epochName = EpochState.getName(epoch);
                float total = state.getThreshold(epoch);
                float progress;
                // Epochs outside 0-3 count as no progress, so earned is 0.
                if (epoch >= 0 && epoch < 4) {
                    float limit = state.getThreshold(epoch);
                    progress = Math.min(1.0f, points[epoch] / limit);
                } else {
                    progress = 0.0f;
                }
                float earned = progress * total;
                // One task per 5 remaining points, with a minimum of 1: a total of 100 with 40
                // earned gives 12.
                int tasks = Math.max(1, (int) ((total - earned) / 5.0f));
                // The instruction key depends on the epoch: 0 uses the prod key, 1 trade, 2 mil
                // and 3 diplo. Any other epoch gets an empty string.
                String instruction = epoch != 0
                        ? epoch != 1 ? epoch != 2 ? epoch != 3 ? "" : LanguageManager.getString("epoch_tt_inst_diplo") : LanguageManager.getString("epoch_tt_inst_mil")
                        : LanguageManager.getString("epoch_tt_inst_trade") : LanguageManager.getString("epoch_tt_inst_prod");
                String focus = LanguageManager.formatString("epoch_tt_focus", epochName, String.valueOf(percent));
                String pointsText = LanguageManager.formatString("epoch_tt_points", String.valueOf((int) earned), String.valueOf((int) total));
                // The tasks line comes first, then the focus line, a blank line, the instruction
                // and the points line.
                text = LayoutUtil.join("\n", LanguageManager.formatString("epoch_tt_tasks", String.valueOf(tasks)),
                        new StringBuilder().append(focus).append("\n\n").append(instruction).append("\n").append(pointsText));
            }
            return text;
        }
        return null;
    }
}
