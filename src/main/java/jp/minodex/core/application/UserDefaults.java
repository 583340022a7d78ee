/*
 * Keeps the app's settings in the default SharedPreferences. Each value is turned into a string
 * and encrypted with CryptUtil under one static key before it is written, then decrypted and
 * parsed back on read. A single instance, built when the class loads, binds lazily to the
 * preferences through whichever context AppConfig holds, and every getter and setter retries that
 * binding first. migrate turns older typed, unencrypted entries into encrypted strings and marks
 * the store, while enrollDefaultValue, called by several getters, seeds encrypted defaults for
 * keys still missing. Getters and setters print any exception and fall back to a default or null
 * instead of throwing, whereas migrate lets its exceptions reach the caller.
 */
package jp.minodex.core.application;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;

import java.util.UUID;

import jp.minodex.core.crypt.CryptUtil;
import jp.minodex.core.json.google.component.Location;
import jp.minodex.core.json.psn.Setting;
import jp.minodex.core.log.LogFileWriter;

/**
 * Singleton class that gives access to the shared preferences.
 */
public class UserDefaults {
    /**
     * Created during class initialization, which runs the constructor before the static cryptKey
     * and key-name fields further down are assigned, so nothing on the constructor's path may read
     * them.
     */
    private static UserDefaults ourInstance = new UserDefaults();

    /**
     * Returns the one shared instance. It exists from class load on, even when no context was
     * available then and its preferences are still unbound.
     */
    public static UserDefaults getInstance() {
        return ourInstance;
    }


    /**
     * Tries to bind the preferences at once; if AppConfig holds no context yet, sharedPref stays
     * null and every later getter or setter retries.
     */
    private UserDefaults() {
        this.tryToSetSharedPref();
    }

    /**
     * Binds sharedPref the first time a context is available and never rebinds it afterwards.
     * While it is unbound, each call logs which of the two AppConfig contexts are null. With
     * neither context set, the field stays null: setters and getters then hit a
     * NullPointerException inside their own try, and migrate and enrollDefaultValue return early.
     */
    private void tryToSetSharedPref(){
        if(this.sharedPref == null){
            Log.e(AppUtil.getTag(), AppConfig.getInstance().getMainActivity() == null ? "MainActivity is null.": "MainActivity is not null.");
            Log.e(AppUtil.getTag(), AppConfig.getInstance().getBroadcastRecieverContext() == null ? "Broadcast context is null.": "Broadcast context is not null.");
            // The main activity context is preferred; the broadcast receiver context is used only
            // when the main activity is null. Both give the app's default preferences.
            if(AppConfig.getInstance().getMainActivity() != null) {
                this.sharedPref = PreferenceManager.getDefaultSharedPreferences(AppConfig.getInstance().getMainActivity());
            } else if(AppConfig.getInstance().getBroadcastRecieverContext() != null) {
                this.sharedPref = PreferenceManager.getDefaultSharedPreferences(AppConfig.getInstance().getBroadcastRecieverContext());
                Log.e(AppUtil.getTag(), "Shared preferences set using broadcast context." + this.sharedPref.toString());
            }
        }
    }

    /**
     * Null until tryToSetSharedPref finds a context; each method calls that binding step before
     * touching this field.
     */
    private SharedPreferences sharedPref;

    // Key used to encrypt the stored values
    private static String cryptKey = CryptUtil.generateKeyString();

    /**
     * Marker key: any non-null string under it makes migrate return at once, and only migrate
     * reads or writes it.
     */
    private static String kUserDefaultsKeyForEncrypted = "UserDefaultsKeyForEncrypted";
    /**
     * Held an int before migration and an encrypted string afterwards; migrate checks this key's
     * stored type to tell whether defaults were already written encrypted.
     */
    private static String kUserDefaultsKeyForRadius = "UserDefaultsKeyForRadius";
    private static String kUserDefaultsKeyForTravelMode = "UserDefaultsKeyForTravelMode";
    /**
     * Held an int before migration, with 0 read as not set; the encrypted default is 25.
     */
    private static String kUserDefaultsKeyForLimit = "UserDefaultsKeyForLimit";
    private static String kUserDefaultsKeyForStartArOnLandscape = "UserDefaultsKeyForStartArOnLandscape";
    /**
     * Boolean flag, stored as encrypted "true" or "false" once migrated or seeded.
     */
    private static String kUserDefaultsKeyForHelpOnFirstBootV5 = "UserDefaultsKeyForHelpOnFirstBootV5";
    private static String kUserDefaultsKeyForSafetyFamilyName = "UserDefaultsKeyForSafetyFamilyName";
    private static String kUserDefaultsKeyForSafetyGivenName = "UserDefaultsKeyForSafetyGivenName";
    private static String kUserDefaultsKeyForSafetyAlternateFamilyName = "UserDefaultsKeyForSafetyAlternateFamilyName";
    private static String kUserDefaultsKeyForSafetyAlternateGivenName = "UserDefaultsKeyForSafetyAlternateGivenName";
    /**
     * Holds an encrypted integer; -1 stands for not set both when migrating and when reading.
     */
    private static String kUserDefaultsKeyForSafetySex = "UserDefaultsKeyForSafetySex";
    private static String kUserDefaultsKeyForSafetyGroupCode = "UserDefaultsKeyForSafetyGroupCode";
    /**
     * Latitude and longitude were strings even before migration, so migrate reads them with
     * getString rather than a numeric getter.
     */
    private static String kUserDefaultsKeyForHomeLatitude = "UserDefaultsKeyForHomeLatitude";
    private static String kUserDefaultsKeyForHomeLongitude = "UserDefaultsKeyForHomeLongitude";
    /**
     * Current push token; setDeviceToken copies the previous value into the backup key before
     * overwriting this one.
     */
    private static String kUserDefaultsKeyForDeviceToken = "UserDefaultsKeyForDeviceToken";
    private static String kUserDefaultsKeyForDeviceTokenBackup = "UserDefaultsKeyForDeviceTokenBackup";
    /**
     * Random UUID created by enrollDefaultValue the first time the key is missing.
     */
    private static String kUserDefaultsKeyForUUID = "UserDefaultsKeyForUUID";
    private static String kUserDefaultsKeyForUseCamouflageUserLocation = "UserDefaultsKeyForUseCamouflageUserLocation";
    /**
     * Held a float before migration; both migrate and enrollDefaultValue use 50.0 when it is
     * missing.
     */
    private static String kUserDefaultsKeyForTileCacheSize = "UserDefaultsKeyForTileCacheSize";
    private static String kUserDefaultsKeyForUseSignificantLocationChangeMonitoring = "UserDefaultsKeyForUseSignificantLocationChangeMonitoring";
    /**
     * Not touched by migrate; enrollDefaultValue first writes it as encrypted "false".
     */
    private static String kUserDefaultsKeyForUseFluentdLog = "UserDefaultsKeyForUseFluentdLog";
    /**
     * Holds a Gson JSON array of Setting objects, encrypted as one string.
     */
    private static String kUserDefaultsKeyForPsnSettings = "UserDefaultsKeyForPsnSettings";
    /**
     * Holds a Gson JSON object of a Location, encrypted as one string.
     */
    private static String kUserDefaultsKeyForFixedUserLocation = "UserDefaultsKeyForFixedUserLocation";
    /**
     * Boolean flag seeded as encrypted "false" by enrollDefaultValue.
     */
    private static String kUserDefaultsKeyForUseFixedUserLocationAsPresentation = "UserDefaultsKeyForUseFixedUserLocationAsPresentation";
    /**
     * Prefecture and city names get no default; their getters return null until a setter runs.
     */
    private static String kUserDefaultsKeyForPrefectureNameOfFixedUserLocation  = "UserDefaultsKeyForPrefectureNameOfFixedUserLocation";
    private static String kUserDefaultsKeyForCityNameOfFixedUserLocation  = "UserDefaultsKeyForCityNameOfFixedUserLocation";


    /**
     * Migrate settings
     *
     * @throws Exception
     */
    public void migrate() throws Exception {
        // Without bound preferences nothing is converted and the marker is not written, so a later
        // call starts over.
        this.tryToSetSharedPref();
        if(this.sharedPref == null){
            Log.e(AppUtil.getTag(), "SharedPref is null");
            return;
        }
        // One editor serves every step. Each apply on it commits whatever was queued so far, so
        // the encrypted string queued by one step is committed by the next step's apply or by the
        // final one.
        SharedPreferences.Editor editor = this.sharedPref.edit();

        // If already encrypted, nothing to do anymore.
        if (this.sharedPref.getString(this.kUserDefaultsKeyForEncrypted, null) != null) {
            return;
        }

        // A getter that ran first (a receiver's, before any start) has already written its
        // defaults encrypted, radius first: only the mark is missing, and the typed reads below
        // would throw on those strings.
        if (this.sharedPref.getAll().get(this.kUserDefaultsKeyForRadius) instanceof String) {
            // Only the marker is written here; the encrypted values already stored stay as they
            // are.
            editor.putString(this.kUserDefaultsKeyForEncrypted, CryptUtil.AESEncrypt(cryptKey, Boolean.toString(true))).apply();
            return;
        }

        // Reused by every step below for the ciphertext it writes and logs.
        String enc;

        // Radius must be encrypted by CryptUtil if already set.
        int code = this.sharedPref.getInt(this.kUserDefaultsKeyForRadius, 0);
        // getInt returns 0 for an absent key, so 0 doubles as "not set" and only non-zero values
        // are converted; a stored 3, for example, becomes the encrypted string "3".
        if (code != 0) {
            // The typed entry is removed and applied first, and the string for the same key is
            // queued after it, so the key changes from int to String.
            editor.remove(this.kUserDefaultsKeyForRadius).apply();
            enc = CryptUtil.AESEncrypt(cryptKey, Integer.toString(code));
            // Queued now and committed by the next apply on this editor.
            editor.putString(this.kUserDefaultsKeyForRadius, enc);
            Log.e(AppUtil.getTag(), enc);
        }

        // Travel mode must be encrypted by CryptUtil if already set.
        String text = this.sharedPref.getString(this.kUserDefaultsKeyForTravelMode, null);
        // Travel mode was already a string, so only a present value is encrypted in place; an
        // absent key stays absent for enrollDefaultValue to seed with "walking".
        if (text != null) {
            editor.remove(this.kUserDefaultsKeyForTravelMode).apply();
            enc = CryptUtil.AESEncrypt(cryptKey, text);
            editor.putString(this.kUserDefaultsKeyForTravelMode, enc);
            Log.e(AppUtil.getTag(), enc);
        }

        // Limit should be encrypted by CryptUtil
        code = this.sharedPref.getInt(this.kUserDefaultsKeyForLimit, 0);
        // Same zero sentinel as radius; a stored 25, for example, becomes the encrypted "25".
        if (code != 0) {
            editor.remove(this.kUserDefaultsKeyForLimit).apply();
            enc = CryptUtil.AESEncrypt(cryptKey, Integer.toString(code));
            editor.putString(this.kUserDefaultsKeyForLimit, enc);
            Log.e(AppUtil.getTag(), enc);
        }

        // Safety family name must be encrypted by CryptUtil if already set.
        text = this.sharedPref.getString(this.kUserDefaultsKeyForSafetyFamilyName, null);
        // An absent name stays absent, and its getter then returns null.
        if (text != null) {
            editor.remove(this.kUserDefaultsKeyForSafetyFamilyName).apply();
            enc = CryptUtil.AESEncrypt(cryptKey, text);
            editor.putString(this.kUserDefaultsKeyForSafetyFamilyName, enc);
            Log.e(AppUtil.getTag(), enc);
        }

        // Safety given name must be encrypted by CryptUtil if already set.
        text = this.sharedPref.getString(this.kUserDefaultsKeyForSafetyGivenName, null);
        if (text != null) {
            editor.remove(this.kUserDefaultsKeyForSafetyGivenName).apply();
            enc = CryptUtil.AESEncrypt(cryptKey, text);
            editor.putString(this.kUserDefaultsKeyForSafetyGivenName, enc);
            Log.e(AppUtil.getTag(), enc);
        }

        // Safety alternate family name must be encrypted by CryptUtil if already set.
        text = this.sharedPref.getString(this.kUserDefaultsKeyForSafetyAlternateFamilyName, null);
        if (text != null) {
            editor.remove(this.kUserDefaultsKeyForSafetyAlternateFamilyName).apply();
            enc = CryptUtil.AESEncrypt(cryptKey, text);
            editor.putString(this.kUserDefaultsKeyForSafetyAlternateFamilyName, enc);
            Log.e(AppUtil.getTag(), enc);
        }

        // Safety alternate given name must be encrypted by CryptUtil if already set.
        text = this.sharedPref.getString(this.kUserDefaultsKeyForSafetyAlternateGivenName, null);
        if (text != null) {
            editor.remove(this.kUserDefaultsKeyForSafetyAlternateGivenName).apply();
            enc = CryptUtil.AESEncrypt(cryptKey, text);
            editor.putString(this.kUserDefaultsKeyForSafetyAlternateGivenName, enc);
            Log.e(AppUtil.getTag(), enc);
        }

        // Safety sex must be encrypted by CryptUtil if already set.
        code = this.sharedPref.getInt(this.kUserDefaultsKeyForSafetySex, -1);
        // Here the sentinel is -1, passed as getInt's default, which leaves 0 free as a real
        // value: a stored 0 becomes the encrypted "0", while a missing key is skipped.
        if (code != -1) {
            editor.remove(this.kUserDefaultsKeyForSafetySex).apply();
            enc = CryptUtil.AESEncrypt(cryptKey, Integer.toString(code));
            editor.putString(this.kUserDefaultsKeyForSafetySex, enc);
            Log.e(AppUtil.getTag(), enc);
        }

        // Safety group code must be encrypted by CryptUtil if already set.
        text = this.sharedPref.getString(this.kUserDefaultsKeyForSafetyGroupCode, null);
        if (text != null) {
            editor.remove(this.kUserDefaultsKeyForSafetyGroupCode).apply();
            enc = CryptUtil.AESEncrypt(cryptKey, text);
            editor.putString(this.kUserDefaultsKeyForSafetyGroupCode, enc);
            Log.e(AppUtil.getTag(), enc);
        }

        // UUID must be encrypted by CryptUtil if already set.
        text = this.sharedPref.getString(this.kUserDefaultsKeyForUUID, null);
        // An absent UUID stays absent, and enrollDefaultValue generates one on the next getter
        // that seeds defaults.
        if (text != null) {
            editor.remove(this.kUserDefaultsKeyForUUID).apply();
            enc = CryptUtil.AESEncrypt(cryptKey, text);
            editor.putString(this.kUserDefaultsKeyForUUID, enc);
            Log.e(AppUtil.getTag(), enc);
        }

        // Home latitude must be encrypted by CryptUtil if already set.
        text = this.sharedPref.getString(this.kUserDefaultsKeyForHomeLatitude, null);
        // Coordinates are encrypted unchanged; "35.5", for example, is encrypted as the same text.
        if (text != null) {
            editor.remove(this.kUserDefaultsKeyForHomeLatitude).apply();
            enc = CryptUtil.AESEncrypt(cryptKey, text);
            editor.putString(this.kUserDefaultsKeyForHomeLatitude, enc);
            Log.e(AppUtil.getTag(), enc);
        }

        // Home longitude must be encrypted by CryptUtil if already set.
        text = this.sharedPref.getString(this.kUserDefaultsKeyForHomeLongitude, null);
        if (text != null) {
            editor.remove(this.kUserDefaultsKeyForHomeLongitude).apply();
            enc = CryptUtil.AESEncrypt(cryptKey, text);
            editor.putString(this.kUserDefaultsKeyForHomeLongitude, enc);
            Log.e(AppUtil.getTag(), enc);
        }

        // Use significant location change monitoring must be encrypted by CryptUtil.
        boolean b = this.sharedPref.getBoolean(this.kUserDefaultsKeyForUseSignificantLocationChangeMonitoring, true);
        // The four boolean flags are converted without a presence check: a missing key reads as
        // true and is written as encrypted "true", so each of these keys exists after migration.
        editor.remove(this.kUserDefaultsKeyForUseSignificantLocationChangeMonitoring).apply();
        enc = CryptUtil.AESEncrypt(cryptKey, Boolean.toString(b));
        editor.putString(this.kUserDefaultsKeyForUseSignificantLocationChangeMonitoring, enc);
        Log.e(AppUtil.getTag(), enc);

        // Help on first boot must be encrypted by CryptUtil.
        b = this.sharedPref.getBoolean(this.kUserDefaultsKeyForHelpOnFirstBootV5, true);
        // From here on this key always exists, so enrollDefaultValue never writes its own default
        // for it.
        editor.remove(this.kUserDefaultsKeyForHelpOnFirstBootV5).apply();
        enc = CryptUtil.AESEncrypt(cryptKey, Boolean.toString(b));
        editor.putString(this.kUserDefaultsKeyForHelpOnFirstBootV5, enc);
        Log.e(AppUtil.getTag(), enc);

        // Start ar on landscape must be encrypted by CryptUtil.
        b = this.sharedPref.getBoolean(this.kUserDefaultsKeyForStartArOnLandscape, true);
        // As with the other flags, a missing value is stored as encrypted "true".
        editor.remove(this.kUserDefaultsKeyForStartArOnLandscape).apply();
        enc = CryptUtil.AESEncrypt(cryptKey, Boolean.toString(b));
        editor.putString(this.kUserDefaultsKeyForStartArOnLandscape, enc);
        Log.e(AppUtil.getTag(), enc);

        // Use camouflage user location must be encrypted by CryptUtil.
        b = this.sharedPref.getBoolean(this.kUserDefaultsKeyForUseCamouflageUserLocation, true);
        // After this step enrollDefaultValue finds a string here and leaves it alone.
        editor.remove(this.kUserDefaultsKeyForUseCamouflageUserLocation).apply();
        enc = CryptUtil.AESEncrypt(cryptKey, Boolean.toString(b));
        editor.putString(this.kUserDefaultsKeyForUseCamouflageUserLocation, enc);
        Log.e(AppUtil.getTag(), enc);

        // Tile cache size must be encrypted by CryptUtil.
        float f = this.sharedPref.getFloat(this.kUserDefaultsKeyForTileCacheSize, (float) 50.0);
        // Written through Float.toString, so a missing size is stored as "50.0", the same text
        // enrollDefaultValue would seed.
        editor.remove(this.kUserDefaultsKeyForTileCacheSize).apply();
        enc = CryptUtil.AESEncrypt(cryptKey, Float.toString(f));
        editor.putString(this.kUserDefaultsKeyForTileCacheSize, enc);
        Log.e(AppUtil.getTag(), enc);

        // Marked as default keys have been encrypted.
        enc = CryptUtil.AESEncrypt(cryptKey, Boolean.toString(true));
        // Queued last, so the marker exists only when every step above finished without throwing.
        editor.putString(this.kUserDefaultsKeyForEncrypted, enc);

        // Commits the marker together with the last queued string value.
        editor.apply();
    }

    /**
     * Enrolls default value for shared preferences.
     *
     * @throws Exception
     */
    private void enrollDefaultValue() throws Exception {
        // Returns quietly when the preferences are unbound; the calling getter then meets a null
        // sharedPref inside its own try and returns its fallback.
        this.tryToSetSharedPref();
        if(this.sharedPref == null){
            return;
        }

        // Each default below is applied as soon as it is queued, so one write doesn't wait on the
        // others.
        SharedPreferences.Editor editor = this.sharedPref.edit();
        String enc;

        // Search for radius
        if (this.sharedPref.getString(this.kUserDefaultsKeyForRadius, null) == null) {
            // Seeds 1, the same value getRadius returns when reading fails.
            enc = CryptUtil.AESEncrypt(cryptKey, Integer.toString(1));
            editor.putString(this.kUserDefaultsKeyForRadius, enc).apply();
            Log.e(AppUtil.getTag(), enc);
        }

        // Search for travel mode
        if (this.sharedPref.getString(this.kUserDefaultsKeyForTravelMode, null) == null) {
            // Seeds "walking", which makes getTravelModeIndex return 1 until another mode is set.
            enc = CryptUtil.AESEncrypt(cryptKey, "walking");
            editor.putString(this.kUserDefaultsKeyForTravelMode, enc).apply();
            Log.e(AppUtil.getTag(), enc);
        }

        // Search for limit
        if (this.sharedPref.getString(this.kUserDefaultsKeyForLimit, null) == null) {
            // Seeds 25, the same value getLimit falls back to.
            enc = CryptUtil.AESEncrypt(cryptKey, Integer.toString(25));
            editor.putString(this.kUserDefaultsKeyForLimit, enc).apply();
            Log.e(AppUtil.getTag(), enc);
        }

        // Search for tile cache size
        if (this.sharedPref.getString(this.kUserDefaultsKeyForTileCacheSize, null) == null) {
            // Seeds 50.0, written with Float.toString as "50.0".
            enc = CryptUtil.AESEncrypt(cryptKey, Float.toString((float) 50.0));
            editor.putString(this.kUserDefaultsKeyForTileCacheSize, enc).apply();
            Log.e(AppUtil.getTag(), enc);
        }

        // Start ar on landscape
        if (this.sharedPref.getString(this.kUserDefaultsKeyForStartArOnLandscape, null) == null) {
            // The landscape and help flags both start as "false" when seeded here.
            enc = CryptUtil.AESEncrypt(cryptKey, Boolean.toString(false));
            editor.putString(this.kUserDefaultsKeyForStartArOnLandscape, enc).apply();
            Log.e(AppUtil.getTag(), enc);
        }

        // Help on first boot
        if (this.sharedPref.getString(this.kUserDefaultsKeyForHelpOnFirstBootV5, null) == null) {
            enc = CryptUtil.AESEncrypt(cryptKey, Boolean.toString(false));
            editor.putString(this.kUserDefaultsKeyForHelpOnFirstBootV5, enc).apply();
            Log.e(AppUtil.getTag(), enc);
        }

        // Use Significant Location Change Monitoring
        if (this.sharedPref.getString(this.kUserDefaultsKeyForUseSignificantLocationChangeMonitoring, null) == null) {
            // Of the boolean keys seeded here, this is the only one that starts as "true".
            enc = CryptUtil.AESEncrypt(cryptKey, Boolean.toString(true));
            editor.putString(this.kUserDefaultsKeyForUseSignificantLocationChangeMonitoring, enc).apply();
            Log.e(AppUtil.getTag(), enc);
        }

        // Use Fluentd log
        if (this.sharedPref.getString(this.kUserDefaultsKeyForUseFluentdLog, null) == null) {
            // Seeded as "false", matching the fallback in getUseFluentdLog.
            enc = CryptUtil.AESEncrypt(cryptKey, Boolean.toString(false));
            editor.putString(this.kUserDefaultsKeyForUseFluentdLog, enc).apply();
            Log.e(AppUtil.getTag(), enc);
        }

        // Use camouflage user location
        if (this.sharedPref.getString(this.kUserDefaultsKeyForUseCamouflageUserLocation, null) == null) {
            // Seeded as "false" when migrate hasn't already written a value.
            enc = CryptUtil.AESEncrypt(cryptKey, Boolean.toString(false));
            editor.putString(this.kUserDefaultsKeyForUseCamouflageUserLocation, enc).apply();
            Log.e(AppUtil.getTag(), enc);
        }

        // UUID
        if (this.sharedPref.getString(this.kUserDefaultsKeyForUUID, null) == null) {
            // A fresh random UUID is made only while none is stored; once written, later calls
            // keep the stored one.
            enc = CryptUtil.AESEncrypt(cryptKey, UUID.randomUUID().toString());
            editor.putString(this.kUserDefaultsKeyForUUID, enc).apply();
            Log.e(AppUtil.getTag(), enc);
        }

        // Use Fixed User Location As Presentation
        if (this.sharedPref.getString(this.kUserDefaultsKeyForUseFixedUserLocationAsPresentation, null) == null) {
            // Seeded as "false", matching the fallback in getUseFixedUserLocationAsPresentation.
            enc = CryptUtil.AESEncrypt(cryptKey, Boolean.toString(false));
            editor.putString(this.kUserDefaultsKeyForUseFixedUserLocationAsPresentation, enc).apply();
            Log.e(AppUtil.getTag(), enc);
        }

    }

    /**
     * Sets radius.
     *
     * @param v value
     */
    public void setRadius(int v) {
        // Every setter follows this shape: bind, encrypt the value's string form, put it and
        // apply. When the store is unbound, edit() throws NullPointerException, which is caught
        // and printed, and the value is dropped.
        this.tryToSetSharedPref();
        try {
            SharedPreferences.Editor editor = this.sharedPref.edit();
            String enc = CryptUtil.AESEncrypt(cryptKey, Integer.toString(v));
            editor.putString(this.kUserDefaultsKeyForRadius, enc);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();

            // The main activity is the preferred binding context, so its absence is logged as a
            // hint when a write fails.
            if(AppConfig.getInstance().getMainActivity() == null){
                Log.e(AppUtil.getTag(), "Main activity is null !");
            }
        }
    }

    /**
     * Gets radius.
     *
     * @return
     */
    public int getRadius() {
        this.tryToSetSharedPref();
        // Returned whenever binding, seeding, decrypting or parsing fails.
        int ret = 1;
        try {
            // Seeds every missing default before the read, so the first read of a fresh store
            // writes all of them and this key then always has a value.
            this.enrollDefaultValue();
            String txt = CryptUtil.AESDecrypt(cryptKey, this.sharedPref.getString(this.kUserDefaultsKeyForRadius, null));
            Log.e(AppUtil.getTag(), txt);
            // The decrypted text is the decimal form written by setRadius; "3", for example, gives
            // 3.
            ret = Integer.parseInt(txt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Sets travel mode.
     *
     * @param v value
     */
    public void setTravelMode(String v) {
        this.tryToSetSharedPref();

        try {
            SharedPreferences.Editor editor = this.sharedPref.edit();
            // Stores the text as given; nothing checks it against known modes.
            String enc = CryptUtil.AESEncrypt(cryptKey, v);
            editor.putString(this.kUserDefaultsKeyForTravelMode, enc);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets travel mode.
     *
     * @return value
     */
    public String getTravelMode() {
        this.tryToSetSharedPref();
        // Returned when binding, seeding or decryption throws.
        String ret = "walking";
        try {
            // Seeding guarantees a stored value, "walking" by default, before decryption.
            this.enrollDefaultValue();
            ret = CryptUtil.AESDecrypt(cryptKey, this.sharedPref.getString(this.kUserDefaultsKeyForTravelMode, null));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Gets travel mode index.
     *
     * @return value
     */
    public int getTravelModeIndex(){
        this.tryToSetSharedPref();
        // "walking" maps to 1 and any other mode, "driving" for example, to 0.
        return this.getTravelMode().equals("walking") ? 1 : 0;
    }

    /**
     * Sets limit.
     *
     * @param v value
     */
    public void setLimit(int v) {
        this.tryToSetSharedPref();
        try {
            SharedPreferences.Editor editor = this.sharedPref.edit();
            // Stored as decimal text; 40, for example, is encrypted as "40".
            String enc = CryptUtil.AESEncrypt(cryptKey, Integer.toString(v));
            editor.putString(this.kUserDefaultsKeyForLimit, enc);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets limit.
     *
     * @return int
     */
    public int getLimit() {
        this.tryToSetSharedPref();
        // Returned when seeding, decrypting or parsing fails, and equal to the seeded default.
        int ret = 25;
        try {
            // Seeds defaults first, so a fresh store reads back the encrypted "25".
            this.enrollDefaultValue();
            String dr = CryptUtil.AESDecrypt(cryptKey, this.sharedPref.getString(this.kUserDefaultsKeyForLimit, null));
            ret = Integer.parseInt(dr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Sets safety family name.
     *
     * @param v value
     */
    public void setSafetyFamilyName(String v) {
        this.tryToSetSharedPref();
        try {
            SharedPreferences.Editor editor = this.sharedPref.edit();
            // Each name setter encrypts the text as given and replaces any earlier value.
            String enc = CryptUtil.AESEncrypt(cryptKey, v);
            editor.putString(this.kUserDefaultsKeyForSafetyFamilyName, enc);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets family name.
     *
     * @return value
     */
    public String getSafetyFamilyName() {
        this.tryToSetSharedPref();
        String ret = null;
        try {
            // Names are never seeded, so an absent key returns null before any decryption is
            // tried.
            if (this.sharedPref.getString(this.kUserDefaultsKeyForSafetyFamilyName, null) == null) {
                return null;
            }

            // Reads the key a second time and decrypts that stored ciphertext.
            ret = CryptUtil.AESDecrypt(cryptKey, this.sharedPref.getString(this.kUserDefaultsKeyForSafetyFamilyName, null));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Sets safety given name.
     *
     * @param v value
     */
    public void setSafetyGivenName(String v) {
        this.tryToSetSharedPref();
        try {
            SharedPreferences.Editor editor = this.sharedPref.edit();
            String enc = CryptUtil.AESEncrypt(cryptKey, v);
            editor.putString(this.kUserDefaultsKeyForSafetyGivenName, enc);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets safety given name.
     *
     * @return value
     */
    public String getSafetyGivenName() {
        this.tryToSetSharedPref();
        String ret = null;
        try {
            // Same rule as the family name: null while the key was never set.
            if (this.sharedPref.getString(this.kUserDefaultsKeyForSafetyGivenName, null) == null) {
                return null;
            }

            ret = CryptUtil.AESDecrypt(cryptKey, this.sharedPref.getString(this.kUserDefaultsKeyForSafetyGivenName, null));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Sets safety alternate family name.
     *
     * @param v value
     */
    public void setSafetyAlternateFamilyName(String v) {
        this.tryToSetSharedPref();
        try {
            SharedPreferences.Editor editor = this.sharedPref.edit();
            String enc = CryptUtil.AESEncrypt(cryptKey, v);
            editor.putString(this.kUserDefaultsKeyForSafetyAlternateFamilyName, enc);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets safety alternate family name.
     *
     * @return value
     */
    public String getSafetyAlternateFamilyName() {
        this.tryToSetSharedPref();
        String ret = null;
        try {
            // Returns null until setSafetyAlternateFamilyName has stored a value.
            if (this.sharedPref.getString(this.kUserDefaultsKeyForSafetyAlternateFamilyName, null) == null) {
                return null;
            }

            ret = CryptUtil.AESDecrypt(cryptKey, this.sharedPref.getString(this.kUserDefaultsKeyForSafetyAlternateFamilyName, null));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Sets safety alternate given name.
     *
     * @param v value
     */
    public void setSafetyAlternateGivenName(String v) {
        this.tryToSetSharedPref();
        try {
            SharedPreferences.Editor editor = this.sharedPref.edit();
            String enc = CryptUtil.AESEncrypt(cryptKey, v);
            editor.putString(this.kUserDefaultsKeyForSafetyAlternateGivenName, enc);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets safety alternate given name.
     *
     * @return value
     */
    public String getSafetyAlternateGivenName() {
        this.tryToSetSharedPref();
        String ret = null;
        try {
            // Returns null until setSafetyAlternateGivenName has stored a value.
            if (this.sharedPref.getString(this.kUserDefaultsKeyForSafetyAlternateGivenName, null) == null) {
                return null;
            }

            ret = CryptUtil.AESDecrypt(cryptKey, this.sharedPref.getString(this.kUserDefaultsKeyForSafetyAlternateGivenName, null));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Sets safety sex.
     *
     * @param v value
     */
    public void setSafetySex(int v) {
        this.tryToSetSharedPref();
        try {
            SharedPreferences.Editor editor = this.sharedPref.edit();
            // Stored as decimal text; 0, for example, becomes "0", distinct from the -1 that means
            // unset.
            String enc = CryptUtil.AESEncrypt(cryptKey, Integer.toString(v));
            editor.putString(this.kUserDefaultsKeyForSafetySex, enc);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets safety sex.
     *
     * @return int
     */
    public int getSafetySex() {
        this.tryToSetSharedPref();
        // -1 is both the unset result and the value returned when decryption or parsing fails.
        int ret = -1;
        try {
            if (this.sharedPref.getString(this.kUserDefaultsKeyForSafetySex, null) == null) {
                return -1;
            }

            String txt = CryptUtil.AESDecrypt(cryptKey, this.sharedPref.getString(this.kUserDefaultsKeyForSafetySex, null));
            // Parses the decrypted decimal text; "2" gives 2.
            ret = Integer.parseInt(txt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Sets safety group code.
     *
     * @param v value
     */
    public void setSafetyGroupCode(String v) {
        this.tryToSetSharedPref();
        try {
            SharedPreferences.Editor editor = this.sharedPref.edit();
            // Stored as given, and its getter returns null until this has run.
            String enc = CryptUtil.AESEncrypt(cryptKey, v);
            editor.putString(this.kUserDefaultsKeyForSafetyGroupCode, enc);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets safety group code.
     *
     * @return value
     */
    public String getSafetyGroupCode() {
        this.tryToSetSharedPref();
        String ret = null;
        try {
            // No default is seeded for the group code, so an absent key gives null.
            if (this.sharedPref.getString(this.kUserDefaultsKeyForSafetyGroupCode, null) == null) {
                return null;
            }

            ret = CryptUtil.AESDecrypt(cryptKey, this.sharedPref.getString(this.kUserDefaultsKeyForSafetyGroupCode, null));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Sets the UUID.
     *
     * @param v
     */
    public void setUUID(String v) {
        this.tryToSetSharedPref();
        try {
            SharedPreferences.Editor editor = this.sharedPref.edit();
            // Replaces the generated UUID; enrollDefaultValue only fills a missing one, so this
            // value is kept.
            String enc = CryptUtil.AESEncrypt(cryptKey, v);
            editor.putString(this.kUserDefaultsKeyForUUID, enc);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getUUID(){
        this.tryToSetSharedPref();
        String ret = null;
        try {
            // Seeding creates a UUID if none is stored, so this returns null only when binding,
            // seeding or decryption fails.
            this.enrollDefaultValue();
            ret = CryptUtil.AESDecrypt(cryptKey, this.sharedPref.getString(this.kUserDefaultsKeyForUUID, null));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Sets home latitude.
     *
     * @param v value
     */
    public void setHomeLatitude(double v) {
        this.tryToSetSharedPref();
        try {
            SharedPreferences.Editor editor = this.sharedPref.edit();
            // String.valueOf gives decimal text such as "35.5", which the getter parses back with
            // Double.valueOf.
            String enc = CryptUtil.AESEncrypt(cryptKey, String.valueOf(v));
            editor.putString(this.kUserDefaultsKeyForHomeLatitude, enc);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets home latitude.
     *
     * @return double value
     */
    public double getHomeLatitude() {
        this.tryToSetSharedPref();
        // -1 is returned both for an unset key and after a failure.
        double ret = -1;
        try {
            if (this.sharedPref.getString(this.kUserDefaultsKeyForHomeLatitude, null) == null) {
                return -1;
            }
            String txt = CryptUtil.AESDecrypt(cryptKey, this.sharedPref.getString(this.kUserDefaultsKeyForHomeLatitude, null));
            // Double.valueOf boxes the parsed value, and assigning it to the double unboxes it.
            ret = Double.valueOf(txt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Sets home longitude.
     *
     * @param v value
     */
    public void setHomeLongitude(double v) {
        this.tryToSetSharedPref();
        try {
            SharedPreferences.Editor editor = this.sharedPref.edit();
            // Same encoding as the latitude: decimal text from String.valueOf.
            String enc = CryptUtil.AESEncrypt(cryptKey, String.valueOf(v));
            editor.putString(this.kUserDefaultsKeyForHomeLongitude, enc);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets home longitude.
     *
     * @return double value
     */
    public double getHomeLongitude() {
        this.tryToSetSharedPref();
        // -1 is returned both for an unset key and after a failure.
        double ret = -1;
        try {
            if (this.sharedPref.getString(this.kUserDefaultsKeyForHomeLongitude, null) == null) {
                return -1;
            }
            String txt = CryptUtil.AESDecrypt(cryptKey, this.sharedPref.getString(this.kUserDefaultsKeyForHomeLongitude, null));
            ret = Double.valueOf(txt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Sets device token.
     *
     * @param v value
     */
    public void setDeviceToken(String v) {
        this.tryToSetSharedPref();
        try {
            // Keep the current token as backup before overwriting it.
            String deviceToken = this.getDeviceToken();
            // With no token stored yet, the backup keeps whatever it held before.
            if(deviceToken != null){
                this.setDeviceTokenBackup(deviceToken);
            }

            SharedPreferences.Editor editor = this.sharedPref.edit();
            // Encrypted only after the backup was written, so the old value is saved first.
            String enc = CryptUtil.AESEncrypt(cryptKey, v);
            editor.putString(this.kUserDefaultsKeyForDeviceToken, enc);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets device token.
     *
     * @return value
     */
    public String getDeviceToken() {
        this.tryToSetSharedPref();
        String ret = null;
        try {
            if (this.sharedPref.getString(this.kUserDefaultsKeyForDeviceToken, null) == null) {
                // Logged to the log file each time the token is missing, including the lookup
                // setDeviceToken makes on its first call.
                LogFileWriter.getInstance().putString(AppUtil.getTag(), "this.sharedPref.getString(kUserDefaultsKeyForDeviceToken, null) == null.");
                return null;
            }
            ret = CryptUtil.AESDecrypt(cryptKey, this.sharedPref.getString(this.kUserDefaultsKeyForDeviceToken, null));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Sets device token backup.
     *
     * @param v value
     */
    public void setDeviceTokenBackup(String v) {
        this.tryToSetSharedPref();
        try {
            SharedPreferences.Editor editor = this.sharedPref.edit();
            // In SharedPreferences, putting null for a key acts as removing it, so a null argument
            // clears the backup and getDeviceTokenBackup returns null afterwards.
            if(v == null){
                editor.putString(this.kUserDefaultsKeyForDeviceTokenBackup, null);
                editor.apply();
                return;
            }
            // A non-null token is encrypted like every other value.
            String enc = CryptUtil.AESEncrypt(cryptKey, v);
            editor.putString(this.kUserDefaultsKeyForDeviceTokenBackup, enc);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets device token backup.
     *
     * @return value
     */
    public String getDeviceTokenBackup() {
        this.tryToSetSharedPref();
        String ret = null;
        try {
            if (this.sharedPref.getString(this.kUserDefaultsKeyForDeviceTokenBackup, null) == null) {
                // Logs to the log file when no backup is stored, then returns null.
                LogFileWriter.getInstance().putString(AppUtil.getTag(), "this.sharedPref.getString(kUserDefaultsKeyForDeviceToken, null) == null.");
                return null;
            }
            ret = CryptUtil.AESDecrypt(cryptKey, this.sharedPref.getString(this.kUserDefaultsKeyForDeviceTokenBackup, null));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Sets use significant location change monitoring.
     *
     * @param v value
     */
    public void setUseSignificantLocationChangeMonitoring(boolean v) {
        this.tryToSetSharedPref();

        try {
            SharedPreferences.Editor editor = this.sharedPref.edit();
            // Stored as "true" or "false" via Boolean.toString.
            String enc = CryptUtil.AESEncrypt(cryptKey, Boolean.toString(v));
            editor.putString(this.kUserDefaultsKeyForUseSignificantLocationChangeMonitoring, enc);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets use significant location change monitoring.
     *
     * @return
     */
    public boolean getUseSignificantLocationChangeMonitoring() {
        this.tryToSetSharedPref();
        // Fallback true, the same default that enrollDefaultValue and migrate write.
        boolean b = true;
        try {
            this.enrollDefaultValue();
            String txt = CryptUtil.AESDecrypt(cryptKey, this.sharedPref.getString(this.kUserDefaultsKeyForUseSignificantLocationChangeMonitoring, null));
            // Boolean.valueOf yields true only for "true" ignoring case; any other decrypted text
            // gives false.
            b = Boolean.valueOf(txt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return b;
    }

    public void setPsnSettings(Setting[] settings){
        Gson gson = new Gson();
        // The whole array is turned into one JSON string; Gson writes a null array as "null",
        // which reads back as null.
        String json = gson.toJson(settings);
        this.tryToSetSharedPref();

        try {
            SharedPreferences.Editor editor = this.sharedPref.edit();
            // The JSON is encrypted as a single value, so every setting is replaced together.
            String enc = CryptUtil.AESEncrypt(cryptKey, json);
            editor.putString(this.kUserDefaultsKeyForPsnSettings, enc);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Setting[] getPsnSettings(){
        this.tryToSetSharedPref();
        Setting[] ret  = null;

        try {
            // Absent settings give null and a log-file line rather than an empty array.
            if (this.sharedPref.getString(this.kUserDefaultsKeyForPsnSettings, null) == null) {
                LogFileWriter.getInstance().putString(AppUtil.getTag(), "this.sharedPref.getString(kUserDefaultsKeyForPsnSettings, null) == null.");
                return null;
            }
            String json = CryptUtil.AESDecrypt(cryptKey, this.sharedPref.getString(this.kUserDefaultsKeyForPsnSettings, null));
            Gson gson = new Gson();
            // Gson rebuilds the array from the decrypted JSON; a stored "null" yields null.
            ret = gson.fromJson(json, Setting[].class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public void setUseFluentdLog(boolean b) {
        this.tryToSetSharedPref();

        try {
            SharedPreferences.Editor editor = this.sharedPref.edit();
            // Stored as "true" or "false" via Boolean.toString.
            String enc = CryptUtil.AESEncrypt(cryptKey, Boolean.toString(b));
            editor.putString(this.kUserDefaultsKeyForUseFluentdLog, enc);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean getUseFluentdLog() {
        this.tryToSetSharedPref();
        // Fallback false, matching the seeded default.
        boolean b = false;
        try {
            // Seeding is what first creates this key, since migrate doesn't touch it.
            this.enrollDefaultValue();
            String txt = CryptUtil.AESDecrypt(cryptKey, this.sharedPref.getString(this.kUserDefaultsKeyForUseFluentdLog, null));
            b = Boolean.valueOf(txt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return b;
    }

    public void setUseFixedUserLocationAsPresentation(boolean b) {
        this.tryToSetSharedPref();

        try {
            SharedPreferences.Editor editor = this.sharedPref.edit();
            String enc = CryptUtil.AESEncrypt(cryptKey, Boolean.toString(b));
            editor.putString(this.kUserDefaultsKeyForUseFixedUserLocationAsPresentation, enc);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean getUseFixedUserLocationAsPresentation() {
        this.tryToSetSharedPref();
        // Fallback false, matching the seeded default.
        boolean b = false;
        try {
            this.enrollDefaultValue();
            String txt = CryptUtil.AESDecrypt(cryptKey, this.sharedPref.getString(this.kUserDefaultsKeyForUseFixedUserLocationAsPresentation, null));
            // Any decrypted text other than "true", ignoring case, reads as false.
            b = Boolean.valueOf(txt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return b;
    }

    public void setFixedUserLocation(Location location){
        Gson gson = new Gson();
        // Serialized with Gson before binding; the binding order doesn't change what is stored.
        String json = gson.toJson(location);
        this.tryToSetSharedPref();
        try {
            SharedPreferences.Editor editor = this.sharedPref.edit();
            // The whole Location is encrypted as one JSON string.
            String enc = CryptUtil.AESEncrypt(cryptKey, json);
            editor.putString(this.kUserDefaultsKeyForFixedUserLocation, enc);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Location getFixedUserLocation(){
        this.tryToSetSharedPref();
        Location ret = null;
        try {
            // No default is seeded for the location, so an absent key gives null.
            if (this.sharedPref.getString(this.kUserDefaultsKeyForFixedUserLocation, null) == null) {
                return null;
            }
            String json = CryptUtil.AESDecrypt(cryptKey, this.sharedPref.getString(this.kUserDefaultsKeyForFixedUserLocation, null));
            Gson gson = new Gson();
            // Gson rebuilds the Location from the decrypted JSON.
            ret = gson.fromJson(json, Location.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public void setPrefectureNameOfFixedUserLocation(String v) {
        this.tryToSetSharedPref();
        try {
            SharedPreferences.Editor editor = this.sharedPref.edit();
            // Stored as given and replaces any earlier prefecture name.
            String enc = CryptUtil.AESEncrypt(cryptKey, v);
            editor.putString(this.kUserDefaultsKeyForPrefectureNameOfFixedUserLocation, enc);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getPrefectureNameOfFixedUserLocation() {
        this.tryToSetSharedPref();
        String ret = null;
        try {
            // Returns null until setPrefectureNameOfFixedUserLocation has stored a value.
            if (this.sharedPref.getString(this.kUserDefaultsKeyForPrefectureNameOfFixedUserLocation, null) == null) {
                return null;
            }
            ret = CryptUtil.AESDecrypt(cryptKey, this.sharedPref.getString(this.kUserDefaultsKeyForPrefectureNameOfFixedUserLocation, null));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public void setCityNameOfFixedUserLocation(String v) {
        this.tryToSetSharedPref();
        try {
            SharedPreferences.Editor editor = this.sharedPref.edit();
            // Stored as given and replaces any earlier city name.
            String enc = CryptUtil.AESEncrypt(cryptKey, v);
            editor.putString(this.kUserDefaultsKeyForCityNameOfFixedUserLocation, enc);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getCityNameOfFixedUserLocation() {
        this.tryToSetSharedPref();
        String ret = null;
        try {
            // Returns null until setCityNameOfFixedUserLocation has stored a value.
            if (this.sharedPref.getString(this.kUserDefaultsKeyForCityNameOfFixedUserLocation, null) == null) {
                return null;
            }
            ret = CryptUtil.AESDecrypt(cryptKey, this.sharedPref.getString(this.kUserDefaultsKeyForCityNameOfFixedUserLocation, null));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null when the key is unset or decryption failed.
        return ret;
    }
}
