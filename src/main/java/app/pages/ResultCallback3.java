/*
 * Single-method callback that answers true or false for a given Cell.
 */
package app.pages;

import app.control.Cell;

public interface ResultCallback3 {

    boolean accept(Cell target);
}
