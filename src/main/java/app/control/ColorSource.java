package app.control;

/**
 * Which source drives a unit's colour, indexed by the value of its colour-source control: 0 the
 * colour temperature, 1 the RGB colour.
 */
public enum ColorSource {
    FixtureColorSourceTemperature,
    FixtureColorSourceRGB;

    public static final ColorSource[] ALL = values();
}
