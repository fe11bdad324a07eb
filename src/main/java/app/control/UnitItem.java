package app.control;

/**
 * One button of a switch fixture: the slot it occupies in the switch configuration and its
 * label. FixtureInfo lists them from its "items".
 */
public class UnitItem {
    public final int slot;
    public final String label;

    public UnitItem(int slot, String label) {
        this.slot = slot;
        this.label = label;
    }

    /**
     * @return the label, or the slot number counted from 1 when there is none
     */
    public String getLabel() {
        return this.label != null && !this.label.isEmpty() ? this.label : Integer.toString(this.slot + 1);
    }

    @Override
    public String toString() {
        return "UnitItem(" + this.slot + ", " + this.label + ")";
    }
}
