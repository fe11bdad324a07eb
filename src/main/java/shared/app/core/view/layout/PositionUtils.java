package shared.app.core.view.layout;

import com.google.common.math.IntMath;

import java.math.RoundingMode;

/**
 * Placement of popups along one screen axis.
 */
public final class PositionUtils {
    /**
     * Start position of a popup of the given size, centered on the anchor where both sides leave
     * room, and otherwise pushed inward so it stays on screen. spaceBefore and spaceAfter are the
     * pixels between the anchor and the screen edges. For example, anchor 100, size 400, 100 before
     * and 980 after gives 0; anchor 540 with room on both sides gives 540 - 200 = 340.
     */
    public static int clampPosition(int anchor, int size, int spaceBefore, int spaceAfter) {
        int half = IntMath.divide(size, 2, RoundingMode.CEILING);
        int position;
        if (spaceBefore < half) {
            // Not enough room before the anchor: the popup starts at the screen edge.
            position = anchor - spaceBefore;
        } else if (spaceAfter < size - half) {
            // Not enough room after the anchor: the popup ends at the screen edge.
            position = anchor + spaceAfter - size;
        } else {
            position = anchor - half;
        }
        // A popup wider than the screen starts at the edge.
        return Math.max(position, anchor - spaceBefore);
    }
}
