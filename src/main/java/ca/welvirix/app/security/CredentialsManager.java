/*
 * Keeps one in-memory Credentials object and saves its username and password to the app's default
 * SharedPreferences as Base64 text encrypted with AES. The AES key is never stored: it is derived
 * each time through PBKDF2 from a random per-device value that is stored as Base64 under its own
 * preference key. store() encrypts and writes both fields, and loadStoredCredentials() reads and
 * decrypts them only when nothing is held in memory. Both paths use getDeviceKey(), which creates
 * the device value on first use, so the same derived key decrypts what was encrypted earlier.
 */
package ca.welvirix.app.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CredentialsManager {

    /**
     * Null means nothing is held in memory; loadStoredCredentials reads the store only in that
     * state.
     */
    private Credentials  mCredentials;
    private SharedPreferences mStore;

    private SharedPreferences getStore(){
        return  mStore;
    }

    public Credentials getCredentials(){
        return mCredentials;
    }
    public void setCredentials(Credentials credentials){
        mCredentials = credentials;
    }

    public CredentialsManager(Context context){
        mStore = PreferenceManager.getDefaultSharedPreferences(context);
    }

    final static String CREDENTIAL_USERNAME = "credentials_username";
    final static String CREDENTIAL_PASSWORD = "credentials_password";
    final static String DEVICE_KEY = "credentials_key";
    final static String PREFS = "credentials";
    /**
     * Password input to the PBKDF2 derivation in generateKey; changing it changes every derived
     * key, so values stored earlier would no longer decrypt.
     */
    final static char[] SECRET_KEY = {};

    /**
     * Returns true at once when credentials are already in memory. Otherwise it needs both the
     * device value and a username entry, while the password is optional. For example, a store with
     * a device value and a username but no password yields Credentials with only the username set,
     * and returns true.
     */
    public boolean loadStoredCredentials(){
        boolean ret = true;
        if (mCredentials == null) {
            if (this.getStore().contains(DEVICE_KEY) &&
                    this.getStore().contains(CREDENTIAL_USERNAME)) {
                try {
                    mCredentials = new Credentials();
                    // The null default is never used here, because the contains check above has
                    // already passed.
                    mCredentials.setUsername(decrypt(getStore().getString(CREDENTIAL_USERNAME, null)));

                    if (this.getStore().contains(CREDENTIAL_PASSWORD)) {
                        mCredentials.setPassword(decrypt(getStore().getString(CREDENTIAL_PASSWORD, null)));
                    }

                } catch (Exception ex) {
                    Log.e("CredentialsManager", ex.getMessage());
                    // Any decrypt failure drops the in-memory object and the stored password, but
                    // the username and device value entries are kept.
                    clearStoredCredentials();
                    ret = false;
                }
            } else {
                ret = false;
            }
        }
        return ret;
    }

    public void clearStoredCredentials(){
        mCredentials = null;
        this.getStore().edit().remove(CREDENTIAL_PASSWORD).apply();
    }

    /**
     * Both values are encrypted before the single apply, so if either encryption throws, nothing
     * is written. A null password makes getBytes throw, which is caught here.
     */
    public void store() {
        if (mCredentials != null) {
            try {
                getStore().edit().
                        putString(CREDENTIAL_USERNAME, encrypt(this.getCredentials().getUsername())).
                        putString(CREDENTIAL_PASSWORD, encrypt(this.getCredentials().getPassword())).apply();
            } catch (Exception ex) {
                Log.e("CredentialsManager", ex.getMessage());
            }
        }
    }

    /**
     * The first call creates and saves the device value. apply() updates the in-memory preferences
     * at once, so the getString below already sees it. The decoded bytes serve as the PBKDF2 salt,
     * not as the AES key itself.
     */
    private SecretKey getDeviceKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        if (!this.getStore().contains(DEVICE_KEY)){
            String key = generateDeviceKey();
            this.getStore().edit().putString(DEVICE_KEY, key).apply();
        }

        byte[] deviceKey = Base64.decode(this.getStore().getString(DEVICE_KEY, null), Base64.NO_WRAP);
        return generateKey(deviceKey);
    }

    private String encrypt(String data) throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, InvalidKeyException {
        // Uses the provider's default mode and padding for AES, so encrypt and decrypt must
        // resolve to the same transformation.
        Cipher c = Cipher.getInstance("AES");
        c.init(Cipher.ENCRYPT_MODE, getDeviceKey());
        // getBytes here and new String in decrypt both use the platform default charset, so text
        // round-trips only while that charset stays the same.
        return Base64.encodeToString(c.doFinal(data.getBytes()), Base64.NO_WRAP);
    }

    private String decrypt(String data) throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, InvalidKeyException {
        Cipher c = Cipher.getInstance("AES");
        c.init(Cipher.DECRYPT_MODE, getDeviceKey());
        return new String(c.doFinal(Base64.decode(data, Base64.NO_WRAP)));
    }

    /**
     * Produces 32 random key bytes, which NO_WRAP Base64 turns into 44 characters with no trailing
     * newline.
     */
    public static String generateDeviceKey() throws NoSuchAlgorithmException {
        SecureRandom secureRandom   = new SecureRandom();
        KeyGenerator keyGenerator   = KeyGenerator.getInstance("AES");
        keyGenerator.init(256, secureRandom);
        SecretKey key               = keyGenerator.generateKey();
        return Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP);
    }

    /**
     * Uses PBKDF2 with HMAC-SHA1, 50 iterations and a 256-bit output, then wraps the result as an
     * AES key. The same device bytes always give the same key.
     */
    public static SecretKey generateKey(byte[] deviceKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        KeySpec keySpec =
                new PBEKeySpec(SECRET_KEY, deviceKey, 50, 256);
        SecretKey secretKey =
                new SecretKeySpec(secretKeyFactory.generateSecret(keySpec).getEncoded(), "AES");
        return secretKey;
    }







}
