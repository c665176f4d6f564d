/*
 * Stand-in for the sign-in service behind androidx.credentials (Google Play services' credential
 * provider), which this machine has none of. Registered in the manifest as the credential provider
 * that CredentialManager loads; it answers a request holding a GetGoogleIdOption with a Google ID
 * token credential for an account signed in on this "device" (the list set by setAccounts). The
 * token is an unsigned JWT made from the request: its server client id as audience, the account as
 * subject and email, and its nonce. With no account that fits, it fails with NoCredentialException.
 */
package device;

import android.content.Context;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class GoogleCredentialProvider implements CredentialProvider {
    /** The accounts signed in on the device: "name@host", with a trailing * when authorized for this app. */
    private static final List<String> accounts = new ArrayList<>();

    public static void setAccounts(String... signedIn) {
        accounts.clear();
        for (String account : signedIn) accounts.add(account);
    }

    public GoogleCredentialProvider(Context context) {
    }

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        for (CredentialOption option : request.getCredentialOptions()) {
            if (!(option instanceof GetGoogleIdOption)) continue;
            GetGoogleIdOption google = (GetGoogleIdOption) option;
            for (String account : accounts) {
                boolean authorized = account.endsWith("*");
                if (google.getFilterByAuthorizedAccounts() && !authorized) continue;
                String email = authorized ? account.substring(0, account.length() - 1) : account;
                GoogleIdTokenCredential credential = new GoogleIdTokenCredential(email,
                        idToken(google, email), null, null, null, null, null);
                executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
                return;
            }
        }
        executor.execute(() -> callback.onError(new NoCredentialException("no Google account fits the request")));
    }

    private static String idToken(GetGoogleIdOption option, String email) {
        try {
            JSONObject claims = new JSONObject()
                    .put("iss", "https://accounts.google.com")
                    .put("aud", option.getServerClientId())
                    .put("sub", email)
                    .put("email", email)
                    .put("iat", System.currentTimeMillis() / 1000);
            if (option.getNonce() != null) claims.put("nonce", option.getNonce());
            return part("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + part(claims.toString()) + ".";
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String part(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("not offered")));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }
}
