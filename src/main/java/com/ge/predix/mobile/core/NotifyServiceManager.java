package com.ge.predix.mobile.core;

import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.ge.predix.mobile.platform.NotificationBase;
import com.ge.predix.mobile.serviceFoundation.ServiceRouter;
import com.google.common.eventbus.Subscribe;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused"})
public class NotifyServiceManager implements NotificationHandler {

	// Maps a notification name to its script. Registering the same name again replaces the earlier
	// script.
	private Map<String, String> observers;
	private boolean isSendingCachedNotifications = false;
	private Map<String, LinkedList<NotificationBase> > cachedNotificationsQueue;
	private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
	// One core thread with an unbounded queue, so replayed notifications run one at a time in the
	// order they were submitted.
	private final ThreadPoolExecutor singleThreadExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, queue);


	@Inject
	static NotifyServiceManager instance;

	@Inject
	ServiceRouter serviceRouter = MobileManager.instance().getServiceRouter();

	// Lazily creates the shared instance on the first call.
	public static NotifyServiceManager defaultInstance(){
		if(instance == null){
			instance = new NotifyServiceManager();
		}
		return instance;
	}

	private NotifyServiceManager(){
		observers = new HashMap<String, String>();
		cachedNotificationsQueue = new HashMap<String, LinkedList<NotificationBase> >();
	}

	void startNotificationsCapture(){
		PredixSDKLogger.debug(this.getClass().getName(), "NotifyServiceManager: starting notifications capture.");
		PlatformImpl.getInstance().getNotificationRegistrar().registerListener(this);
	}
	
    // Static hook that forwards every call to the shared instance.
    public static NotifyServiceManagerController controller = new NotifyServiceManagerController() {
        public void startNotificationsCapture() {
            NotifyServiceManager.defaultInstance().startNotificationsCapture();
       }
        public void stopNotificationsCapture() {
            NotifyServiceManager.defaultInstance().stopNotificationsCapture();
        }
        public boolean hasListenerForName(String name) {
            return NotifyServiceManager.defaultInstance().hasSubscription(name);
        }
    };

	void stopNotificationsCapture() {
		PredixSDKLogger.debug("NotifyServiceManager: stopping notifications capture.");
		PlatformImpl.getInstance().getNotificationRegistrar().unRegisterListener(this);
	}

	public void registerSubscriber(String notificationName, String jsFunc){
		PredixSDKLogger.debug("NotifyServiceManager: about to register for: " + notificationName);
		observers.put(notificationName, jsFunc);
	}

	public boolean unregisterSubscriber(String notificationName){
		PredixSDKLogger.debug("NotifyServiceManager: about to unregister for: " + notificationName);
		return observers.remove(notificationName) != null;
	}

	void unregisterAllSubscribers(){
		PredixSDKLogger.debug("NotifyServiceManager: about to unregister all subscribers.");
		observers.clear();
	}

	// A name registered with a null script counts as having no subscription.
	boolean hasSubscription(String notificationName) {
		return observers.get(notificationName) != null;
	}

	// Returns the live map, so a caller's changes affect routing directly.
	Map<String, String> getAllSubscribers(){
		return observers;
	}


	@Subscribe
	public void listen(NotificationBase notification) {

		// In secure mode every notification is cached before any lookup, including names with no
		// subscriber, and nothing reaches the web view.
		if (cacheNotificationIfRequired(notification)){
			PredixSDKLogger.debug(this.getClass().getName(), "NotifyServiceManager: notification cached.");
			return;
		}

		String jsFunc = null;
		String notificationName = notification.getName();

		// "attime" notifications carry their own script in the payload's "script" field instead of
		// using observers. If the field is missing, or the payload is not a JSONObject, jsFunc
		// stays null and the notification is dropped.
		if(notificationName.equals("attime")) {
            if(notification.getPayload() instanceof JSONObject) {
                try {
                    JSONObject jsonPayload = (JSONObject) notification.getPayload();
                    jsFunc = jsonPayload.getString("script");
                } catch(JSONException je){
                    PredixSDKLogger.error(this, "Error in parsing notification payload", je);
                } catch (ClassCastException ce){
                    PredixSDKLogger.error(this, "Error in parsing notification payload", ce);
                }
			}
		} else {
			jsFunc = observers.get(notificationName);
		}

		if(null == jsFunc){
			return; //no subscriber for this notification
		}

		Object jsonPayload;
		Object payload = notification.getPayload();

		// Converts the payload to JSON text for the script. A Collection becomes an array of its
		// converted elements. Any other type, including null, is sent as an empty object.
		if(payload instanceof JSONObject) {
			jsonPayload = payload;
		} else if (payload instanceof Map) {
			jsonPayload = new JSONObject((Map<?,?>) payload);
		} else if (payload instanceof Collection) {
			jsonPayload = new JSONArray((Collection<?>) payload);
		} else {
			PredixSDKLogger.debug("NotifyServiceManager: received notification with unexpected payload type: NotificationName: " + notificationName);
			jsonPayload = new JSONObject();
		}

		jsFunc = sanitizeJS(jsFunc, jsonPayload.toString(), notificationName);
		PredixSDKLogger.debug("NotifyServiceManager: sending a notification to webapp for :"+ notificationName);

		PlatformImpl.getInstance().windowView().receiveAppNotification(jsFunc);

		// Every delivered notification triggers a replay attempt, so the cache drains only after a
		// notification arrives outside secure mode.
		sendCachedNotifications();
	}

	// Example: "onEvt" with payload {"a":1} gives onEvt({"a":1});. For "h({}, {notificationName})"
	// with name x, it gives h({"a":1}, "x");. Only the first run of '{'s followed by '}' takes the
	// payload.
	private String sanitizeJS(String jsFunc, String payloadStringified, String notificationName) {
		PredixSDKLogger.trace(getClass().getName(), "sanitizing js function for sending a notification.");

		if (payloadStringified == null)
			payloadStringified = "";

		StringBuilder toReturn = new StringBuilder();

		// If there are no parens, the script is called with the payload as its only argument.
		if (! jsFunc.contains("("))
		{
			toReturn.append(jsFunc);
			toReturn.append("(").append(payloadStringified).append(");");
		} else {
			String strJSFuncCopy = jsFunc;
			if (jsFunc.contains("{}"))
				strJSFuncCopy = jsFunc.replaceFirst("[{]+[}]", Matcher.quoteReplacement(payloadStringified));

			// The quoted forms are replaced before the bare one, so '{notificationName}' becomes
			// "x" rather than '"x"'.
			if (jsFunc.contains("{notificationName}")) {
				String quotedNotificationName = JSONObject.quote(notificationName);
				// If the user has a parameter called '{notificationName}' we need to push the <notificationName> in as a double -quoted text
				strJSFuncCopy = strJSFuncCopy.replace("'{notificationName}'", quotedNotificationName);
				// If the user has a parameter called '"{notificationName}"' we need to push the <notificationName> in as a double-quoted string.
				strJSFuncCopy = strJSFuncCopy.replace("\"{notificationName}\"", quotedNotificationName);
				// If the user has {notificationName} we need to push the <notificationName> in as a double-quoted string.
				strJSFuncCopy = strJSFuncCopy.replace("{notificationName}", quotedNotificationName);
			}
			toReturn.append(strJSFuncCopy);
			// If the script did not end in a ';', then we need to append one
			if (! jsFunc.endsWith(";"))
				toReturn.append(";");
		}
		return toReturn.toString();
	}


	// Synchronized so that concurrent callers creating a name's list cannot replace each other's
	// list.
	private synchronized boolean cacheNotificationIfRequired(NotificationBase notification) {

		if (serviceRouter.isInSecureMode()){
			String notificationName = notification.getName();

			LinkedList<NotificationBase> nQueue = cachedNotificationsQueue.get(notificationName);
			if (null == nQueue) {
				nQueue = new LinkedList<NotificationBase>();
				cachedNotificationsQueue.put(notificationName, nQueue);
			}

			nQueue.add(notification);
			return true;
		}

		return false;
	}


	// Order across names follows HashMap iteration order, not arrival order.
	private synchronized void sendCachedNotifications() {

		// Cached notifications are kept per name in a linked list so that they are resent in arrival order.

        if (isSendingCachedNotifications || serviceRouter.isInSecureMode() || cachedNotificationsQueue.size() < 1) {
            PredixSDKLogger.trace(this, "Not sending cached notifications based on guard clause.");
            return;
        }

		try {
			PredixSDKLogger.debug(this.getClass().getName(), "NotifyServiceManager: sending cached notifications.");
			isSendingCachedNotifications = true;

			Iterator<Map.Entry<String, LinkedList<NotificationBase> >> it = cachedNotificationsQueue.entrySet().iterator();
			while (it.hasNext()) {
				final Map.Entry<String,LinkedList<NotificationBase> > pair = it.next();

				PredixSDKLogger.trace(getClass().getName(), "NotifyServiceManager: sending cached notifications for: " + pair.getKey());

				LinkedList<NotificationBase> notifications = pair.getValue();

				// All notifications for one name are sent before moving on to the next name.
				Iterator<NotificationBase> notificationIterator = notifications.iterator();
				while (notificationIterator.hasNext()) {

					final NotificationBase notification = notificationIterator.next();

					// Deliver each notification on the single-thread executor instead of the calling thread.
					singleThreadExecutor.execute(new Runnable() { @Override public void run() { listen( notification );}});
				}

				// Remaining names stay cached for a later replay.
				if (serviceRouter.isInSecureMode()) {
					PredixSDKLogger.debug(this.getClass().getName(), "NotifyServiceManager: secure mode got enabled while sending notifications! Stopping right away...");
					// The executor caches the ones just handed to it again.
					it.remove();
					isSendingCachedNotifications = false;
					return;
				}

				//drop the notifications just handed to the executor
				it.remove();
			}
		} catch (Exception e) {
			// Errors are only logged, and the finally block still clears the flag so later replays
			// can run.
			PredixSDKLogger.error(this.getClass().getName(), "NotifyServiceManager: sendCachedNotifications error: " + e.getLocalizedMessage());
		} finally {
			isSendingCachedNotifications = false;
		}
	}
}
