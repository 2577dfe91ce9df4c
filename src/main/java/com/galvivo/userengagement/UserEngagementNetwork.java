/*
 * Builds the query string for a coupon redemption request from the language, account, app, device
 * and server settings. It then sends the string URL-encoded to the coupon endpoint supplied by
 * UrlManager. The HTTP result goes straight to the caller's listener; nothing is parsed here.
 */
package com.galvivo.userengagement;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.galvivo.Auth;
import com.galvivo.Configuration;
import com.galvivo.base.Android;
import com.galvivo.base.HttpClient;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.ConfigurationImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class UserEngagementNetwork {
    /**
     * Eager single instance; the class holds no state, so every call builds a fresh request.
     */
    private static UserEngagementNetwork instance                          = new UserEngagementNetwork();

    private UserEngagementNetwork() {
    }

    public static UserEngagementNetwork getInstance() {
        return instance;
    }

    /**
     * 쿠폰을 소비를 수행한다.
     * @param couponCode 쿠폰 코드
     * @param listener 쿠폰 소비 HTTP 콜백 리스너
     */
    public void consumeCoupon(String couponCode, HttpClient.HttpRequestListener listener) {
        Context context = Configuration.getContext();
        Uri.Builder builder = new Uri.Builder();

        try {
            builder.appendQueryParameter("lang", ConfigurationImpl.getInstance().getHiveLanguage());
            builder.appendQueryParameter("coupon", couponCode);
            builder.appendQueryParameter("platform", "k");

            Auth.Account account = Auth.getAccount();
            // Without a signed-in account, fixed literal values are sent for k and h.
            builder.appendQueryParameter("k", ((account != null) ? account.vid : "12345"));
            builder.appendQueryParameter("h", ((account != null) ? account.uid : "67890"));

            // An empty app id is filled with the package name and stored back in Configuration, so
            // later readers see it too.
            if (TextUtils.isEmpty(Configuration.getAppId())) {
                Configuration.setAppId(Android.getPackageName(Configuration.getContext()));
            }
            builder.appendQueryParameter("appid", Configuration.getAppId());

            // Properties are loaded on first use so that the device id lookup below has data to
            // read.
            if (!Property.getInstance().isLoaded()) {
                Property.getInstance().loadProperties(context);
            }

            String did = Property.getInstance().getValue("auth.did");
            // An empty or absent device id is replaced with a fixed literal.
            did = TextUtils.isEmpty(did) ? "12345678" : did;

            builder.appendQueryParameter("did", did);

            String serverId = ConfigurationImpl.getInstance().getServerId();
            JSONObject jsonObj = new JSONObject();

            // The server id is wrapped in a JSON object and sent as one etc parameter, e.g.
            // {"server":"ko"} when none is configured.
            serverId = ((serverId != null) ? serverId : "ko");
            jsonObj.put("server", serverId);

            builder.appendQueryParameter("etc", jsonObj.toString());
            // The current time in milliseconds makes each request's query unique.
            builder.appendQueryParameter("dummy", String.valueOf(System.currentTimeMillis()));

        }
        catch (JSONException e) {
            // On a JSONException the parameters appended so far are kept and the request is still
            // sent.
            e.printStackTrace();
        }

        // getEncodedQuery yields the percent-encoded form that the URL-encoding content type set
        // below declares.
        String requestQuery = builder.build().getEncodedQuery();

        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.USER_ENGAGEMENT_COUPON));
        httpClient.setContentTypeHeader(HttpClient.HttpContentType.URL_ENCODING.getValue());
        httpClient.requestHttp(requestQuery, listener);
    }
}
