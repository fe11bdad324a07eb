package app.control;

/**
 * Tells listeners that a unit's parameter has a new value: the network posts the changed
 * ParameterValue (event 12), and listeners get it as this change.
 */
public class ParameterChange {
    public final Unit unit;
    public final int parameterId;
    public final String value;

    public ParameterChange(ParameterValue parameter) {
        this.unit = parameter.unit;
        this.parameterId = parameter.tag;
        this.value = parameter.value;
    }

    @Override
    public String toString() {
        return "ParameterChange(id=" + parameterId + ", value=" + value + ")";
    }
}
