/*
 * Declares only abstract methods, with no fields or default bodies, so each implementer supplies
 * its own levels, its three colour setters (x and y point, temperature and packed int) and its
 * grid position and order.
 */
package app.control;

import android.graphics.PointF;

import veldenia.ambi.ui.Casa;

import java.util.List;

/**
 * What can be controlled as one light: its levels, colour and position in the grid. Levels run
 * from 0 to 1.
 */
public interface UnitState {
    boolean getLevelBounds(int[] bounds);

    /**
     * The primary and secondary setters each pair with a matching has...Control query, while the
     * tertiary level has only a getter and its query in this interface.
     */
    void setPrimaryLevel(float level);

    int getColorSupport();

    PointF getColorPoint();

    void setColorTemperature(int temperature);

    int getColorTemperature();

    float getAverageLevel();

    boolean isOn();

    float getDimmerLevel();

    boolean hasPrimaryControl();

    void setSecondaryLevel(float level);

    boolean hasSecondaryControl();

    boolean hasGradient();

    boolean hasTertiaryControl();

    boolean hasMultipleSources();

    float getLevel();

    void setColorXY(float x, float y);

    float getTertiaryLevel();

    void setLevel(float level);

    void applyDefaultLevel();

    void setAllLevels(float level);

    String resolveLabel(String text, int resId, Casa casa);

    int getPosition();

    int getOrderIndex();

    int getFixtureValue();

    void setColor(int color);

    void setPosition(int position, boolean notify);

    List<Unit> getGroupMembers();

    boolean isSelectable();

    void onDetached();

    String getDescription();

    void toggleLevel();
}
