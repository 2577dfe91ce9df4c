/*
 * Sends one coupon code through UserEngagementNetwork and turns the reply into a
 * CouponConsumeResult, a message and a ResultAPI for the listener. consume is the only step, and
 * the ResultAPI reports success only for the SUCCESS code.
 */
package com.galvivo.userengagement;

import com.galvivo.ResultAPI;
import com.galvivo.base.HttpClient;
import com.galvivo.base.Logger;

import org.json.JSONObject;

/**
 * One coupon attempt: the server's code and message reach the listener.
 */
public class UserEngagementCoupon {
    /**
     * The server's codes; NO_RESPONSE when no readable answer came.
     */
    public enum CouponConsumeResult {
        SUCCESS(0),
        INVALID(1),
        ALREADY_USED(2),
        NO_RESPONSE(-1);

        private int value;
        CouponConsumeResult(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    private String couponCode;
    private UserEngagement.CouponListener listener;

    public UserEngagementCoupon(String couponCode, UserEngagement.CouponListener listener) {
        this.couponCode = couponCode;
        this.listener = listener;
    }

    public void consume() {
        UserEngagementNetwork.getInstance().consumeCoupon(couponCode, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpResponse(HttpClient.HttpClientResponse response) {
                // These defaults stand when the body is null or not JSON. If the body is JSON but
                // has no integer code, or a code not in the enum, NO_RESPONSE stays but the
                // message is already the server's. For example, {"code":7,"message":"m"} gives
                // NO_RESPONSE with message m.
                CouponConsumeResult resultCode = CouponConsumeResult.NO_RESPONSE;
                String resultMessage = "No answer from the coupon server.";
                try {
                    JSONObject jsonObj = new JSONObject(response.content);
                    resultMessage = jsonObj.optString("message");
                    for (CouponConsumeResult value : CouponConsumeResult.values()) {
                        if (value.getValue() == jsonObj.getInt("code")) {
                            resultCode = value;
                        }
                    }
                } catch (Exception e) {
                    Logger.w(UserEngagement.TAG, "[UserEngagementCoupon::consume] " + e);
                }

                // Every result other than SUCCESS becomes code -1 carrying the message, so INVALID
                // and ALREADY_USED also fail isSuccess.
                ResultAPI result = (resultCode == CouponConsumeResult.SUCCESS) ? new ResultAPI() : new ResultAPI(-1, resultMessage);
                listener.onCouponConsume(result, resultCode, resultMessage);
            }
        });
    }
}
