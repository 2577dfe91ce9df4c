/*
 * Queues engagement events parsed from URIs and drains them in arrival order, but only once the
 * app has marked itself ready and a user is logged in. Events whose host is "hive" are routed by
 * path through InterworkApi to login, social dialogs and messages, promotion views or coupon
 * consumption. Events whose host is "game" are handed straight to the registered listener. A
 * shared counter brackets the dialogs, views and login started here, so the listener receives
 * START when the first begins and END when the last finishes. Events fed through processURI before
 * setReady(true) or before login stay queued until a later setReady(true) or canHandleEvents call.
 */
package com.galvivo.userengagement;

import com.galvivo.Auth;
import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.SocialHive;
import com.galvivo.base.Logger;
import com.galvivo.impl.AuthImpl;
import com.galvivo.impl.PromotionImpl;
import com.galvivo.impl.SocialHiveImpl;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserEngagement {
    public static final String          TAG                         = Promotion.class.getSimpleName();

    /**
     * Path groups that each InterworkApi belongs to; no API is declared with GAME, so
     * handleInterwork never reaches a GAME case.
     */
    public enum InterworkTarget {
        AUTH("/auth"),
        SOCIAL("/social"),
        PROMOTION("/promotion"),
        USERENGAGEMENT("/userengagement"),
        GAME("/game");

        private String value;
        InterworkTarget(String value) {
            this.value = value;
        }
        public String getValue() {
            return value;
        }
    }

    /**
     * Each constant pairs the path that selects it with the target group whose handler runs it;
     * the path must equal the event's getPath string exactly, leading slash included.
     */
    public enum InterworkApi {
        AUTHLOGIN("/authlogin", InterworkTarget.AUTH),
        SOCIALCAFE("/socialcafe", InterworkTarget.SOCIAL),
        SOCIALINQUIRY("/socialinquiry", InterworkTarget.SOCIAL),
        SOCIALMESSAGE("/socialmessage", InterworkTarget.SOCIAL),
        SOCIALINVITATION("/socialinvitation", InterworkTarget.SOCIAL),
        PROMOTIONSHOW("/promotionshow", InterworkTarget.PROMOTION),
        OFFERWALLSHOW("/offerwallshow", InterworkTarget.PROMOTION),
        PROMOTIONCOUPON("/promotioncoupon", InterworkTarget.USERENGAGEMENT);

        private String value;
        private InterworkTarget interworkTarget;
        /**
         * Shared lookup keyed by both path strings and InterworkTarget values; one map holds both
         * because a String key never equals an enum key.
         */
        private static HashMap<Object, InterworkApi> map = new HashMap<>();
        static {
            InterworkApi[] enums = InterworkApi.values();
            for( InterworkApi interworkApi : enums )
            {
                map.put(interworkApi.value, interworkApi);
                // Targets with several APIs are overwritten in declaration order, so a target
                // lookup returns the last one declared: SOCIAL yields SOCIALINVITATION and
                // PROMOTION yields OFFERWALLSHOW.
                map.put(interworkApi.interworkTarget, interworkApi);
            }
        }

        InterworkApi(String value, InterworkTarget target) {
            this.value = value;
            this.interworkTarget = target;
        }

        public String getValue() {
            return value;
        }
        public InterworkTarget getInterworkTarget() { return  interworkTarget; }
        /**
         * Returns null for any path not declared above, e.g. "/unknown"; handleInterwork treats
         * that as a no-op.
         */
        public static InterworkApi getInterworkApi(String key) { return map.get(key); }
        public static InterworkApi getInterworkApi(InterworkTarget target) {return  map.get(target); }
    }

    /**
     * Eagerly created single instance; all state below lives on it except the static ready flag.
     */
    private static UserEngagement instance                      = new UserEngagement();
    /**
     * Number of login, dialog and view operations started here whose completion callback has not
     * yet fired; drives START and END.
     */
    private int                  handlingCount                  = 0;
    /**
     * Static, so the ready state is shared process-wide; handleEvents reads it before running any
     * queued event.
     */
    private static boolean       isReadyToProcess               = false;
    private Auth.EngagementListener      engagementListener             = null;
    /**
     * FIFO queue of validated events waiting for readiness and login; the head is removed only
     * after its handler returns.
     */
    private ArrayList<UserEngagementEvent>             userEngagementEvents = new ArrayList<>();

    private UserEngagement() {
    }

    static public UserEngagement getInstance() {
        return instance;
    }

    /**
     * 참여 상태(처리 진행상태)를 알려주는 리스너를 반환한다.
     *
     * @return 리스너
     */
    public Auth.EngagementListener getEngagementListener() {
        return this.engagementListener;
    }

    public void setEngagementListener(Auth.EngagementListener listener) { this.engagementListener = listener; }

    /**
     *  처리 시작 시점을 설정하는 함수이다. 단, 로그인 상태여야 한다.
     *
     * @param bEnabled 처리 시작 여부
     * @return 설정 결과
     */
    public boolean setReady(boolean bEnabled) {
        // There are three outcomes. Enabling twice returns false and changes nothing. Enabling
        // from disabled succeeds only with a login type and account, and then flushes the queue.
        // Disabling always succeeds, even when already disabled.
        boolean bRet = false;
        if (isReadyToProcess && bEnabled) {
            Logger.w(TAG, "Already in progress.");
        }
        else if (!isReadyToProcess && bEnabled) {
            Auth.LoginType loginType = AuthImpl.getInstance().getLoginType();
            Auth.Account account = AuthImpl.getInstance().getAccount();

            if (loginType != null && account != null) {
                Logger.d(TAG, "logged in.");
                isReadyToProcess = bEnabled;
                // The flag is set before the flush because handleEvents checks it and would
                // otherwise leave the queue untouched.
                handleEvents();
                bRet = true;
            }
            else {
                Logger.w(TAG, "Not logged in.");
            }
        }
        else {
            isReadyToProcess = bEnabled;
            bRet = true;
        }

        return bRet;
    }


    public void canHandleEvents() {
        // Lets the host retry the flush, e.g. after login completes; it does nothing while not
        // ready or not logged in.
        handleEvents();
    }

    /**
     * URI를 통한 이벤트를 해석한다.
     *
     * @param uri 해석할 이벤트 URI
     */
    public boolean processURI(String uri) {
        Logger.apiCalledLog(TAG, uri);

        boolean retVal = false;

        try {
            // Events that fail validation are neither queued nor handled, and parsing exceptions
            // are swallowed, so both cases return false.
            UserEngagementEvent uee = new UserEngagementEvent(uri);
            Logger.w(TAG, uee.toJson().toString());

            if (uee.getValidationResult() == UserEngagementEvent.ValidationResult.OK) {
                userEngagementEvents.add(uee);
                handleEvents();
                // true means the event was queued; it may still be waiting if the instance is not
                // ready or no user is logged in.
                retVal = true;
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        Logger.apiReturnLog(TAG, Boolean.toString(retVal));
        return retVal;
    }

    /**
     * 쿠폰을 소비한다.
     * @param couponCode 쿠폰명
     * @param listener 쿠폰 콜백, 쿠폰 콜백에서 응답받은 코드와 메시지로 사용자에게 안내를 해야 한다.
     */
    public void consumeCoupon(String couponCode, CouponListener listener) {
        // Runs immediately and does not depend on the ready flag or the event queue.
        UserEngagementCoupon coupon = new UserEngagementCoupon(couponCode, listener);
        coupon.consume();
    }

    /**
     * 보류중인 이벤트를 처리한다.
     */
    private void handleEvents() {
        Auth.LoginType loginType = AuthImpl.getInstance().getLoginType();
        Auth.Account account = AuthImpl.getInstance().getAccount();

        // Both readiness and a login are required; otherwise the queue is left intact for a later
        // flush.
        if (isReadyToProcess && loginType != null && account != null) {
            while (!userEngagementEvents.isEmpty()) {
                Logger.w(TAG,"[UserEngagement::handleEvents]");
                // The head is read rather than removed, so an event leaves the queue only after
                // its handler returns. Handlers that open dialogs return before those dialogs
                // close, so several can be in flight at once.
                UserEngagementEvent userEngagementEvent = userEngagementEvents.get(0);
                Logger.w(TAG, "[UserEngagement::handleEvents] Event : " + userEngagementEvent.toString());

                switch (userEngagementEvent.getHost()) {
                    case "hive": {
                        String eventScheme = userEngagementEvent.getScheme();

                        // The scheme does not affect routing; every scheme falls through to the
                        // same path-based handling.
                        switch (eventScheme) {
                            case "push":
                            case "interwork":
                            default:
                                break;
                        }

                        String api = userEngagementEvent.getPath();
                        HashMap<String, String> param = userEngagementEvent.getHashMapQuery();
                        // The path, e.g. "/socialcafe", selects the API, and the parsed query
                        // supplies its named parameters.
                        handleInterwork(api, param);

                        break;
                    }
                    case "game": {
                        String api = userEngagementEvent.getPath();
                        String param = userEngagementEvent.getQuery();

                        // Without a listener, the game event is still removed from the queue and
                        // is not delivered anywhere.
                        if (engagementListener != null) {
                            JSONObject jsonObj = new JSONObject();
                            try {
                                jsonObj.put("api", api);
                                jsonObj.put("param", param);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Game events bypass the handling counter, so no START or END
                            // surrounds them.
                            engagementListener.onEngagement(new ResultAPI(), Auth.EngagementEventType.EVENT, jsonObj);
                        }
                        break;
                    }
                    default:
                        Logger.w(TAG,"[UserEngagement::handleEvents] Unknown host..");
                        break;
                }

                // Unknown hosts are removed here too, so one unroutable event cannot stall the
                // queue.
                userEngagementEvents.remove(0);
            }
        }
    }


    /**
     * 인터월크 API를 처리한다.
     * @param api API 명칭
     * @param parameter 인터월크 API를 처리시 필요한 매개변수
     */
    private void handleInterwork(String api, HashMap<String, String> parameter) {
        // A null lookup, meaning an unknown path, skips the event without any callback.
        final InterworkApi interworkApi = InterworkApi.getInterworkApi(api);

        if (interworkApi != null) {
            switch (interworkApi.getInterworkTarget()) {
                case AUTH:
                    handleAuth(interworkApi, parameter);
                    break;
                case SOCIAL:
                    handleSocial(interworkApi, parameter);
                    break;
                case PROMOTION:
                    handlePromotion(interworkApi, parameter);
                    break;
                case USERENGAGEMENT:
                    handleUserEngagement(interworkApi, parameter);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Auth API (로그인)을 처리한다.
     * @param api 인터월크 API
     * @param parameter 매개변수
     */
    private void handleAuth(InterworkApi api, HashMap<String, String> parameter) {
        switch (api) {
            case AUTHLOGIN: {
                Logger.d(TAG,"[UserEngagement::handleAuth] AUTHLOGIN");

                Auth.LoginType loginType = AuthImpl.getInstance().getLoginType();
                Auth.Account account = AuthImpl.getInstance().getAccount();
                // handleEvents already requires a login type and account, so for queued events
                // this is false only when the account's uid is null.
                boolean isLogined = !(loginType == null || account == null || account.uid == null);

                if (isLogined == false) {
                    // Incremented before the login call so START reaches the listener before any
                    // AUTH_LOGIN result.
                    increaseHandlingCount();

                    Auth.login(Auth.LoginType.ACCOUNT, new Auth.AuthLoginListener() {
                        @Override
                        public void onAuthLogin(ResultAPI result, Auth.LoginType loginType, Auth.Account currentAccount, Auth.Account usedAccount) {
                            if (engagementListener != null) {
                                JSONObject jsonObj = new JSONObject();
                                if (result.isSuccess()) {
                                    try {
                                        jsonObj.put("loginType", loginType.name());
                                        // An exception here, such as from a null account, is
                                        // caught and leaves only the keys added before it.
                                        jsonObj.put("currentAccount", currentAccount.toJSON());
                                        jsonObj.put("usedAccount", usedAccount.toJSON());
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                // The login's own result is reported; on failure the JSON object is empty.
                                engagementListener.onEngagement(result, Auth.EngagementEventType.AUTH_LOGIN, jsonObj);
                            }
                            // AUTH_LOGIN is reported inside the START/END span.
                            decreaseHandlingCount();
                        }
                    });
                }
                else {
                    // Reached when a uid is already present; no login is attempted and the
                    // listener is not told.
                    Logger.d(TAG,"[UserEngagement::handleAuth] AUTHLOGIN : Only guest user is acceptable.");
                }
                break;

            }

            default:
                Logger.d(TAG,"[UserEngagement::handleAuth] default");
                break;
        }
    }

    /**
     * Social API (Social Cafe, Social Inquiry, Social Message, Social Invitation)을 처리한다.
     * @param api 인터월크 API
     * @param parameter 매개변수
     */
    private void handleSocial(InterworkApi api, HashMap<String, String> parameter) {
        // vid is null when no account exists; that skips every case below except the default.
        Auth.Account account =  AuthImpl.getInstance().getAccount();
        String vid = null;

        if (account != null) {
            vid = account.vid;
        }

        switch (api) {

            case SOCIALCAFE:
                Logger.d(TAG,"[UserEngagement::handleSocial] SOCIALCAFE");
                if (vid != null) {
                    // The counter is released in the dialog callback, so END fires only after the
                    // dialog reports back.
                    increaseHandlingCount();
                    SocialHiveImpl.getInstance().showHiveDialog(SocialHive.HiveDialogType.HOME, vid, new SocialHive.ShowHiveDialogListener() {
                        @Override
                        public void onShowHiveDialog(ResultAPI result) {
                            decreaseHandlingCount();
                        }
                    });
                }

                break;

            case SOCIALINQUIRY:

                Logger.d(TAG,"[UserEngagement::handleSocial] SOCIALINQUERY");
                if (vid != null) {
                    increaseHandlingCount();
                    SocialHiveImpl.getInstance().showHiveDialog(SocialHive.HiveDialogType.INQUIRY, vid, new SocialHive.ShowHiveDialogListener() {
                        @Override
                        public void onShowHiveDialog(ResultAPI result) {
                            decreaseHandlingCount();
                        }
                    });
                }

                break;
            case SOCIALINVITATION:
                Logger.d(TAG,"[UserEngagement::handleSocial] SOCIALINVIATATION");
                // Requires a "uid" query parameter naming the recipient; the invitation is sent
                // with empty text.
                String targetUid = parameter.get("uid");

                if (vid != null && targetUid != null) {
                    String message = "";
                    SocialHive.MessageContent messageContent =new SocialHive.MessageContent(vid, targetUid, message, "", "", false);

                    // Invitations and messages do not touch the counter, and their results are
                    // discarded, so the listener hears nothing about them.
                    SocialHiveImpl.getInstance().sendInvitationMessage(messageContent, new SocialHive.SendMessageListener() {
                        @Override
                        public void onSendMessage(ResultAPI result) {

                        }
                    });
                }

                break;
            case SOCIALMESSAGE:
                Logger.d(TAG,"[UserEngagement::handleSocial] SOCIALMESSAGE");
                targetUid = parameter.get("uid");
                String message;

                if (vid != null && targetUid != null) {
                    // If the query has no "text" parameter, null is passed as the message body.
                    message = parameter.get("text");

                    SocialHive.MessageContent messageContent =new SocialHive.MessageContent(vid, targetUid, message, "", "", false);

                    SocialHiveImpl.getInstance().sendMessage(messageContent, new SocialHive.SendMessageListener() {
                        @Override
                        public void onSendMessage(ResultAPI result) {

                        }
                    });
                }

                break;
            default:
                Logger.d(Auth.TAG, "[Auth::handleSocial] default");
                break;
        }
    }

    /**
     * Promotion API (Promotion Show, Offerwall Show)을 처리한다.
     * @param api 인터월크 API
     * @param parameter 매개변수
     */
    private void handlePromotion(InterworkApi api, HashMap<String, String> parameter) {
        switch (api) {
            case PROMOTIONSHOW: {
                Logger.d(TAG,"[UserEngagement::handlePromotion] PROMOTIONSHOW");

                // The "type" parameter is the view id; without it nothing is shown and the counter
                // is left unchanged.
                String viewId = parameter.get("type");

                if (viewId != null) {

                    // Any promotion dialog the host has open is asked to close before the custom
                    // view is shown.
                    if( PromotionImpl.getInstance().mPromotionDialogListener != null ) {
                        PromotionImpl.getInstance().mPromotionDialogListener.needDialogClosed(new ResultAPI());
                    }

                    increaseHandlingCount();

                    // Only the close callback releases the counter; the open and need-to-exit
                    // callbacks leave it held.
                    PromotionImpl.getInstance().showCustomContents(Promotion.PromotionCustomType.VIEW, viewId, new Promotion.PromotionViewListener() {
                        @Override
                        public void onPromotionViewOpen(ResultAPI result) { }

                        @Override
                        public void onPromotionViewClose(ResultAPI result) {
                            decreaseHandlingCount();
                        }

                        @Override
                        public void onPromotionNeedToExit(ResultAPI result) { }
                    });
                }

                break;
            }

            case OFFERWALLSHOW:
                Logger.d(TAG,"[UserEngagement::handlePromotion] OFFERWALLSHOW");
                // Takes no parameters, so the offerwall is shown for any event carrying this path.
                increaseHandlingCount();

                PromotionImpl.getInstance().showOfferwall(new Promotion.PromotionViewListener() {
                    @Override
                    public void onPromotionViewOpen(ResultAPI result) { }
                    @Override
                    public void onPromotionViewClose(ResultAPI result) { decreaseHandlingCount(); }
                    @Override
                    public void onPromotionNeedToExit(ResultAPI result) { }
                });

                break;
            default:
                Logger.d(TAG,"[UserEngagement::handlePromotion] default");
                break;
        }
    }


    /**
     * User Engagement API (Coupon)을 처리한다.
     * @param api 인터월크 API
     * @param parameter 매개변수
     */
    private void handleUserEngagement(InterworkApi api, HashMap<String, String> parameter) {
        switch (api) {
            case PROMOTIONCOUPON:
                Logger.d(TAG,"[UserEngagement::handleUserEngagement] PROMOTIONCOUPON");
                // Requires a "couponid" query parameter; without it the event is dropped.
                String couponCode = parameter.get("couponid");

                if (couponCode != null) {
                    // Coupon handling skips the counter, so no START or END surrounds it.
                    consumeCoupon(couponCode, new CouponListener() {
                        @Override
                        public void onCouponConsume(ResultAPI result, UserEngagementCoupon.CouponConsumeResult resultCode, String resultMessage) {
                            if (engagementListener != null) {
                                JSONObject jsonObj = new JSONObject();
                                try {
                                    jsonObj.put("code", resultCode.getValue());
                                    jsonObj.put("message", resultMessage);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // A fresh ResultAPI is reported rather than one from the callback;
                                // the outcome is carried in the code and message fields.
                                engagementListener.onEngagement(new ResultAPI(), Auth.EngagementEventType.COUPON, jsonObj);
                            }
                        }
                    });
                }

                break;
            default:
                Logger.d(TAG,"[UserEngagement::handleUserEngagement] default");
                break;
        }
    }



    /**
     * 진행 카운터를 증가시킨다. 진행 카운터가 0에서 증가할때 처리 시작 (START) 신호를 발신한다.
     */
    private void increaseHandlingCount() {
        // START fires only on the 0-to-1 transition. For example, opening a cafe dialog and then
        // an offerwall before it closes moves the count to 1 and then 2, but sends only one START.
        if (handlingCount == 0) {
            if (engagementListener != null) {
                engagementListener.onEngagement(new ResultAPI(), Auth.EngagementEventType.START, null);
            }
        }
        // The count is kept even without a listener, so a listener set later still gets a matching
        // END.
        handlingCount++;
    }

    /**
     * 진행 카운터를 감소시킨다. 진행 카운터가 0으로 감소할때 처리 종료 (END) 신호를 발신한다.
     */
    private void decreaseHandlingCount() {
        handlingCount--;

        // END fires only when the count returns to zero. In the example above, closing both views
        // takes it 2, 1, 0, and END is sent once, at the second close.
        if (handlingCount == 0) {
            if (engagementListener != null) {
                engagementListener.onEngagement(new ResultAPI(), Auth.EngagementEventType.END, null);
            }
        }
    }

    /**
     * Callback contract for consumeCoupon; both the public method and coupon events routed from
     * URIs use it.
     */
    public interface CouponListener {
        /**
         * 쿠폰 소비에 대한 콜백
         * @param result 결과
         * @param resultCode 결과코드
         * @param resultMessage 결과 메시지
         */
        void onCouponConsume(ResultAPI result, UserEngagementCoupon.CouponConsumeResult resultCode, String resultMessage);
    }
}
