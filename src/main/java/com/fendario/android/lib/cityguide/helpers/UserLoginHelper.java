/*
 * Signs users in against the platform's web API and keeps the signed-in profile as JSON in a
 * static field backed by a preference entry. Instance methods use the API key and client secret
 * from the app config to exchange an OAuth code or a Facebook token for an access token and to
 * fetch the profile, all through one HTTPS helper with a 10-second timeout. login stores the
 * profile together with the token and expiry, and the static getters reload it lazily through
 * getUser, so they keep working after a restart. logout clears both copies and the Facebook
 * session; the remaining methods build OAuth URLs and launch prompt dialogs.
 */
package com.fendario.android.lib.cityguide.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.facebook.android.Facebook;
import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.activities.CustomDialogActivity;
import com.fendario.android.lib.cityguide.models.MTAUser;
import com.fendario.android.lib.common.BaseApplicationContext;
import com.fendario.android.lib.common.helpers.PreferenceHelper;
import com.fendario.android.lib.common.helpers.URLConnectionHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang.WordUtils;
import org.json.JSONObject;

public class UserLoginHelper {
  private static final int REQUEST_TIMEOUT = 10 * 1000;
  /**
   * Profile cache shared by all static getters; while it is null, getUser rereads the preference
   * on every call.
   */
  private static JSONObject mUser = null;
  private String mKey;
  private String mSecret;

  public UserLoginHelper() {
    BaseApplicationContext baseAppContext = BaseApplicationContext.getInstance();

    mKey = baseAppContext.mConfig.getProperty("TA_API_KEY");
    mSecret = baseAppContext.mConfig.getProperty("TA_API_CLIENT_SECRET");
  }

  /**
   * Exchanges an OAuth code for an access token with a GET; network errors, error responses and
   * non-JSON replies surface as exceptions.
   */
  public JSONObject getUserAuth(String accessCode) throws SocketTimeoutException, Exception {
    JSONObject jsonUserAuth = null;
    String login = "https://api.fendario.com/api/platform/access_token?key=" + mKey
        + "&client_secret=" + mSecret + "&code=" + accessCode;

    String result = requestSSL(new URL(login), null, REQUEST_TIMEOUT);
    jsonUserAuth = new JSONObject(result);

    return jsonUserAuth;
  }

  public JSONObject getUserInfo(String userToken) throws SocketTimeoutException, Exception {
    String url = "https://api.fendario.com/api/platform/1.0/me?key=" + mKey
        + "&access_token=" + userToken;

    String result = requestSSL(new URL(url), null, REQUEST_TIMEOUT);
    return new JSONObject(result);
  }

  /**
   * The Facebook token is sent as a form-encoded POST body instead of in the URL.
   */
  public JSONObject getTAAccessTokenFromFacebookAccessToken(String fbToken)
      throws SocketTimeoutException, Exception {
    String url = "https://api.fendario.com/api/platform/1.0/facebook_login?key=" + mKey;

    Map<String, String> postParams = new HashMap<String, String>();
    postParams.put("fb_access_token", fbToken);

    String result = requestSSL(new URL(url), postParams, REQUEST_TIMEOUT);
    
    return new JSONObject(result);
  }

  /**
   * Sends a GET when postParams is null and a form POST otherwise, then reads the whole reply as
   * UTF-8 text. Error statuses make getInputStream throw, and the connection is disconnected in
   * every case.
   */
  private static String requestSSL(URL url, Map<String, String> postParams, int timeout)
      throws Exception {
    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

    try {
      connection.setConnectTimeout(timeout);
      connection.setReadTimeout(timeout);

      if (postParams != null) {
        StringBuilder body = new StringBuilder();

        for (Map.Entry<String, String> param : postParams.entrySet()) {
          // Separator before every pair but the first. Example: one entry with key k and value "a
          // b" gives k=a+b, and a null value gives k=.
          if (body.length() > 0) {
            body.append('&');
          }
          body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
              .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
        }

        byte[] data = body.toString().getBytes("UTF-8");
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        OutputStream out = connection.getOutputStream();
        try {
          out.write(data);
        } finally {
          out.close();
        }
      }

      BufferedReader reader = new BufferedReader(new InputStreamReader(
          connection.getInputStream(), "UTF-8"));
      StringBuilder response = new StringBuilder();

      try {
        String line;
        while ((line = reader.readLine()) != null) {
          // Lines are rejoined with '\n', leaving a trailing newline that JSON parsing ignores.
          response.append(line).append('\n');
        }
      } finally {
        reader.close();
      }

      return response.toString();
    } finally {
      connection.disconnect();
    }
  }

  /**
   * The redirect URI is the percent-encoded form of ta<clientId>://fendario.com.
   */
  public static String getLoginUrl(String clientId) {
    return "https://www.fendario.com/OAuthRegistration?client_id=" + clientId + "&redirect_uri="
        + "ta" + clientId + "%3A%2F%2Ffendario.com&response_type=code";
  }

  /**
   * Same request as getLoginUrl with mreg_action=1 added.
   */
  public static String getSignUpUrl(String clientId) {
    return "https://www.fendario.com/OAuthRegistration?client_id=" + clientId + "&redirect_uri="
        + "ta" + clientId + "%3A%2F%2Ffendario.com&response_type=code&mreg_action=1";
  }
  
  /**
   * Same request as getLoginUrl with suppressfbc=true added.
   */
  public static String getSignInUrl(String clientId) {
    return "https://www.fendario.com/OAuthRegistration?client_id=" + clientId + "&redirect_uri="
        + "ta" + clientId + "%3A%2F%2Ffendario.com&response_type=code&suppressfbc=true";
  }

  /**
   * getString throws when "username" is missing, which aborts the whole login before anything is
   * stored; a JSON null username is turned into an empty name by the isNull check.
   */
  public static void login(Context context, String token, long expiresIn, JSONObject userInfo) {
    try {
      String username = userInfo.getString("username");

      if (userInfo.isNull("username")) {
        username = "";
      }

      if (username != null) {
        MTAUser user = new MTAUser(username);

        // The user record is saved only when its id is not already stored.
        if (!user.idExists(user.userId)) {
          user.save();
        }
      }
      
      userInfo.put("token", token);
      userInfo.put("expires", expiresIn);

      // Written before the static cache, so both copies are updated only once every earlier step
      // has succeeded.
      PreferenceHelper.set("USER_LOGGED_IN_JSON_OBJECT_V2", userInfo.toString());
      
      mUser = userInfo;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public static void logout() {
    // Both the stored preference and the cache are cleared, so getUser cannot reload the old
    // profile.
    PreferenceHelper.set("USER_LOGGED_IN_JSON_OBJECT_V2", null);

    mUser = null;

    FacebookHelper fbHelper = new FacebookHelper();
    fbHelper.logout(CGContext.getInstance().mContext);
  }

  public static boolean isUserLoggedIn() {
    return getUser() != null;
  }

  public static boolean isUserLoggedInWithFacebook() {
    // mUser can be read directly because getUser has just loaded it.
    return getUser() != null && mUser.has("facebookAccessToken");
  }

  public static String getUserName() {
    try {
      JSONObject userInfo = getUser();

      // A JSON null username gives "", while being signed out, or a missing key whose exception is
      // caught, gives null.
      if (userInfo != null && userInfo.isNull("username")) {
        return "";
      }

      if (userInfo != null) {
        return userInfo.getString("username");
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return null;
  }

  public static int getMemberId() {
    // -1 when signed out or when the id is missing or null.
    int memberId = -1;

    try {
      JSONObject userInfo = getUser();

      if (userInfo != null && !userInfo.isNull("id")) {
        memberId = userInfo.getInt("id");
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return memberId;
  }

  public static String getFirstName() {
    try {
      JSONObject userInfo = getUser();

      if (userInfo != null && userInfo.isNull("firstname")) {
        return "";
      }

      if (userInfo != null) {
        return userInfo.getString("firstname");
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return null;
  }

  public static String getLastName() {
    try {
      JSONObject userInfo = getUser();

      if (userInfo != null && userInfo.isNull("lastname")) {
        return "";
      }

      if (userInfo != null) {
        return userInfo.getString("lastname");
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return null;
  }

  /**
   * The id comes from an MTAUser built from the username; null when signed out.
   */
  public static String getUserId() {
    try {
      String userName = getUserName();

      if (isUserLoggedIn() && userName != null) {
        MTAUser user = new MTAUser(userName);
        return user.userId;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return null;
  }

  public static String getUserToken() {
    try {
      JSONObject userInfo = getUser();

      if (userInfo != null) {
        // "token" is added by login; if it is missing, the exception is caught and null is
        // returned.
        return userInfo.getString("token");
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return null;
  }

  public static String getUserFBToken() {
    try {
      JSONObject userInfo = getUser();

      if (userInfo != null) {
        return userInfo.getString("facebookAccessToken");
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return null;
  }

  /**
   * Loads the profile lazily from preferences; a parse failure resets the cache to null so the
   * next call tries again.
   */
  private static JSONObject getUser() {
    try {
      if (mUser == null) {
        // Read the user information from preferences
        String userObj = (String) PreferenceHelper.get("USER_LOGGED_IN_JSON_OBJECT_V2");

        if (userObj != null) {
          mUser = new JSONObject(userObj);
        }
      }
    } catch (Exception ex) {
      mUser = null;
      ex.printStackTrace();
    }

    return mUser;
  }

  /**
   * Loads the profile the same way as getUser, then copies any saved Facebook expiry and token
   * into the session, expiry first. Any failure clears the cached profile.
   */
  public static void restore(Facebook facebook) {
    try {
      if (mUser == null) {
        // Read the user information from preferences
        String userObj = (String) PreferenceHelper.get("USER_LOGGED_IN_JSON_OBJECT_V2");

        if (userObj != null) {
          mUser = new JSONObject(userObj);
        }
      }

      if (mUser != null) {
        if (mUser.has("facebookExpiresIn")) {
          facebook.setAccessExpiresIn(mUser.getString("facebookExpiresIn"));
        }
        if (mUser.has("facebookAccessToken")) {
          facebook.setAccessToken(mUser.getString("facebookAccessToken"));
        }
      }
    } catch (Exception ex) {
      mUser = null;
      ex.printStackTrace();
    }
  }

  /**
   * The dialog's answer comes back to the activity's onActivityResult under requestCode; the
   * fade-in replaces the default transition.
   */
  public static void showUserLoginPopUp(Activity activity, int requestCode) {
    Intent intent = new Intent(activity, CustomDialogActivity.class);
    intent.putExtra("DIALOG_TITLE", activity.getString(R.string.login));
    intent.putExtra("DIALOG_MESSAGE_1", activity.getString(R.string.login_prompt_msg));
    intent.putExtra("INTENT_DIALOG_BUTTON_TITLE_POSITIVE", activity.getString(R.string.login_sign_up));
    intent.putExtra("INTENT_DIALOG_BUTTON_TITLE_NEGATIVE", activity.getString(R.string.cancel));
    intent.putExtra("INTENT_DIALOG_BUTTON_STACKABLE_IN_PORTRAIT_MODE", true);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    activity.startActivityForResult(intent, requestCode);
    activity.overridePendingTransition(R.anim.fade_in, 0);
  }
  
  /**
   * Same dialog launch as showUserLoginPopUp, with the shared-saves message and a Facebook sign-in
   * button.
   */
  public static void showShareSavesUserLoginPopUp(Activity activity, int requestCode) {
	  Intent intent = new Intent(activity, CustomDialogActivity.class);
	  intent.putExtra("DIALOG_TITLE", activity.getString(R.string.login));
	  intent.putExtra("DIALOG_MESSAGE_1", activity.getString(R.string.share_saves_sign_in_message));
	  intent.putExtra("INTENT_DIALOG_BUTTON_TITLE_POSITIVE", activity.getString(R.string.sign_in_facebook));
	  intent.putExtra("INTENT_DIALOG_BUTTON_TITLE_NEGATIVE", activity.getString(R.string.cancel));
	  intent.putExtra("INTENT_DIALOG_BUTTON_STACKABLE_IN_PORTRAIT_MODE", true);
	  intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	  activity.startActivityForResult(intent, requestCode);
	  activity.overridePendingTransition(R.anim.fade_in, 0);
  }
  
  /**
   * Same dialog launch as showUserLoginPopUp, with the expired-token message.
   */
  public static void showUserLoginHasExpiredPopUp(Activity activity, int requestCode) {
    Intent intent = new Intent(activity, CustomDialogActivity.class);
    intent.putExtra("DIALOG_TITLE", activity.getString(R.string.login));
    intent.putExtra("DIALOG_MESSAGE_1", activity.getString(R.string.login_token_has_expired_prompt_msg));
    intent.putExtra("INTENT_DIALOG_BUTTON_TITLE_POSITIVE", activity.getString(R.string.login_sign_up));
    intent.putExtra("INTENT_DIALOG_BUTTON_TITLE_NEGATIVE", activity.getString(R.string.cancel));
    intent.putExtra("INTENT_DIALOG_BUTTON_STACKABLE_IN_PORTRAIT_MODE", true);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    activity.startActivityForResult(intent, requestCode);
    activity.overridePendingTransition(R.anim.fade_in, 0);
  }
  
  /**
   * Example: first name "anne marie" and last name "smith" give "Anne Marie S."; null when either
   * name is null or empty.
   */
  public static String getFirstNameLastNameFormatted() {
    String firstName = getFirstName();
    String lastName = getLastName();
    
    if (firstName != null && firstName.length() > 0 
        && lastName != null && lastName.length() > 0) {
      return WordUtils.capitalize(firstName)+ " " + lastName.substring(0, 1).toUpperCase()
        + ".";
    }
    
    return null;
  }

  /**
   * Plain alert whose only button dismisses it; the result is not reported back.
   */
  public static void showSignInRequiredForCheckIn(Activity activity) {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(activity.getString(R.string.sign_in_required_title));
    builder.setMessage(activity.getString(R.string.offline_not_signed_msg))
           .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() { 
             public void onClick(DialogInterface dialog, int id) {
                 dialog.dismiss();
             }
           });
    AlertDialog alert = builder.create();
    alert.show();
  }
}
