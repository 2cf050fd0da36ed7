package app.ui;

/**
 * The action of one button of the country-select panel; option is the code that
 * {@link CountrySelectListener} handles (0 difficulty, 1 epidemics, 2 observer mode, 3 AI disable,
 * 4 ready, 5 start, 6 back).
 */
public final class CountrySelectAction implements Runnable {
    public final CountrySelectPanel panel;
    public final int option;

    public CountrySelectAction(CountrySelectPanel panel, int option) {
        this.panel = panel;
        this.option = option;
    }

    @Override
    public final void run() {
        new CountrySelectListener(panel, option).run();
    }
}
