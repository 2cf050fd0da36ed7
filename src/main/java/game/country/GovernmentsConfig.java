package game.country;

/**
 * The governments editor's name for {@link FormCatalog}: the per-form and per-regime ranges kept in
 * a scenario's governments_config.json.
 */
public class GovernmentsConfig extends FormCatalog {
}
