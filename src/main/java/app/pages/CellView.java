package app.pages;

import android.widget.GridView;

import java.util.List;

import app.control.Cell;
import app.control.Scene;
import app.control.Unit;

import veldenia.ambi.ui.Casa;

/**
 * One cell of a lamp grid (UnitView) as its grid page sees it: the cell's lamp, its child cells
 * and the grid showing them, the scene and view mode it is shown in, and the page and grid style
 * it belongs to.
 */
public interface CellView {
    Unit getNetwork();

    List<Cell> getDevices();

    GridView getGrid();

    Scene getHeader();

    Casa getActivity();

    int getMode();

    void setMode(int mode);

    boolean isSelected(Cell cell);

    ViewMode getSettings();

    GridStyle getAdapter();

    FullScreenPage getController();
}
