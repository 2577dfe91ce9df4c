/*
 * Checks the web dialogs that promotion URIs open: the page each one loads, that a new view hides
 * the one already showing, and when START and END engagement events arrive. startDevice adds a
 * guest sign-in and setReady(true) to the base setup, so each test's URIs are handled at once
 * instead of being held back.
 */
package com.galvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.galvivo.impl.PromotionImpl;
import com.galvivo.userengagement.UserEngagement;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PromotionTest extends SdkTestBase {
    @Override
    public void startDevice() throws Exception {
        // Super runs first so that the server, context and engagement listener exist before login.
        super.startDevice();
        login(Auth.LoginType.GUEST);
        UserEngagement.getInstance().setReady(true);
    }

    @Test
    public void aNewViewClosesTheOpenOne() throws Exception {
        UserEngagement.getInstance().processURI("interwork://hive/promotionshow?type=summer");
        Dialog summer = ShadowDialog.getLatestDialog();
        // The viewid in the loaded page is the type parameter of the URI.
        assertEquals(serverUrl + "/promotion/view?viewid=summer", loadedUrl(summer));
        assertEquals(Auth.EngagementEventType.START, nextEvent()[0]);

        UserEngagement.getInstance().processURI("interwork://hive/promotionshow?type=winter");
        Dialog winter = ShadowDialog.getLatestDialog();
        assertFalse(summer.isShowing());
        assertTrue(winter.isShowing());
        assertEquals(serverUrl + "/promotion/view?viewid=winter", loadedUrl(winter));

        // Dismissing the replaced summer dialog produces no event; END is expected only after
        // winter is dismissed too.
        dismiss(summer);
        assertTrue(events.isEmpty());
        // The dialog listener is still set at this point; after the END below it is null.
        PromotionImpl.getInstance().mPromotionDialogListener.needDialogClosed(new ResultAPI());
        dismiss(winter);
        assertEquals(Auth.EngagementEventType.END, nextEvent()[0]);
        assertNull(PromotionImpl.getInstance().mPromotionDialogListener);
    }

    @Test
    public void offerwallShowsAndEndsOnDismiss() throws Exception {
        UserEngagement.getInstance().processURI("interwork://hive/offerwallshow");
        Dialog offerwall = ShadowDialog.getLatestDialog();
        assertEquals(serverUrl + "/promotion/offerwall", loadedUrl(offerwall));
        assertEquals(Auth.EngagementEventType.START, nextEvent()[0]);
        dismiss(offerwall);
        assertEquals(Auth.EngagementEventType.END, nextEvent()[0]);
    }

    @Test
    public void aViewNeedsAType() {
        // Without a type, no dialog opens and no START is sent, unlike the typed URIs above.
        UserEngagement.getInstance().processURI("interwork://hive/promotionshow");
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(events.isEmpty());
    }
}
