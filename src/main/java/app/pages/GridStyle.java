package app.pages;

/**
 * Filter of a unit grid (ResultCallback3's accept). Cells it rejects are shown dimmed and take no
 * touches.
 */
public interface GridStyle extends ResultCallback3 {
}
