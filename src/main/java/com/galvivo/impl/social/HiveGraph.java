/*
 * Builds and sends the JSON requests for the social server's device, user, friend, message and
 * address-book endpoints, and parses their replies into typed result objects. Most request methods
 * follow the same path: they build the URL from UrlManager, attach the cookie and the plain-text
 * content type / JSON accept headers, add the shared language, country and server fields, and hand
 * the payload to HttpClient with the caller's listener. The cookie comes from the platform
 * CookieManager, so restoreCookie must have stored its values for the cookie domain before those
 * requests can carry them. Each nested Response subclass runs the base error_code parsing first
 * and then reads its own fields or changes the error result.
 */
package com.galvivo.impl.social;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.CookieManager;

import com.galvivo.Configuration;
import com.galvivo.ResultAPI;
import com.galvivo.SocialHive.FriendType;
import com.galvivo.SocialHive.MessageContent;
import com.galvivo.SocialHive.ProfileHive;
import com.galvivo.SocialHive.SocialBadge;
import com.galvivo.base.Android;
import com.galvivo.base.Crypto;
import com.galvivo.base.Crypto.CryptoHashType;
import com.galvivo.base.HttpClient;
import com.galvivo.base.HttpClient.HttpClientResponse;
import com.galvivo.base.HttpClient.HttpContentType;
import com.galvivo.base.HttpClient.HttpRequestListener;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.base.UrlManager.UrlKeys;
import com.galvivo.base.WebCookieManager;
import com.galvivo.impl.ConfigurationImpl;

import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HiveGraph
{
	/**
	 * Created eagerly when the class loads; the constructor is private, so every caller shares
	 * this one instance.
	 */
	private static HiveGraph hiveGraph = new HiveGraph();
	public static HiveGraph getInstance()
	{
		return hiveGraph;
	}
	
	/**
	 *  Cookie Domain
	 */
	public static final String PEPPERMINT_QPYOU_COOKIE_URL = ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) ? "qpyou.cn" : ".qpyou.cn");
	
	/**
	 *  Constructor
	 */
	private HiveGraph()
	{
	}
	
	/**
	 *  Identifier를 추가한다.
	 */
	private JSONObject attatchCommonIdentifier(JSONObject srcJson)
	{
		// The four fields are written into the object that was passed in, so a caller's JSONObject
		// is changed in place. If one put fails, the fields already added stay and the rest are
		// skipped.
		try
		{
			// Device Language
			srcJson.put("language", Android.getLanguage());
			
			// Game Language
			srcJson.put("game_language", ConfigurationImpl.getInstance().getHiveLanguage());
			
			// Country
			srcJson.put("country", Android.getCountry());
			
			// Hive Server Id
			srcJson.put("server_id", ConfigurationImpl.getInstance().getServerId());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Returns the same object it received, not a copy, so callers may ignore the return value
		// or chain on it.
		return srcJson;
	}
	
	/**
	 * [비동기] API: Device/Use_PGS 요청.
	 * @param httpRequestListener
	 */
	public void deviceUsePGS(HttpRequestListener httpRequestListener)
	{
		Context context = Configuration.getContext();
		// The property is parsed with Integer.parseInt, so a non-numeric value throws
		// NumberFormatException here, before any request is sent. A missing value falls back to
		// "0".
		int retryPGS = Integer.parseInt(Property.getInstance().getValue("social.pgs.retry_count", "0"));
		
		JSONObject json = new JSONObject();
		try
		{
			json.put("appid", Configuration.getAppId());
			json.put("mcc", Android.getMobileCountryCode(context));
			json.put("dcc", Android.getNetworkCountryIso(context));
			// The common identifiers go in after appid, mcc and dcc, and retrypgs is added last.
			// Because of the shared try block, a failure while adding the identifiers also skips
			// retrypgs.
			json = attatchCommonIdentifier(json);
			json.put("retrypgs", retryPGS);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		String payload = json.toString();
		
		String url = UrlManager.getInstance().getUrl(UrlKeys.SOCIAL_API_CN) + "/device/use_pgs";
		
		HttpClient httpClient = new HttpClient(url);
		// Unlike the other requests, this one sets no cookie and no content-type or accept header,
		// and it uses the overload that takes an MD5 hash type.
		httpClient.requestHttp(payload, CryptoHashType.MD5, httpRequestListener);
	}
	
	/**
	 * [비동기] API: User/me 요청.
	 * @param httpRequestListener
	 */
	public void userMe(HttpRequestListener httpRequestListener)
	{
		String url = UrlManager.getInstance().getUrl(UrlKeys.SOCIAL_API_CN) + "/user/me";
		HttpClient httpClient = new HttpClient(url);
		// The Cookie header is copied from CookieManager at this moment, so any cookies
		// restoreCookie writes later do not reach a client that has already been built.
		setHttpClientCookie(httpClient);
		httpClient.setContentTypeHeader(HttpContentType.TEXT_PLAIN.getValue());
		httpClient.setAcceptHeader(HttpContentType.JSON.getValue());
		
		JSONObject json = new JSONObject();
		String payload = attatchCommonIdentifier(json).toString();
		
		httpClient.requestHttp(payload, httpRequestListener);
	}
	
	/**
	 * [비동기] API: Users 요청.
	 * @param uidList
	 * @param httpRequestListener
	 */
	public HttpClientResponse users(Collection<String> uidList, HttpRequestListener httpRequestListener)
	{
		String url = UrlManager.getInstance().getUrl(UrlKeys.SOCIAL_API_CN) + "/users";
		
		JSONObject json = new JSONObject();
		try
		{
			// The collection is wrapped as a JSON array under uid_list. No common identifiers are
			// added to this request, and the JSONObject itself is passed to HttpClient rather than
			// a string.
			json.put("uid_list", new JSONArray(uidList));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		HttpClient httpClient = new HttpClient(url);
		setHttpClientCookie(httpClient);
		httpClient.setContentTypeHeader(HttpContentType.TEXT_PLAIN.getValue());
		httpClient.setAcceptHeader(HttpContentType.JSON.getValue());
		
		// Returns whatever requestHttp returns, so the caller can keep a handle to the request as
		// well as get the listener callback.
		return httpClient.requestHttp(json, httpRequestListener);
	}
	
	/**
	 * [비동기] API: User/modify_info 요청.
	 * @param srcJson
	 * @param httpRequestListener
	 */
	public void userModify(JSONObject srcJson, HttpRequestListener httpRequestListener)
	{
		String url = UrlManager.getInstance().getUrl(UrlKeys.SOCIAL_API_CN) + "/user/modify_info";
		HttpClient httpClient = new HttpClient(url);
		setHttpClientCookie(httpClient);
		httpClient.setContentTypeHeader(HttpContentType.TEXT_PLAIN.getValue());
		httpClient.setAcceptHeader(HttpContentType.JSON.getValue());
		
		// srcJson is changed in place by attatchCommonIdentifier, so the caller's object holds
		// language, game_language, country and server_id after this call.
		JSONObject json = attatchCommonIdentifier(srcJson);
		String payload = json.toString();
		
		httpClient.requestHttp(payload, httpRequestListener);
	}
	
	/**
	 * [비동기] API: Friend 리스트 요청.
	 * @param friendType
	 * @param httpRequestListener
	 */
	public void getFriends(FriendType friendType, HttpRequestListener httpRequestListener)
	{
		String url = UrlManager.getInstance().getUrl(UrlKeys.SOCIAL_FRIEND_API);
		
		// Each friend type picks a path under the friend API base. For example, IN_GAME gives base
		// + "/friends/game" and INVITED gives base + "/message/get_invitations".
		switch(friendType)
		{
		case ALL_GAME:
			url += "/friends";
			break;
		case IN_GAME:
			url += "/friends/game";
			break;
		case OUT_GAME:
			url += "/friends/other";
			break;
		case INVITED:
			url += "/message/get_invitations";
			break;
		// For any other value, a warning is logged and the method returns before sending, so the
		// listener is never called.
		default:
			Logger.w("Unknown request : " + friendType);
			return;
		}
		
		HttpClient httpClient = new HttpClient(url);
		setHttpClientCookie(httpClient);
		httpClient.setContentTypeHeader(HttpContentType.TEXT_PLAIN.getValue());
		httpClient.setAcceptHeader(HttpContentType.JSON.getValue());
		
		JSONObject json = new JSONObject();
		String payload = attatchCommonIdentifier(json).toString();
		
		httpClient.requestHttp(payload, httpRequestListener);
	}
	
	/**
	 * [비동기] API: message/write 요청.
	 * @param messageContent
	 * @param isInvite
	 * @param httpRequestListener
	 */
	public HttpClientResponse messageWrite(MessageContent messageContent, boolean isInvite, HttpRequestListener httpRequestListener)
	{
		String url = UrlManager.getInstance().getUrl(UrlKeys.SOCIAL_FRIEND_API) + "/message/write";
		
		// Null fields in messageContent are simply left out, because JSONObject.put with a null
		// value removes the key. A put failure skips only the fields after it.
		JSONObject json = new JSONObject();
		try
		{
			json.put("uid", messageContent.uid);
			json.put("text", messageContent.message);
			json.put("picture", messageContent.imageUrl);
			json.put("thumbnail", messageContent.thumbnailUrl);
			json.put("push", messageContent.usePush);
			json.put("invite", isInvite);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		HttpClient httpClient = new HttpClient(url);
		setHttpClientCookie(httpClient);
		httpClient.setContentTypeHeader(HttpContentType.TEXT_PLAIN.getValue());
		httpClient.setAcceptHeader(HttpContentType.JSON.getValue());
		
		// The common identifiers are added after the message fields, so a message field with the
		// same key as an identifier would be overwritten here.
		String payload = attatchCommonIdentifier(json).toString();
		return httpClient.requestHttp(payload, httpRequestListener);
	}
	
	/**
	 * [비동기] API: addressbook/addressbooksynccount 요청(연락처 동기화 개수 조회).
	 * @param httpRequestListener
	 */
	public void getAddressBookSyncCount(HttpRequestListener httpRequestListener)
	{
		// An empty body plus the common identifiers is all this endpoint receives; the user is
		// identified only by the Cookie header.
		String url = UrlManager.getInstance().getUrl(UrlKeys.SOCIAL_FRIEND_API) + "/addressbook/addressbooksynccount";
		HttpClient httpClient = new HttpClient(url);
		setHttpClientCookie(httpClient);
		httpClient.setContentTypeHeader(HttpContentType.TEXT_PLAIN.getValue());
		httpClient.setAcceptHeader(HttpContentType.JSON.getValue());
		
		JSONObject json = new JSONObject();
		String payload = attatchCommonIdentifier(json).toString();
		
		httpClient.requestHttp(payload, httpRequestListener);
	}
	
	/**
	 * [비동기] API: addressbook/addressbooksync 요청.
	 * @param srcJson
	 * @param httpRequestListener
	 */
	public void setAddressBookSync(JSONObject srcJson, HttpRequestListener httpRequestListener)
	{
		String url = UrlManager.getInstance().getUrl(UrlKeys.SOCIAL_FRIEND_API) + "/addressbook/addressbooksync";
		HttpClient httpClient = new HttpClient(url);
		setHttpClientCookie(httpClient);
		httpClient.setContentTypeHeader(HttpContentType.TEXT_PLAIN.getValue());
		httpClient.setAcceptHeader(HttpContentType.JSON.getValue());
		
		// As with userModify, the caller's srcJson is changed in place and then sent.
		JSONObject json = attatchCommonIdentifier(srcJson);
		String payload = json.toString();
		
		httpClient.requestHttp(payload, httpRequestListener);
	}
	
	/**
	 * [비동기] API: message/noticount 조회.
	 * @param httpRequestListener
	 */
	public void messageNotiCount(HttpRequestListener httpRequestListener)
	{
		// The reply to this request is read by ResponseMessageNotiCount, which turns
		// data.messages_count into a SocialBadge.
		String url = UrlManager.getInstance().getUrl(UrlKeys.SOCIAL_FRIEND_API) + "/message/noticount";
		HttpClient httpClient = new HttpClient(url);
		setHttpClientCookie(httpClient);
		httpClient.setContentTypeHeader(HttpContentType.TEXT_PLAIN.getValue());
		httpClient.setAcceptHeader(HttpContentType.JSON.getValue());
		
		JSONObject json = new JSONObject();
		String payload = attatchCommonIdentifier(json).toString();
		
		httpClient.requestHttp(payload, httpRequestListener);
	}
	
	/**
	 * Cookie 셋팅
	 */
	public static synchronized void restoreCookie()
	{
		// A fresh key from the current time in milliseconds is made on every call, and the same
		// key is used for all four hub_ck values. Each call therefore produces different cookie
		// values, even when the device identifiers are unchanged.
		String transKey = String.valueOf(System.currentTimeMillis());
		
		HashMap<String, String> cookieMap = new HashMap<String, String>();
		cookieMap.put("native_version", "Hub v.2.5.5");	// Native App 버전 정보
		cookieMap.put("appid", Configuration.getAppId());	// App ID
		cookieMap.put("device", Android.getDeviceModel());	// Device 모델 정보	
		cookieMap.put("platform", "android");	// Platform 정보
		cookieMap.put("osversion", Build.VERSION.RELEASE);	// OS 버전 정보
		cookieMap.put("did", Property.getInstance().getValue("auth.did"));	// 디바이스 고유 ID(DID)
		
		// 기기정보 Hash 생성.
		String macAddress = Android.getMacAddress(Configuration.getContext());
		String deviceId = Android.getDeviceID(Configuration.getContext());
		String androidId = Android.getAndroidId(Configuration.getContext());
		String advertisingId = Android.getAdvertisingId();
		
		try
		{
			// A missing identifier is encoded as the four-character text "null", so every hub_ck
			// value is always present when encoding succeeds.
			String hubCk1 = encodeHashAES(transKey, (macAddress == null) ? "null" : macAddress);
			String hubCk2 = encodeHashAES(transKey, (deviceId == null) ? "null" : deviceId);
			String hubCk3 = encodeHashAES(transKey, (androidId == null) ? "null" : androidId);
			String hubCk4 = encodeHashAES(transKey, (advertisingId == null) ? "null" : advertisingId);
			
			// All four encodings finish before any hub_ck key is put. If one throws, none of the
			// four is added, but the plain entries above are still written to the cookie.
			cookieMap.put("hub_ck1", hubCk1); // MAC 주소(mac_address)
			cookieMap.put("hub_ck2", hubCk2); // 디바이스 고유번호(imei)
			cookieMap.put("hub_ck3", hubCk3); // 안드로이드 고유번호(android_id)
			cookieMap.put("hub_ck4", hubCk4); // Google Advertising ID(adid)
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Only whether each identifier was found is logged, as true or false, never its value.
		Logger.i("mac=" + (macAddress != null) + ", imei=" + (deviceId != null) + ", androidId=" + (androidId != null) + ", adsId=" + (advertisingId != null));
		
		// Static and synchronized, so two concurrent restores build and write their maps one after
		// the other.
		WebCookieManager.setCookie(PEPPERMINT_QPYOU_COOKIE_URL, cookieMap);
	}
	
	/**
	 *  쿠키를 HttpClient Header로 셋팅한다.
	 *  @param httpClient
	 */
	private synchronized void setHttpClientCookie(HttpClient httpClient)
	{
		// If no cookie is stored for the domain, the Android CookieManager returns null, and that
		// null is passed to addHeader as is.
		String cookie = CookieManager.getInstance().getCookie(PEPPERMINT_QPYOU_COOKIE_URL);
		httpClient.addHeader("Cookie", cookie);
	}
	
	/**
	 * 기기정보를 Hash변환.
	 * @param transKeyStr
	 * @param rawText
	 * @throws Exception
	 */
	public static String encodeHashAES(String transKeyStr, String rawText) throws Exception 
	{
		// Both hashes and the AES step use the UTF-8 bytes, so the same inputs always give the
		// same output for a given transKeyStr.
		String transKeyHash = Crypto.createHash(CryptoHashType.MD5, transKeyStr.getBytes("UTF-8"));
		String rawTextHash = Crypto.createHash(CryptoHashType.MD5, rawText.getBytes("UTF-8"));
		byte[] byteTransRawText = Crypto.encryptAES(CryptoHashType.MD5, transKeyStr, rawText.getBytes("UTF-8"), Base64.NO_WRAP);
		
		// The result is the key's hash, then the raw text's hash, then the AES output decoded with
		// the platform's default charset, joined with no separator.
		return transKeyHash + rawTextHash + new String(byteTransRawText);
	}

	// ================================================================
	// ==================== HTTP Request / Response ====================
	// ================================================================
	public static class Response
	{
		/**
		 * Starts at -1 and stays -1 unless a parsed error_code replaces it, so any parse failure
		 * reads as an error rather than a success.
		 */
		public int errorCode = -1;
		
		public String errorMessage = null;
		public String originalJson = null;
		
		public JSONObject responseJson = null;
		public ResultAPI resultApi = new ResultAPI();
		
		public Response(String jsonResponse)
		{
			originalJson = jsonResponse;
			
			try
			{
				// Null and "" both take the else branch. That branch throws a JSONException, which
				// the outer catch turns into an "[JSONException] ..." message.
				if(!TextUtils.isEmpty(originalJson))
				{
					try
					{
						responseJson = new JSONObject(originalJson);
						// getInt throws if error_code is missing or not a number. The inner catch
						// then gives "JSON parse error", while errorCode stays -1 and errorMessage
						// stays null.
						errorCode = responseJson.getInt("error_code");
						
						// Success
						if(errorCode == 0)
						{
							resultApi = new ResultAPI(0, "");
						}
						// Error
						else
						{
							// For example, {"error_code":1300,"error_msg":"x"} gives errorCode
							// 1300, errorMessage "x" and ResultAPI(-1, "x"). A missing error_msg
							// gives "".
							errorMessage = responseJson.optString("error_msg");
							resultApi = new ResultAPI(-1, errorMessage);
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						resultApi = new ResultAPI(-1, "JSON parse error");
					}
				}
				else
				{
					// Thrown on purpose so the empty case goes through the same outer handler that
					// sets errorCode, errorMessage and resultApi.
					throw new JSONException("responseContent is null");
				}
			}
			catch (JSONException jsonException)
			{
				jsonException.printStackTrace();
				errorCode = -1;
				errorMessage = "[JSONException] " + jsonException.toString();
				resultApi = new ResultAPI(-1, errorMessage);
			}
		}
	}
	
	public static class ResponseDeviceUsePGS extends Response
	{
		public ResponseDeviceUsePGS(String jsonResponse)
		{
			super(jsonResponse);
		}
	}
	
	public static class ResponseUserMe extends Response
	{
		public ProfileHive profile = null;
		
		public ResponseUserMe(String jsonResponse)
		{
			super(jsonResponse);
			
			// Success.
			if (errorCode == 0 && responseJson != null)
			{
				// Only success gets a profile. Optional text fields use a null fallback, while
				// uid, id, picture and country fall back to "".
				profile = new ProfileHive();
				// vid comes from the local auth property, not from the reply.
				profile.vid = Property.getInstance().getValue("auth.account_vid");
				profile.uid = responseJson.optString("uid");
				profile.identifier = responseJson.optString("id");
				profile.userName = responseJson.optString("name", null);
				profile.email = responseJson.optString("email", null);
				profile.facebookId = responseJson.optString("fbid", null);
				profile.profileImageUrl = responseJson.optString("picture");
				profile.country = responseJson.optString("country");
				profile.birthday = responseJson.optString("birthday", null);
				profile.gender = responseJson.optString("gender", null);
				profile.comment = responseJson.optString("comment", null);
				profile.testAccount = (responseJson.optInt("is_test_account") != 0);
				profile.cached = responseJson.optBoolean("cached");
			}
			// Error
			else
			{
				// Every failure here gets -99, including errorCode -1 from empty or unparseable
				// input, which gets the generic message. For example, 1300 becomes ResultAPI(-99,
				// "hive-getMyProfile-Authorization Failed").
				if(errorCode == 1101)
				{
					resultApi = new ResultAPI(-99, "hive-getMyProfile-DB ERROR Failed");
				}
				else if(errorCode == 1300)
				{
					resultApi = new ResultAPI(-99, "hive-getMyProfile-Authorization Failed");
				}
				else
				{
					resultApi = new ResultAPI(-99, "hive-getMyProfile-DB ERROR or Authorization Failed");
				}
			}
		}
	}
	
	public static class ResponseUsers extends Response
	{
		public ProfileHive[] profileList = null;
		
		public ResponseUsers(String jsonResponse)
		{
			super(jsonResponse);
			
			// Success.
			if (errorCode == 0 && responseJson != null)
			{
				// A missing or non-array user_list is treated as empty.
				JSONArray jsonArray = responseJson.optJSONArray("user_list");
				if(jsonArray == null)
				{
					jsonArray = new JSONArray();
				}
				
				// When the list is empty, profileList stays null rather than becoming a
				// zero-length array, so callers must check for null.
				if(jsonArray.length() > 0)
				{
					profileList = new ProfileHive[jsonArray.length()];
				}
				
				for(int i = 0; i < jsonArray.length(); i++)
				{
					JSONObject jsonUser = jsonArray.optJSONObject(i);
					
					// Elements that are not JSON objects are skipped, which leaves a null at that
					// index in profileList.
					if(jsonUser != null)
					{
						ProfileHive profile = new ProfileHive();
						profile.uid = jsonUser.optString("uid");
						profile.identifier = jsonUser.optString("id");
						profile.userName = jsonUser.optString("name", null);
						profile.email = jsonUser.optString("email", null);
						profile.facebookId = jsonUser.optString("fbid", null);
						profile.profileImageUrl = jsonUser.optString("picture");
						profile.country = jsonUser.optString("country");
						profile.birthday = jsonUser.optString("birthday", null);
						profile.gender = jsonUser.optString("gender", null);
						profile.comment = jsonUser.optString("comment", null);
						profile.testAccount = (jsonUser.optInt("is_test_account") != 0);
						profile.cached = jsonUser.optBoolean("cached");
						
						profileList[i] = profile;
					}
				}
			}
			// Error
			else
			{
				// Only 1201 is changed to -99. Every other error keeps the ResultAPI(-1, ...) set
				// by the base constructor.
				if(errorCode == 1201)
				{
					resultApi = new ResultAPI(-99, "hive-Users ERROR Failed");
				}
			}
		}
	}
	
	public static class ResponseUserModify extends Response
	{
		public ResponseUserModify(String jsonResponse)
		{
			super(jsonResponse);
		}
	}
	
	public static class ResponseGetFriends extends Response
	{
		public ResponseGetFriends(String jsonResponse)
		{
			super(jsonResponse);
		}
	}
	
	public static class ResponseMessageWrite extends Response
	{
		public ResponseMessageWrite(String jsonResponse)
		{
			super(jsonResponse);
		}
	}
	
	public static class ResponseGetAddressBookSyncCount extends Response
	{
		public ResponseGetAddressBookSyncCount(String jsonResponse)
		{
			super(jsonResponse);
		}
	}
	
	public static class ResponseSetAddressBookSync extends Response
	{
		public ResponseSetAddressBookSync(String jsonResponse)
		{
			super(jsonResponse);
		}
	}
	
	public static class ResponseMessageNotiCount extends Response
	{
		public SocialBadge badge = null;
		
		public ResponseMessageNotiCount(String jsonResponse)
		{
			super(jsonResponse);
			
			// Success.
			if (errorCode == 0)
			{
				// errorCode can only be 0 after a successful parse, so responseJson is not null
				// here.
				JSONObject jsonData = responseJson.optJSONObject("data");
				
				badge = new SocialBadge();
				if(jsonData != null)
				{
					// A missing data object or missing messages_count both give a count of 0. On
					// error, badge stays null.
					badge.messageCount = jsonData.optInt("messages_count");
				}
				else
				{
					badge.messageCount = 0;
				}
			}
		}
	}
}
