package com.sylazo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.security.GeneralSecurityException;
import java.util.List;

public class AlertStorage {

    private static SharedPreferences preferences;
    private static SharedPreferences.Editor editor;

    /**
     * Encrypts a String
     * @param plainText String to be encrypted
     * @return The encrypted String
     */
    protected static String encrypt(String plainText){
        Encryption.CipherText text = null;
        try{
            // On a caught exception text stays null and the toString below throws
            // NullPointerException.
            text = Encryption.encrypt(plainText, Encryption.generateKeys("ENCRYPTION_PASSWORD_PLACEHOLDER", "salt") );
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return text.toString();
    }

    /**
     * Saves the current alerts to storage
     * @param context Context used to access the preferences
     */
    public synchronized static void saveAlerts(final Context context){
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The list is locked while serializing so other threads holding the same lock
                // cannot change it mid-write.
                List<Beacon> beacons = BeaconManager.getInstance().getBeacons();
                preferences = PreferenceManager.getDefaultSharedPreferences(context);
                editor = preferences.edit();
                Gson gson = new Gson();
                synchronized (beacons) {
                    String str = gson.toJson(beacons);
                    editor.putString("Alerts", encrypt(str));
                    editor.commit();
                }
            }
        });
        t.start();
    }

    /**
     * Decrypts given String
     * @param cypherText String to be decrypted
     * @return The decrypted text
     */
    protected static String decrypt(String cypherText){
        Encryption.CipherText stringToDecrypt = new Encryption.CipherText(cypherText);
        try {
            return Encryption.decrypt(stringToDecrypt, Encryption.generateKeys("ENCRYPTION_PASSWORD_PLACEHOLDER", "salt") );
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        // A failed decryption yields "", which gson parses to null.
        return "";
    }

    /**
     * Loads alerts from storage and decrypts them
     * @param context Context used to load the preferences
     * @return The loaded and decrypted beacons
     */
    public synchronized static List<Beacon> loadAlerts(Context context){

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String str = preferences.getString("Alerts","");
        Type type = new TypeToken<List<Beacon>>(){}.getType();
        if(TextUtils.isEmpty(str)){
            // When nothing is stored, the empty string is round-tripped through encryption and
            // parses to null rather than an empty list.
            return gson.fromJson(decrypt(encrypt(str)), type);
        }
        return gson.fromJson(decrypt(str), type);
    }

}
