/*
 * Checks how UserEngagement handles interwork URIs. Game URIs become EVENT callbacks that carry
 * api and param; they are held until setReady(true) and then delivered in order. Malformed URIs
 * are refused at once. A coupon is accepted once and then reported as already used, or as
 * NO_RESPONSE when there is no server. An authlogin URI signs the guest in with an account,
 * between START and END. Each test signs in as a guest first, and setup leaves readiness off.
 */
package com.galvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvivo.userengagement.UserEngagement;
import com.galvivo.userengagement.UserEngagementCoupon;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

public class UserEngagementTest extends SdkTestBase {
    /**
     * A singleton shared by all tests; startDevice resets its readiness and listener before each
     * one.
     */
    private final UserEngagement engagement = UserEngagement.getInstance();

    @Test
    public void eventsWaitForReadyAndKeepTheirOrder() throws Exception {
        login(Auth.LoginType.GUEST);
        // processURI accepts the URI before ready, but the event is only queued, as the empty
        // check below shows.
        assertTrue(engagement.processURI("interwork://game/levelup?level=3"));
        assertTrue(engagement.processURI("interwork://game/reward?item=gem%201"));
        assertTrue(events.isEmpty());

        // setReady(true) releases both held events, levelup first.
        assertTrue(engagement.setReady(true));
        Object[] first = nextEvent();
        assertEquals(Auth.EngagementEventType.EVENT, first[0]);
        assertEquals("/levelup", ((JSONObject) first[1]).getString("api"));
        assertEquals("level=3", ((JSONObject) first[1]).getString("param"));
        // The %20 stays encoded, so param is the query exactly as written in the URI.
        assertEquals("item=gem%201", ((JSONObject) nextEvent()[1]).getString("param"));
    }

    @Test
    public void invalidUrisAreRefused() throws Exception {
        login(Auth.LoginType.GUEST);
        // A wrong scheme, a missing path and null all give false, and the setReady below shows
        // that nothing was queued either.
        assertFalse(engagement.processURI("http://game/levelup"));
        assertFalse(engagement.processURI("interwork://game"));
        assertFalse(engagement.processURI(null));
        engagement.setReady(true);
        assertTrue(events.isEmpty());
    }

    @Test
    public void couponIsAcceptedOnceAndNeedsAnAnswer() throws Exception {
        login(Auth.LoginType.GUEST);
        engagement.setReady(true);
        engagement.processURI("interwork://hive/promotioncoupon?couponid=" + COUPON);
        // The same coupon twice for the same player gives the SUCCESS code and then ALREADY_USED,
        // in the order sent.
        engagement.processURI("interwork://hive/promotioncoupon?couponid=" + COUPON);
        Object[] accepted = nextEvent();
        assertEquals(Auth.EngagementEventType.COUPON, accepted[0]);
        assertEquals(UserEngagementCoupon.CouponConsumeResult.SUCCESS.getValue(), ((JSONObject) accepted[1]).getInt("code"));
        assertEquals(UserEngagementCoupon.CouponConsumeResult.ALREADY_USED.getValue(), ((JSONObject) nextEvent()[1]).getInt("code"));

        // Against a closed port, a direct consumeCoupon reports failure with NO_RESPONSE through
        // its listener.
        useServerThatIsGone();
        final BlockingQueue<Object[]> answer = new LinkedBlockingQueue<>();
        engagement.consumeCoupon(COUPON, new UserEngagement.CouponListener() {
            @Override
            public void onCouponConsume(ResultAPI result, UserEngagementCoupon.CouponConsumeResult resultCode, String resultMessage) {
                answer.add(new Object[] {result, resultCode});
            }
        });
        Object[] noAnswer = answer.poll(10, TimeUnit.SECONDS);
        assertFalse(((ResultAPI) noAnswer[0]).isSuccess());
        assertEquals(UserEngagementCoupon.CouponConsumeResult.NO_RESPONSE, noAnswer[1]);
    }

    @Test
    public void authLoginMakesTheGuestAnAccount() throws Exception {
        Auth.Account guest = (Auth.Account) login(Auth.LoginType.GUEST)[1];
        engagement.setReady(true);
        engagement.processURI("interwork://hive/authlogin");
        assertEquals(Auth.EngagementEventType.START, nextEvent()[0]);
        Object[] login = nextEvent();
        assertEquals(Auth.EngagementEventType.AUTH_LOGIN, login[0]);
        assertEquals("ACCOUNT", ((JSONObject) login[1]).getString("loginType"));
        JSONObject account = ((JSONObject) login[1]).getJSONObject("currentAccount");
        // The guest's vid is kept, and the uid is the one Auth now reports for the account.
        assertEquals(guest.vid, account.getString("vid"));
        assertEquals(Auth.getAccount().uid, account.getString("uid"));
        assertEquals(Auth.EngagementEventType.END, nextEvent()[0]);
        // No further event follows END.
        assertNull(events.poll());
    }
}
