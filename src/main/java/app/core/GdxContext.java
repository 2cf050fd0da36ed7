package app.core;

/** Another name of {@link ScenarioHost}; its statics are ScenarioHost's own fields and methods. */
public class GdxContext extends ScenarioHost {
}
