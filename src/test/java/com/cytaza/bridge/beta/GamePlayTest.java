package com.cytaza.bridge.beta;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w720dp-h480dp-land-mdpi")
public class GamePlayTest {
	@Test
	public void theLevelsLoadAndRun() throws Exception {
		for (int level : new int[] { 1, 3, 7, 16, 25 }) {
			GameRun run = new GameRun(level);
			run.frames(10);
			assertTrue(run.game().inputReady);
			run.close();
		}
	}
}
