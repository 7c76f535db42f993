/*
 * Exercises how NotifyServiceManager turns posted notifications into scripts for the recording web
 * view. It covers subscriber scripts built from the payload, holding back while the service router
 * is in secure mode, replay of held notifications, and the attime script. Each test first starts
 * capture and subscribes onEvt to "evt", and stops capture afterwards.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.platform.NotificationBase;
import com.ge.predix.mobile.serviceFoundation.ServiceRouter;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NotifyServiceManagerTest extends HostTestSupport {

    private final NotifyServiceManager notifyServiceManager = NotifyServiceManager.defaultInstance();

    @Before
    public void startCapture() {
        NotifyServiceManager.controller.startNotificationsCapture();
        notifyServiceManager.registerSubscriber("evt", "onEvt");
    }

    @After
    public void stopCapture() {
        NotifyServiceManager.controller.stopNotificationsCapture();
    }

    /**
     * Posts a notification with the given name and payload through the platform's notification
     * sender.
     */
    private void post(String name, Object payload) {
        PlatformImpl.getInstance().getNotificationSender().postNotification(new NotificationBase(name, payload));
    }

    @Test
    public void subscribersGetTheirScriptWithThePayload() {
        // A subscriber given as a template: {} takes the payload JSON and {notificationName} the
        // quoted name, as the second expected script shows.
        notifyServiceManager.registerSubscriber("named", "h({}, {notificationName})");
        assertTrue(NotifyServiceManager.controller.hasListenerForName("named"));
        post("evt", new JSONObject().put("a", 1));
        post("named", Collections.singletonMap("a", "$1"));
        post("evt", Arrays.asList(1, "http://x"));
        post("evt", "text");
        post("unregistered", new JSONObject());
        // Capture is restarted after one post, so the After hook stops a running capture as in
        // every other test.
        NotifyServiceManager.controller.stopNotificationsCapture();
        post("evt", new JSONObject());
        NotifyServiceManager.controller.startNotificationsCapture();

        // Six posts give exactly these four scripts, in this order. A plain function name is
        // called with the payload plus a semicolon, and "$1" and "/" in payloads come through
        // unchanged.
        assertEquals(Arrays.asList("onEvt({\"a\":1});", "h({\"a\":\"$1\"}, \"named\");", "onEvt([1,\"http://x\"]);", "onEvt({});"), scripts);
    }

    @Test
    public void secureModeCachesUntilTheNextNotification() throws InterruptedException {
        // The router MobileManager exposes, which the host switches to secure mode while the app
        // is locked.
        ServiceRouter serviceRouter = MobileManager.instance().getServiceRouter();
        serviceRouter.setSecureMode(true);
        post("evt", new JSONObject().put("n", 1));
        // In secure mode the script is held back, not dropped, as the replay below shows.
        assertTrue(scripts.isEmpty());

        serviceRouter.setSecureMode(false);
        post("evt", new JSONObject().put("n", 2));
        // Delivery is asynchronous here, so the test polls up to 100 × 50 ms, about 5 s, for both
        // scripts.
        for (int i = 0; i < 100 && scripts.size() < 2; i++) {
            Thread.sleep(50);
        }
        // The new notification runs first, and the held one is replayed after it.
        assertEquals(Arrays.asList("onEvt({\"n\":2});", "onEvt({\"n\":1});"), scripts);
    }

    @Test
    public void secureModeDuringAReplayKeepsEachNotificationOnce() throws InterruptedException {
        // Swaps the manager's own router field; the finally block restores it so later posts see
        // the host router.
        ServiceRouter hostRouter = notifyServiceManager.serviceRouter;
        hostRouter.setSecureMode(true);
        post("evt", new JSONObject().put("n", 1));
        hostRouter.setSecureMode(false);
        final AtomicInteger questions = new AtomicInteger();
        // Secure mode comes on at the third question: the replay's check after it hands "n":1 to the
        // executor. The fourth is the executor caching "n":1 again.
        notifyServiceManager.serviceRouter = new ServiceRouter() {
            @Override
            public boolean isInSecureMode() {
                // Counts every secure-mode check; the first two answer false and every later one
                // answers true.
                return questions.incrementAndGet() >= 3;
            }
        };
        try {
            post("evt", new JSONObject().put("n", 2));
            // Waits up to about 5 s for the fourth check, when n:1 has been held again.
            for (int i = 0; i < 100 && questions.get() < 4; i++) {
                Thread.sleep(50);
            }
        } finally {
            notifyServiceManager.serviceRouter = hostRouter;
        }
        // With the host router out of secure mode, n:3 goes out and the held n:1 is replayed.
        post("evt", new JSONObject().put("n", 3));
        for (int i = 0; i < 100 && scripts.size() < 3; i++) {
            Thread.sleep(50);
        }
        // An extra wait, so that a second copy of n:1, if one were delivered, would show up before
        // the check.
        Thread.sleep(200);
        // n:1 appears exactly once, after n:3: it was held again, neither lost nor doubled.
        assertEquals(Arrays.asList("onEvt({\"n\":2});", "onEvt({\"n\":3});", "onEvt({\"n\":1});"), scripts);
    }

    @Test
    public void attimeRunsItsOwnScript() {
        // This class registers no subscriber for "attime"; the script in the payload runs with a
        // semicolon added.
        post("attime", new JSONObject().put("script", "run()"));
        assertEquals(Collections.singletonList("run();"), scripts);
    }
}
