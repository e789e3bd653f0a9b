package com.garlano.agcrossselling2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.garlano.agcrossselling2.action.AGCrossSelling2ActionManagerImp;
import com.garlano.agcrossselling2.action.AGCrossSelling2DialogDisplayerImp;
import com.garlano.agcrossselling2.action.AGCrossSelling2URLProcessorImp;
import com.garlano.agcrossselling2.attributesmatrix.AGCrossSelling2AttributesMatrixImp;
import com.garlano.agcrossselling2.context.AGCrossSelling2ContextManager;
import com.garlano.agcrossselling2.depedencylookup.AGCrossSelling2DependencyRegistry;
import com.garlano.agcrossselling2.developerinfo.AGCrossSelling2DeveloperInfo;
import com.garlano.agcrossselling2.exception.AGCrossselling2PermissionNotGrantedException;
import com.garlano.agcrossselling2.exception.AGCrossselling2ReceiverNotRegisteredException;
import com.garlano.agcrossselling2.exception.AGCrossselling2ServiceNotRegisteredException;
import com.garlano.agcrossselling2.gcm.AGCrossSelling2GCMManagerImp;
import com.garlano.agcrossselling2.openudid.OpenUDID_service;
import com.garlano.agcrossselling2.server.AGCrossSelling2RemoteConnectionImp;
import com.garlano.agcrossselling2.server.AGCrossSelling2ServerBridge;
import com.garlano.agcrossselling2.state.AGCrossSelling2State;
import com.garlano.agcrossselling2.userinfo.AGCrossSelling2UserInfoImp;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Logger;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Utils;

/**
 * Entry point of the AGCrossSelling2 SDK.
 * All work is posted to an internal handler thread.
 */
public class AGCrossSelling2 {

	/**********************************************************************************************/
	/************************************* PUBLIC CONSTANTS ****************************************/
	/**********************************************************************************************/
	
	/**
	 * Official distribution stores available
	 *
	 */
	public enum AGCrossSelling2Store {
		/**
		 * Official Google Play Store
		 */
		AGCS2_GOOGLE_STORE(21),
		/**
		 * Official Amazon App Store
		 */
		AGCS2_AMAZON_STORE(22),
		/**
		 * Official Samsung Store
		 */
		AGCS2_SAMSUNG_STORE(23);
		
		private int value;
		private AGCrossSelling2Store(int value) {
			this.value = value;
		}
		
		/**
		 * @return the numeric store id
		 */
		public final Long getValue() {
			// The id is widened to Long for manager.setOst. For example, AGCS2_GOOGLE_STORE gives
			// 21L.
			return (long) value;
		}
	}
	
	/**
	 * AGCS2_VERSION_TEXT is the short string version of the current AGCrossSelling2's Android SDK. 
	 */
	public static final String AGCS2_VERSION_TEXT = "5.0.1";
	
	/**
	 * AGCS2_VERSION_INT is the full version of the current AGCrossSelling2's Android SDK for internal management
	 */
	public static final int AGCS2_VERSION_INT = 1050001;
	
	/**********************************************************************************************/
	/************************************* PUBLIC VARIABLES ****************************************/
	/**********************************************************************************************/
	
	/**
	 * Debug flag
	 */
	public static boolean AGCS2_DEBUG = false;
	
	/**********************************************************************************************/
	/************************************* PRIVATE VARIABLES ***************************************/
	/**********************************************************************************************/
	// AGCrossSelling2 Manager singleton
	private static AGCrossSelling2Manager manager = null;
	// Looper used in all the handlers in the SDK
	private static Looper agcsLooper = null;
	// Informs if the manifest has been already read once or not for the sanity check on the presence of the required elements in the manifest
	private static boolean manifestAlreadyChecked = false;
	// Last known device orientation, used to fire the event only during a change
	private static int deviceOrientation;
	
	/**
	 * Set a Handler Looper to be used for internal asynchronous calls
	 * @param aLooper
	 */
	public static void setAgcsLooper(Looper aLooper) {
		// start() sets this from its own HandlerThread before posting anything; a looper set here
		// is used by every later post.
		agcsLooper = aLooper;
	}
	
	/**********************************************************************************************/
	/************************************* PUBLIC METHODS ******************************************/
	/**********************************************************************************************/	
	/**
	 * Start using AGCrossSelling2.
	 * Checks the manifest once, then creates the manager on first call or restarts it afterwards.
	 * @param appKeyLong Your AGCrossSelling2 app key
	 * @param shouldRegisterForPushNotifications if you want to use the Push Service
	 * @param store The App Store from which your App has been downloaded
	 * @param context Context of the top Activity in the stack
	 * @param GCMSenderID GCM sender id if you want to use the AGCrossSelling2 Push Service
	 */
	public static void start(final long appKeyLong,final boolean shouldRegisterForPushNotifications, final AGCrossSelling2Store store, final Context context, final String GCMSenderID) {
		if (!manifestAlreadyChecked) {
			try {
				checkManifest(context, shouldRegisterForPushNotifications);
			} catch (Exception e) {
				Log.e("AGCrossselling2", "Manifest verification failed. " + e.getMessage());
				e.printStackTrace();
				// Any failure in the manifest check ends the whole app process, not only the SDK.
				// The return only runs if the process is still alive after the kill call.
				android.os.Process.killProcess(android.os.Process.myPid());
				return;
			}
			// The flag is set only after a check passes, so a failed check is never remembered.
			// Once set, later start() calls skip the check entirely.
			manifestAlreadyChecked = true;
		}
		// The orientation is re-read on every start() from the given context.
		// onConfigurationChanged compares against this value, so only a real change is broadcast.
		deviceOrientation = context.getResources().getConfiguration().orientation;
		
		AGCrossSelling2ContextManager.getSingletonObject().setContext(context);
		// manager is assigned inside the runnable posted below, on the AGCS2 thread, not here.
		// agcsLooper is set just below, so a later start() queues only manager.start() behind that runnable.
		if (agcsLooper == null) {
			HandlerThread thread = new HandlerThread("AGCS2");
			thread.start();
			// Every post goes through a Handler built on agcsLooper, so the looper has to be set
			// before the first post below.
			setAgcsLooper(thread.getLooper());
			AGCrossSelling2.postSafeRunnableInAGCS2Queue(new Runnable() {
				public void run() {
					// The setters run before manager.start() so that start sees the store id, app
					// key, sender id and push flag.
					manager = setupDependenciesAndCreateManager();
					manager.setOst(store.getValue());
					manager.setAppId(appKeyLong);
					manager.setGCMSenderId(GCMSenderID);
					manager.setShouldRegisterForPushNotifications(shouldRegisterForPushNotifications);
					manager.start();
				}
			});
		} else {
			AGCrossSelling2.postSafeRunnableInAGCS2Queue(new Runnable() {
				public void run() {
					manager.start();
				}
			});
		}
	}
	
	/**
	 * Call this method from the onConfigurationChanged of your activity;
	 * broadcasts an event when the device orientation changes.
	 * @param newConfig
	 * 
	 */
	public static void onConfigurationChanged(final Configuration newConfig) {
		// No broadcast is sent when the orientation is unchanged. The stored value is updated on
		// the caller's thread before posting, so a repeated call with the same orientation sends
		// nothing.
		if (deviceOrientation != newConfig.orientation) {
			deviceOrientation = newConfig.orientation;
			// The broadcast is sent from the AGCS2 thread, using the context stored by the latest
			// start().
			AGCrossSelling2.postSafeRunnableInAGCS2Queue(new Runnable() {
				@SuppressWarnings("synthetic-access")
				public void run() {
					// Forwards an event to receivers
					LocalBroadcastManager.getInstance(AGCrossSelling2ContextManager.getSingletonObject().getCurrentContext()).sendBroadcast(new Intent(AGCrossSelling2Utils.AGCS2_ORIENTATION_CHANGED_INTENT_ACTION_NAME));
				}
			});
		}
	}
	
	/**********************************************************************************************/
	/****************************** PRIVATE METHODS - Start ****************************************/
	/**********************************************************************************************/
	/**
	 * Sanity check on the presence of the required elements in the manifest
	 * @param context
	 * @param registerForPushNotification
	 * @throws AGCrossselling2PermissionNotGrantedException
	 * @throws AGCrossselling2ServiceNotRegisteredException
	 * @throws AGCrossselling2ReceiverNotRegisteredException
	 */
	private static void checkManifest(Context context,
					boolean registerForPushNotification) throws AGCrossselling2PermissionNotGrantedException,
														AGCrossselling2ServiceNotRegisteredException,
														AGCrossselling2ReceiverNotRegisteredException {
		// GCM Push
		if (registerForPushNotification) {
			// The two push permissions are required only when push registration is requested.
			// INTERNET, WAKE_LOCK, the OpenUDID service and the C2DM receiver are always required.
			requirePermission(context, getC2dmPackagePermissionName(context));
			requirePermission(context, "com.google.android.c2dm.permission.RECEIVE");
		}
		// Networking
		requirePermission(context, "android.permission.INTERNET");
		requirePermission(context, "android.permission.WAKE_LOCK");
		// Required for OpenUDID
		requireService(context, OpenUDID_service.class);
		// Required to handle push
		requireReceiver(context, "com.google.android.c2dm.intent.RECEIVE");
	}
	
	/**
	 * Requires the service to be registered or throws.
	 * @param context
	 * @param serviceClass
	 * @throws AGCrossselling2ServiceNotRegisteredException
	 */
	private static void requireService(Context context, Class serviceClass)
					throws AGCrossselling2ServiceNotRegisteredException {
		if (!isServiceAvailable(context, serviceClass)) {
			throw new AGCrossselling2ServiceNotRegisteredException(serviceClass.getName());
		}
	}
	
	/**
	 * Checks if service is available or not
	 * @param context
	 * @param serviceClass
	 * @return
	 */
	private static boolean isServiceAvailable(Context context, Class serviceClass) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(context, serviceClass);
		// The intent names the service class explicitly, so it resolves only if the manifest
		// declares that class as a service.
		return packageManager.queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	}
	
	/**
	 * Checks if receiver is available or not
	 * @param context
	 * @param intentAction
	 * @return
	 */
	private static boolean isReceiverAvailable(Context context, String intentAction) {
		final PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent(intentAction);
		// The intent is limited to this app's package, so only a receiver declared in its own
		// manifest makes the result true.
		intent.setPackage(context.getPackageName());
		return packageManager.queryBroadcastReceivers(intent, 0).size() > 0;
	}
	
	/**
	 * Requires a receiver for the given action or throws.
	 * @param context
	 * @param intentAction
	 * @throws AGCrossselling2ReceiverNotRegisteredException
	 */
	private static void requireReceiver(Context context, String intentAction)
					throws AGCrossselling2ReceiverNotRegisteredException {
		if (!isReceiverAvailable(context, intentAction)) {
			throw new AGCrossselling2ReceiverNotRegisteredException(intentAction);
		}
	}
	
	/**
	 * Checks if permission is requested in the package's manifest
	 * @param context
	 * @param permissionName
	 * @return
	 */
	private static boolean checkPermission(Context context, String permissionName) {
		boolean hasPermission = false;
		PackageInfo info;
		try {
			// This checks the manifest's requested list, not whether the permission has been
			// granted at run time.
			info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
			// requestedPermissions is null when the manifest requests no permissions; the result
			// then stays false.
			if (info.requestedPermissions != null) {
				for (String permission : info.requestedPermissions) {
					if (permission.equals(permissionName)) {
						hasPermission = true;
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hasPermission;
	}
	
	/**
	 * Gets the requested permission from manifest file or throws.
	 * @param context
	 * @param permissionName
	 * @throws AGCrossselling2PermissionNotGrantedException
	 */
	private static void requirePermission(Context context, String permissionName)
					throws AGCrossselling2PermissionNotGrantedException {
		if (!checkPermission(context, permissionName)) {
			throw new AGCrossselling2PermissionNotGrantedException(permissionName);
		}
	}
	
	/**
	 * Returns C2DM Message Package Permission Name
	 * @param context
	 * @return
	 */
	private static String getC2dmPackagePermissionName(Context context) {
		// The name is built from the app's package. For example, package "com.example.app" gives
		// "com.example.app.permission.C2D_MESSAGE".
		return context.getPackageName() + ".permission.C2D_MESSAGE";
	}
	
	/**
	 * Load dependencies into DependencyRegistry and returns AGCrossSelling2Manager element
	 * @return
	 */
	private static AGCrossSelling2Manager setupDependenciesAndCreateManager() {
		// Register Dependency singleton for the DialogDisplayer that the SDK owns
		AGCrossSelling2DependencyRegistry
						.register(new AGCrossSelling2DialogDisplayerImp(),
														AGCrossSelling2DependencyRegistry.AGCS2_DEP_REG_DIALOG_DISPLAYER);
		
		// Register the URL processor
		AGCrossSelling2DependencyRegistry.register(new AGCrossSelling2URLProcessorImp(), AGCrossSelling2DependencyRegistry.AGCS2_DEP_REG_URL_PROCESSOR);
		
		// Register the User Info Provider
		AGCrossSelling2DependencyRegistry.register(new AGCrossSelling2UserInfoImp(), AGCrossSelling2DependencyRegistry.AGCS2_DEP_USER_INFO);
		
		// Register the developer's provider
		AGCrossSelling2DependencyRegistry.register(new AGCrossSelling2DeveloperInfo(), AGCrossSelling2DependencyRegistry.AGCS2_DEP_DEVELOPER_INFO);
		
		/**
		 * Register the attributes matrix, also passed to the state
		 */
		AGCrossSelling2AttributesMatrixImp attributesMatrix = new AGCrossSelling2AttributesMatrixImp();
		// The same matrix instance is registered here and handed to the state below, so both see
		// the same data.
		AGCrossSelling2DependencyRegistry.register(attributesMatrix, AGCrossSelling2DependencyRegistry.AGCS2_ATTRIBUTES_MATRIX);
		
		/**
		 * Register the state
		 */
		AGCrossSelling2State state = new AGCrossSelling2State(attributesMatrix);
		AGCrossSelling2DependencyRegistry.register(state, AGCrossSelling2DependencyRegistry.AGCS2_DEP_STATE);
		
		/**
		 * Register RemoteConnection singleton
		 */
		final AGCrossSelling2RemoteConnectionImp remoteConnection = new AGCrossSelling2RemoteConnectionImp();
		AGCrossSelling2DependencyRegistry.register(remoteConnection, AGCrossSelling2DependencyRegistry.AGCS2_DEP_REG_REMOTE_CONNECTION);
		
		/**
		 * Register Server Bridge
		 */
		AGCrossSelling2ServerBridge server = new AGCrossSelling2ServerBridge(remoteConnection);
		AGCrossSelling2DependencyRegistry.register(server, AGCrossSelling2DependencyRegistry.AGCS2_SERVER_BRIDGE);
		
		/**
		 * Register Action Manager
		 */
		AGCrossSelling2ActionManagerImp actionManager = new AGCrossSelling2ActionManagerImp();
		AGCrossSelling2DependencyRegistry.register(actionManager, AGCrossSelling2DependencyRegistry.AGCS2_ACTION_MANAGER);
		
		/**
		 * Register GCM Manager
		 */
		AGCrossSelling2GCMManagerImp gcmManager = new AGCrossSelling2GCMManagerImp();
		AGCrossSelling2DependencyRegistry.register(gcmManager, AGCrossSelling2DependencyRegistry.AGCS2_GCM_MANAGER);
		/**
		 * AGCrossSelling Manager, delegate of the action manager
		 */
		AGCrossSelling2Manager manager = new AGCrossSelling2Manager();
		// The manager receives the action manager's callbacks. The delegate is set before the
		// manager is returned, so it is in place before manager.start() first runs.
		actionManager.setDelegate(manager);

		return manager;
	}
	/**********************************************************************************************/
	/****************************** PRIVATE METHODS - End ******************************************/
	/**********************************************************************************************/
	
	/**
	 * Post a Runnable in the AGCS2Queue Thread
	 * @param r
	 */
	public static void postSafeRunnableInAGCS2Queue(Runnable r) {
		// A new Handler is created on each call, but every task lands on the one AGCS2 looper and
		// runs in posting order.
		new Handler(agcsLooper).post(getSafeRunnableFromRunnable(r)); // immediately return
	}
	
	/**
	 * Post a Runnable in the AGCS2Queue Thread
	 * @param r
	 * @param delayInMillis delay time in MilliSeconds
	 */
	public static void postSafeRunnableAfterDelayInAGCS2Queue(Runnable r, long delayInMillis) {
		// The delay counts from this call. The task runs on the same queue, after any tasks due
		// earlier.
		new Handler(agcsLooper).postDelayed(getSafeRunnableFromRunnable(r), delayInMillis); // immediately return
	}
	
	/**
	 * Wraps the Runnable so that exceptions are logged instead of propagated
	 * @param r
	 * @return
	 */
	private static Runnable getSafeRunnableFromRunnable(final Runnable r) {
		// The wrapper catches exceptions, so one failing task does not end the AGCS2 thread and
		// stall every later task. Only Exception is caught; an Error still propagates.
		return new Runnable() {
			public void run() {
				try {
					r.run();
				} catch (Exception e) {
					AGCrossSelling2Logger.log("Internal exception :" + e.getMessage());
					AGCrossSelling2Logger.logException(e);
				}
			}
		};
	}

	/**********************************************************************************************/
	/********************************** Public API Section *****************************************/
	/**********************************************************************************************/
	/**********************************************************************************************/
	/******************************* Polls & Inapp Dialogs ****************************************/
	/**********************************************************************************************/
	
	/**
	 * Hints the manager about a new session.
	 */
	public static void hintSession(){
		AGCrossSelling2.postSafeRunnableInAGCS2Queue(new Runnable() {
			public void run() {
				// The queue runs in order, so this runs after any start() posted earlier and sees
				// the manager created there.
				manager.hintSession();
			}
		});
	}
	
	/**
	 * Reports that the goal with the given id has been reached.
	 * @param goalID
	 */
	public static void reachedGoal(final int goalID){
		AGCrossSelling2.postSafeRunnableInAGCS2Queue(new Runnable() {
			public void run() {
				// The int id is turned into its decimal string, for example 7 becomes "7", and
				// then follows the same path as the String overload.
				manager.reachedGoal(Integer.toString(goalID));
			}
		});
	}
	
	/**
	 * Reports that the goal with the given id has been reached.
	 * @param goalID
	 */
	public static void reachedGoal(final String goalID) {
		AGCrossSelling2.postSafeRunnableInAGCS2Queue(new Runnable() {
			public void run() {
				manager.reachedGoal(goalID);
			}
		});
	}
		
	/**********************************************************************************************/
	/******************************** Advanced Utilities ******************************************/
	/**********************************************************************************************/
	/**
	 * Returns the push token, or an empty string if not available
	 * @return
	 */
	public static String getPushToken() {
		// This is read directly on the caller's thread, not through the queue. It returns "" until
		// the AGCS2 thread has created the manager.
		if (AGCrossSelling2.manager == null)
			return "";
		String tokenFromManager = AGCrossSelling2.manager.getPushToken();
		if (tokenFromManager == null)
			return "";
		// The caller always gets a new String object, never the manager's own instance.
		return new String(tokenFromManager);
	}
	
	/**
	 * Returns the OpenUDID, or an empty string if not available
	 * @return
	 */
	public static String getOpenUDID() {
		if (AGCrossSelling2.manager == null)
			return "";
		String udidfromManager = AGCrossSelling2.manager.getOpenUDID();
		if (udidfromManager == null)
			return "";
		return new String(udidfromManager);
	}
}
