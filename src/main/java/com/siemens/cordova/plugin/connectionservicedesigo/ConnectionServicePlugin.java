/*
 * Connects the Cordova web app with ConnectionService. execute runs each action on the Cordova
 * thread pool: saveStatus writes the passed JSON to a private file and starts the service with
 * reload set, loadConnectionStatus returns the JSON read from the connectionStatus file, and
 * logout notifies the service and deletes the saved status. The activity lifecycle hooks send the
 * service an appStatus of running or stopped through start intents.
 */
package com.siemens.cordova.plugin.connectionservicedesigo;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.FileOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class ConnectionServicePlugin extends CordovaPlugin {

	private static final String SERVICE_STATUS_PATH = "serviceStatus";
	private static final String CONNECTION_STATUS_PATH = "connectionStatus";
	private Context mainContext;

	private static final String LogTag = "ConnectionService";

	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callback) {
		// Refreshed on every call because saveStatus and the service intents read this field.
		mainContext = cordova.getActivity();

		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				JSONObject json;

				switch(action) {
					case "saveStatus":
						try {saveStatus(args);}
						catch (Exception ex) {
							Log.d(LogTag, "Exception in ConnectionServicePlugin::saveStatus - " + ex.getMessage());
							callback.error("Exception - " + ex.getMessage());
							return;
						}

						// The service is started only after the file is written successfully; a
						// failed write replies with an error and skips the start.
						Intent serviceIntent = new Intent(mainContext, ConnectionService.class);
						serviceIntent.putExtra("reload", true);
						serviceIntent.putExtra("appStatus", "running");

						mainContext.startService(serviceIntent);

						callback.success();

						break;
					case "loadConnectionStatus":
						try {
							String fileData = ConnectionService.readFile(mainContext.openFileInput(CONNECTION_STATUS_PATH), "UTF-8");
							json = new JSONObject(fileData);
						} catch (Exception ex) {
							Log.d(LogTag, "Exception in ConnectionServicePlugin::loadConnectionStatus - " + ex.getMessage());
							callback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));

							return;
						}

						callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, json));

						break;
					case "logout":
						Intent i = new Intent(mainContext, ConnectionService.class);
						i.putExtra("appStatus", "loggedOut");
						mainContext.startService(i);
						Log.i(LogTag, "Sent logged out to service");

						// Runs after the loggedOut intent is sent, so the saved status is removed
						// only once the service has been told.
						mainContext.deleteFile(SERVICE_STATUS_PATH);
						callback.success();

						break;
				}
			}
		});

		return true;
	}
	
	/**
	 * Expects args[0] to be a JSON object; the file is deleted and rewritten whole with its string
	 * form, encoded in the platform default charset.
	 */
	private void saveStatus(JSONArray args) throws Exception {
		JSONObject json = args.getJSONObject(0);
		
		mainContext.deleteFile(SERVICE_STATUS_PATH);
		
		FileOutputStream fos = mainContext.openFileOutput(SERVICE_STATUS_PATH, Context.MODE_PRIVATE);
		fos.write(json.toString().getBytes());
		fos.close();
	}

	@Override
	protected void pluginInitialize() {
		super.pluginInitialize();

		// Both permission requests use request code 6, and no permission result is handled in this
		// class.
		ActivityCompat.requestPermissions(this.cordova.getActivity(),
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				6);

		ActivityCompat.requestPermissions(this.cordova.getActivity(),
				new String[]{Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE},
				6);

		mainContext = cordova.getActivity();

		Intent intent = new Intent(mainContext, ConnectionService.class);
		intent.putExtra("appStatus", "running");

		mainContext.startService(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.i(LogTag, "Activity onDestroy()");

		// Sends stopped with a plain start and without the background flag that onPause adds.
		mainContext = cordova.getActivity();

		Intent intent = new Intent(mainContext, ConnectionService.class);
		intent.putExtra("appStatus", "stopped");

		mainContext.startService(intent);
	}

	@Override
	public void onPause(boolean multitasking) {
		super.onPause(multitasking);

		mainContext = cordova.getActivity();

		Intent intent = new Intent(mainContext, ConnectionService.class);
		intent.putExtra("appStatus", "stopped");
		intent.putExtra("serviceStartedInBackground", true);

		Log.d("ConnectionServicePlugin", "Starting Service from onpause");

		// From Android 8.0 on, a service started while the app goes to the background must be
		// started as a foreground service; older versions use a plain start.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) mainContext.startForegroundService(intent);
		else mainContext.startService(intent);

		// Asks the web page's Connection controller to close its own connections once the service
		// has been started.
		webView.sendJavascript("Mel.app.getController('Connection').closeAllConnections()");
	}

	@Override
	public void onResume(boolean multitasking) {
		super.onResume(multitasking);

		mainContext = cordova.getActivity();

		Intent intent = new Intent(mainContext, ConnectionService.class);
		intent.putExtra("appStatus", "running");

		mainContext.startService(intent);
	}

}
