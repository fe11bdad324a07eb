package app.control;

/**
 * The value a unit has for one of its fixture's parameters, by the parameter's tag. Stored in the
 * unit's "parameters" as {"tag", "value"}.
 */
public class ParameterValue {
    public final Unit unit;
    public final int tag;
    public String value;

    public ParameterValue(Unit unit, int tag, String value) {
        this.unit = unit;
        this.tag = tag;
        this.value = value;
    }

    @Override
    public String toString() {
        return "ParameterValue(tag=" + tag + ", value=" + value + ")";
    }
}
