/*
 * Runs a Google sign-in that a backend server both starts and finishes, and puts the session
 * cookies the server sends back into the WebView cookie store. start() asks the server for a nonce
 * on a background thread, shows the Credential Manager prompt on the UI thread, then posts the
 * returned ID token back from the background thread. Each outcome reaches the Result callback on
 * the UI thread through ui(), which drops it once close() has run or the activity is finishing.
 * The busy flag lets only one sign-in run at a time.
 */
package com.melratra.studio;

import android.app.Activity;
import android.os.CancellationSignal;
import android.webkit.CookieManager;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class NativeGoogleLogin {
	private static final String CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";
	private static final String ENDPOINT = "https://auth.example/api/app/auth/native";

	/**
	 * Both methods are called on the UI thread and at most once per start(), and only if the
	 * activity is still alive when the outcome arrives.
	 */
	interface Result {
		void complete();
		void failed(String reason);
	}

	private final Activity activity;
	private final Result result;
	/**
	 * A single thread runs the blocking HTTP posts one at a time, and never on the UI thread.
	 */
	private final ExecutorService network = Executors.newSingleThreadExecutor();
	private CancellationSignal cancellation;
	/**
	 * Set by start() and cleared only inside ui() actions. If close() drops that action, the flag
	 * stays set, which is harmless because start() already refuses to run once closed.
	 */
	private boolean busy = false;
	private boolean closed = false;

	NativeGoogleLogin(Activity activity, Result result) {
		this.activity = activity;
		this.result = result;
	}

	/**
	 * Anything posted after close(), or while the activity is finishing or destroyed, is silently
	 * discarded. The outcome callback can therefore never fire.
	 */
	private void ui(Runnable action) {
		activity.runOnUiThread(() -> {
			if (!closed && !activity.isFinishing() && !activity.isDestroyed()) action.run();
		});
	}

	void start() {
		// Repeated taps while a sign-in is in progress are ignored rather than queued.
		if (busy || closed) return;
		busy = true;
		cancellation = new CancellationSignal();
		network.execute(() -> {
			try {
				JSONObject begin = post(new JSONObject().put("action", "begin"));
				String nonce = begin.getString("nonce");
				// The nonce must be exactly 64 lowercase hex characters, and the server's client
				// id must match the app's. Either mismatch ends in the "connection" reason through
				// the outer catch.
				if (!nonce.matches("[a-f0-9]{64}") || !CLIENT_ID.equals(begin.getString("clientId"))) {
					throw new Exception("configuration");
				}
				// Google receives the hex SHA-256 of the server nonce; the server gets the raw nonce back.
				byte[] digest = MessageDigest.getInstance("SHA-256").digest(nonce.getBytes("UTF-8"));
				StringBuilder hash = new StringBuilder();
				// Masking gives each byte an unsigned value from 0 to 255, printed as two hex
				// digits. A value of -1 becomes "ff", so the 32-byte digest yields 64 characters.
				for (byte value : digest) hash.append(String.format("%02x", value & 0xff));
				String hashedNonce = hash.toString();
				ui(() -> {
					try {
						GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(CLIENT_ID)
							.setNonce(hashedNonce)
							.build();
						GetCredentialRequest request = new GetCredentialRequest.Builder()
							.addCredentialOption(option)
							.build();
						CredentialManager.create(activity).getCredentialAsync(
							activity,
							request,
							cancellation,
							runnable -> activity.runOnUiThread(runnable),
							new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
								@Override
								public void onResult(GetCredentialResponse response) {
									try {
										if (!GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(response.getCredential().getType())) {
											throw new Exception("credential");
										}
										GoogleIdTokenCredential credential = GoogleIdTokenCredential.createFrom(response.getCredential().getData());
										String token = credential.getIdToken();
										// The verification post blocks on the network, so it goes
										// back to the background thread instead of running in this
										// UI callback.
										network.execute(() -> {
											try {
												JSONObject done = post(new JSONObject()
													.put("action", "complete")
													.put("nonce", nonce)
													.put("token", token));
												// A missing "signedIn" field reads as false and
												// counts as a failed verification.
												if (!done.optBoolean("signedIn")) throw new Exception("verification");
												ui(() -> {
													busy = false;
													result.complete();
												});
											} catch (Exception e) {
												fail("verification");
											}
										});
									} catch (Exception e) {
										fail("verification");
									}
								}

								@Override
								public void onError(GetCredentialException e) {
									// Only a user cancellation is reported as "cancelled". Every
									// other credential error is reported as "google_unavailable".
									fail(e instanceof GetCredentialCancellationException ? "cancelled" : "google_unavailable");
								}
							}
						);
					} catch (Exception e) {
						fail("google_unavailable");
					}
				});
			} catch (Exception e) {
				fail("connection");
			}
		});
	}

	/**
	 * Resets Credential Manager state without a cancellation signal. Success and failure are both
	 * ignored.
	 */
	void clear() {
		if (closed) return;
		CredentialManager.create(activity).clearCredentialStateAsync(
			new ClearCredentialStateRequest(),
			null,
			runnable -> activity.runOnUiThread(runnable),
			new CredentialManagerCallback<Void, ClearCredentialException>() {
				@Override public void onResult(Void value) {}
				@Override public void onError(ClearCredentialException e) {}
			}
		);
	}

	private void fail(String reason) {
		ui(() -> {
			busy = false;
			result.failed(reason);
		});
	}

	/**
	 * Blocks on network I/O and waits on the UI thread while cookies are stored, so it is only
	 * called from the network executor.
	 */
	private JSONObject post(JSONObject body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
		try {
			// Redirects are not followed, so a 3xx response fails the status check below.
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(20000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Origin", "https://auth.example");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Accept", "application/json");
			// Sends the WebView's cookies so the server sees the same session as the web content.
			String cookie = CookieManager.getInstance().getCookie(ENDPOINT);
			if (cookie != null) connection.setRequestProperty("Cookie", cookie);

			byte[] payload = body.toString().getBytes("UTF-8");
			connection.setFixedLengthStreamingMode(payload.length);
			try (OutputStream output = connection.getOutputStream()) {
				output.write(payload);
			}

			int status = connection.getResponseCode();
			if (status < 200 || status >= 300) throw new Exception("server");
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			try (InputStream input = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				int count;
				// Responses larger than 64 KiB are rejected.
				while ((count = input.read(buffer)) != -1) {
					// Sixteen full 4096-byte reads reach exactly 65536 bytes and are still
					// accepted. One more byte throws.
					if (output.size() + count > 65536) throw new Exception("response");
					output.write(buffer, 0, count);
				}
			}
			// Session cookies are handed to the WebView cookie store on the UI thread.
			for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
				if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
					for (String value : header.getValue()) {
						CountDownLatch handled = new CountDownLatch(1);
						ui(() -> CookieManager.getInstance().setCookie(ENDPOINT, value, success -> handled.countDown()));
						// If ui() drops the setCookie action because the login was closed, the
						// latch never counts down and the wait fails after 8 seconds.
						if (!handled.await(8, TimeUnit.SECONDS)) throw new Exception("cookie");
					}
				}
			}
			CookieManager.getInstance().flush();
			return new JSONObject(output.toString("UTF-8"));
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Cancels any open credential prompt and interrupts pending posts. After this, start() does
	 * nothing and queued outcomes are discarded.
	 */
	void close() {
		closed = true;
		if (cancellation != null) cancellation.cancel();
		network.shutdownNow();
	}
}
