/*
 * On a true result, resets a ZoneRow. It marks the row dirty, sets its three index fields to -1,
 * clears the selection, resets each attached cell and refreshes. When there is no grid it shows
 * the fallback instead; false does nothing.
 */
package app.pages;

import android.widget.GridView;

import app.bluetooth.device.BooleanCallback;

public final class GridRefreshCallback implements BooleanCallback
{
    public final ZoneRow row;

    public GridRefreshCallback(ZoneRow row)
    {
        this.row = row;
    }

    @Override
    public final void onResult(boolean result)
    {
        ZoneRow row = this.row;

        if (result)
        {
            row.dirty = true;
            row.firstIndex = row.lastIndex = row.pendingIndex = -1;
            row.clearSelection(null);

            GridView grid = row.grid;
            if (grid != null)
            {
                int count = grid.getChildCount();

                // getChildCount counts only the child views currently attached to the grid, so
                // only those cells are reset.
                for (int i = 0; i < count; i++)
                {
                    ZoneCell cell = ZoneCell.from(row.grid.getChildAt(i));
                    if (cell != null)
                    {
                        cell.reset();
                    }
                }
                row.refresh();
            }
            else
            {
                row.showFallback();
            }
        }
    }
}
