/*
 * Keeps the client's saved cross-selling state: a server-assigned IDID, a push token, an open UDID
 * and the list of reached goals, all stored as one JSON map in the file named by
 * AGCS2_STATE_FILENAME. The constructor loads that file. setPushToken, setOpenUDID and
 * markGoalAsReached each write the whole map back through save, so memory and file stay in step.
 * receivedServerResponse takes in a server reply, stores any new IDID and returns which follow-up
 * ping the caller should send. attributesFromUserSettings adds IDID and token to an outgoing
 * settings map.
 */
package com.garlano.agcrossselling2.state;

import com.garlano.agcrossselling2.attributesmatrix.AGCrossSelling2AttributesMatrix;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Gson;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Keys;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Utils;
import com.garlano.agcrossselling2.utils.FileUtils;
import com.garlano.agcrossselling2.utils.GSONUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

public class AGCrossSelling2State {

	/**
	 * Stays null until a server reply or the saved file supplies a value;
	 * areServerProvidedAttributesDefined tests exactly this.
	 */
	private Long IDID;
	private String token;
	private ArrayList<String> goalsReached;
	
	private String openUDID;
	
	private AGCrossSelling2AttributesMatrix attributesMatrix;
	
	public AGCrossSelling2State(AGCrossSelling2AttributesMatrix matrix) {
		
		IDID = null;
		
		this.goalsReached = new ArrayList<String>();
        this.token = null;

        this.openUDID = null;
		
		attributesMatrix = matrix;

		// load runs after the defaults above are set, so values from the file replace them and
		// absent keys leave them null or empty.
		load();
	}
	
	public AGCrossSelling2AttributesMatrix getAttributesMatrix() {
		return attributesMatrix;
	}
	
	/**
	 * Writes into the caller's map and returns that same map; a missing IDID is sent as an empty
	 * string rather than left out.
	 */
	public AbstractMap<String, Object> attributesFromUserSettings(AbstractMap<String, Object> userSettings) {
		
		if(IDID != null)
			userSettings.put(AGCrossSelling2Keys.ATTR_IDID,IDID);
		else
			userSettings.put(AGCrossSelling2Keys.ATTR_IDID,"");
		
        AGCrossSelling2Utils.putObjectInMapSafely(userSettings, AGCrossSelling2Keys.ATTR_TOKEN, token);

		return userSettings;
	}
	
	public boolean areServerProvidedAttributesDefined() {
		return IDID != null;
	}

	/**
	 * The token check runs after the attribute check and can override its result: a reply with an
	 * IDID gives SendSessionPing, but if it also carries a null or different token while a token
	 * is held locally, the result becomes SendTokenPing. For example, local token "a" with reply
	 * token "b" gives SendTokenPing, while a null local token leaves the earlier result. The
	 * reply's token is never stored here.
	 */
	public AGCrossSelling2ActionToResponse receivedServerResponse(HashMap<String, Object> serverResponse) {

		AGCrossSelling2ActionToResponse ret = AGCrossSelling2ActionToResponse.AGCrossSelling2ActionToResponseNothing;
		
		if (areServerProvidedAttributesPresentInResponse(serverResponse)) {
			updateServerProvidedAttributesFromResponse(serverResponse);

			save();

			ret = AGCrossSelling2ActionToResponse.AGCrossSelling2ActionToResponseSendSessionPing;
		}

		if(isTokenPresentInResponse(serverResponse)) {
			if(isTokenNullInResponse(serverResponse)) {
				if(token != null) {
					ret = AGCrossSelling2ActionToResponse.AGCrossSelling2ActionToResponseSendTokenPing;
				}
			}
			else if(isTokenInReponseDifferentThanCurrent(serverResponse)) {
				if(token != null) {
					ret = AGCrossSelling2ActionToResponse.AGCrossSelling2ActionToResponseSendTokenPing;
				}
			}
		}

		return ret;
	}

	boolean isTokenPresentInResponse(HashMap<String, Object> serverResponse) {
		return serverResponse.containsKey(AGCrossSelling2Keys.ATTR_TOKEN);
	}

	boolean isTokenNullInResponse(HashMap<String, Object> serverResponse) {
		return serverResponse.containsKey(AGCrossSelling2Keys.ATTR_TOKEN) && serverResponse.get(AGCrossSelling2Keys.ATTR_TOKEN) == null;
	}

	boolean isTokenInReponseDifferentThanCurrent(HashMap<String, Object> serverResponse) {
		// Casts the reply's value to String, so a non-String token raises ClassCastException.
		return !((String)serverResponse.get(AGCrossSelling2Keys.ATTR_TOKEN)).equals(token);
	}
	
	private boolean areServerProvidedAttributesPresentInResponse(HashMap<String, Object> serverResponse) {
		// Any one of the three keys selects the update path, though only IDID is copied. A reply
		// with just DEV_MODEL therefore still causes a save and a SendSessionPing.
		return serverResponse.containsKey(AGCrossSelling2Keys.ATTR_IDID) || serverResponse.containsKey(AGCrossSelling2Keys.ATTR_DEV_MODEL) || serverResponse.containsKey(AGCrossSelling2Keys.ATTR_DEV_TYPE);
	}
	
	private void updateServerProvidedAttributesFromResponse(HashMap<String, Object> serverResponse) {
		if (serverResponse.containsKey(AGCrossSelling2Keys.ATTR_IDID)) {
			Long updateIDID = GSONUtils.getLongFromMap(serverResponse, AGCrossSelling2Keys.ATTR_IDID);
			IDID = updateIDID;
		}
	}
	
	private boolean isMatrixUpdatedDefinitionPresentInServerResponse(HashMap<String, Object> serverResponse) {
		return serverResponse.containsKey(AGCrossSelling2Keys.ATTR_MATRIX);
	}

	private void load() {
		String loadedInfoSettingsString = FileUtils.loadStringFromFileWithName(AGCrossSelling2Utils.AGCS2_STATE_FILENAME);
		if(loadedInfoSettingsString != null) {
			HashMap<String, Object> savedSettings = AGCrossSelling2Gson.getSingleton().fromJson(loadedInfoSettingsString, HashMap.class);

			// Reuses the reply parser, so the saved IDID is converted the same way as one from the
			// server.
			updateServerProvidedAttributesFromResponse(savedSettings);

			if(savedSettings.containsKey(AGCrossSelling2Keys.AUX_ATTR_REACHED_GOALS)) {
				// Replaces the empty list made in the constructor with the list read from the
				// file.
				goalsReached = (ArrayList<String>) savedSettings.get(AGCrossSelling2Keys.AUX_ATTR_REACHED_GOALS);
			}

			if(savedSettings.containsKey(AGCrossSelling2Keys.ATTR_TOKEN)) {
                token = (String) savedSettings.get(AGCrossSelling2Keys.ATTR_TOKEN);
            }
			
			if (savedSettings.containsKey(AGCrossSelling2Keys.ATTR_UDID)) {
				openUDID = (String) savedSettings.get(AGCrossSelling2Keys.ATTR_UDID);
			}
		}
	}

	private void save() {
		HashMap<String, Object> settingsToSave = new HashMap<String, Object>();

		// IDID is written even when null, unlike token and UDID below.
		settingsToSave.put(AGCrossSelling2Keys.ATTR_IDID, IDID);
        settingsToSave.put(AGCrossSelling2Keys.ATTR_DEV_MODEL, AGCrossSelling2Keys.ATTR_DEV_MODEL);

        settingsToSave.put(AGCrossSelling2Keys.AUX_ATTR_REACHED_GOALS, goalsReached);

        // Token and UDID are written only when set, so a later load finds no key and leaves them
        // null.
        if(token != null)
            settingsToSave.put(AGCrossSelling2Keys.ATTR_TOKEN, token);
		
		if (openUDID != null)
			settingsToSave.put(AGCrossSelling2Keys.ATTR_UDID, openUDID);

		String settingsToSaveString = AGCrossSelling2Gson.getSingleton().toJson(settingsToSave);

		FileUtils.saveStringToFileWithName(settingsToSaveString, AGCrossSelling2Utils.AGCS2_STATE_FILENAME);
	}

	/**
	 * Clears only IDID and the file; token, openUDID and goals stay in memory, and the next save
	 * writes them back.
	 */
	public void reset() {

		IDID = null;
		
		FileUtils.deleteFileWithName(AGCrossSelling2Utils.AGCS2_STATE_FILENAME);

	}

	/* Goals */

	public boolean wasGoalAlreadyReached(String goalID) {
		for(String reachedGoal : goalsReached) {
			// Null-aware comparison, so a stored null goal matches a null goalID.
			if(reachedGoal == null ? goalID == null : reachedGoal.equals(goalID))
				return true;
		}

		return false;
	}

	public void markGoalAsReached(String goalID) {
		// No duplicate check: marking the same goal twice stores it twice.
		goalsReached.add(goalID);
		save();
	}
	
	public String getPushToken() {
		return token;
	}
	
	public void setPushToken(String pushToken) {
		this.token = pushToken;
		save();
	}
	
	public void setOpenUDID(String openUDID) {
		this.openUDID = openUDID;
		save();
	}
	
	public String getOpenUDID() {
		return openUDID;
	}

}
