/*
 * Stand-in for the auth server behind https://auth.example/api/app/auth/native, which can't be had
 * here: HTTPS on 127.0.0.1:443, with the key that the build makes. begin issues a fresh nonce and a
 * session cookie; complete signs in only with that session's cookie, its unused nonce and a token
 * whose aud is the client id and whose nonce claim is the SHA-256 hex of the nonce.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class AuthServer {
	/** The client id that begin answers with and that a token's aud must carry. */
	public String clientId;
	/** Session cookie to the nonce issued to it, until complete uses it. */
	public final Map<String, String> sessions = new ConcurrentHashMap<>();
	private final HttpsServer server;

	public AuthServer(String clientId) throws Exception {
		this.clientId = clientId;
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/api/app/auth/native", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			byte[] body;
			try {
				if (!"https://auth.example".equals(exchange.getRequestHeaders().getFirst("Origin"))) throw new SecurityException();
				body = answer(exchange).toString().getBytes();
			} catch (Exception e) {
				exchange.sendResponseHeaders(e instanceof SecurityException ? 403 : 400, -1);
				return;
			}
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		}
	}

	private JSONObject answer(HttpExchange exchange) throws Exception {
		JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes()));
		String action = request.getString("action");
		if (action.equals("begin")) {
			byte[] random = new byte[32];
			new SecureRandom().nextBytes(random);
			String nonce = hex(random);
			String session = UUID.randomUUID().toString();
			sessions.put(session, nonce);
			exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/; Secure; HttpOnly");
			return new JSONObject().put("nonce", nonce).put("clientId", clientId);
		}
		if (!action.equals("complete")) throw new IllegalArgumentException(action);
		String issued = null;
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		for (String part : cookie == null ? new String[0] : cookie.split(";\\s*")) {
			if (part.startsWith("session=")) issued = sessions.remove(part.substring(8));
		}
		String nonce = request.getString("nonce");
		JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(request.getString("token").split("\\.")[1])));
		return new JSONObject().put("signedIn", nonce.equals(issued) && clientId.equals(claims.optString("aud"))
			&& hex(MessageDigest.getInstance("SHA-256").digest(nonce.getBytes())).equals(claims.optString("nonce")));
	}

	private static String hex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte value : bytes) hex.append(String.format("%02x", value & 0xff));
		return hex.toString();
	}
}
