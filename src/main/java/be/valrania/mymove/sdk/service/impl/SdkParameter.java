/*
 * Holds SDK-wide static values (API key, environment, per-app and per-device identifiers, app
 * version) that init fills for the whole process. The identifier preference names are built from
 * ENV and the API key, so init must run before either identifier is read. Each identifier is kept
 * in SharedPreferences under a hashed name, so later launches reuse the same value. The device
 * identifier first comes from OpenUDID_manager and falls back to a stored or newly generated
 * random value.
 */
package be.valrania.mymove.sdk.service.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import be.valrania.mymove.sdk.enums.KeyzeeEnvironment;
import be.valrania.mymove.sdk.service.uuid.OpenUDID_manager;
import be.valrania.mymove.sdk.utils.SecurityUtils;

import java.math.BigInteger;
import java.security.SecureRandom;

public final class SdkParameter {
	protected static String sdkVersion;
	protected static String deviceUuid;
	protected static String appUuid;
	protected static String appVersion;
	protected static String apiKey;
    protected static String PREF_APP_UUID;
    protected static String PREF_DEV_UUID;
	public static KeyzeeEnvironment ENV;
    public static boolean isEmulation;
	
	private static final String BLACKBERRY_MANUFACTURER = "RIM";
	
	
	/**
	 * Initializes the sdk parameters.
	 */
	protected static void init(final Context ctx,final String nApiKey,final KeyzeeEnvironment env){
		
		// The API key is set first because both identifier preference names hash it; a null key is
		// stored as an empty string.
		apiKey(nApiKey);
		ENV=env;
        // Prefixing with the environment gives each environment its own preference names, so
        // identifiers created in one environment are not reused in another.
        PREF_APP_UUID = ENV+"_PREF_APP_UUID";
        PREF_DEV_UUID = ENV+"_PREF_DEV_UUID";
        appUuid(ctx);
        deviceUuid(ctx);
        appVersion(ctx);
        sdkVersion(ctx);
        
        // True only when the device manufacturer equals the constant above.
        isEmulation = BLACKBERRY_MANUFACTURER.equals(Build.MANUFACTURER);
	}
	
	
    private static void apiKey(final String nApiKey) {
    	apiKey = nApiKey;
    	if( apiKey == null ){
    		apiKey = "";
    	}
	}
	
	/**
	 * Generates or retrieve the random UDID
	 * for the current app.
	 * @param ctx the context
	 * @return the app UUID
	 */
    private static String appUuid(final Context ctx) {
    	// Once cached in the static field, the value is kept for the life of the process, even if
    	// init runs again with another key or environment.
    	if( appUuid == null ){
    		
    		final String key = SecurityUtils.computeFileNameSHA512(apiKey + PREF_APP_UUID);
                    
    		appUuid = get(ctx,key);
        
			if (appUuid == null) {
				final SecureRandom random = new SecureRandom();
				// 64 random bits written in base 32 give at most 13 characters, since 32^12 = 2^60
				// is below 2^64; leading zero bits make it shorter.
				appUuid = new BigInteger(64, random).toString(32);
				put(ctx,key,appUuid);
			}

    	}
    	return appUuid;
    }
    
    /**
     * Identification Uuid for a device
     * used by the SDK
     * It generates a random UUID if OpenUuid algorithm failed.
     * @param ctx
     * @return
     */
    private static String deviceUuid(final Context ctx) {
        	if (  deviceUuid == null ) {
        		// When the manager has no value yet, sync lets it compute one from the context,
        		// and the value is read again.
        		deviceUuid = OpenUDID_manager.getOpenUDID();
        		if ( deviceUuid == null ) {
        			// get a value
        			OpenUDID_manager.sync(ctx);
        			
        			// check value.
        			deviceUuid = OpenUDID_manager.getOpenUDID();
        		}
        	}
        	
        	// The fallback runs when OpenUDID yields either null or an empty string.
        	if ( deviceUuid == null ||  deviceUuid.equals("") ) {
        		final String key = SecurityUtils.computeFileNameSHA512(apiKey + PREF_DEV_UUID);
        		
        		deviceUuid = get(ctx,key);
        		
    			if (deviceUuid == null) {
    				final SecureRandom random = new SecureRandom();
    				deviceUuid = new BigInteger(64, random).toString(32);
    				
    				put(ctx,key,deviceUuid);
    			}
        	}
        	
        	return 	deviceUuid;
    }
    
    
	private static String appVersion(final Context ctx) {
		if( appVersion == null ){
 
			try {
				appVersion = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				// application version is not updated. 
				appVersion = null;
			}
		}
    	return appVersion;
	}
	
	
	private static String sdkVersion(final Context ctx) {
		if( sdkVersion == null ){
			sdkVersion = "2.40";
		}
		return sdkVersion;
	}


	private static synchronized String get(final Context ctx, String key) {
		if (key == null || ctx == null ){
			return null;
		}else{
			// The key names both the preferences file and the entry inside it, so each identifier
			// lives in its own file.
			final SharedPreferences prefs = ctx.getSharedPreferences(key, Context.MODE_PRIVATE);
			return prefs.getString(key, null);
		}
	}

	
	private static synchronized boolean put(final Context ctx,String key, String value) {
		if (key == null || value == null || ctx == null) {
			return false;
		} else {
			final SharedPreferences prefs = ctx.getSharedPreferences(key, Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = prefs.edit();
			editor.putString(key, value);
			editor.commit();
		}
		
		return false;
	}

    public static String getAppVersion(){
        return appVersion;
    }

}
