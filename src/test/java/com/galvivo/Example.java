/*
 * Runs the whole sign-in and engagement flow once against a running server whose address comes
 * from the server.url system property, and prints each answer without asserting anything. A guest
 * sign-in goes first and its answer is awaited. Then an engagement listener is set, the SDK is
 * marked ready and four URIs are processed. Every callback adds a string to one queue, which the
 * test thread drains with ten-second timeouts, so a missing answer prints null instead of hanging.
 */
package com.galvivo;

import android.app.Activity;

import com.galvivo.base.UrlManager;
import com.galvivo.userengagement.UserEngagement;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: a game's part, against the server at -Dserver.url.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // Callbacks may arrive on other threads; the blocking queue hands their strings to the
        // test thread in arrival order.
        final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        Configuration.setContext(Robolectric.buildActivity(Activity.class).setup().get());
        Configuration.setAppId("com.example.game");
        // System.getProperty gives null when -Dserver.url was not passed.
        UrlManager.getInstance().setServerUrl(System.getProperty("server.url"));

        Auth.login(Auth.LoginType.GUEST, new Auth.AuthLoginListener() {
            @Override
            public void onAuthLogin(ResultAPI result, Auth.LoginType loginType, Auth.Account current, Auth.Account used) {
                answers.add("login " + loginType + " " + result.isSuccess() + " " + ((current != null) ? current.toJSON() : ""));
            }
        });
        // Waiting here means the URIs below are processed only after sign-in has answered or timed
        // out.
        System.out.println(answers.poll(10, TimeUnit.SECONDS));

        UserEngagement.getInstance().setEngagementListener(new Auth.EngagementListener() {
            @Override
            public void onEngagement(ResultAPI result, Auth.EngagementEventType type, JSONObject param) {
                answers.add(type + " " + param);
            }
        });
        System.out.println("ready " + UserEngagement.getInstance().setReady(true));
        UserEngagement.getInstance().processURI("interwork://game/levelup?level=3");
        UserEngagement.getInstance().processURI("interwork://hive/promotioncoupon?couponid=WELCOME");
        // The same coupon is sent twice, so the second answer shows how a repeat is handled.
        UserEngagement.getInstance().processURI("interwork://hive/promotioncoupon?couponid=WELCOME");
        UserEngagement.getInstance().processURI("interwork://hive/authlogin");
        // EVENT, START, then two COUPONs, AUTH_LOGIN and END in the order the server answers.
        for (int i = 0; i < 6; i++) {
            // There are six polls, one per expected event; each waits up to ten seconds and prints
            // null on timeout.
            System.out.println(answers.poll(10, TimeUnit.SECONDS));
        }
    }
}
