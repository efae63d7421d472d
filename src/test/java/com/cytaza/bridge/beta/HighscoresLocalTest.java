/*
 * Seeds one level's stored results into the BridgeScores preferences and opens the local
 * highscores screen. It then reads back the text of its two tabs: the first holds totals over all
 * levels, the second one block per level. The ad view is expected inside whichever tab is showing.
 */
package com.cytaza.bridge.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HighscoresLocalTest {
	@Before
	public void setUp() {
		Host.prepare();
	}

	/**
	 * Flattens a view tree into the texts of its TextViews in child order, each followed by a bar,
	 * so a whole tab can be matched with one contains check. Leaf views that are not TextViews add
	 * nothing.
	 */
	static String texts(View view) {
		if (view instanceof TextView)
			return ((TextView) view).getText() + "|";
		StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				all.append(texts(((ViewGroup) view).getChildAt(i)));
		return all.toString();
	}

	@Test
	public void showsAStoredLevelScoreInItsTabAndTheTotals() {
		Host.prefs("BridgeScores").edit().putInt("L3Score", 1234).putInt("L3maxLoad", 56)
				.putInt("L3Breakages", 2).putInt("L3usedParts", 7).putInt("L3numParts", 12)
				.putInt("L3Difficulty", 3).commit();
		HighscoresLocal screen = Robolectric.setupActivity(HighscoresLocal.class);

		String totals = texts(screen.tabHost.getCurrentView());
		// The totals block is matched as one run of lines, so a change in the order of its rows
		// fails here just as a wrong sum does.
		assertTrue(totals, totals.contains("1/31\n2\n7\n0\n0\n1234\n"));

		screen.tabHost.setCurrentTab(1);
		String levels = texts(screen.tabHost.getCurrentView());
		// Level 3's block shows the stored score, max load, breakages, used/num parts, two unset
		// pairs as 0/0, and difficulty 3 as Hard. Level 4 has no stored keys, so its block shows
		// No data instead.
		assertTrue(levels, levels.contains("Level 3\n1234\n56\n2\n7/12\n0/0\n0/0\nHard"));
		assertTrue(levels, levels.contains("Level 4\nNo data"));
		assertEquals(screen.tabHost.getCurrentView(), screen.adView.getParent());
	}
}
