package com.cytaza.bridge.b;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Talks to the game's score server over HTTP. Every call answers null (or a negative id) only when
 * the server cannot be reached or fails, which the screens show as their error texts.
 */
public final class ScoreClient
{
	// The one address setting of the score server
	public static String serverUrl = System.getProperty("bridge.scoreServer", "http://127.0.0.1:8642/");

	/** The score table of one level, one line per entry, best first; empty when it has none. */
	public static String fetchLevelScores(int level)
	{
		// The level number is sent as a plain query value. The reply is the server's text as it
		// stands, or null on any failure.
		return request("level?level=" + level);
	}

	/** Registers the nick if it is new and answers its user id, or -1 on failure. */
	public static int fetchScore(String nick)
	{
		String id = request("nick?name=" + encode(nick));
		try
		{
			// The reply is trimmed first, so a trailing newline still parses. A reply that is not
			// a number counts as a failure, just like no reply.
			return id == null ? -1 : Integer.parseInt(id.trim());
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	/** Sends a level's score to the main board and answers its rank there. */
	public static String logScore(int userId, int level, String scoreText)
	{
		return request("log?board=0&user=" + userId + "&level=" + level + "&score=" + encode(scoreText));
	}

	/** Sends a level's score to the second board and answers its rank there. */
	public static String logFacebookScore(int userId, int level, String scoreText)
	{
		return request("log?board=1&user=" + userId + "&level=" + level + "&score=" + encode(scoreText));
	}

	private static String encode(String value)
	{
		try
		{
			// Every Java platform must support UTF-8, so the fallback below is not expected to
			// run.
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (Exception e)
		{
			return value;
		}
	}

	private static String request(String path)
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + path).openConnection();
			// An unreachable server fails after 5 seconds. A reachable one gets up to 30 seconds
			// to send its answer.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(30000);
			try
			{
				// Any status other than 200 counts as a failure, so callers never receive an error
				// page as data.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					return null;
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len;
				while ((len = in.read(buffer)) != -1)
					out.write(buffer, 0, len);
				return out.toString("UTF-8");
			}
			finally
			{
				// The connection is released on every path, including the early return on a
				// non-200 status.
				connection.disconnect();
			}
		}
		catch (Exception e)
		{
			// Every exception ends here, including a malformed serverUrl, and callers see it as
			// null.
			return null;
		}
	}
}
