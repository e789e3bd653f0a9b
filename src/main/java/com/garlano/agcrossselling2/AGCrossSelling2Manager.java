/*
 * Chooses and sends the SDK's pings, and reacts to what comes back. sendPing merges the stored
 * user settings with the app id, ost, SDK version, matrix id and an optional extra pair. It hands
 * the attributes matrix's ping to the server bridge. Answers return through
 * receivedResponseFromServer, which updates the matrix, lets the state choose a follow-up ping and
 * runs any in-app message. Push tokens arrive later through receivedPushToken. Every collaborator
 * comes from the dependency registry, so all of them must be registered before construction. The
 * setters must run before start(), because sendPing and start() read their values.
 */
package com.garlano.agcrossselling2;

import com.garlano.agcrossselling2.action.AGCrossSelling2Action;
import com.garlano.agcrossselling2.action.AGCrossSelling2ActionDelegate;
import com.garlano.agcrossselling2.action.AGCrossSelling2ActionManagerImp;
import com.garlano.agcrossselling2.attributesmatrix.AGCrossSelling2AttributesMatrix;
import com.garlano.agcrossselling2.depedencylookup.AGCrossSelling2DependencyRegistry;
import com.garlano.agcrossselling2.gcm.AGCrossSelling2GCMManagerImp;
import com.garlano.agcrossselling2.ping.AGCrossSelling2PingImp;
import com.garlano.agcrossselling2.ping.AGCrossSelling2PingType;
import com.garlano.agcrossselling2.server.AGCrossSelling2ServerBridge;
import com.garlano.agcrossselling2.server.AGCrossSelling2ServerBridgeDelegate;
import com.garlano.agcrossselling2.state.AGCrossSelling2ActionToResponse;
import com.garlano.agcrossselling2.state.AGCrossSelling2State;
import com.garlano.agcrossselling2.userinfo.AGCrossSelling2UserInfo;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Keys;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Logger;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Utils;

import java.util.AbstractMap;
import java.util.HashMap;

/**
 * Decides which ping to send and when, and acts on the server's answers: the server-assigned id,
 * the attributes matrix, the push token check and in-app messages. Runs on the AGCS2 thread.
 */
public class AGCrossSelling2Manager implements AGCrossSelling2ActionDelegate, AGCrossSelling2ServerBridgeDelegate,
				AGCrossSelling2GCMManagerImp.Delegate {

	/**
	 * Filled from the registry in the constructor. A key registered with another type fails the
	 * cast. A missing server bridge is null, so setDelegate throws a NullPointerException.
	 */
	private final AGCrossSelling2UserInfo userInfo;
	private final AGCrossSelling2State state;
	private final AGCrossSelling2AttributesMatrix attributesMatrix;
	private final AGCrossSelling2ServerBridge serverBridge;
	private final AGCrossSelling2ActionManagerImp actionManager;
	private final AGCrossSelling2GCMManagerImp gcmManager;

	/**
	 * Boxed so that null means "not set": putObjectInMapSafely then leaves ost out of the
	 * attributes. appId is primitive, so it is always sent and is 0 if never set.
	 */
	private Long ost;
	private long appId;
	private String GCMSenderId;
	/**
	 * Read only in start(), so changing it afterwards takes effect at the next start() call.
	 */
	private boolean shouldRegisterForPushNotifications;

	public AGCrossSelling2Manager() {
		userInfo = (AGCrossSelling2UserInfo) AGCrossSelling2DependencyRegistry.get(AGCrossSelling2DependencyRegistry.AGCS2_DEP_USER_INFO);
		state = (AGCrossSelling2State) AGCrossSelling2DependencyRegistry.get(AGCrossSelling2DependencyRegistry.AGCS2_DEP_STATE);
		attributesMatrix = (AGCrossSelling2AttributesMatrix) AGCrossSelling2DependencyRegistry.get(AGCrossSelling2DependencyRegistry.AGCS2_ATTRIBUTES_MATRIX);
		serverBridge = (AGCrossSelling2ServerBridge) AGCrossSelling2DependencyRegistry.get(AGCrossSelling2DependencyRegistry.AGCS2_SERVER_BRIDGE);
		actionManager = (AGCrossSelling2ActionManagerImp) AGCrossSelling2DependencyRegistry.get(AGCrossSelling2DependencyRegistry.AGCS2_ACTION_MANAGER);
		gcmManager = (AGCrossSelling2GCMManagerImp) AGCrossSelling2DependencyRegistry.get(AGCrossSelling2DependencyRegistry.AGCS2_GCM_MANAGER);
		serverBridge.setDelegate(this);
	}

	public void setOst(Long ost) {
		this.ost = ost;
	}

	public void setAppId(long appId) {
		this.appId = appId;
	}

	public void setGCMSenderId(String GCMSenderId) {
		this.GCMSenderId = GCMSenderId;
	}

	public void setShouldRegisterForPushNotifications(boolean shouldRegisterForPushNotifications) {
		this.shouldRegisterForPushNotifications = shouldRegisterForPushNotifications;
	}

	/**
	 * Initial ping while the server has given no id yet, Update ping when the device or app
	 * attributes changed since the last one sent, Session ping otherwise.
	 */
	public void start() {
		// A missing server id takes precedence over changed attributes, so a fresh install sends
		// Initial even if its settings differ from those saved.
		if (!state.areServerProvidedAttributesDefined())
			sendPing(AGCrossSelling2PingType.AGCrossSelling2PingInitial, null, null);
		else if (userInfo.areThereAnyChangesToUserInfo())
			sendPing(AGCrossSelling2PingType.AGCrossSelling2PingUpdate, null, null);
		else
			sendPing(AGCrossSelling2PingType.AGCrossSelling2PingSession, null, null);

		// Registration finishes on another thread; the token comes back later through
		// receivedPushToken on the SDK's queue.
		if (shouldRegisterForPushNotifications && GCMSenderId != null && !GCMSenderId.isEmpty())
			gcmManager.registerForPushNotifications(GCMSenderId, this);
	}

	public void hintSession() {
		sendPing(AGCrossSelling2PingType.AGCrossSelling2PingSession, null, null);
	}

	/**
	 * Each goal is reported once per install.
	 */
	public void reachedGoal(String goalID) {
		// The goal is marked before the ping is sent, so a repeated call with the same id sends
		// nothing.
		if (!state.wasGoalAlreadyReached(goalID)) {
			state.markGoalAsReached(goalID);
			sendPing(AGCrossSelling2PingType.AGCrossSelling2PingGoal, AGCrossSelling2Keys.ATTR_GOAL_ID, goalID);
		}
	}

	public String getPushToken() {
		return state.getPushToken();
	}

	public String getOpenUDID() {
		return state.getOpenUDID();
	}

	private void sendPing(AGCrossSelling2PingType pingType, String extraKey, Object extraValue) {
		AbstractMap<String, Object> userSettings = userInfo.getUserSettings();
		// A udid present in the settings and different from the stored one replaces it. A missing
		// udid leaves the stored id alone.
		Object openUDID = userSettings.get(AGCrossSelling2Keys.ATTR_UDID);
		if (openUDID != null && !openUDID.equals(state.getOpenUDID()))
			state.setOpenUDID((String) openUDID);

		// A copy is passed so that userSettings, which is saved below as the reference for change
		// checks, stays apart from whatever the state does with the map.
		AbstractMap<String, Object> attributes = state.attributesFromUserSettings(new HashMap<String, Object>(userSettings));
		attributes.put(AGCrossSelling2Keys.ATTR_APP_ID, appId);
		// For example, with ost null and no matrix identifier, the ping carries app_id and
		// sdk_version, but no ost or mx.
		AGCrossSelling2Utils.putObjectInMapSafely(attributes, AGCrossSelling2Keys.ATTR_OST, ost);
		attributes.put(AGCrossSelling2Keys.ATTR_SDK_VERSION, AGCrossSelling2.AGCS2_VERSION_INT);
		if (attributesMatrix.getIdentifier() != null)
			attributes.put(AGCrossSelling2Keys.ATTR_MATRIX, attributesMatrix.getIdentifier().longValue());
		// Only tracking and goal pings pass an extra pair. A null button identifier leaves
		// button_id out, because only a non-null value is put.
		AGCrossSelling2Utils.putObjectInMapSafely(attributes, extraKey, extraValue);

		AGCrossSelling2Logger.log("Sending " + pingType);
		serverBridge.sendPing(AGCrossSelling2PingImp.pingFromTypeWithAttributesusingAttributesMatrix(pingType, attributes, attributesMatrix));

		// The settings just sent become the reference for the next change check
		if (pingType == AGCrossSelling2PingType.AGCrossSelling2PingInitial || pingType == AGCrossSelling2PingType.AGCrossSelling2PingUpdate)
			userInfo.saveSettings(userSettings);
	}

	// AGCrossSelling2ServerBridgeDelegate

	@Override
	public void receivedResponseFromServer(HashMap<String, Object> serverResponse) {
		if (serverResponse == null)
			return;
		// The matrix is updated first, so a follow-up ping sent below already uses the new matrix.
		if (serverResponse.containsKey(AGCrossSelling2Keys.ATTR_MATRIX))
			attributesMatrix.updateWithMapForGivenMXKey(serverResponse, AGCrossSelling2Keys.ATTR_MATRIX);

		// The server repeats the id in its answers; only the answer that first gives it opens the
		// session.
		boolean hadServerProvidedAttributes = state.areServerProvidedAttributesDefined();
		// The flag is read before this call so that it reflects the state as it was before this
		// answer was processed.
		AGCrossSelling2ActionToResponse actionToResponse = state.receivedServerResponse(serverResponse);
		// A token ping requested by the state is sent whether or not an id existed before.
		if (actionToResponse == AGCrossSelling2ActionToResponse.AGCrossSelling2ActionToResponseSendSessionPing && !hadServerProvidedAttributes)
			sendPing(AGCrossSelling2PingType.AGCrossSelling2PingSession, null, null);
		else if (actionToResponse == AGCrossSelling2ActionToResponse.AGCrossSelling2ActionToResponseSendTokenPing)
			sendPing(AGCrossSelling2PingType.AGCrossSelling2PingToken, null, null);

		// Only a map value runs an in-app message; a missing iam or one of another type is
		// ignored.
		Object inAppMessage = serverResponse.get(AGCrossSelling2Keys.ATTR_IAM);
		if (inAppMessage instanceof AbstractMap)
			actionManager.executeActionWithSettings((AbstractMap<String, Object>) inAppMessage);
	}

	// AGCrossSelling2ActionDelegate

	@Override
	public void actionfinishedWithButtonIdentifier(AGCrossSelling2Action action, String identifier) {
		sendPing(AGCrossSelling2PingType.AGCrossSelling2PingTracking, AGCrossSelling2Keys.ATTR_BUTTON_ID, identifier);
	}

	// AGCrossSelling2GCMManagerImp.Delegate

	@Override
	public void receivedPushToken(String token) {
		// A null token or one equal to the stored token does nothing. A new token is always
		// stored, but it is pinged only once the server id exists.
		if (token != null && !token.equals(state.getPushToken())) {
			state.setPushToken(token);
			if (state.areServerProvidedAttributesDefined())
				sendPing(AGCrossSelling2PingType.AGCrossSelling2PingToken, null, null);
		}
	}
}
