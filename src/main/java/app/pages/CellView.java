package app.pages;

/**
 * One cell of a lamp grid (UnitView) as its grid page sees it: GatewayHost's members (the cell's
 * lamp, its child cells and the grid showing them, the scene and view mode it is shown in, and the
 * page it belongs to), with the grid's style as its filter.
 */
public interface CellView extends GatewayHost {
    @Override
    GridStyle getAdapter();
}
