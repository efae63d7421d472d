// Stand-in for the game's score server (a game's server is not rebuilt here): a small HTTP server
// on this machine that keeps nicks, user ids and the scores of the two boards in memory and
// answers what ScoreClient asks, computed from what it was sent.
package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ScoreServer {
	private final HttpServer server;
	private final Map<String, Integer> userIds = new HashMap<>();
	private final List<String> nicks = new ArrayList<>();
	// board -> level -> user id -> best score
	private final Map<String, Map<Integer, Integer>> scores = new HashMap<>();

	private ScoreServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts a server on the given port of this machine, 0 for any free one. */
	public static ScoreServer start(int port) throws IOException {
		return new ScoreServer(port);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		String answer;
		try {
			answer = answer(exchange.getRequestURI().getPath(), query);
		} catch (RuntimeException e) {
			answer = null;
		}
		byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String answer(String path, Map<String, String> query) {
		switch (path) {
		case "/nick": {
			String nick = query.get("name");
			if (nick == null || nick.isEmpty())
				return null;
			Integer id = userIds.get(nick);
			if (id == null) {
				id = nicks.size();
				nicks.add(nick);
				userIds.put(nick, id);
			}
			return String.valueOf(id);
		}
		case "/log": {
			int user = Integer.parseInt(query.get("user"));
			if (user < 0 || user >= nicks.size())
				return null;
			int score = Integer.parseInt(query.get("score").trim());
			Map<Integer, Integer> level = scores.computeIfAbsent(query.get("board") + ":" + query.get("level"), k -> new HashMap<>());
			// the board keeps each player's best score, and the rank is that score's place
			int best = level.merge(user, score, Math::max);
			int rank = 1;
			for (int other : level.values())
				if (other > best)
					rank++;
			return String.valueOf(rank);
		}
		case "/level": {
			// a level that nobody has scored yet has an empty table
			Map<Integer, Integer> level = scores.getOrDefault("0:" + Integer.parseInt(query.get("level")), new HashMap<>());
			List<Map.Entry<Integer, Integer>> ranked = new ArrayList<>(level.entrySet());
			ranked.sort((a, b) -> b.getValue() - a.getValue());
			StringBuilder table = new StringBuilder();
			for (int i = 0; i < ranked.size(); i++)
				table.append(i + 1).append(". ").append(nicks.get(ranked.get(i).getKey())).append(' ')
						.append(ranked.get(i).getValue()).append('\n');
			return table.toString();
		}
		default:
			return null;
		}
	}
}
