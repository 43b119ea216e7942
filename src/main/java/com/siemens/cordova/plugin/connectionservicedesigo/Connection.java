/*
 * Keeps a long-polling connection to an events hub on the server. startProcedure negotiates a
 * connection token, then poll opens /signalr/connect and chains /signalr/poll requests, each
 * carrying the last message id. parseMessage turns notifyEvents messages into EventPOJO objects,
 * which are batched and handed to the events callback. Each failure goes through onError, which
 * tears down the current connection, retries after two seconds while the server still counts as
 * available, and arms an availability timer whose expiry marks the server unavailable and starts
 * periodic reconnection attempts. A successful poll cancels all timers. A 401 or logout clears the
 * token flag, after which errors no longer reconnect.
 */
package com.siemens.cordova.plugin.connectionservicedesigo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Connection {
	
	/**
	 * Per-connection state filled in from the /negotiate response; lastMessageId starts null and
	 * is replaced after each successful poll so the next poll body carries it.
	 */
	private class Hub {
		public String name;
		public String connectionId;
		public String connectionToken;
		/**
		 * Seconds, as given by the server; poll adds 10 and multiplies by 1000 for its longer
		 * timeout, so 110 gives 120000 ms.
		 */
		public int connectionTimeout;
		public String lastMessageId;
		
		public Hub(String name) {
			this.name = name;
		}
	}
	
	/**
	 * Only logs the state of Wi-Fi and mobile networks on each connectivity broadcast; it neither
	 * stops nor restarts the connection.
	 */
	private class ConnectionChangedReceiver extends BroadcastReceiver {

        public ConnectionChangedReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm =
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo[] networks = cm.getAllNetworkInfo();

            log("Detected change in network state", 1);

            for (NetworkInfo ni : networks) {
                if (ni.getType() == ConnectivityManager.TYPE_WIFI || ni.getType() == ConnectivityManager.TYPE_MOBILE) {
                	log("Network: " + ni.toString() + "- Detailed state: " + ni.getDetailedState() + "\n", 1);
                }
            }
        }
    }
	
	/**
	 * Receives each batch collected by the throttle timer in parseMessage, and runs on that
	 * timer's thread.
	 */
	public interface NewEventsCallback {
		public abstract void callback(ArrayList<EventPOJO> eventsList);
	}
	
	/**
	 * Keys read here: serverBaseUrl and authHeader as strings, availabilityTimeout and
	 * reconnectionInterval cast straight to Integer milliseconds, so a value of another type
	 * throws ClassCastException.
	 */
	private HashMap<String, Object> connectionArgs;
	
	private Context context;
	
	private Runnable connectedCallback;
	private Runnable availabilityTimeoutCallback;
	private Runnable loggedOutCallback;
	private NewEventsCallback newEventsCallback;
	
	private Hub currentHub;
	/**
	 * The negotiate or poll request in flight, cancelled by stopRequests; subscription, abort and
	 * logout requests are not tracked here.
	 */
	private Request currentRequest;
	/**
	 * Shared between the polling callback, which appends, and the throttle task, which drains it
	 * on another thread, so every access synchronizes on the list.
	 */
	private final ArrayList<EventPOJO> storedEvents = new ArrayList<EventPOJO>();
	
	private ScheduledThreadPoolExecutor availabilityTimer = null;
	private ScheduledThreadPoolExecutor reconnectionTimer = null;
	private ScheduledThreadPoolExecutor eventsThrottleTimer = null;
	/**
	 * At most one pending two-second retry of startProcedure; each error while the server counts
	 * as available cancels the old one and schedules a new one.
	 */
	private Timer retryTimer = null;
	
	private Runnable onAvailabilityTimeout;
	private Runnable onReconnectionInterval;
	
	private ConnectionChangedReceiver connReceiver;
	
	/**
	 * Starts true so the first error schedules the quick retry; only the availability timeout
	 * clears it, and the next successful poll sets it again.
	 */
	private boolean serverAvailable = true;
	/**
	 * Cleared by logout or a 401; once false, onError returns early and no further reconnection is
	 * scheduled.
	 */
	private boolean isTokenValid = true;
	
	public Connection(HashMap<String, Object> connectionArgs, Runnable connectedCallback, Runnable availabilityTimeoutCallback, Runnable loggedOutCallback,
				NewEventsCallback newEventsCallback, Context context) {
		this.connectionArgs = connectionArgs;
		
		this.connectedCallback = connectedCallback;
		this.availabilityTimeoutCallback = availabilityTimeoutCallback;
		this.loggedOutCallback = loggedOutCallback;
		this.newEventsCallback = newEventsCallback;
		
		this.context = context;
		
		// Sets the standard http.keepAlive property so connections opened through the platform
		// HTTP stack may be reused between the chained polls.
		System.setProperty("http.keepAlive", "true");
		
		// Runs when availabilityTimeout ms pass without a successful poll: it cancels the
		// in-flight request and marks the server unavailable, which stops onError from scheduling
		// quick retries, then starts the reconnection loop before notifying the owner.
		onAvailabilityTimeout = new Runnable() {
			@Override
			public void run() {
				stopRequests();
				serverAvailable = false;
				log("Availability timeout of " + Connection.this.connectionArgs.get("availabilityTimeout") + "ms hit", 1);
				
				reconnectionTimer = new ScheduledThreadPoolExecutor(1);
				reconnectionTimer.schedule(onReconnectionInterval, (Integer)Connection.this.connectionArgs.get("reconnectionInterval"), TimeUnit.MILLISECONDS);
				
				Connection.this.availabilityTimeoutCallback.run();
			}
		};
		
		// Reschedules itself on the same executor after each attempt, so attempts repeat every
		// reconnectionInterval ms until stopTimers shuts that executor down.
		onReconnectionInterval = new Runnable() {
			@Override
			public void run() {
				log("Reconnection attempt after " + Connection.this.connectionArgs.get("reconnectionInterval") + "ms", 1);
				startProcedure();
				
				reconnectionTimer.schedule(onReconnectionInterval, (Integer)Connection.this.connectionArgs.get("reconnectionInterval"), TimeUnit.MILLISECONDS);
			}
		};
		
		connReceiver = new ConnectionChangedReceiver();
	}
	
	/**
	 * Calls here pass 0 for errors, 1 for status messages and 2 for request result codes.
	 */
	private static void log(String message, int mode) {
		ConnectionService.log(message, mode);
	}
	
	/**
	 * Negotiation starts before the connectivity receiver is registered; stop unregisters it.
	 */
	public void start() {
		log("Connection started", 1);
		
		startProcedure();
		
		IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(connReceiver, intentFilter);
	}
	
	/**
	 * Timers are cleared before the teardown so no pending retry or reconnection stays scheduled
	 * after the connection is stopped.
	 */
	public void stop() {
		log("Connection stopped", 1);
		
		stopTimers();
		stopProcedure();
		
		try {			
			context.unregisterReceiver(connReceiver);		
		} catch (Exception ex) {
			// Ignore: the receiver may not be registered
		}
	}
	
	/**
	 * isTokenValid is cleared first so errors from the requests that stop cancels do not schedule
	 * a reconnection. The DELETE to /api/token has no result callbacks, so stop runs without
	 * waiting for it.
	 */
	public void logout() {
		log("Connection logout", 1);
		isTokenValid = false;
		
		String uri = connectionArgs.get("serverBaseUrl") + "/api/token";
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", (String)connectionArgs.get("authHeader"));
		
		Request logoutRequest = new Request(uri, "DELETE", headers, null, null, 10000, 10000, null, null);
		logoutRequest.execute();
		
		stop();
	}
	
	/**
	 * Replaces the whole map. The connection restarts only when authHeader or serverBaseUrl
	 * changed, while new interval values apply the next time a timer is scheduled. The old
	 * authHeader and serverBaseUrl must be non-null for the comparison.
	 */
	public void updateConnectionArgs(HashMap<String, Object> newConnectionArgs) {
		log("Updating connection arguments", 1);
		
		String oldAuthHeader = (String)connectionArgs.get("authHeader");
		String oldServerBaseUrl = (String)connectionArgs.get("serverBaseUrl");
		
		connectionArgs = newConnectionArgs;
		
		if (!oldAuthHeader.equals(connectionArgs.get("authHeader")) || !oldServerBaseUrl.equals(connectionArgs.get("serverBaseUrl"))) {
			stopProcedure();
			startProcedure();
		}
	}
	
	/**
	 * GETs /signalr/negotiate with protocol 1.3 and the eventsHub connection data. On success it
	 * builds a fresh Hub from ConnectionToken, ConnectionId and ConnectionTimeout and opens the
	 * first poll. Unreadable JSON or an HTTP failure goes to onError.
	 */
	private void startProcedure() {
		log("Starting connection", 1);
		
		HashMap<String, String> headers = new HashMap<String, String>();
		HashMap<String, String> params = new HashMap<String, String>();
		
		params.put("clientProtocol", "1.3");
		params.put("connectionData", "[{\"name\":\"eventsHub\"}]");
		
		Request negotiateRequest = new Request(connectionArgs.get("serverBaseUrl") + "/signalr/negotiate", "GET", headers, params, null, 5000, 5000,
				new Request.Result() {
					@Override
					public void callback(String response, int responseCode) {
						log("Connection - /negotiate result code: " + responseCode, 2);
						
						try {
							currentHub = new Hub("eventsHub");
							JSONObject json = (JSONObject) new JSONTokener(response).nextValue();
							currentHub.connectionToken = json.getString("ConnectionToken");
							currentHub.connectionId = json.getString("ConnectionId");
							currentHub.connectionTimeout = json.getInt("ConnectionTimeout");
						} catch (JSONException e) {
							log("Connection - Unable to read /negotiate response JSON", 0);
							currentHub = null;
							// Code 0 marks a local failure rather than an HTTP status, so it takes
							// the non-401 retry path.
							onError(0);
							return;
						}
						
						poll(true);
					}
				},
				new Request.Result() {
					@Override
					public void callback(String response, int responseCode) {
						log("Connection - /negotiate failed with code: " + responseCode, 0);
						onError(responseCode);
					}
				}
		);
		
		currentRequest = negotiateRequest; // so that stopping cancels it as well
		negotiateRequest.execute();
		log("Connection - /negotiate executed", 1);
	}
	
	/**
	 * When a hub was negotiated, asks the server to drop it through /signalr/abort without waiting
	 * for the answer. It then cancels the local request and forgets the hub, so any later poll
	 * needs a new negotiation.
	 */
	private void stopProcedure() {
		if (currentHub != null) {
			HashMap<String, String> headers = new HashMap<String, String>();
			HashMap<String, String> params = new HashMap<String, String>();
			
			params.put("transport", "longPolling");
			params.put("connectionToken", currentHub.connectionToken);
			params.put("clientProtocol", "1.3");
			params.put("connectionData", "[{\"name\":\"" + currentHub.name + "\"}]");
			
			Request abortRequest = new Request(connectionArgs.get("serverBaseUrl") + "/signalr/abort", "GET", headers, params, null, 10000, 10000,
					new Request.Result() {
						@Override
						public void callback(String response, int responseCode) {
							log("Connection - /abort result code: " + responseCode, 2);
						}
					},
					new Request.Result() {
						@Override
						public void callback(String response, int responseCode) {
							log("Connection::/abort failed with code: " + responseCode, 0);
						}
					}
			);
			
			abortRequest.execute();
		}
		
		stopRequests();
		currentHub = null;
	}
	
	private void stopRequests() {
		if (currentRequest != null) {
			currentRequest.cancel();
			currentRequest = null;
		}
	}
	
	/**
	 * Clears the availability, reconnection and retry timers; the events throttle timer keeps
	 * running, so events already parsed are still delivered.
	 */
	private void stopTimers() {
		if (reconnectionTimer != null) {
			reconnectionTimer.shutdownNow();
			reconnectionTimer = null;
		}
		
		if (availabilityTimer != null) {
			availabilityTimer.shutdownNow();
			availabilityTimer = null;
		}
		
		if (retryTimer != null) {
			retryTimer.cancel();
			retryTimer = null;
		}
	}
	
	/**
	 * first selects /signalr/connect for the opening request and /signalr/poll afterwards; both
	 * POST messageId plus the stored id, which is still null on the very first call.
	 */
	private void poll(boolean first) {
		String pollUri = connectionArgs.get("serverBaseUrl") + (first ? "/signalr/connect" : "/signalr/poll");
		log("Starting poll request", 1);
		
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("User-Agent", WebSettings.getDefaultUserAgent(context));
		headers.put("Connection", "keep-alive");
		headers.put("Accept-Encoding", "gzip, deflate");
		headers.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("transport", "longPolling");
		params.put("connectionToken", currentHub.connectionToken);
		params.put("connectionData", "[{\"name\":\"" + currentHub.name + "\"}]");
		params.put("connectionId", currentHub.connectionId);
		
		// The longer timeout argument is (connectionTimeout + 10) * 1000, giving the server ten
		// seconds beyond its own connection timeout; with 110 s that is 120000 ms.
		currentRequest = new Request(pollUri, "POST", headers, params, "messageId=" + currentHub.lastMessageId, 1500, (currentHub.connectionTimeout + 10) * 1000,
				new Request.Result() {
					@Override
					public void callback(String response, int responseCode) {
						log("Connection - /poll result code: " + responseCode, 2);
						
						// The event subscription for this connection id is sent only after the
						// connect response, and a non-200 answer from it goes to onError like any
						// other failure.
						if (first) eventsSubscription(new Request.Result() {
							@Override
							public void callback(String responseS, int responseCodeS) {
								log("Connection - Subscription result code: " + responseCodeS, 1);
								
								if (responseCodeS != 200) onError(responseCodeS);
							}
						});
						
						// The id is stored before the next poll because poll reads it into the
						// body; issuing that poll before parsing keeps a request outstanding while
						// the events are processed.
						if (responseCode == 200 && response != null) {
							onSuccessfulRequest();
							
							String messageId = getMessageId(response);
							if (messageId != null) currentHub.lastMessageId = messageId;
							
							poll(false);
							
							parseMessage(response);
						} else if (serverAvailable) {
							onError(responseCode);
						}
					}
				},
				new Request.Result() {
					@Override
					public void callback(String response, int responseCode) {
						log("Connection - /poll failed with code: " + responseCode, 0);
						onError(responseCode);
					}
				}
		);
		
		currentRequest.execute();
	}
	
	/**
	 * Reads the cursor field C; when it is missing or the body is not valid JSON, null is returned
	 * and the caller keeps the previous id.
	 */
	private String getMessageId(String response) {
		try {
			JSONObject json = (JSONObject) new JSONTokener(response).nextValue();
			return json.getString("C");
		} catch (JSONException e) {
			log("WARNING - Unable to retrieve last messageId: " + e.getMessage(), 0);
			return null;
		}
	}
	
	/**
	 * Walks the M array and, for each message from the current hub whose method is notifyEvents,
	 * reads the first argument as an event array and copies each event and its command ids into an
	 * EventPOJO. A missing field or wrong type aborts parsing through onError(0), but events
	 * appended before the failure stay stored.
	 */
	private void parseMessage(String response) {
		EventPOJO event = null;
		try {
			JSONObject json = (JSONObject)new JSONTokener(response).nextValue();
			
			JSONArray messages = json.getJSONArray("M");
			
			// An empty batch returns before the throttle is touched, so it neither delays nor
			// triggers delivery.
			if (messages.length() == 0) return;
			
			for (int i = 0; i < messages.length(); i++) {
				JSONObject message = (JSONObject)messages.get(i);
				
				// Hub names are compared ignoring case, method names exactly.
				if (message.getString("H").equalsIgnoreCase(currentHub.name) && message.getString("M").equals("notifyEvents")) {
					JSONArray eventsArray = (JSONArray) message.getJSONArray("A").get(0);
					
					for (int j = 0; j < eventsArray.length(); j++) {
						JSONObject JSONEvent = (JSONObject) eventsArray.get(j);
						
						event = new EventPOJO();
						event.EventId = JSONEvent.getInt("EventId");
						event.CategoryId = JSONEvent.getInt("CategoryId");
						event.State = JSONEvent.getString("State");
						event.CategoryDescriptor = JSONEvent.getString("CategoryDescriptor");
						event.Cause = JSONEvent.getString("Cause");
						event.SrcDescriptor = JSONEvent.getString("SrcDescriptor");
						event.CreationTime = JSONEvent.getString("CreationTime");
						
						JSONArray commands = JSONEvent.getJSONArray("Commands");
						event.Commands = new EventPOJO.CommandsPOJO[commands.length()];
						
						for (int k = 0; k < commands.length(); k++) {
							event.Commands[k] = event.new CommandsPOJO();
							event.Commands[k].Id = ((JSONObject)commands.get(k)).getString("Id");
						}
						
						synchronized (storedEvents) {
							storedEvents.add(event);
						}
					}
				}
			}
		} catch (JSONException e) {
			log("Connection - Exception parsing events message - " + e.getMessage(), 0);
			onError(0);
			return;
		}
		
		// Batch events arriving in quick succession into a single callback
		if (eventsThrottleTimer != null) {
			// Each new batch cancels the pending delivery and schedules a fresh one, so events
			// accumulate until 1500 ms pass without a new batch; batches at 0 ms and 1000 ms are
			// delivered together at 2500 ms.
			eventsThrottleTimer.shutdownNow();
		}
		
		eventsThrottleTimer = new ScheduledThreadPoolExecutor(1);
		eventsThrottleTimer.schedule(new Runnable() {
			@Override
			public void run() {
				ArrayList<EventPOJO> events;
				synchronized (storedEvents) {
					// Copying and clearing under the lock sends events added while the callback
					// runs to the next batch.
					events = new ArrayList<EventPOJO>(storedEvents);
					storedEvents.clear();
				}
				newEventsCallback.callback(events);
			}
		}, 1500, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * POSTs an empty body to the subscriptions endpoint for the current connection id with
	 * sorting=1 and the auth header; one callback handles both success and failure, so it must
	 * check the code itself.
	 */
	private void eventsSubscription(Request.Result resultCallback) {
		HashMap<String, String> headers = new HashMap<String, String>();
		HashMap<String, String> params = new HashMap<String, String>();
		String uri = connectionArgs.get("serverBaseUrl") + "/api/sr/eventssubscriptions/" + currentHub.connectionId;
		
		headers.put("Authorization", (String)connectionArgs.get("authHeader"));
		headers.put("Content-Length", "0");
		params.put("sorting", "1");
		
		Request eventsRequest = new Request(uri, "POST", headers, params, null, 10000, 10000, resultCallback, resultCallback);
		
		eventsRequest.execute();
		log("Subscription request executed", 1);
	}
	
	/**
	 * The connected callback fires only on the change from unavailable back to available, not on
	 * every successful poll.
	 */
	private void onSuccessfulRequest() {
		stopTimers();
		
		if (!serverAvailable) {
			log("Connection - Server is now available", 1);
			connectedCallback.run();
		}
		serverAvailable = true;
	}
	
	/**
	 * A 401 ends the session for good and notifies the owner. Any other code arms the availability
	 * timer if needed and, while the server counts as available, replaces any pending retry with a
	 * new negotiation in two seconds.
	 */
	private void onError(final int errCode) {
		log("Connection error - " + errCode, 0);
		if (!isTokenValid) return; // Do not reconnect once logged out
		
		stopProcedure();
		
		if (errCode == 401) {
			isTokenValid = false;
			stopTimers();
			loggedOutCallback.run();
		} else {
			// An existing, not shut down timer is kept, so repeated errors do not push the
			// deadline back: with availabilityTimeout 30000, errors at 0 s and 10 s still time out
			// at 30 s.
			if (availabilityTimer == null || availabilityTimer.isShutdown()) {
				availabilityTimer = new ScheduledThreadPoolExecutor(1);
				availabilityTimer.schedule(onAvailabilityTimeout, (Integer)connectionArgs.get("availabilityTimeout"), TimeUnit.MILLISECONDS);
			}
			
			if (serverAvailable) {
				if (retryTimer != null) retryTimer.cancel();
				retryTimer = new Timer();
				retryTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						startProcedure();
					}
				}, 2000);
			}
		}
	}
}
