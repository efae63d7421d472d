/*
 * Keeps best level results and the player's nick and server id in the "BridgeScores" preferences,
 * and sends scores through ScoreClient. When a nick is stored, fetchRankText logs the score and
 * returns ScoreClient's reply. When no nick is stored, it opens a text prompt and returns an empty
 * string at once. The prompt's NickListener fills the shared static fields, and a later
 * confirmNick call reads them, saves the chosen nick with its fetched id and returns it.
 */
package com.cytaza.bridge.beta;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.cytaza.bridge.b.ScoreClient;
import com.cytaza.bridge.curve.TruckSpec;

public final class ScoreStore
{
	/**
	 * Shared with NickListener: nickPending means a prompt is open, and nickInputDone means the
	 * listener has answered.
	 */
	static boolean nickPending;
	static boolean nickInputDone;
	static String pendingNick = null;
	
	public static String fetchRankText(int level, String scoreText,
		String defaultNick, String title, int scope)
	{
		nickPending = false;
		Preferences pref = Gdx.app.getPreferences("BridgeScores");
		String nick =
			pref.getString("Nick", null);
		
		// An empty stored nick is treated as missing, so the prompt opens.
		if (nick != null && nick.length() == 0) nick = null;
		
		String entry = null;
		
		if (nick == null)
		{	
			nickInputDone = false;
			nickPending = true;
			Gdx.input.getTextInput( 
					new NickListener(), 
					title, 
					defaultNick);
			// trigger nick input and wait for it
			entry = "";
		}
		else
		{
			int userId = pref.getInteger("UserID", -1);
			// With no stored id, fetchScore(nick) supplies one. A negative result returns null
			// without logging.
			if (userId < 0)
			{
				userId = ScoreClient.fetchScore(nick);
				if (userId < 0) return entry;
				else
				  saveUser(nick, userId);
			}

			if (scope == 0)
				entry = ScoreClient.logScore(userId,
					level, scoreText);
			else
				entry = ScoreClient.logFacebookScore(userId,
					level, scoreText);
		}
		
		return entry;	
	}
	
	public static String confirmNick(String defaultNick)
	{
		// Returns null until a prompt has both opened and been answered.
		if (nickPending && nickInputDone)
		{
			if (pendingNick != null)
			{
				// A cancelled or one-character entry falls back to defaultNick. Longer entries are
				// cut to 12 characters, so a 15-character nick keeps its first 12.
				if (pendingNick.length() >= 2)
				  defaultNick = pendingNick.substring(0, Math.min(pendingNick.length(), 12));
			}
			
			nickPending = false;
						
			// A negative id is saved as it is; fetchRankText then fetches the id again on its next
			// call.
			saveUser(defaultNick, ScoreClient.fetchScore(defaultNick));
		}
		else
			return null;
		
		return defaultNick;
	}

	public static void saveLevelScore(int level, int score,
			int maxLoad, int breakages, TruckSpec ts,
			int usedGirders, int usedRopes, 
			int usedPrefabs,
			int difficulty)
	{		
		String cmp = "L" + level;
		Preferences pref = Gdx.app.getPreferences("BridgeScores");
		// Only a score above the stored best (default -1) replaces the record, so every field
		// comes from the same run. An equal score keeps the old record.
		if (score > pref.getInteger(cmp + "Score", -1))
		{	
			pref.putInteger(cmp + "Score", score);

			pref.putInteger(cmp + "maxLoad", maxLoad);
			pref.putInteger(cmp + "Breakages", breakages);
			pref.putInteger(cmp + "usedParts", usedGirders);
			pref.putInteger(cmp + "numParts", ts.girderCount);
			pref.putInteger(cmp + "usedParts2", usedRopes);
			pref.putInteger(cmp + "numParts2", ts.ropeCount);
			pref.putInteger(cmp + "usedParts3", usedPrefabs);
			pref.putInteger(cmp + "numParts3", ts.prefabCount);
			pref.putInteger(cmp + "Difficulty", difficulty);
			pref.flush();			
		}		
	}
	
	private static void saveUser(String nick, int userId)
	{
		Preferences pref = Gdx.app.getPreferences("BridgeScores");
		pref.putString("Nick", nick);
		pref.putInteger("UserID", userId);
		pref.flush();
	}
}
