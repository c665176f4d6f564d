/*
 * Signs the user in with a Google ID token through Android Credential Manager and passes the token
 * to Unity. CallGoogleCrendentialManager first asks only for Google accounts already authorized
 * for this app. A success goes to handleSignIn, and an error goes to handleFailure, which sends
 * the same request again with that filter turned off. Both requests run their callbacks on the
 * activity's main executor. An error on the second attempt is only logged, so one call makes at
 * most two attempts.
 */
package com.fenrerix.Norrinia.googleloginplugin;

import android.app.Activity;
import android.os.CancellationSignal;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.PasswordCredential;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Executor;

public class GoogleAuthenticatorPlugin {
    /**
     * Serves as the context for creating the Credential Manager and for the main executor, and as
     * the activity that hosts the account picker.
     */
    private Activity activity;
    public String TAG = "Google Authentication";

    public GoogleAuthenticatorPlugin(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns right away; the outcome comes later through the callback below.
     */
    public void CallGoogleCrendentialManager(String paramstr) {
        // Filtering by authorized accounts limits the choices to accounts that have signed in to
        // this app before. If there are none, the request fails and handleFailure makes the wider
        // retry.
        GetGoogleIdOption google = new GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(true)
                .setServerClientId("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                .build();
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(google)
                .build();

        CredentialManager credentialManager = CredentialManager.create(activity);
        CancellationSignal cancellationSignal = new CancellationSignal();
        // The main executor makes onResult and onError, and so handleSignIn, run on the UI thread.
        Executor executor = ContextCompat.getMainExecutor(activity);
        Log.d(TAG,"Running google authentication");

        credentialManager.getCredentialAsync(activity,request,cancellationSignal,executor, new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
            @Override
            public void onResult(GetCredentialResponse result) {
                handleSignIn(result);
            }

            @Override
            public void onError(GetCredentialException e) {
                Log.d(TAG,"In On Error");
                handleFailure(e);
            }
        });
    }

    public void handleSignIn(GetCredentialResponse result) {
        // Handle the successfully returned credential.
        Credential credential = result.getCredential();
        // Branches on the credential's subclass. Only the Google ID token branch sends anything to
        // Unity; every other kind is only logged.
        if (credential instanceof PublicKeyCredential) {
            String responseJson = ((PublicKeyCredential) credential).getAuthenticationResponseJson();
            Log.d(TAG,"public key credential response"+responseJson);

        } else if (credential instanceof PasswordCredential) {
            String username = ((PasswordCredential) credential).getId();
            Log.d(TAG,"public username and password"+username);
        } else if (credential instanceof CustomCredential) {
            // A CustomCredential carries a type string. Only the Google ID token type is rebuilt
            // with createFrom from its data bundle.
            if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                // Extract the ID token and pass it to the Unity side.
                GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential
                        .createFrom(((CustomCredential) credential).getData());
                Log.d(TAG," google token"+googleIdTokenCredential);
                String id = googleIdTokenCredential.getId();
                String idtoken = googleIdTokenCredential.getIdToken();
                Log.d(TAG,"Parse id"+id);
                Log.d(TAG,"Parse idtoken received");
                // UnitySendMessage calls a method by name on the GameObject named "Canvas",
                // passing the raw token string. The Unity scene must have an object and a method
                // with exactly these names.
                UnityPlayer.UnitySendMessage("Canvas", "OnRecieveIDTokenFromGoogle", idtoken);
            } else {
                Log.d(TAG,"Unexpected type of credential");
            }
        } else {
            // Catch any unrecognized credential type here.
            Log.d(TAG,"Unexpected type of credential");
        }
    }
    /**
     * Runs for any GetCredentialException from the first attempt. The only change to the request
     * is turning the filter off, so every Google account on the device can be offered.
     */
    public void handleFailure(GetCredentialException e){
        Log.e(TAG,"Failure at first door" + e);

        // 重新生成request 因為沒有擷取成功
        GetGoogleIdOption newgoogle = new GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(false)
                .setServerClientId("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                .build();
        Log.e(TAG,"Retry request" );
        GetCredentialRequest newrequest = new GetCredentialRequest.Builder()
                .addCredentialOption(newgoogle)
                .build();
        CredentialManager newcredentialManager = CredentialManager.create(activity);
        CancellationSignal newcancellationSignal = new CancellationSignal();
        Executor newexecutor = ContextCompat.getMainExecutor(activity);
        Log.d(TAG,"Running google authentication");
        // 用新的request再執行一次
        newcredentialManager.getCredentialAsync(activity,newrequest,newcancellationSignal,newexecutor, new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
            @Override
            public void onResult(GetCredentialResponse result) {
                handleSignIn(result);
            }

            @Override
            public void onError(GetCredentialException newe) {
                Log.e(TAG,"Generate new credential error: "+newe);

            }
        });
    }


}
