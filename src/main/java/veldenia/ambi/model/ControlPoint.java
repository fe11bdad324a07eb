/*
 * Holds a float point that the graph library can plot as a data point, with getX and getY widening
 * the float fields to double.
 */
package veldenia.ambi.model;

import android.graphics.PointF;

import com.jjoe64.graphview.series.DataPointInterface;

public class ControlPoint extends PointF implements DataPointInterface {

	public static final int DEFAULT = 0;

	public ControlPoint(float x, float y) {
		super(x, y);
	}

	/**
	 * getX() and getY() expose x and y as doubles.
	 */
	@Override
	public double getX() {
		return x;
	}

	@Override
	public double getY() {
		return y;
	}

	@Override
	public boolean equals(Object o) {
		// Equality is by identity only, so two points at the same spot stay distinct in lists.
		return this == o;
	}

	@Override
	public String toString() {
		return new StringBuilder("ControlPoint(").append(x).append(',').append(y).append("): ").toString();
	}

}
