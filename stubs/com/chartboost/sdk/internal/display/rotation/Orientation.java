// Stand-in for the rest of the Chartboost SDK (not rebuilt here): only the members the game and its View classes call, no network, no fill.
package com.chartboost.sdk.internal.display.rotation;

public enum Orientation {
	ANGLE_0(0), ANGLE_90(90), ANGLE_180(180), ANGLE_270(270);

	private final int angle;

	Orientation(int angle) {
		this.angle = angle;
	}

	public int getAngle() {
		return angle;
	}

	public boolean isSideways() {
		return this == ANGLE_90 || this == ANGLE_270;
	}
}
