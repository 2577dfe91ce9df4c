/*
 * Runs the real login path through the SdkTestBase helpers. Each login call returns an array whose
 * first element is read as the ResultAPI and second as the current Account. The tests check both
 * the answer and the state left in AuthImpl and Property.
 */
package com.galvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galvivo.base.Property;
import com.galvivo.impl.AuthImpl;


import org.junit.Test;

public class AuthTest extends SdkTestBase {
    @Test
    public void guestThenAccountKeepsTheVid() throws Exception {
        Object[] guest = login(Auth.LoginType.GUEST);
        assertTrue(((ResultAPI) guest[0]).isSuccess());
        Auth.Account guestAccount = (Auth.Account) guest[1];
        assertNull(guestAccount.uid);
        String did = Property.getInstance().getValue("auth.did");
        assertNotNull(did);

        Object[] account = login(Auth.LoginType.ACCOUNT);
        Auth.Account current = (Auth.Account) account[1];
        // The ACCOUNT login after a GUEST one must keep the vid and add a uid, which depends on
        // login sending the current vid.
        assertEquals(guestAccount.vid, current.vid);
        assertNotNull(current.uid);
        assertSame(current, Auth.getAccount());
        assertEquals(Auth.LoginType.ACCOUNT, AuthImpl.getInstance().getLoginType());
        assertEquals(did, Property.getInstance().getValue("auth.did"));
        assertEquals(current.vid, Property.getInstance().getValue("auth.account_vid"));
    }

    @Test
    public void noServerFailsAndKeepsThePlayer() throws Exception {
        login(Auth.LoginType.GUEST);
        Auth.Account before = Auth.getAccount();
        useServerThatIsGone();

        Object[] answer = login(Auth.LoginType.ACCOUNT);
        assertFalse(((ResultAPI) answer[0]).isSuccess());
        assertNull(answer[1]);
        // assertSame shows that the failed login left the very same Account object in place, not
        // just an equal one.
        assertSame(before, Auth.getAccount());
        assertEquals(Auth.LoginType.GUEST, AuthImpl.getInstance().getLoginType());
    }
}
