/*
 * Robolectric tests that drive MainActivity only through its buttons and status line, against an
 * AuthServer stub and a GoogleSignIn provider stub. Each test gets a fresh server and a launched
 * activity from open. The signIn helper clears the status, clicks, and polls until text appears.
 * The tests cover the launcher setup, sign-in with its session cookie and sign-out, three failure
 * reasons, and no request after destroy.
 */
package com.melratra.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowServiceManager;

import stubs.AuthServer;
import stubs.GoogleSignIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private AuthServer server;
	private ActivityController<MainActivity> controller;
	private ViewGroup screen;

	@Before
	public void open() throws Exception {
		// Robolectric's framework credential service never answers; without it androidx asks the
		// provider that the app's services name, as with Play services.
		ShadowServiceManager.setServiceAvailability("credential", false);
		// reportsWhySignInFailed later changes this client id, and then expects sign-in to end in
		// "connection".
		server = new AuthServer("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com");
		// Launching with the package's launch intent gives the activity the launcher category that
		// opensFromTheLauncher asserts.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.melratra.studio");
		controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		// The content frame's first child is the LinearLayout set in onCreate; view() indexes into
		// it.
		screen = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
	}

	@After
	public void stop() {
		server.stop();
	}

	private TextView view(int index) {
		return (TextView) screen.getChildAt(index);
	}

	/**
	 * Polls at most 100 times, draining the main looper and sleeping 50 ms each pass, so about 5
	 * s. It returns quietly on timeout, so callers assert afterwards.
	 */
	private void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	private String signIn() throws InterruptedException {
		// Clearing first keeps await from stopping on the previous attempt's text.
		view(2).setText("");
		view(0).performClick();
		await(() -> view(2).length() > 0);
		return view(2).getText().toString();
	}

	@Test
	public void opensFromTheLauncher() {
		Activity activity = controller.get();
		assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
		assertEquals(R.drawable.icon, activity.getApplicationInfo().icon);
		assertTrue(activity.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
		assertEquals("Sign in", view(0).getText().toString());
		assertEquals("Sign out", view(1).getText().toString());
	}

	@Test
	public void signsInThenOut() throws Exception {
		GoogleSignIn.install(controller.get());
		assertEquals("Signed in", signIn());
		// The session cookie from begin must be stored for the auth URL.
		assertTrue(CookieManager.getInstance().getCookie("https://auth.example/api/app/auth/native").startsWith("session="));
		assertEquals(GoogleSignIn.ACCOUNT, GoogleSignIn.signedIn);
		view(1).performClick();
		await(() -> GoogleSignIn.signedIn == null);
		assertNull(GoogleSignIn.signedIn);
	}

	@Test
	public void reportsWhySignInFailed() throws Exception {
		// No provider is installed yet, so the first attempt fails as google_unavailable.
		assertEquals("google_unavailable", signIn());
		GoogleSignIn.install(controller.get());
		GoogleSignIn.cancel = true;
		assertEquals("cancelled", signIn());
		GoogleSignIn.cancel = false;
		server.clientId = "another.apps.googleusercontent.com";
		assertEquals("connection", signIn());
	}

	@Test
	public void startsNothingOnceDestroyed() throws Exception {
		GoogleSignIn.install(controller.get());
		// Destroying runs onDestroy, which closes login before the click below.
		controller.pause().stop().destroy();
		view(0).performClick();
		// This wait normally runs its full 5 s, giving any late request time to reach the server.
		await(() -> !server.sessions.isEmpty());
		assertTrue(server.sessions.isEmpty());
		assertEquals("", view(2).getText().toString());
	}
}
