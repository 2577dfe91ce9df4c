/*
 * Holds the signed-in player for the whole process and runs the login round trip. login reads the
 * saved did and the current vid, then posts them form-encoded to the AUTH_LOGIN URL on
 * HttpClient's request thread. When HiveGraph.Response reports success, it replaces loginType and
 * account and saves the did and vid. The listener is then called on that request thread with the
 * result and both accounts.
 */
package com.galvivo.impl;

import android.net.Uri;

import com.galvivo.Auth;
import com.galvivo.Configuration;
import com.galvivo.base.HttpClient;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.social.HiveGraph;

import org.json.JSONObject;

public class AuthImpl {
    private static AuthImpl      instance                       = new AuthImpl();
    private Auth.LoginType       loginType                      = null;
    private Auth.Account         account                        = null;

    private AuthImpl() {
    }

    public static AuthImpl getInstance() {
        return instance;
    }

    public Auth.LoginType getLoginType() {
        return loginType;
    }

    public Auth.Account getAccount() {
        return account;
    }

    /**
     * Signs in on the AUTH_LOGIN server with the saved did and the current vid. A failure leaves the
     * player as before and answers with no account.
     */
    public void login(final Auth.LoginType type, final Auth.AuthLoginListener listener) {
        Logger.apiCalledLog(Auth.TAG, "login " + type);

        // Properties are loaded on demand here so that reading auth.did works on the first login;
        // this needs Configuration's Context to be set already.
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(Configuration.getContext());
        }

        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("login_type", type.name());
        builder.appendQueryParameter("appid", Configuration.getAppId());
        builder.appendQueryParameter("did", Property.getInstance().getValue("auth.did", ""));
        // The vid from an earlier login goes along, so an ACCOUNT login after a GUEST one keeps
        // the same player, as AuthTest checks; before any login it is empty.
        builder.appendQueryParameter("vid", (account != null) ? account.vid : "");

        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTH_LOGIN));
        httpClient.setContentTypeHeader(HttpClient.HttpContentType.URL_ENCODING.getValue());
        // The listener is non-null, so the request is queued on HttpClient's request thread and
        // login returns at once.
        httpClient.requestHttp(builder.build().getEncodedQuery(), new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpResponse(HttpClient.HttpClientResponse response) {
                HiveGraph.Response res = new HiveGraph.Response(response.content);
                Auth.Account current = null;
                Auth.Account used = null;

                if (res.resultApi.isSuccess()) {
                    JSONObject json = res.responseJson;
                    // optString gives "" for a missing vid, while the null default keeps a guest's
                    // uid null.
                    current = new Auth.Account(json.optString("vid"), json.optString("uid", null));
                    JSONObject usedJson = json.optJSONObject("used_account");
                    if (usedJson != null) {
                        used = new Auth.Account(usedJson.optString("vid"), usedJson.optString("uid", null));
                    }

                    loginType = type;
                    account = current;
                    // The server's did replaces the saved one; a reply without a did is saved as
                    // an empty string.
                    Property.getInstance().setValue("auth.did", json.optString("did"));
                    Property.getInstance().setValue("auth.account_vid", current.vid);
                    HiveGraph.restoreCookie();
                }

                Logger.apiReturnLog(Auth.TAG, "login " + res.resultApi.code + " " + res.resultApi.message);
                listener.onAuthLogin(res.resultApi, type, current, used);
            }
        });
    }
}
