package app.core;

/**
 * Another name of {@link ScenarioHost}, the static holder of the libGDX services and the scenario
 * file helpers; its statics are ScenarioHost's own fields and methods.
 */
public class AppContext extends app.core.ScenarioHost {

    /** The nested spelling {@code AppContext.ScenarioHost.x} of the same holder. */
    public static class ScenarioHost extends app.core.ScenarioHost {
    }
}
