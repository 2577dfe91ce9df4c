/*
 * Drives HiveGraph's social calls against the local server and parses each reply with the matching
 * HiveGraph Response class. Asynchronous calls put the reply body on responses through one shared
 * listener, and response() takes it from there. Calls given a null listener return the response
 * directly. Several tests sign in more than one player by clearing the stored auth.did between
 * logins, and the player signed in last is the one the later calls act as.
 */
package com.galvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.provider.Settings;

import com.galvivo.base.HttpClient;
import com.galvivo.base.Property;
import com.galvivo.impl.social.HiveGraph;
import com.galvivo.userengagement.UserEngagement;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class SocialTest extends SdkTestBase {
    /**
     * Filled by the listener on whatever thread answers; each call adds one reply, and replies are
     * taken in order.
     */
    private final BlockingQueue<String> responses = new LinkedBlockingQueue<>();
    private final HttpClient.HttpRequestListener listener = new HttpClient.HttpRequestListener() {
        @Override
        public void onHttpResponse(HttpClient.HttpClientResponse response) {
            responses.add(response.content);
        }
    };
    private final HiveGraph graph = HiveGraph.getInstance();

    private String response() throws InterruptedException {
        // Returns null after ten seconds without a reply.
        return responses.poll(10, TimeUnit.SECONDS);
    }

    /** Signs in on a new device, as another player. */
    private Auth.Account newPlayer(Auth.LoginType type) throws InterruptedException {
        // Clearing the stored did makes the next login come from a device the server does not
        // know, so a new guest is created, and it also gets a uid when type is ACCOUNT.
        Property.getInstance().setValue("auth.did", null);
        return (Auth.Account) login(type)[1];
    }

    @Test
    public void cafeAndInquiryShowThePlayersPages() throws Exception {
        Auth.Account me = (Auth.Account) login(Auth.LoginType.GUEST)[1];
        UserEngagement.getInstance().setReady(true);
        // Each pair is a URI path and the server page it should load, with the player's vid
        // appended as a query parameter.
        String[][] pages = {{"socialcafe", "/social/home"}, {"socialinquiry", "/social/inquiry"}};
        for (String[] page : pages) {
            UserEngagement.getInstance().processURI("interwork://hive/" + page[0]);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(serverUrl + page[1] + "?vid=" + me.vid, loadedUrl(dialog));
            assertEquals(Auth.EngagementEventType.START, nextEvent()[0]);
            dismiss(dialog);
            assertEquals(Auth.EngagementEventType.END, nextEvent()[0]);
        }
    }

    @Test
    public void messageAndInvitationReachTheOtherPlayer() throws Exception {
        // The friend signs in with an account so it has a uid to address, and its did is saved
        // before me replaces it.
        Auth.Account friend = newPlayer(Auth.LoginType.ACCOUNT);
        String friendDid = Property.getInstance().getValue("auth.did");
        Auth.Account me = newPlayer(Auth.LoginType.GUEST);
        UserEngagement.getInstance().setReady(true);
        // Both are sent as me, and since ready is set they are not held back.
        UserEngagement.getInstance().processURI("interwork://hive/socialmessage?uid=" + friend.uid + "&text=hello");
        UserEngagement.getInstance().processURI("interwork://hive/socialinvitation?uid=" + friend.uid);

        // Putting the friend's did back and restoring the cookie makes the graph calls below act
        // as the friend.
        Property.getInstance().setValue("auth.did", friendDid);
        // An ANDROID_ID is set before restoreCookie, and then no log line may contain it.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        HiveGraph.restoreCookie();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("android-id-1"));
        }
        graph.messageNotiCount(listener);
        // Exactly one message was written to the friend above, so the count is 1, and the friend's
        // first invitation comes from me.
        assertEquals(1, new HiveGraph.ResponseMessageNotiCount(response()).badge.messageCount);
        graph.getFriends(SocialHive.FriendType.INVITED, listener);
        JSONArray invitations = new HiveGraph.ResponseGetFriends(response()).responseJson.getJSONArray("invitations");
        assertEquals(me.vid, invitations.getJSONObject(0).getString("vid"));
    }

    @Test
    public void profilesAndFriendsOfTwoGames() throws Exception {
        // The other player signs in under a different app id, so for me it counts as a friend
        // outside the game.
        Configuration.setAppId("com.galvivo.other");
        Auth.Account other = newPlayer(Auth.LoginType.ACCOUNT);
        Configuration.setAppId("com.galvivo.game");
        Auth.Account me = newPlayer(Auth.LoginType.ACCOUNT);
        // userModify stores name and comment, and userMe must return them together with my own vid
        // and uid.
        graph.userModify(new JSONObject().put("name", "Kim").put("comment", "hi"), listener);
        assertTrue(new HiveGraph.ResponseUserModify(response()).resultApi.isSuccess());
        graph.userMe(listener);
        SocialHive.ProfileHive profile = new HiveGraph.ResponseUserMe(response()).profile;
        assertEquals(me.vid, profile.vid);
        assertEquals(me.uid, profile.uid);
        assertEquals("Kim", profile.userName);
        assertEquals("hi", profile.comment);

        // Direct call with a null listener; the profiles come back in the order of the uids asked
        // for.
        HttpClient.HttpClientResponse users = graph.users(Arrays.asList(me.uid, other.uid), null);
        SocialHive.ProfileHive[] profiles = new HiveGraph.ResponseUsers(users.content).profileList;
        assertEquals(2, profiles.length);
        assertEquals("Kim", profiles[0].userName);
        assertEquals(other.uid, profiles[1].uid);
        // A reply without user_list gives a null profileList, not an empty array.
        assertEquals(null, new HiveGraph.ResponseUsers("{\"error_code\":0}").profileList);

        // OUT_GAME lists the other player and IN_GAME does not, because the two app ids differ.
        graph.getFriends(SocialHive.FriendType.OUT_GAME, listener);
        assertTrue(response().contains("\"uid\":\"" + other.uid + "\""));
        graph.getFriends(SocialHive.FriendType.IN_GAME, listener);
        assertFalse(response().contains("\"uid\":\"" + other.uid + "\""));
    }

    @Test
    public void addressBookSyncAndPgs() throws Exception {
        login(Auth.LoginType.GUEST);
        // Two numbers are sent, so the count read back below is 2.
        graph.setAddressBookSync(new JSONObject().put("addressbook", new JSONArray(Arrays.asList("010-1", "010-2"))), listener);
        assertTrue(new HiveGraph.ResponseSetAddressBookSync(response()).resultApi.isSuccess());
        graph.getAddressBookSyncCount(listener);
        assertEquals(2, new HiveGraph.ResponseGetAddressBookSyncCount(response()).responseJson.getInt("count"));
        // On the local server, success here means the request's X-Content-Hash header matched the
        // MD5 of its body.
        graph.deviceUsePGS(listener);
        assertTrue(new HiveGraph.ResponseDeviceUsePGS(response()).resultApi.isSuccess());
    }

    @Test
    public void userMeBeforeSignInIsRefused() throws Exception {
        // This test never signs in, so userMe must fail with error code 1300. The expected message
        // differs from the server's error_msg text.
        graph.userMe(listener);
        HiveGraph.ResponseUserMe me = new HiveGraph.ResponseUserMe(response());
        assertEquals(1300, me.errorCode);
        assertEquals("hive-getMyProfile-Authorization Failed", me.resultApi.message);
    }

    @Test
    public void messageWriteWithNoServerFails() throws Exception {
        // Against a closed port, messageWrite with a null listener still returns a response whose
        // content parses to a failed result.
        useServerThatIsGone();
        SocialHive.MessageContent content = new SocialHive.MessageContent("1", "uid2", "hello", "", "", false);
        HttpClient.HttpClientResponse response = graph.messageWrite(content, false, null);
        assertFalse(new HiveGraph.ResponseMessageWrite(response.content).resultApi.isSuccess());
    }
}
