/*
 * Interface through which a gateway grid reaches its activity, grid view, header, controller page,
 * device cells, network unit, mode and settings.
 */
package app.pages;

import android.widget.GridView;

import app.control.Cell;
import app.control.Unit;
import app.control.Scene;

import veldenia.ambi.ui.Casa;

import java.util.List;

public interface GatewayHost {
    Casa getActivity();

    GridView getGrid();

    Scene getHeader();

    FullScreenPage getController();

    List<Cell> getDevices();

    Unit getNetwork();

    int getMode();

    ViewMode getSettings();

    ResultCallback3 getAdapter();

    void setMode(int i);

    /**
     * Tells whether the given cell is currently selected.
     */
    boolean isSelected(Cell cell);
}
