package app.pages;

/**
 * How the lamp grid reacts to touches. Normal switches and dims lamps, Edit opens, drags and
 * deletes them, and the select modes pick lamps: one (SelectSingle), the members of a scene
 * (SelectMultiple) or whole groups from the root grid (SelectMultipleFromRoot). UnitView branches
 * on the ordinals, so the order is fixed.
 */
public enum ViewMode {
    UnitViewModeNormal,
    UnitViewModeSelectSingle,
    UnitViewModeEdit,
    UnitViewModeSelectMultiple,
    UnitViewModeSelectMultipleFromRoot
}
