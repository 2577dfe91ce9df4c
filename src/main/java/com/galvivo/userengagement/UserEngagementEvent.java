/*
 * Wraps a parsed android.net.Uri and reads its parts for checking and reporting.
 * getValidationResult tests the scheme, then the host, then the path, and returns at the first
 * problem. toJson and getHashMapQuery give the same parts as JSON or as a decoded map.
 */
package com.galvivo.userengagement;

import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One engagement URI, such as interwork://hive/socialcafe or interwork://game/levelup?level=3.
 */
public class UserEngagementEvent {
    public enum ValidationResult {
        OK,
        INVALID_SCHEME,
        INVALID_HOST,
        INVALID_PATH
    }

    private Uri uri;

    /**
     * @throws NullPointerException for a null uri
     */
    public UserEngagementEvent(String uri) {
        this.uri = Uri.parse(uri);
    }

    public String getScheme() { return uri.getScheme(); }
    public String getHost() { return uri.getHost(); }
    /** The path with its leading slash, as InterworkApi's values have it. */
    public String getPath() { return uri.getPath(); }
    /** The query as it stands in the URI, not decoded. */
    public String getQuery() { return uri.getEncodedQuery(); }

    /**
     * The query's parameters, decoded; the first value of a repeated name.
     */
    public HashMap<String, String> getHashMapQuery() {
        HashMap<String, String> query = new HashMap<>();
        for (String name : uri.getQueryParameterNames()) {
            // getQueryParameter decodes and returns the first value, so a=1&a=2&b=x%20y gives
            // {a=1, b=x y}.
            query.put(name, uri.getQueryParameter(name));
        }
        return query;
    }

    /**
     * OK for the scheme interwork or push with a host and a path.
     */
    public ValidationResult getValidationResult() {
        if (!"interwork".equals(getScheme()) && !"push".equals(getScheme())) {
            return ValidationResult.INVALID_SCHEME;
        }
        if (TextUtils.isEmpty(getHost())) {
            return ValidationResult.INVALID_HOST;
        }
        if (TextUtils.isEmpty(getPath())) {
            return ValidationResult.INVALID_PATH;
        }
        return ValidationResult.OK;
    }

    public JSONObject toJson() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("scheme", getScheme());
            jsonObj.put("host", getHost());
            jsonObj.put("path", getPath());
            // put drops a key whose value is null, such as a missing query, so the JSON holds only
            // the parts that are present.
            jsonObj.put("query", getQuery());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj;
    }

    @Override
    public String toString() {
        return uri.toString();
    }
}
