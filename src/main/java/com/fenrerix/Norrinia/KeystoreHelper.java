/*
 * Encrypts string tokens with AES/CBC keys held in the Android Keystore. The Base64 ciphertext and
 * IV go to the private "keystore_prefs" preferences under "<name>_token" and "<name>_iv". The
 * token name is also the key alias, which ties storeToken, retrieveToken and deleteAllTokens
 * together. A token can be read back only while both its key and its two preference entries exist.
 */
package com.fenrerix.Norrinia;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.security.KeyStore;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class KeystoreHelper {

    /**
     * Created lazily, so it keeps the first context passed, and later ctx arguments are ignored.
     */
    private static KeystoreHelper instance;
    private Context context;

    public static KeystoreHelper instance(Context ctx){
        if (instance == null){
            instance = new KeystoreHelper(ctx);
        }
        return instance;
    }

    public KeystoreHelper(Context context) {
        this.context = context;
    }

    public void storeToken(String tokenName, String token) {
        try {
            Log.d("Debug message", "Store Token with key" + tokenName);
            // Every store generates a new key under alias tokenName, which replaces any existing
            // entry with that alias. Ciphertext saved earlier under that name can then no longer
            // be decrypted.
            KeyGenerator keyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyGenerator.init(new KeyGenParameterSpec.Builder(tokenName,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());

            SecretKey secretKey = keyGenerator.generateKey();

            Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            // No IV is supplied, so the cipher makes a random one. It must be saved, because
            // decryption needs the same IV.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);

            byte[] iv = cipher.getIV();
            byte[] encodedBytes = cipher.doFinal(token.getBytes("UTF-8"));

            SharedPreferences prefs = context.getSharedPreferences("keystore_prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(tokenName + "_token", Base64.encodeToString(encodedBytes, Base64.DEFAULT));
            editor.putString(tokenName + "_iv", Base64.encodeToString(iv, Base64.DEFAULT));
            // Both entries are written in one edit, and apply commits them asynchronously.
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String retrieveToken(String tokenName) {
        try {
            Log.d("Debug message", "Retreive Token with key" + tokenName);
            
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // Null when the alias is missing; cipher.init then throws, and the catch below turns
            // that into a null result.
            SecretKey secretKey = (SecretKey) keyStore.getKey(tokenName, null);

            SharedPreferences prefs = context.getSharedPreferences("keystore_prefs", Context.MODE_PRIVATE);
            String encodedToken = prefs.getString(tokenName + "_token", null);
            String encodedIv = prefs.getString(tokenName + "_iv", null);

            // A name whose token or IV entry is missing returns null without touching the cipher.
            if (encodedToken != null && encodedIv != null) {
                Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                        + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
                IvParameterSpec ivParams = new IvParameterSpec(Base64.decode(encodedIv, Base64.DEFAULT));
                cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParams);
                byte[] decodedBytes = cipher.doFinal(Base64.decode(encodedToken, Base64.DEFAULT));
                return new String(decodedBytes, "UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void deleteAllTokens() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            // Walks every alias in this app's keystore, including keys not made by storeToken. For
            // each alias it deletes the key and removes that alias's two preference entries.
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                keyStore.deleteEntry(alias);

                SharedPreferences prefs = context.getSharedPreferences("keystore_prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove(alias + "_token");
                editor.remove(alias + "_iv");
                editor.apply();
            }
            Log.d("Debug message", "All tokens have been deleted");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
