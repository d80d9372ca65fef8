// Stand-in for the sign-in platform (https://api.fendario.com and https://www.fendario.com): the
// JSON endpoints UserLoginHelper calls (api/platform/access_token, 1.0/me, 1.0/facebook_login)
// and the OAuth page LoginWebViewActivity loads (OAuthRegistration: a sign-in or sign-up form
// whose POST redirects to the redirect_uri with ?access_code=<code>). Users and tokens are those
// of Accounts.
package com.fendario.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

public class SignInServer implements HttpHandler {

    private final Accounts mAccounts;

    public SignInServer(Accounts pAccounts) {
        mAccounts = pAccounts;
    }

    @Override
    public void handle(HttpExchange pExchange) throws IOException {
        String path = pExchange.getRequestURI().getPath();
        Map<String, String> params = StubServers.readParameters(pExchange);

        if (path.equals("/api/platform/access_token")) {
            String token = mAccounts.exchangeCode(params.get("code"));
            if (token == null) {
                sendJson(pExchange, 401, error("The code is unknown or has expired."));
            } else {
                sendJson(pExchange, 200, tokenJson(token));
            }
        } else if (path.equals("/api/platform/1.0/me")) {
            Accounts.Grant grant = mAccounts.getGrant(params.get("access_token"));
            if (grant == null || grant.isExpired()) {
                sendJson(pExchange, 401, error("The access token is unknown or has expired."));
            } else {
                Accounts.User user = grant.mUser;
                sendJson(pExchange, 200, "{\"id\":" + user.mId + ",\"username\":" + quote(user.mUsername)
                        + ",\"firstname\":" + quote(user.mFirstName) + ",\"lastname\":" + quote(user.mLastName) + "}");
            }
        } else if (path.equals("/api/platform/1.0/facebook_login")) {
            Accounts.User user = mAccounts.getUserOfFacebookToken(params.get("fb_access_token"));
            // Answered with 200: FacebookHelper shows the message of an error body it could read.
            if (user == null) {
                sendJson(pExchange, 200, error("No member is linked to this Facebook account."));
            } else {
                sendJson(pExchange, 200, tokenJson(mAccounts.issueToken(user)));
            }
        } else if (path.equals("/OAuthRegistration")) {
            handleOAuthPage(pExchange, params);
        } else {
            StubServers.send(pExchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
        }
    }

    /** GET shows the form; POST signs in (or up with mreg_action=1) and redirects with a code. */
    private void handleOAuthPage(HttpExchange pExchange, Map<String, String> pParams) throws IOException {
        boolean signUp = "1".equals(pParams.get("mreg_action"));
        String redirectUri = pParams.get("redirect_uri");
        if (redirectUri == null) {
            StubServers.send(pExchange, 400, "text/plain", "redirect_uri is missing".getBytes("UTF-8"));
            return;
        }
        String message = "";
        if (pExchange.getRequestMethod().equals("POST")) {
            Accounts.User user;
            if (signUp) {
                user = mAccounts.signUp(pParams.get("username"), pParams.get("password"), pParams.get("firstname"),
                        pParams.get("lastname"));
                message = "This username is taken, or a field is empty.";
            } else {
                user = mAccounts.signIn(pParams.get("username"), pParams.get("password"));
                message = "Wrong username or password.";
            }
            if (user != null) {
                String code = mAccounts.issueCode(user);
                pExchange.getResponseHeaders().set("Location",
                        redirectUri + (redirectUri.indexOf('?') < 0 ? "?" : "&") + "access_code=" + code);
                StubServers.send(pExchange, 302, "text/plain", new byte[0]);
                return;
            }
        }
        StringBuilder page = new StringBuilder("<html><body><h1>").append(signUp ? "Sign up" : "Sign in").append("</h1>")
                .append("<p>").append(html(message)).append("</p>")
                .append("<form method=\"post\" action=\"/OAuthRegistration\">")
                .append(hidden("client_id", pParams.get("client_id"))).append(hidden("redirect_uri", redirectUri))
                .append(hidden("mreg_action", signUp ? "1" : "0"))
                .append("<p>Username <input name=\"username\"></p>")
                .append("<p>Password <input type=\"password\" name=\"password\"></p>");
        if (signUp) {
            page.append("<p>First name <input name=\"firstname\"></p><p>Last name <input name=\"lastname\"></p>");
        }
        page.append("<p><input type=\"submit\" value=\"").append(signUp ? "Sign up" : "Sign in").append("\"></p>")
                .append("</form></body></html>");
        StubServers.send(pExchange, 200, "text/html; charset=UTF-8", page.toString().getBytes("UTF-8"));
    }

    private String tokenJson(String pToken) {
        return "{\"token\":" + quote(pToken) + ",\"expires\":" + mAccounts.getTokenLifetimeSeconds() + "}";
    }

    private static String error(String pMessage) {
        return "{\"error\":{\"message\":" + quote(pMessage) + "}}";
    }

    private static void sendJson(HttpExchange pExchange, int pStatus, String pJson) throws IOException {
        StubServers.send(pExchange, pStatus, "application/json; charset=UTF-8", pJson.getBytes("UTF-8"));
    }

    /** A JSON string literal, or null. */
    private static String quote(String pValue) {
        return pValue == null ? "null" : JSONObject.quote(pValue);
    }

    private static String hidden(String pName, String pValue) {
        return "<input type=\"hidden\" name=\"" + pName + "\" value=\"" + html(pValue) + "\">";
    }

    private static String html(String pText) {
        return pText == null ? "" : pText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
