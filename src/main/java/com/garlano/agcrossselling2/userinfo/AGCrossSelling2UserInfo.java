package com.garlano.agcrossselling2.userinfo;

import java.util.AbstractMap;

/**
 * Device, app and locale attributes sent with the pings, and the last set sent.
 */
public interface AGCrossSelling2UserInfo {
	AbstractMap<String, Object> getUserSettings();

	void saveSettings(AbstractMap<String, Object> settingsToBeSaved);

	AbstractMap<String, Object> getStoredAttributes();

	boolean areThereAnyChangesToUserInfo();
}
