/*
 * Provides static geometry helpers for angles, point-to-segment distance and point-in-polygon
 * tests, and reads level polygons and anchor points from big-endian binary files under
 * data/anchors into lists the caller supplies. Load errors are only logged, so a list may be left
 * partly filled.
 */
package com.cytaza.bridge.curve;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.Vector2;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Geometric helpers and level data loading.
 * All methods are static.
 */
public final class LevelGeometry {
	static int currentLevel = 0;
	static float scale = 1.0f;

	/**
	 * Measures the direction of (x, y) from atan2(0, -1), which is π, and wraps the difference
	 * into [-π, π]; for example (0, 1) gives π/2 − π = −π/2.
	 */
	static double relativeAngle(double x, double y) {
		double reference = Math.atan2(0, -1);
		double target = Math.atan2(y, x);

		// compute the difference
		double angle = target - reference;

		// tilt is always <=180°
		while (angle > Math.PI) angle -= 2 * Math.PI;
		while (angle < -Math.PI) angle += 2 * Math.PI;

		return angle;
	}

	private static float distance(float x1, float y1, float x2, float y2) {
		Vector2 v3 = new Vector2();
		v3.x = x2 - x1;
		v3.y = y2 - y1;
		return (float) Math.sqrt(v3.x * v3.x + v3.y * v3.y);
	}

	static float distanceToSegment(float px, float py, float x1, float y1, float x2, float y2) {
		float d = distance(x2, y2, x1, y1);
		// t places the point's projection along the segment, 0 at (x1, y1) and 1 at (x2, y2);
		// outside that range the 10000 sentinel is returned.
		float t = ((px - x1) * (x2 - x1) + (py - y1) * (y2 - y1)) / (d * d);
		if (t < 0 || t > 1) return 10000;
		else return (distance(px, py, x1 + t * (x2 - x1), y1 + t * (y2 - y1)));
	}

	public static float angleBetween(Vector2 v1, Vector2 v2) {
		double cos = (v1.x * v2.x + v1.y * v2.y) / (Math.sqrt(v1.x * v1.x + v1.y * v1.y) * Math.sqrt(v2.x * v2.x + v2.y * v2.y));
		// Rounding can push the cosine just past ±1, where acos gives NaN, so the ends are clamped
		// to π and 0.
		if (cos <= -1) return (float) Math.PI;
		else if (cos >= 1) return 0;
		else return (float) Math.acos(cos);
	}

	public static Vector2 findClosestAnchor(ArrayList<ArrayList> polygons, List<Vector2> anchorPoints) {
		// Starts at 0, so only vertices with x below 5 and positive y can raise it.
		float highestPoint = 0;
		for (int i = 0; i < polygons.size(); i++) {
			ArrayList<Vector2> p = polygons.get(i);
			for (int j = 0; j < p.size(); j++) {
				Vector2 v = p.get(j);
				if (v.x < 5 && (v.y > highestPoint)) {
					highestPoint = v.y;
				}
			}
		}

		float lastDist = 10000;
		Vector2 bestAnchor = null;
		// Ties keep the first anchor; null comes back if the list is empty or every gap is 10000
		// or more.
		for (Vector2 anchor : anchorPoints) {
			float dist = Math.abs(anchor.y - highestPoint);
			if (dist < lastDist) {
				lastDist = dist;
				bestAnchor = anchor;
			}
		}
		return bestAnchor;
	}

	public static String levelPath(int level, boolean highResEnabled) {
		return highResEnabled ? ("data/levels/1024/liv" + level) : ("data/levels/liv" + level);
	}

	@SuppressWarnings("rawtypes")
	static void loadAnchors(int level, ArrayList<ArrayList> out) {
		String filename = "liv" + level + ".bin";
		try {
			FileHandle f = Gdx.files.internal("data/anchors/" + filename);
			DataInputStream in = new DataInputStream(f.read());

			// Layout: a polygon count, then for each polygon a point count and that many x, y
			// float pairs.
			int polyCount = in.readInt();
			for (int i = 0; i < polyCount; i++) {
				int points = in.readInt();
				ArrayList<Vector2> poly = new ArrayList<Vector2>();
				for (int j = 0; j < points; j++) {
					float x = in.readFloat();
					float y = in.readFloat();
					poly.add(new Vector2(x, y));
				}
				if (out != null) {
					out.add(poly);
				}
			}

			in.close();
		} catch (Exception e) {
			Gdx.app.log("Error", "AssetManager " + "levels/" + filename);
		}
	}

	static void loadAnchorFile(List<Vector2> out, int level) {
		String filename = "anchor" + level + ".bin";
		try {
			FileHandle f = Gdx.files.internal("data/anchors/" + filename);
			DataInputStream in = new DataInputStream(f.read());

			int points = in.readInt();
			for (int j = 0; j < points; j++) {
				float x = in.readFloat();
				float y = in.readFloat();
                // Flips y against a height of 480, so a stored 100 becomes 380; polygons from
                // loadAnchors keep their stored y.
                out.add(new Vector2(x, 480 - y));
			}

			in.close();
		} catch (Exception e) {
			Gdx.app.log("Error", "AssetManager " + "levels/" + filename);
		}
	}

	@SuppressWarnings("rawtypes")
	static boolean isInsidePolygon(ArrayList<ArrayList> polygons, float x, float y) {
		for (int p = 0; p < polygons.size(); p++) {
			boolean insideThis = false;
			ArrayList<Vector2> polygon = polygons.get(p);

			int i, j;
			int nvert = polygon.size();
			// Even-odd ray cast where j trails i, so every edge including the closing one is
			// tested once; the half-open y test skips horizontal edges and so never divides by
			// zero.
			for (i = 0, j = nvert - 1; i < nvert; j = i++) {
				Vector2 pi = polygon.get(i);
				Vector2 pj = polygon.get(j);
				if (((pi.y <= y && y < pj.y) || (pj.y <= y && y < pi.y)) &&
					(x < (pj.x - pi.x) * (y - pi.y) / (pj.y - pi.y) + pi.x)) {
					insideThis = !insideThis;
				}
			}

			if (insideThis) return true;
		}
		// Points above 480 or below 0 count as inside whatever the polygons hold.
		if (y > 480 || y < 0) return true;
		return false;
	}
}
