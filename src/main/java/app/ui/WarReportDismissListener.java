/*
 * Closes the war report window from one of its buttons. Index 0 runs the window's onClose listener
 * and any other index runs onCancel; either way the window is hidden after the listener returns.
 */
package app.ui;

public final class WarReportDismissListener implements Runnable {

    public final WarReportWindow window;
    public final int index;

    public WarReportDismissListener(WarReportWindow window, int index) {
        this.index = index;
        this.window = window;
    }

    @Override
    public final void run() {
        switch (index){
            case 0:
            if (window.onClose != null)
                window.onClose.run();
            window.setVisible(false);
            break;

            default:
            if (window.onCancel != null)
                window.onCancel.run();
            window.setVisible(false);
            break;
        }
    }
}
