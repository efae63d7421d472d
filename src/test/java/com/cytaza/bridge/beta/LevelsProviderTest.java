/*
 * Queries the app's content provider for its levels row and checks that the answer follows the
 * MaxLevel kept in BridgePrefs, with 1 when nothing is stored. A stored 16 is answered as 17, and
 * a URI naming a single level gets no cursor at all.
 */
package com.cytaza.bridge.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LevelsProviderTest {
	private static final Uri LEVELS = Uri.parse("content://com.cytaza.bridge.beta.dataProvider/levels");

	private String queryLevels(Uri uri) {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
		// A null cursor means the provider gave no answer for this URI. It is passed on as null so
		// the single-level test can assert on it.
		if (cursor == null)
			return null;
		cursor.moveToFirst();
		return cursor.getString(cursor.getColumnIndex("levels"));
	}

	@Test
	public void answersTheStoredMaxLevel() {
		assertEquals("1", queryLevels(LEVELS));
		Host.prefs("BridgePrefs").edit().putInt("MaxLevel", 9).commit();
		assertEquals("9", queryLevels(LEVELS));
	}

	@Test
	public void reportsTheDemosLastLevelAsDoneAndNoSingleLevel() {
		Host.prefs("BridgePrefs").edit().putInt("MaxLevel", 16).commit();
		assertEquals("17", queryLevels(LEVELS));
		assertNull(queryLevels(Uri.withAppendedPath(LEVELS, "3")));
	}
}
