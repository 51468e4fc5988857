/*
 * Stand-in for Google sign-in on the device (Play services' Credential Manager provider), which
 * can't be had here. It answers GetSignInWithGoogleOption with an unsigned Google ID token for its
 * one account, carrying the option's client id as aud and its nonce; it can be told that the user
 * dismisses the account picker; clearing forgets the signed-in account.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.credentials.*;
import androidx.credentials.exceptions.*;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.Base64;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public final class GoogleSignIn implements CredentialProvider {
	public static final String ACCOUNT = "user@example.com";
	/** The account signed in through this provider, or null. */
	public static String signedIn;
	/** When set, the user dismisses the account picker. */
	public static boolean cancel;

	public GoogleSignIn(Context context) {}

	/** Registers this provider for the app, as Play services' is, and resets its state. */
	public static void install(Context context) {
		signedIn = null;
		cancel = false;
		ServiceInfo service = new ServiceInfo();
		service.name = GoogleSignIn.class.getName();
		service.packageName = context.getPackageName();
		service.metaData = new Bundle();
		service.metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", service.name);
		shadowOf(context.getPackageManager()).addOrUpdateService(service);
	}

	@Override
	public boolean isAvailableOnDevice() {
		return true;
	}

	@Override
	public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellation, Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
		if (cancel) {
			executor.execute(() -> callback.onError(new GetCredentialCancellationException("dismissed")));
			return;
		}
		GetSignInWithGoogleOption option = (GetSignInWithGoogleOption) request.getCredentialOptions().get(0);
		String claims = new JSONObject(Map.of("aud", option.getServerClientId(), "nonce", option.getNonce(), "sub", ACCOUNT, "email", ACCOUNT)).toString();
		Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
		String token = base64.encodeToString("{\"alg\":\"none\"}".getBytes()) + "." + base64.encodeToString(claims.getBytes()) + ".";
		signedIn = ACCOUNT;
		GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder().setId(ACCOUNT).setIdToken(token).build();
		executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
	}

	@Override
	public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellation, Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
		signedIn = null;
		executor.execute(() -> callback.onResult(null));
	}

	@Override
	public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellation, Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
		throw new UnsupportedOperationException();
	}
}
