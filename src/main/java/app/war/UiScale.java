package app.war;

/**
 * The UI toolkit {@link Ui} under the name some callers use; it adds nothing.
 */
public class UiScale extends Ui {
}
