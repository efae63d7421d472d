package com.cytaza.bridge.beta;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.cytaza.bridge.b.ScoreClient;
import com.cytaza.bridge.curve.TruckSpec;

/**
 * Holds the nickname and online score state in the "BridgeScores" preferences. The static flags
 * are shared with NickListener.
 */
public final class ScoreStore
{
	static boolean nickPending;
	static boolean nickInputDone;
	static String pendingNick = null;
	
	/**
	 * Without a stored nick this opens text input and returns "". The caller should then poll
	 * confirmNick. A failed user-id lookup returns null.
	 */
	public static String fetchRankText(int score, String multiplayer,
		String prompt, String twitterUser, int scope)
	{
		nickPending = false;
		Preferences pref = Gdx.app.getPreferences("BridgeScores");
		String nick =
			pref.getString("Nick", null);
		
		// Null and empty nicks are both treated as missing.
		if (nick == null) nick = null;
		else
		if (nick.length() == 0) nick = null;
		
		String entry = null;
		
		if (nick == null)
		{	
			nickInputDone = false;
			nickPending = true;
			Gdx.input.getTextInput( 
					new NickListener(), 
					twitterUser, 
					prompt);
			// trigger nick input and wait for it
			entry = "";
		}
		else
		{
			int userId = pref.getInteger("UserID", -1);
			if (userId < 0)
			{
				// A negative id from the lookup means it failed. Nothing is saved, so the lookup
				// runs again next time.
				userId = ScoreClient.fetchScore(nick);
				if (userId < 0) return entry;
				else
				  saveUser(nick, userId);
			}

			// Scope 0 logs through logScore and every other scope through logFacebookScore.
			if (scope == 0)
				entry = ScoreClient.logScore(userId,
					score, multiplayer);
			else
				entry = ScoreClient.logFacebookScore(userId,
					score, multiplayer);
		}
		
		return entry;	
	}
	
	/**
	 * Returns null until the dialog has finished. A typed nick replaces the default only if it has
	 * at least 2 characters, and it is cut to 12. A cancelled input keeps the default.
	 */
	public static String confirmNick(String defaultNick)
	{
		if (nickPending && nickInputDone)
		{
			if (pendingNick != null)
			{
				if (pendingNick.length() >= 2)
				  defaultNick = pendingNick.substring(0, Math.min(pendingNick.length(), 12));
			}
			
			nickPending = false;
						
			// The id is saved even if it is negative, and fetchRankText then looks it up again.
			saveUser(defaultNick, ScoreClient.fetchScore(defaultNick));
		}
		else
			return null;
		
		return defaultNick;
	}

	public static void saveLevelScore(int Level, int score,
			int maxLoad, int breakages, TruckSpec ts,
			int parts1p, int parts1, 
			int parts2,
			int difficulty)
	{		
		String cmp = "L" + Level;
		Preferences pref = Gdx.app.getPreferences("BridgeScores");
		// The stats are written only when the score beats the stored one. A missing level reads as
		// -1, so its first score always gets saved.
		if (score > pref.getInteger(cmp + "Score", -1))
		{	
			int id = ts.girderCount;
			int ld = ts.ropeCount;
			int ri = ts.prefabCount;
			
			cmp = "L" + Level;
			pref = Gdx.app.getPreferences("BridgeScores");
			pref.putInteger(cmp + "Score", score);

			pref.putInteger(cmp + "maxLoad", maxLoad);
			pref.putInteger(cmp + "Breakages", breakages);
			pref.putInteger(cmp + "usedParts", parts1p);
			pref.putInteger(cmp + "numParts", id);
			pref.putInteger(cmp + "usedParts2", parts1);
			pref.putInteger(cmp + "numParts2", ld);
			pref.putInteger(cmp + "usedParts3", parts2);
			pref.putInteger(cmp + "numParts3", ri);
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
