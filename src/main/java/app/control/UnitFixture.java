package app.control;

/**
 * One control of one unit, the target of a unit-element action.
 */
public class UnitFixture {
    public final Unit unit;
    public final Fixture fixture;

    public UnitFixture(Unit unit, Fixture fixture) {
        this.unit = unit;
        this.fixture = fixture;
    }

    /**
     * The unit's name and the control's label, for example "Desk: Dimmer".
     */
    @Override
    public String toString() {
        return this.unit.name() + ": " + this.unit.getLabelFor(this.fixture);
    }
}
