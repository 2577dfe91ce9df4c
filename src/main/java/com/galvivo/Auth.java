/*
 * Public entry point for login: login and getAccount hand off to the AuthImpl singleton, which
 * keeps the signed-in Account and LoginType for the whole process. The enums and listener
 * interfaces here are the types that AuthImpl and other SDK calls pass back to the game.
 */
package com.galvivo;

import com.galvivo.impl.AuthImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class Auth {
    public static final String TAG = Auth.class.getSimpleName();

    /**
     * GUEST has a vid only; ACCOUNT has a vid and a uid.
     */
    public enum LoginType {
        GUEST,
        ACCOUNT
    }

    public static class Account {
        public String vid;
        public String uid;

        public Account(String vid, String uid) {
            this.vid = vid;
            this.uid = uid;
        }

        /**
         * Builds an object with the keys vid and uid; put with a null value removes the key, so a
         * guest's JSON holds only vid.
         */
        public JSONObject toJSON() {
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("vid", vid);
                jsonObj.put("uid", uid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObj;
        }
    }

    public enum EngagementEventType {
        START,
        END,
        EVENT,
        AUTH_LOGIN,
        COUPON
    }

    public interface EngagementListener {
        void onEngagement(ResultAPI result, EngagementEventType type, JSONObject param);
    }

    public interface AuthLoginListener {
        /**
         * On failure, AuthImpl passes null for both accounts; on success, usedAccount is set only
         * when the server's reply has a used_account object.
         */
        void onAuthLogin(ResultAPI result, LoginType loginType, Account currentAccount, Account usedAccount);
    }

    public static void login(LoginType loginType, AuthLoginListener listener) {
        AuthImpl.getInstance().login(loginType, listener);
    }

    public static Account getAccount() {
        return AuthImpl.getInstance().getAccount();
    }
}
