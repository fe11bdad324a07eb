package app.pages;

import app.control.Cell;

/**
 * Filter of a unit grid. Cells it rejects are shown dimmed and take no touches.
 */
public interface GridStyle {
    boolean accept(Cell cell);
}
