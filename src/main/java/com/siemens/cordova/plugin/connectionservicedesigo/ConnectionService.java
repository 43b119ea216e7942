/*
 * Runs as a long-lived Android service that keeps a server connection alive and turns server
 * availability changes and new events into system notifications while the app is not in front. The
 * app and notification actions control it through start intents whose extras `onStartCommand`
 * handles in a fixed order. On the first start, or on a start flagged as a background restart,
 * `initService` takes wake and Wi-Fi locks, loads settings and state from private files and a
 * locale asset, and starts a `Connection` whose callbacks feed `onConnected`,
 * `onAvailabilityTimeout`, `onLoggedOut` and `handleEvents`. Those callbacks share the
 * connection-status and stored-event fields and write them back to files, so a restarted instance
 * resumes from the last saved state. The logout path deletes the state files, stops the connection
 * and stops the service.
 */
package com.siemens.cordova.plugin.connectionservicedesigo;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.siemens.desigocc.desigocc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConnectionService extends Service {
	
	/**
	 * Private file names under the app's files directory: stored events hold a Java-serialized map
	 * followed by an int, and connection status holds JSON. The service-status JSON is only read
	 * here, by `loadStatus`.
	 */
	private static final String STORED_EVENTS_PATH = "storedEvents";
	private static final String CONNECTION_STATUS_PATH = "connectionStatus";
	private static final String SERVICE_STATUS_PATH = "serviceStatus";
	/**
	 * Locale asset folder; `loadTranslations` appends the lowercased locale and ".json".
	 */
	private static final String LOCALES_PATH = "www/resources/locales/";

	/**
	 * Stays true until the first `onStartCommand` gets past initialization, so only that start
	 * runs `initService`. `TimeTickReceiver` sets it back to true to force a full
	 * reinitialization.
	 */
	private boolean firstStart = true;
	private boolean isInBackgroundStarted = false;
	
	/**
	 * Compared against the "appStatus" extra; only a change of value resets the notified counter.
	 * The value "loggedOut" triggers logout, and "stopped" sets the events status to "quiet".
	 */
	private String appStatus = "stopped"; // stopped, loggedOut
	/**
	 * Replaced by `loadStatus` before `initService` calls `loadTranslations`, so this default is
	 * only seen if `loadStatus` never succeeded.
	 */
	private String locale = "en-US";
	
	private PowerManager.WakeLock wakeLock;
	private WifiManager.WifiLock wifiLock;
	/**
	 * Non-null once an automatic logout has been scheduled; the check in `onStartCommand` uses
	 * this to avoid scheduling it twice.
	 */
	private ScheduledThreadPoolExecutor autologoutTimer;
	private Connection connection;
	

	/**
	 * Epoch milliseconds of the last login. Zero disables the automatic-logout check. It is set to
	 * the current time only when no connection-status file could be loaded.
	 */
	private long lastLoginTime = 0;
	
	/*
	 * Connection status
	 */
	private String lastConnectionStatus;
	/**
	 * Holds "quiet", "eventsListChanged" or "newEvents", depending on the last intent or event
	 * batch, and is persisted with the connection status.
	 */
	private String lastEventsStatus;
	/**
	 * Updated only on the transition from available to unavailable, not on every timeout.
	 */
	private long lastUnavailabilityTime;

	/*
	 * Background status
	 */
	private HashMap<Integer, EventPOJO> storedEvents = new HashMap<>();
	/**
	 * Running count of notifiable events since the last reset, saved with the stored events. A
	 * notification shows it as "+N", one less than the count.
	 */
	private int notifiedEvents;

	/*
	 * Service status
	 */
	private String authHeader;
	private String serverBaseUrl;
	private int availabilityTimeout;
	private int reconnectionInterval;
	/**
	 * Category IDs whose new events count as notifiable; rebuilt from the service-status file on
	 * each `loadStatus`.
	 */
	private ArrayList<Integer> notificationCategories;

	/*
	 *  Translation strings
	 */
	private HashMap<String, String> localizedStrings = null;



	NotificationManager manager = null;
	private TimeTickReceiver tickReceiver;

	/**
	 * Static because `log` is static, and volatile so the directory set in `onCreate` is visible
	 * to threads that log. While it is null, only logcat output happens.
	 */
	private static volatile File logDirectory = null;

	/**
	 * Levels 0 (error) and 1 (info) are appended to a file as well as sent to logcat; level 2 goes
	 * to logcat only. Once the file reaches 100000 bytes it is deleted and restarted, so a
	 * 100050-byte file loses all its content before the next line is written.
	 */
	public static void log(String msg, int level) {
		String time = DateFormat.getTimeInstance(DateFormat.MEDIUM).format(System.currentTimeMillis());

		msg = "["+time+"] "+msg;

		// 0 = Error; 1 = Info; 2 = Debug
		File dir = logDirectory;
		if(level < 2 && dir != null){
			try{
				File file = new File(dir, "desigoServiceLog.txt");

				// Limit log to 100 kB
				if(file.length() >= 100000){
					file.delete();
				}

				// Append mode; `writeFile` closes the stream after writing the line.
				OutputStream fos = new FileOutputStream(file, true);
				writeFile(fos, msg+"\n");
			}catch(Exception e){
				Log.e("ConnectionService", "WARNING - Unable to write log to file");
			}
		}

		
		// A level outside 0 to 2 gets no logcat output, although a negative level still reaches
		// the file through the check above.
		switch(level){
			case 0:
				Log.e("ConnectionService", msg);
				break;
			case 1:
				Log.i("ConnectionService", msg);
				break;
			case 2:
				Log.i("ConnectionService", msg);
				break;
		}
	}

	@Override
	public void onCreate(){
		super.onCreate();
		// Must precede any `log` call that should reach the file.
		logDirectory = getFilesDir();
		manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createNotificationChannel();

			Notification notification = new NotificationCompat.Builder(this,"EventNotification")
					.setContentTitle("")
					.setContentText("")
					.build();

			startForeground(1, notification);

		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		super.onStartCommand(intent, flags, startId);
		Log.d("ConnectionService"," onStartCommand");
		if(intent == null || intent.getExtras() == null){
			log("Intent is null", 1);
		} else {
			// Catch notification info coming from intent
			if(intent.getExtras().getBoolean("resetCounter", false)){
				// A swipe can start a fresh instance that has not yet initialized. Such a start
				// returns here without loading anything, so its "stopped" app status is also
				// ignored.
				if(firstStart)
					return START_NOT_STICKY;
				
				// Swipe out notification
				log("Events notification swiped out", 1);
				
				notifiedEvents = 0;
				saveStoredEvents();
				
				// Marks the change in the persisted status so whatever reads the connection-status
				// file sees it.
				lastEventsStatus = "eventsListChanged";
				saveConnectionStatus();
			}
			// From intent: notification tapped, open the app
			if(intent.getExtras().getBoolean("notificationTapped", false)){
				lastEventsStatus = "newEvents";
				saveConnectionStatus();
				// `desigocc` is started as an activity; `FLAG_ACTIVITY_NEW_TASK` is needed because
				// the service has no task of its own.
				Intent mainActivityIntent = new Intent(this, desigocc.class);
				mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(mainActivityIntent);
			}
			// From intent: get app status, update if necessary
			String receivedAppStatus = intent.getExtras().getString("appStatus");
			
			// Resets the counter only when the status actually changes; repeating the same value
			// has no effect.
			if(receivedAppStatus != null && !this.appStatus.equals(receivedAppStatus)){
				notifiedEvents = 0;
				this.appStatus = receivedAppStatus;
				saveStoredEvents();
				log("New app status: "+receivedAppStatus, 1);
				if(receivedAppStatus.equals("loggedOut")){
					// Logout stops the service, so none of the later extras are processed.
					onLoggedOut(true);
					return START_NOT_STICKY;
				} else if(receivedAppStatus.equals("stopped")){
					lastEventsStatus = "quiet";
					saveConnectionStatus();
				}
			}
			// Watchdog
			if(intent.getExtras().getBoolean("watchdog", false)){
				log("Received watchdog tap", 2);
			} else {
				startService(new Intent(this, WatchdogService.class));
			}
			// The tick receiver dropped the foreground state and used `startForegroundService`,
			// which on API 26 and later requires a prompt `startForeground` call.
			if(intent.getExtras().getBoolean("timetick", false)){
				log("Received system timer tick", 2);
				// Started with startForegroundService by the tick receiver: back to the foreground
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					startForeground(1, new NotificationCompat.Builder(this,"EventNotification").setContentTitle("").setContentText("").build());
			}
			// Only the presence of the key matters, not its value. A failed reload logs out
			// without a notification.
			if(intent.getExtras().get("reload") != null){
				try {
					loadStatus();
					log("Loaded service status from storage", 2);
				} catch (Exception e) {
					log("ERROR - unable to load service status - "+e.getMessage(), 0);
					onLoggedOut(false);
					return START_NOT_STICKY;
				}
			}
		}
		
		log("Received start - app status: "+appStatus, 2);
		
		// TRUE if started from the app remote context, so restart everything
		isInBackgroundStarted = intent != null && intent.getExtras() != null
				&& intent.getExtras().getBoolean("serviceStartedInBackground", false);
		
		if(firstStart || isInBackgroundStarted) {
			log("Started for the first time - "+getDateFormat().format(System.currentTimeMillis()), 1);

            // Removes any earlier notification posted under id 1, the id `onLoggedOut` also uses.
            manager.cancel(1);
			// On failure the service logs out silently instead of running without settings.
			if (!initService()) {
				log("ERROR - unable to initialize service, stopping", 0);
				onLoggedOut(false);
				return START_NOT_STICKY;
			}
			isInBackgroundStarted = false;
		}
		
		// Cleared only after a successful initialization; the failure paths above return first.
		firstStart = false;

		// Check last login time
		if((lastLoginTime != 0) && ((System.currentTimeMillis() - lastLoginTime) > (DateUtils.DAY_IN_MILLIS*2)-(DateUtils.MINUTE_IN_MILLIS*3)) && (autologoutTimer == null)){
			if(this.localizedStrings != null)
				sendNotification(localizedStrings.get("logout"), localizedStrings.get("autoLogout"), 5, 0, false);
			log("Logging out in 3 minutes", 1);
			// Autologout 3 minuti piu tardi
			autologoutTimer = new ScheduledThreadPoolExecutor(1);
			autologoutTimer.schedule(new Runnable(){
				@Override
				public void run(){
					onLoggedOut(true);
				}
			}, 3, TimeUnit.MINUTES);

			// `START_NOT_STICKY` so the system does not restart a service that is about to log
			// out.
			return START_NOT_STICKY;
		}
		
		return START_STICKY;
	}

	/**
	 * Order matters: the locks are taken first, and `loadStatus` must succeed because the
	 * `Connection` arguments come from it. Translations, stored events and connection status are
	 * optional. Previous locks, connection and receiver are released first, so a second call
	 * replaces them rather than adding more.
	 */
	protected boolean initService(){
		// Acquire permanent wakelock
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (this.wakeLock != null && this.wakeLock.isHeld()) wakeLock.release(); // restarting: release the previous one
		this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ConnectionServiceWakelock");
		wakeLock.acquire();
		
		// Acquire permanent wifilock
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (this.wifiLock != null && this.wifiLock.isHeld()) wifiLock.release();
		this.wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ConnectionServiceWifiLock");
		// Without reference counting, a single `release` in `onDestroy` frees the lock however
		// many times it was acquired.
		wifiLock.setReferenceCounted(false);
		wifiLock.acquire();
		
		// Load service status
		try {
			loadStatus();
			log("Loaded service status from storage", 2);
		} catch (Exception e) {
			log("ERROR - unable to load service status - "+e.getMessage(), 0);
			return false;
		}
		
		// Load translations
		try {
			// Depends on the locale `loadStatus` just read. On failure, `localizedStrings` may be
			// null, and then every notification that uses it is skipped.
			loadTranslations();
			log("Loaded translations from storage", 2);
		} catch (Exception e) {
			log("WARNING - unable to load translations from storage - "+e.getMessage(), 0);
		}
		
		// Load stored events
		try {
			// With no file, `storedEvents` stays empty, so `handleEvents` treats the next batch as
			// the first and does not notify.
			loadStoredEvents();
			log("Loaded stored events from storage", 2);
		} catch (Exception e) {
			log("Unable to load stored events - "+e.getMessage(), 1);
		}
		
		// Load status from storage, or set to defaults
		try {
			loadConnectionStatus();
			log("Loaded connection status from storage", 2);
		} catch (Exception e) {
			log("Unable to load connection status - "+e.getMessage(), 1);
			
			// Defaults for a fresh session. Setting `lastLoginTime` to now starts the two-day
			// automatic-logout window.
			this.lastUnavailabilityTime = 0;
			this.lastConnectionStatus = "serverAvailable";
			this.lastEventsStatus = "quiet";
			this.lastLoginTime = System.currentTimeMillis();
			
			saveConnectionStatus();
		}
		
		// Initialize connection
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("serverBaseUrl", serverBaseUrl);
		args.put("authHeader", authHeader);
		args.put("availabilityTimeout", availabilityTimeout);
		args.put("reconnectionInterval", reconnectionInterval);

		// Stops the old instance before replacing it, so two connections never run at once.
		if (connection != null) connection.stop(); // restarting: the previous connection must not poll on
		connection = new Connection(args,
				new Runnable(){
					@Override
					public void run() {
						onConnected();						
					}
				},
				new Runnable(){
					@Override
					public void run() {
						onAvailabilityTimeout();
					}
					
				},
				new Runnable(){
					@Override
					public void run() {
						onLoggedOut(true);
					}
				},
				new Connection.NewEventsCallback(){
					@Override
					public void callback(ArrayList<EventPOJO> events){
						Log.d("NewEventsCallback ","Before handleEvents");
						handleEvents(events, true);
					}
				},
				ConnectionService.this
		);

		// `ACTION_TIME_TICK` is delivered once a minute, and only to receivers registered at
		// runtime.
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
		if (tickReceiver != null) unregisterReceiver(tickReceiver);
		tickReceiver= new TimeTickReceiver();
		registerReceiver(tickReceiver, intentFilter);

		// Started last, after every field its callbacks read has been loaded.
		connection.start();
		return true;
	}
	
	@SuppressLint("SimpleDateFormat")
	DateFormat getDateFormat(){
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, Locale.getDefault());
	}
	
	/*
	 * Connection callbacks
	 */
	private void onConnected(){
		final DateFormat df = getDateFormat();
		
		if(this.lastConnectionStatus.equals("serverNotAvailable")){
			// Send notification that server is available again
			if(this.localizedStrings != null){
				String title = localizedStrings.get("serverAvailable");
				String msg = title+" "+localizedStrings.get("since")+" "+df.format(new Date(System.currentTimeMillis()));
				sendNotification(title, msg, 2, 0, false);
			}
			this.lastConnectionStatus = "serverAvailable";
			saveConnectionStatus();
		}

		this.lastConnectionStatus = "serverAvailable";
	}
	
	/**
	 * Mirrors `onConnected`: only the first timeout after an available period notifies, stamps
	 * `lastUnavailabilityTime` and saves.
	 */
	private void onAvailabilityTimeout(){
		final DateFormat df = getDateFormat();
		
		if (this.lastConnectionStatus.equals("serverAvailable")) {
			// Send notification that server is not available anymore
			if(this.localizedStrings != null){
				String title = localizedStrings.get("serverNotAvailable");
				String msg = title+" "+localizedStrings.get("since")+" "+df.format(new Date(System.currentTimeMillis()));
				Log.d("onAvailabilityTimeout ","onAvailabilityTimeout");
				sendNotification(title, msg, 3, 0, false);
			}
			this.lastConnectionStatus = "serverNotAvailable";
			this.lastUnavailabilityTime = System.currentTimeMillis();
			saveConnectionStatus();
		}
		
		this.lastConnectionStatus = "serverNotAvailable";
	}
	
	@SuppressLint("SimpleDateFormat")
	private void handleEvents(ArrayList<EventPOJO> events, boolean shouldNotify) {
		// When nothing was stored before this batch, the differences update memory only: nothing
		// is saved, counted or notified, which avoids notifying every existing event.
		boolean firstTime = this.storedEvents.isEmpty();
		
		// `CreationTime` is parsed as UTC with this pattern. A parse failure throws into the catch
		// after the state has been saved, so only the notification is lost.
		SimpleDateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
		iso8601.setTimeZone(SimpleTimeZone.getTimeZone("UTC"));
		SimpleDateFormat shortDate = new SimpleDateFormat("HH:mm:ss", Locale.ROOT);
		String now = shortDate.format(new Date(System.currentTimeMillis()));
		
		log("Got " + events.size() + " events at "+now, 1);
		Log.d("handleEvents ", " handleEvents " + events.size() + " events at "+now);
		if(events.size() > 0){
			String ids = "";
			for(EventPOJO e : events){
				ids += e.EventId+" ";
			}
			log("IDs: "+ids, 1);
		}

		
		try{
			// An empty batch is rejected as invalid, so it never clears the stored events.
			if((events.size() == 0) || (events.get(0) == null)){
				throw new Exception("Events list is invalid");
			}

			boolean eventsListChanged = false;
			int notifiedEventsLoop = 0;

			// Tracks the highest `EventId` among this batch's new notifiable events; the
			// notification describes that one. Starting at id 0 means the first such event with id
			// 0 or more replaces it.
			EventPOJO lastAlarm = new EventPOJO();
			lastAlarm.EventId = 0;

			String notifiedIds = "";

			for (int i = 0; i < events.size(); i++) {
				EventPOJO event = events.get(i);

				// Look for the same event in the lastEvents
				EventPOJO lastEvent = this.storedEvents.get(event.EventId);
				
				if(lastEvent != null){
					Log.d("handleEvents ", " : ==> storedEvent = this.storedEvents");
					// Found an event with the same ID. Is it still in the 'alarm' state?
					if(event.State.equals("Closed")){
						// Non-alarm event; remove from stored events.
						this.storedEvents.remove(event.EventId);
						eventsListChanged = true;
					} else {
						// Still an alarm
						if (!event.State.equals(lastEvent.State) || !Arrays.equals(event.Commands, lastEvent.Commands)){
							// Event status (or commands) has changed; update list of events to store
							this.storedEvents.put(event.EventId, event);
							Log.d("handleEvents ", ":  handleEvents =>> eventsListChanged");
							eventsListChanged = true;
						}
					}
				} else {
					if(event.State.equals("Closed")){
						// Skip notification
						Log.d("handleEvents ", "handleEvents =>> Closed 521");
						// Marks the list as changed even though nothing is stored.
						eventsListChanged = true;
						continue;
					}

					// New event, check if notification is required

					this.storedEvents.put(event.EventId, event);

					if(this.notificationCategories.contains(event.CategoryId)) {
						eventsListChanged = true;
						Log.d("handleEvents ", " =>> this.notificationCategories.contains(event.CategoryId) 529");
						notifiedEventsLoop++;
						if (event.EventId >= lastAlarm.EventId) {
							lastAlarm = event;
						}
						notifiedIds += event.EventId + " ";
					}
				}
			}
			Log.d("handleEvents ", " =>> eventsListChanged : "+eventsListChanged);

            if(eventsListChanged && !firstTime){

				this.notifiedEvents += notifiedEventsLoop;

				saveStoredEvents();

				lastEventsStatus = "eventsListChanged";
				saveConnectionStatus();
                Log.d("handleEvents ", " =>> Before checking should notify eventsListChanged");

                if (shouldNotify && notifiedEventsLoop > 0) {
                    log("Notifying " + notifiedEventsLoop + " new events", 1);
                    log("Notified IDs: " + notifiedIds, 1);

                    DateFormat df = getDateFormat();

                    // Extract date from String
                    Date d = iso8601.parse(lastAlarm.CreationTime);
                    // Id 4 replaces the previous event notification. The counter shows the other
                    // events: with `notifiedEvents` at 3 it shows "+2", and at 1 it shows nothing.
                    sendNotification(lastAlarm.Cause, lastAlarm.SrcDescriptor + " - " + df.format(d), 4, this.notifiedEvents - 1, true);
                } else {
                    log("Skipping notification of events", 1);
                }

			} else {
				log("No new events to notify", 1);
			}
		} catch(Exception e){
			log("Exception in handleEvents - "+e.getMessage(), 0);
		}
	}
	
	/**
	 * Stops the watchdog, deletes the connection-status and stored-event files, cancels the
	 * service alarm, logs out the connection and stops itself. The service-status file is kept.
	 * `shouldNotify` only controls the user-visible notice.
	 */
	private void onLoggedOut(boolean shouldNotify){
		if(shouldNotify){
			final DateFormat df = getDateFormat();
			
			if(this.localizedStrings != null){
				String msg = this.localizedStrings.get("appLoggedOut")+" "+localizedStrings.get("since")+" "+df.format(new Date(System.currentTimeMillis()));			
				sendNotification(this.localizedStrings.get("appLoggedOut"), msg, 1, 0, false);
			}
		}
		Intent watchdogIntent = new Intent(this, WatchdogService.class);
		watchdogIntent.putExtra("stop", true);
		startService(watchdogIntent);
		
		deleteFile(CONNECTION_STATUS_PATH);
		deleteFile(STORED_EVENTS_PATH);
		
		Intent serviceIntent = new Intent(this, ConnectionService.class);
		serviceIntent.putExtra("insurance", true);
		// `PendingIntent` matching ignores extras, so this cancels any alarm set with a service
		// intent for this class and request code 0.
		PendingIntent insuranceIntent = PendingIntent.getService(this, 0, serviceIntent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmManager.cancel(insuranceIntent);
		
		if(connection != null){
			connection.logout();
		}
		
		// `onDestroy` then stops the connection and releases the locks and the receiver.
		stopSelf();
	}

	@SuppressLint("UnspecifiedImmutableFlag")
	private void sendNotification(String title, String message, int id, int unNotifiedEvents, boolean isEvent){
		Log.d("SendNotification","appStatus :"+appStatus);
		Intent serviceIntent = new Intent(this, ConnectionService.class);
		
		if(!isAppOnForeground(this)){
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

			// Looks up the drawable named "icon" by name; the lookup yields 0 if no such resource
			// exists.
			int iconId = getResources().getIdentifier("icon", "drawable", getPackageName());

			if(title != null)
				builder.setContentTitle(title);
			if(message != null)
				builder.setContentText(message);
			builder.setSmallIcon(iconId);
			builder.setDefaults(Notification.DEFAULT_ALL);
			builder.setPriority(Notification.PRIORITY_MAX);
			Log.d("SendNotification","isEvent 4");
			if(isEvent){
				// Used for events notifications: display counter and set up pending intents
				if(unNotifiedEvents != 0)
					builder.setContentInfo("+"+unNotifiedEvents);
				
				// Swipe to clear
				serviceIntent.putExtra("appStatus", "stopped");
				serviceIntent.putExtra("resetCounter", true);
				this.isInBackgroundStarted = true;
				builder.setDeleteIntent(PendingIntent.getService(this, 0, serviceIntent, PendingIntent.FLAG_IMMUTABLE ));
				// Tap to show events page
				Intent tapIntent = new Intent(this, ConnectionService.class);
				tapIntent.putExtra("notificationTapped", true);
				// Request codes 0 and 1 keep the delete and tap intents for the same component as
				// separate pending intents.
				builder.setContentIntent(PendingIntent.getService(this, 1, tapIntent, PendingIntent.FLAG_IMMUTABLE ));
			} else {
				// Used for all other notifications: set up the pending intent to open the app when tapped
				NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
				style.bigText(message);
				builder.setStyle(style);
				// Non-event notifications open `desigocc` directly, without passing through the
				// service.
				builder.setContentIntent(PendingIntent.getActivity(this, 1, new Intent(this, desigocc.class), PendingIntent.FLAG_IMMUTABLE));
			}
			Log.d("SendNotification","Before Showing Notification");
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				builder.setChannelId("EventNotification");
				Notification notification = builder.build();

				if (manager == null) {
					manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				}
				manager.notify(id, notification);

			} else {

				NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				manager.notify(id, builder.build());
			}
		} else {
			log("Blocking notification because app is running", 1);
		}
	}
    

    /**
     * True only when a process named exactly as the package has foreground importance. A null
     * process list counts as background, so the notification is shown.
     */
    private boolean isAppOnForeground(Context context) {
  	  ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
  	  List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
  	  if (appProcesses == null) {
  	      return false;
  	  }
  	  final String packageName = context.getPackageName();
  	  for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
  	      if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
  	          return true;
  	      }
  	  }
  	  return false;
    }
	
	/**
	 * Creating a channel with an existing id does not reset its sound or importance settings, so
	 * calling this on each `onCreate` is harmless.
	 */
	private void createNotificationChannel() {
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			if (manager == null) {
				manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			}

			NotificationChannel channel = new NotificationChannel("EventNotification", "PhoneGap PushPlugin", NotificationManager.IMPORTANCE_HIGH);
			channel.enableLights(true);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			channel.setShowBadge(true);

			AudioAttributes audioAttributes = new AudioAttributes.Builder()
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
					.build();

			channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, audioAttributes);

			channel.enableVibration(true);

			manager.createNotificationChannel(channel);
		}
	}


	/*
	 * Persistent storage
	 */
	private void loadConnectionStatus() throws Exception{
		InputStream in = openFileInput(CONNECTION_STATUS_PATH);
		JSONObject obj = new JSONObject(readFile(in, "UTF-8"));
		this.lastConnectionStatus = obj.getString("lastConnectionStatus");
		this.lastEventsStatus = obj.getString("lastEventsStatus");
		this.lastUnavailabilityTime = obj.getLong("lastUnavailabilityTime");
		this.lastLoginTime = obj.getLong("lastLoginTime");
	}
	
	/**
	 * Deletes the file, then rewrites it. If writing fails, no file remains, and the next load
	 * falls back to defaults.
	 */
	private void saveConnectionStatus(){
		JSONObject obj = new JSONObject();
		try {
			obj.put("lastConnectionStatus", this.lastConnectionStatus);
			obj.put("lastEventsStatus", this.lastEventsStatus);
			obj.put("lastUnavailabilityTime", this.lastUnavailabilityTime);
			obj.put("lastLoginTime", this.lastLoginTime);
			deleteFile(CONNECTION_STATUS_PATH);
			OutputStream out_obj = openFileOutput(CONNECTION_STATUS_PATH, MODE_PRIVATE);
			writeFile(out_obj, obj.toString());
		} catch (Exception e) {
			log("Exception in ConnectionService::saveConnectionStatus - "+e.getMessage(), 0);
		}
	}
	
	/**
	 * Writes the map, then the counter; `loadStoredEvents` must read them in the same order.
	 */
	private void saveStoredEvents(){
		try {
			deleteFile(STORED_EVENTS_PATH);
			OutputStream out_obj = openFileOutput(STORED_EVENTS_PATH, MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(out_obj);
			oos.writeObject(this.storedEvents);
			oos.writeInt(this.notifiedEvents);
			oos.close();
			out_obj.close();
		} catch (Exception e) {
			log("WARNING - Unable to save stored events - "+e.getMessage(), 0);
		} 
	}
	
	/**
	 * Encodes with the platform default charset and always closes the stream, so each
	 * `OutputStream` handed in is single-use.
	 */
	private static void writeFile(OutputStream fos, String data) throws IOException {
		fos.write(data.getBytes());
		fos.close();
	}

    /**
     * Joins lines without separators, which is fine for JSON but drops the line breaks. Closes
     * both the reader and the input stream.
     */
    public static String readFile(InputStream in, String charsetName) throws Exception {
        StringBuilder s = new StringBuilder("");
        BufferedReader br = new BufferedReader(new InputStreamReader(in, Charset.forName(charsetName)));
        String line;

        while ((line = br.readLine()) != null) {
            s.append(line);
        }

        br.close();
        in.close();

        return s.toString();
    }

	/**
	 * Throws on a missing file or key, possibly leaving some fields updated. Pushes the new
	 * arguments to a running connection and clears stored events only when a previously loaded
	 * server URL has changed, not on the first load.
	 */
	private void loadStatus() throws Exception {
		InputStream in = openFileInput(SERVICE_STATUS_PATH);
		String str = readFile(in, "UTF-8");
		
		String oldServerBaseUrl = this.serverBaseUrl;
		
		JSONObject obj = new JSONObject(str);
		this.authHeader = obj.getString("authHeader");
		this.serverBaseUrl = obj.getString("serverBaseUrl");
		this.availabilityTimeout = obj.getInt("availabilityTimeout");
		this.locale = obj.getString("locale");
		this.notificationCategories = new ArrayList<Integer>();
		JSONArray categories = obj.getJSONArray("notificationCategories");
		for(int i = 0; i < categories.length(); i++){
			this.notificationCategories.add(categories.getInt(i));
		}
		this.reconnectionInterval = obj.getInt("reconnectionInterval");
		
		if(this.connection != null){
			// Update connection arguments
			HashMap<String, Object> args = new HashMap<String, Object>();
			args.put("serverBaseUrl", serverBaseUrl);
			args.put("authHeader", authHeader);
			args.put("availabilityTimeout", availabilityTimeout);
			args.put("reconnectionInterval", reconnectionInterval);
			this.connection.updateConnectionArgs(args);
		}
		
		// Check if the connection path has changed
		if((oldServerBaseUrl != null) && (!oldServerBaseUrl.equals(this.serverBaseUrl))){
			// Clear stored events
			this.storedEvents.clear();
			saveStoredEvents();
		}

		// The auth header is kept out of the log on purpose.
		log("- authHeader: [hidden]\n- serverBaseUrl: "+this.serverBaseUrl+"\n"
		+"- availabilityTimeout: "+this.availabilityTimeout+"\n"
		+"- locale: "+this.locale+"\n"
		+"- notificationCategories: "+this.notificationCategories.toString()+"\n"
		+"- reconnectionInterval: "+this.reconnectionInterval, 1);
	}
	
	@SuppressWarnings("unchecked")
	private void loadStoredEvents() throws Exception {
		InputStream in_obj = openFileInput(STORED_EVENTS_PATH);
		ObjectInputStream ois = new ObjectInputStream(in_obj);
		this.storedEvents = (HashMap<Integer, EventPOJO>) ois.readObject();
		this.notifiedEvents = ois.readInt();
		ois.close();
		in_obj.close();
	}

	private void loadTranslations() throws Exception {
		
		AssetManager assetManager = this.getAssets();
		InputStream in = assetManager.open(LOCALES_PATH+this.locale.toLowerCase()+".json");
		String str = readFile(in, "UTF-16LE");
	    JSONObject obj = new JSONObject(str);
	    
	    // Store only localized strings which are required by the service
	    this.localizedStrings = new HashMap<String, String>();
	    this.localizedStrings.put("serverAvailable", obj.getJSONObject("notifications").getString("serverAvailable"));
	    this.localizedStrings.put("serverNotAvailable", obj.getJSONObject("errorCode").getString("serverNotAvailable"));
	    this.localizedStrings.put("appLoggedOut", obj.getJSONObject("notifications").getString("appLoggedOut"));
	    this.localizedStrings.put("since", obj.getJSONObject("misc").getString("since"));
	    this.localizedStrings.put("logout", obj.getJSONObject("misc").getString("logout"));
		this.localizedStrings.put("autoLogout", obj.getJSONObject("misc").getString("autoLogout"));
	}
	
	/*
	 * System boilerplate
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		if(this.connection != null){
			this.connection.stop();
		}
		
		if (this.wakeLock != null && this.wakeLock.isHeld()) {
			wakeLock.release();
		}
		
		if (this.wifiLock != null && this.wifiLock.isHeld()){
			try{
				// A release failure is ignored so the remaining cleanup still runs.
				wifiLock.release();
			}catch(Exception e){}
		}

		if (tickReceiver != null){
			unregisterReceiver(tickReceiver);
			stopForeground(true);
		}

		log("Service destroying", 1);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	/**
	 * Runs each minute. If this service is running but no longer in the foreground, it restarts it
	 * with "timetick" and the current app status.
	 */
	private class TimeTickReceiver extends BroadcastReceiver {
		public TimeTickReceiver(){};
		@Override
		public void onReceive(Context context, Intent intent) {

			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			for(ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {

				if((service.service.getClassName().equals(ConnectionService.class.getName())) && (!service.foreground)){
					Intent i = new Intent(context, ConnectionService.class);
					i.putExtra("timetick",true);
					Log.i("ConnectionService", "Received timeTickReceiver broadcast");
					i.putExtra("appStatus", appStatus);
					i.putExtra("source", "timeTickReceiver");
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						// Forces `onStartCommand` to run `initService` again before the service
						// returns to the foreground.
						firstStart = true;
						stopForeground(true);

						context.startForegroundService(i);
					}else{
						context.startService(i);
					}

				}
			}

		}
	}

}
