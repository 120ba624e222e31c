/*
 * Keeps one session string, encrypted, under a single key in a private preferences file, and reads
 * fields out of that string as JSON. saveSessionData encrypts with password-based encryption and
 * then Base64 before storing it, getSessionData reverses both steps, and clearSessionData removes
 * the key. The key comes from a fixed password array and the salt from the device's ANDROID_ID, so
 * encrypt and decrypt must see the same ANDROID_ID. getEmail, getPassword and
 * getThirdPartySubscriberToken take the already decrypted string and pull one field each through
 * getJsonField.
 */
package com.zalvitro.androidreader.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible for storing/retrieving SharedPreferences data.
 */
public class SessionStore {

    /**
     * The private preferences file name and this key together locate the stored ciphertext; save,
     * get and clear all use both.
     */
    private static String sessionPrefsName = "sessionDataPreferences";
    private static String sessionDataKey = "sessionData";
    Context context;
    private static final char[] secretChars = "SESSION_ENCRYPTION_PASSWORD_PLACEHOLDER".toCharArray();

    public SessionStore(Context context) {
        this.context = context;
    }

    /**
     * Mirrors encrypt: it Base64-decodes the text, rebuilds the same key and parameters, decrypts,
     * and reads the bytes as UTF-8. A mismatch in the salt makes doFinal fail, typically with
     * BadPaddingException.
     */
    private String decrypt(String in) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] encryptedWithSalt = Base64.decode(in, Base64.DEFAULT);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
        SecretKey key = keyFactory.generateSecret(new PBEKeySpec(secretChars));
        Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
        // The salt is the UTF-8 bytes of the ANDROID_ID string and 20 is the iteration count; both
        // must match the values encrypt uses.
        pbeCipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID).getBytes("utf-8"), 20));
        return new String(pbeCipher.doFinal(encryptedWithSalt), "utf-8");
    }

    private String encrypt(String str) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] utf8 = str.getBytes("utf-8");
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
        SecretKey key = keyFactory.generateSecret(new PBEKeySpec(secretChars));
        Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
        pbeCipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID).getBytes("utf-8"), 20));
        byte[] encryptedWithSalt = pbeCipher.doFinal(utf8);
        // NO_WRAP keeps the Base64 text on one line, and decrypt's DEFAULT decoding accepts that
        // form.
        return new String(Base64.encode(encryptedWithSalt, Base64.NO_WRAP), "utf-8");
    }

    public void clearSessionData() {
        SharedPreferences prefs = context.getSharedPreferences(sessionPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(sessionDataKey);
        editor.apply();
    }

    public String getSessionData() {
        SharedPreferences prefs = context.getSharedPreferences(sessionPrefsName, Context.MODE_PRIVATE);
        String encrypted = prefs.getString(sessionDataKey, null);
        // Returns null both when nothing is stored and when decryption fails, so callers cannot
        // tell the two cases apart.
        if (encrypted != null) {
            try {
                encrypted = decrypt(encrypted);
            } catch (NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException | UnsupportedEncodingException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
                encrypted=null;
            }
        }
        return encrypted;
    }

    public String getEmail(String sessionString){
        return getJsonField(sessionString,"email");
    }

    public void saveSessionData(String newSessionData) {
        String store;
        try {
            store = encrypt(newSessionData);
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            // If encryption fails nothing is written, so any previously stored session stays in
            // place.
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(sessionPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(sessionDataKey, store);
        editor.apply();
    }

    public String getThirdPartySubscriberToken(String sessionString){
        return getJsonField(sessionString,"thirdPartySubscriberToken");
    }

    public String getPassword(String sessionString) {
        return getJsonField(sessionString,"password");
    }

    /**
     * Returns "" for a null or empty string and for invalid JSON, and optString also gives "" when
     * the field is absent, so every failure looks like an empty value.
     */
    private String getJsonField(String sessionString,String field){
        try {
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(sessionString)) {
                JSONObject sessionData = new JSONObject(sessionString);
                return sessionData.optString(field);
            }
        } catch (JSONException e) {
            // Nothing to do...
        }
        return "";
    }
}
