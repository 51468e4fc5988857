/*
 * Builds a one-column screen in code with two buttons and a status line, and routes the buttons'
 * clicks to a single NativeGoogleLogin. That login's Result callbacks write back into the status
 * line, and onDestroy closes the login.
 */
package com.melratra.studio;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The launcher: Sign in starts NativeGoogleLogin, Sign out clears the credential state, and the
 * status line shows what Result reports.
 */
public final class MainActivity extends Activity {
	private NativeGoogleLogin login;

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		TextView status = new TextView(this);
		// Both callbacks capture status, so a failure's reason string is shown as given, in place
		// of any earlier text.
		login = new NativeGoogleLogin(this, new NativeGoogleLogin.Result() {
			@Override public void complete() { status.setText("Signed in"); }
			@Override public void failed(String reason) { status.setText(reason); }
		});
		Button signIn = new Button(this);
		signIn.setText("Sign in");
		signIn.setOnClickListener(view -> login.start());
		Button signOut = new Button(this);
		signOut.setText("Sign out");
		signOut.setOnClickListener(view -> login.clear());
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// The order signIn, signOut, status fixes child indexes 0, 1 and 2, which MainActivityTest
		// reads by position.
		layout.addView(signIn);
		layout.addView(signOut);
		layout.addView(status);
		setContentView(layout);
	}

	@Override
	protected void onDestroy() {
		login.close();
		super.onDestroy();
	}
}
