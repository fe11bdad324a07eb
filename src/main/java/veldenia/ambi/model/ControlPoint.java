package veldenia.ambi.model;

import android.graphics.PointF;

import e.e.a.h.b_2;

public class ControlPoint extends PointF implements b_2 {

	public static final int DEFAULT = 0;

	public ControlPoint(float x, float y) {
		super(x, y);
	}

	/**
	 * a() and b() expose x and y as doubles.
	 */
	@Override
	public double a() {
		return x;
	}

	@Override
	public double b() {
		return y;
	}

	@Override
	public boolean equals(Object o) {
		// Equality is identity, so two points at the same coordinates are different entries.
		return this == o;
	}

	@Override
	public String toString() {
		return new StringBuilder("ControlPoint(").append(x).append(',').append(y).append("): ").toString();
	}

}
