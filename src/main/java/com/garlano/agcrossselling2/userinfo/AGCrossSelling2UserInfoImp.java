/*
 * Builds a map of string-valued device and app attributes to send as user settings. It also saves
 * such a map as JSON in the file named by AGCS2_USER_INFO_FILENAME and reports whether a freshly
 * built map differs from the saved one. getUserSettings reads package info, display, locale, time
 * zone and OS values through the shared context manager, then waits on an OpenUDIDFuture for a
 * device id. areThereAnyChangesToUserInfo rebuilds the map on every call and compares it with the
 * stored copy, so it returns false only after saveSettings was given an equal map.
 */
package com.garlano.agcrossselling2.userinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Pair;

import com.garlano.agcrossselling2.context.AGCrossSelling2ContextManager;
import com.garlano.agcrossselling2.openudid.OpenUDIDFuture;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Gson;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Keys;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Utils;
import com.garlano.agcrossselling2.utils.DeviceUtils;
import com.garlano.agcrossselling2.utils.FileUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

public class AGCrossSelling2UserInfoImp implements AGCrossSelling2UserInfo {

	@Override
	public AbstractMap<String, Object> getUserSettings() {

		HashMap<String, Object> attributesHashMap = new HashMap<String, Object>();

		// Each optional value is added only when non-null, so missing data leaves its key out of
		// the map.
		String appVersionT = getAppVersion();
		if(appVersionT != null)
			attributesHashMap.put(AGCrossSelling2Keys.ATTR_APP_VERSION_T, appVersionT);

		String appBuild = getAppBuild();
		if(appBuild != null)
			attributesHashMap.put(AGCrossSelling2Keys.ATTR_APP_BUILD, appBuild);

		String deviceModel = getDeviceModel();
		if(deviceModel != null)
			attributesHashMap.put(AGCrossSelling2Keys.ATTR_DEV_MODEL, deviceModel);

		String deviceDisplay = getDeviceDisplayAsString();
		if(deviceDisplay != null)
			attributesHashMap.put(AGCrossSelling2Keys.ATTR_DISPLAY, deviceDisplay);

		// Offset from UTC in seconds, as text; a zone two hours ahead gives "7200".
		String devUTCOffset = "" + getUTCOffset();
		if(devUTCOffset != null)
			attributesHashMap.put(AGCrossSelling2Keys.ATTR_UTC_OFFSET, devUTCOffset);

		String devCountryCode = getCountryCode();
		if(devCountryCode != null)
			attributesHashMap.put(AGCrossSelling2Keys.ATTR_COUNTRY_CODE, devCountryCode);

		String devLanguageCode = getLanguageCode();
		if(devLanguageCode != null)
			attributesHashMap.put(AGCrossSelling2Keys.ATTR_LANG_CODE, devLanguageCode);

		String devLocale = getLocaleAString();
		if(devLocale != null)
			attributesHashMap.put(AGCrossSelling2Keys.ATTR_LOCALE, devLocale);

		String deviceOSVer = getOSVersionAsText();
		if(deviceOSVer != null)
			attributesHashMap.put(AGCrossSelling2Keys.ATTR_OS_VERSION_T, deviceOSVer);

		int osVersion = getOSVersionAsInt();
		// put replaces the release string stored above under the same key, so the map ends with
		// the numeric SDK level, e.g. "30".
		attributesHashMap.put(AGCrossSelling2Keys.ATTR_OS_VERSION_T, String.valueOf(osVersion));


		// Defaults to "0" and becomes "1" only when the future returns an id; on interruption or
		// execution failure the map has no UDID and keeps "0".
		attributesHashMap.put(AGCrossSelling2Keys.ATTR_YN_OPUDID, "0");
		
		
		OpenUDIDFuture udidFuture = new OpenUDIDFuture(AGCrossSelling2ContextManager.getSingletonObject().getCurrentContext());
		try {
			// get blocks the calling thread until the future completes.
			String UDID = udidFuture.get();
            attributesHashMap.put(AGCrossSelling2Keys.ATTR_UDID, UDID);
            attributesHashMap.put(AGCrossSelling2Keys.ATTR_YN_OPUDID, "1");
		} catch (InterruptedException e) {
			
		} catch (ExecutionException e) {
			
		}
		
		return attributesHashMap;
	}

	private int getOSVersionAsInt() {
	    return Build.VERSION.SDK_INT;
	}

	private String getOSVersionAsText() {
		return Build.VERSION.RELEASE;
	}

	@Override
	public void saveSettings(AbstractMap<String, Object> settingsToBeSaved) {
		// Overwrites the whole file with the JSON form of the given map.
		FileUtils.saveStringToFileWithName(AGCrossSelling2Gson.getSingleton().toJson(settingsToBeSaved), AGCrossSelling2Utils.AGCS2_USER_INFO_FILENAME);
	}

	@Override
	public AbstractMap<String, Object> getStoredAttributes() {

		// Stays null when no file could be loaded, which makes areThereAnyChangesToUserInfo report
		// a change.
		AbstractMap<String, Object> storedAttributes = null;

		String localUserInfoSettings = FileUtils.loadStringFromFileWithName(AGCrossSelling2Utils.AGCS2_USER_INFO_FILENAME);
		if(localUserInfoSettings != null)
			storedAttributes = AGCrossSelling2Gson.getSingleton().fromJson(localUserInfoSettings, HashMap.class);

		return storedAttributes;
	}

	private String getAppVersion() {
		return getAppPackageInfo().versionName;
	}

	private String getAppBuild() {
		return Integer.toString(getAppPackageInfo().versionCode);
	}

	private String getDeviceModel() {
		return DeviceUtils.getDeviceName();
	}

	private String getDeviceDisplayAsString() {
		// Inch size is floored, then joined with the two dimension values; a 5.5 inch screen with
		// a pair (1080, 1920) gives "5.1080.1920".
		int displayInInches = (int) Math.floor(DeviceUtils.getDeviceDisplayInches(getCurrentContext()));
		Pair<Number, Number> dimensions = DeviceUtils.getDeviceDisplaySize(getCurrentContext());

		return displayInInches + "." + dimensions.first + "." + dimensions.second;
	}

	private int getUTCOffset() {
		TimeZone tz = TimeZone.getDefault() ;
		Date now = new Date() ;
		// getOffset returns milliseconds for the current instant, daylight saving included;
		// -18000000 ms becomes -18000.
		return tz.getOffset(now.getTime()) / 1000 ;
	}

	private String getCountryCode() {
		return Locale.getDefault().getCountry();
	}

	private String getLanguageCode() {
		return Locale.getDefault().getLanguage();
	}

	private String getLocaleAString() {
		// Locale.toString joins language and country, e.g. "en_US".
		return Locale.getDefault().toString();
	}

	private Number isUsingOpenUDID() {
		return 1;
	}

	private WifiInfo getWifiInfoFromContext() {
		return ((WifiManager) getCurrentContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
	}

	private String getMacAddress() {
		return getWifiInfoFromContext().getMacAddress();
	}

	/**
	 * Hex digest built byte by byte. Integer.toHexString adds no leading zero, so a byte of 0x0A
	 * contributes just "a". Returns "" if MD5 is unavailable.
	 */
	private String md5(String s) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset.
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++)
				hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {

		}
		return "";
	}

	private String getUniqueUniversalDeviceIdentifier() {
		return md5(getMacAddress());
	}

	/**
	 * Returns null when the package manager cannot find this app's own package name.
	 */
	private PackageInfo getAppPackageInfo() {
	    PackageInfo pInfo = null;

        try {
            pInfo = getCurrentContext().getPackageManager().getPackageInfo(getCurrentContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        return pInfo;
	}

	private Context getCurrentContext() {
		return AGCrossSelling2ContextManager.getSingletonObject().getCurrentContext();
	}

	@Override
	public boolean areThereAnyChangesToUserInfo() {

		AbstractMap<String, Object> localStoredAttributes = getStoredAttributes();

		// Map equality compares every entry. Values built here are Strings, which is also how Gson
		// reads JSON strings back, so an unchanged device compares equal.
		return !getUserSettings().equals(localStoredAttributes);
	}

	/**
	 * Has no effect; saved user info is left on disk.
	 */
	public void reset() {

	}
}
