package app.control;

/**
 * Kinds of cell in a network's grid. The ordinals are used as they stand: the root and groups
 * (0, 2) hold children, a unit cell (1) holds one unit.
 */
public enum CellType {
    CellTypeRoot,
    CellTypeUnit,
    CellTypeGroup,
    CellTypeAllUnits,
    CellTypeNearbyUnits;

    public static final CellType[] ALL = values();

    /**
     * @return the type with this ordinal, or null when out of range
     */
    public static CellType fromOrdinal(int ordinal) {
        return ordinal >= 0 && ordinal < ALL.length ? ALL[ordinal] : null;
    }
}
