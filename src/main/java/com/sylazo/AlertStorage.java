package com.sylazo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.a.c.a;
import com.google.a.e;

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
                e gson = new e();
                synchronized (beacons) {
                    String str = gson.a(beacons);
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
        e gson = new e();
        String str = preferences.getString("Alerts","");
        Type type = new a<List<Beacon>>(){}.b();
        if(TextUtils.isEmpty(str)){
            // When nothing is stored, the empty string is round-tripped through encryption and
            // parses to null rather than an empty list.
            return gson.a(decrypt(encrypt(str)), type);
        }
        return gson.a(decrypt(str), type);
    }

}
