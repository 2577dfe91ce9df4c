/*
 * Shared setup for the SDK tests. One local GameServer serves every test in the JVM, while each
 * test gets a fresh Robolectric activity and server URL, reloaded properties, readiness reset to
 * false, and an engagement listener that pushes {type, param} pairs into events. The helpers sign
 * in and wait, take the next event, point the SDK at a closed port, read a web dialog's loaded
 * page, and dismiss a dialog while running the main looper. Subclasses that override startDevice
 * must call super first.
 */
package com.galvivo;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.stub.GameServer;
import com.galvivo.userengagement.UserEngagement;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Each test is a new device of the game, against one server stand-in, with its engagement events in a queue.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * This is the one coupon the server is started with; tests use it to check a first use and a
     * repeated use.
     */
    protected static final String COUPON = "WELCOME";
    /**
     * Static and started on the first setup, and the shown code never stops it, so players and
     * used coupons build up across all tests in the JVM.
     */
    private static HttpServer server;
    protected String serverUrl;
    protected Activity activity;
    protected final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();

    @Before
    public void startDevice() throws Exception {
        if (server == null) {
            // Port 0 lets the OS pick a free port; the actual port is read back when serverUrl is
            // built.
            server = GameServer.start(0, COUPON);
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Configuration.setContext(activity);
        Configuration.setAppId("com.galvivo.game");
        serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        UrlManager.getInstance().setServerUrl(serverUrl);
        Property.getInstance().loadProperties(activity);
        // Reset per test so that URIs processed before a test calls setReady(true) are held back,
        // as UserEngagementTest relies on.
        UserEngagement.getInstance().setReady(false);
        UserEngagement.getInstance().setEngagementListener(new Auth.EngagementListener() {
            @Override
            public void onEngagement(ResultAPI result, Auth.EngagementEventType type, JSONObject param) {
                // Each event is stored as {EngagementEventType, JSONObject param}, which nextEvent
                // hands out in arrival order.
                events.add(new Object[] {type, param});
            }
        });
    }

    /** Signs in and waits for the answer: {ResultAPI, current Account}. */
    protected Object[] login(Auth.LoginType type) throws InterruptedException {
        final BlockingQueue<Object[]> answer = new LinkedBlockingQueue<>();
        Auth.login(type, new Auth.AuthLoginListener() {
            @Override
            public void onAuthLogin(ResultAPI result, Auth.LoginType loginType, Auth.Account current, Auth.Account used) {
                answer.add(new Object[] {result, current});
            }
        });
        // Returns null if no answer comes within ten seconds, and callers that index the result
        // then throw NullPointerException.
        return answer.poll(10, TimeUnit.SECONDS);
    }

    protected Object[] nextEvent() throws InterruptedException {
        // Returns null after ten seconds without an event, so assertions that read [0] then throw
        // instead of hanging.
        return events.poll(10, TimeUnit.SECONDS);
    }

    /** Points the SDK at a port where no server listens. */
    protected void useServerThatIsGone() throws IOException {
        // Binding port 0 and closing the socket at once leaves a port the OS just chose with
        // nothing listening, so requests to it are refused unless something else takes it.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        UrlManager.getInstance().setServerUrl("http://127.0.0.1:" + socket.getLocalPort());
    }

    /** The page that a web dialog shows. */
    protected static String loadedUrl(Dialog dialog) {
        // Assumes the WebView is the first child of the dialog's content view.
        WebView webView = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        return Shadows.shadowOf(webView).getLastLoadedUrl();
    }

    /** Dismisses the dialog and runs its dismiss listener. */
    protected static void dismiss(Dialog dialog) {
        dialog.dismiss();
        // Dialog dismiss listeners are posted to the main looper; idling Robolectric's looper runs
        // them, so END can be checked right after this returns.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
