// Stand-in for the sign-in platform's account store: the users (seeded from signin.properties,
// plus those who sign up), the one-time codes of the OAuth page and the access tokens, each with
// an expiry. Kept in memory; shared by SignInServer, which issues the tokens, and
// CityGuideServiceStub, which checks them.
package com.fendario.android.stubs;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class Accounts {

    /** How long a code of the OAuth page can be exchanged, ms. */
    private static final long CODE_LIFETIME = 10 * 60 * 1000L;

    /** A platform account. */
    public static class User {
        public int mId;
        public String mUsername;
        public String mPassword;
        public String mFirstName;
        public String mLastName;
        /** The Facebook access token of the linked Facebook account, or null. */
        public String mFacebookToken;
    }

    /** A code or a token: whose it is and until when it holds (ms since 1970). */
    public static class Grant {
        public final User mUser;
        public final long mExpires;

        Grant(User pUser, long pExpires) {
            mUser = pUser;
            mExpires = pExpires;
        }

        public boolean isExpired() {
            return System.currentTimeMillis() >= mExpires;
        }
    }

    private final Map<String, User> mUsers = new HashMap<String, User>();
    private final Map<String, Grant> mCodes = new HashMap<String, Grant>();
    private final Map<String, Grant> mTokens = new HashMap<String, Grant>();
    private final long mTokenLifetime;
    private int mNextUserId = 1;

    /**
     * Reads user.<id>=<username>|<password>|<first name>|<last name>|<Facebook token>,
     * token.<token>=<user id>|<expiry, ms since 1970> and token.lifetime (seconds).
     */
    public Accounts(Properties pData) {
        Map<Integer, User> byId = new HashMap<Integer, User>();
        for (String key : pData.stringPropertyNames()) {
            if (key.startsWith("user.")) {
                String[] fields = pData.getProperty(key).split("\\|", -1);
                User user = new User();
                user.mId = Integer.parseInt(key.substring(5));
                user.mUsername = fields[0];
                user.mPassword = fields[1];
                user.mFirstName = fields[2];
                user.mLastName = fields[3];
                user.mFacebookToken = fields[4].length() > 0 ? fields[4] : null;
                mUsers.put(user.mUsername, user);
                byId.put(user.mId, user);
                mNextUserId = Math.max(mNextUserId, user.mId + 1);
            }
        }
        for (String key : pData.stringPropertyNames()) {
            if (key.startsWith("token.") && !key.equals("token.lifetime")) {
                String[] fields = pData.getProperty(key).split("\\|");
                mTokens.put(key.substring(6), new Grant(byId.get(Integer.parseInt(fields[0])), Long.parseLong(fields[1])));
            }
        }
        mTokenLifetime = Long.parseLong(pData.getProperty("token.lifetime")) * 1000L;
    }

    /** The user with this name and password, or null. */
    public synchronized User signIn(String pUsername, String pPassword) {
        User user = mUsers.get(pUsername);
        return user != null && user.mPassword.equals(pPassword) ? user : null;
    }

    /** A new account, or null when the name is taken or name or password is empty. */
    public synchronized User signUp(String pUsername, String pPassword, String pFirstName, String pLastName) {
        if (pUsername == null || pUsername.length() == 0 || pPassword == null || pPassword.length() == 0
                || mUsers.containsKey(pUsername)) {
            return null;
        }
        User user = new User();
        user.mId = mNextUserId++;
        user.mUsername = pUsername;
        user.mPassword = pPassword;
        user.mFirstName = pFirstName;
        user.mLastName = pLastName;
        mUsers.put(pUsername, user);
        return user;
    }

    /** The user whose linked Facebook account has this access token, or null. */
    public synchronized User getUserOfFacebookToken(String pFacebookToken) {
        for (User user : mUsers.values()) {
            if (user.mFacebookToken != null && user.mFacebookToken.equals(pFacebookToken)) {
                return user;
            }
        }
        return null;
    }

    /** A one-time code for the OAuth redirect. */
    public synchronized String issueCode(User pUser) {
        String code = UUID.randomUUID().toString();
        mCodes.put(code, new Grant(pUser, System.currentTimeMillis() + CODE_LIFETIME));
        return code;
    }

    /** Uses up the code: a new token for its user, or null when the code is unknown or expired. */
    public synchronized String exchangeCode(String pCode) {
        Grant code = pCode == null ? null : mCodes.remove(pCode);
        return code == null || code.isExpired() ? null : issueToken(code.mUser);
    }

    public synchronized String issueToken(User pUser) {
        String token = UUID.randomUUID().toString();
        mTokens.put(token, new Grant(pUser, System.currentTimeMillis() + mTokenLifetime));
        return token;
    }

    /** The token's grant (expired or not), or null for an unknown token. */
    public synchronized Grant getGrant(String pToken) {
        return pToken == null ? null : mTokens.get(pToken);
    }

    /** Seconds a token lasts from its issue. */
    public long getTokenLifetimeSeconds() {
        return mTokenLifetime / 1000L;
    }
}
