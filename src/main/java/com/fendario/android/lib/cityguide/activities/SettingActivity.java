/*
 * Builds the settings screen: a distance-unit toggle, an account row that logs in or out, a
 * Facebook save-sharing toggle and a hidden location-spoofer panel. On create, each toggle is set
 * from its stored PreferenceHelper value; every onPause writes both back and logs an analytics
 * event for each. Login, the sign-in popup and the spoofer map run as child activities, and their
 * results come back through onActivityResult keyed by the four request-code constants. Confirming
 * logout also deletes the locally stored bookmarks, check-ins, custom points of interest and
 * shares.
 */
package com.fendario.android.lib.cityguide.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.AnalyticsHelper;
import com.fendario.android.lib.cityguide.helpers.ContentSyncHelper;
import com.fendario.android.lib.cityguide.helpers.OnlineAccessHelper;
import com.fendario.android.lib.cityguide.helpers.UserLoginHelper;
import com.fendario.android.lib.cityguide.models.MBookmark;
import com.fendario.android.lib.cityguide.models.MCheckIn;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.cityguide.models.MShare;
import com.fendario.android.lib.cityguide.views.HeaderActionBarView;
import com.fendario.android.lib.common.helpers.PreferenceHelper;
import com.fendario.android.lib.common.utils.NetworkInfoUtils;

public class SettingActivity extends CGActivity {
    /**
     * Request codes: RESULT_LOGIN comes from the account row, RESULT_LOCATION_SPOOFER from the
     * spoofer map, and 100001 from the sign-in popup. 100002 is the follow-up login that starts
     * only when that popup returns RESULT_OK.
     */
    private static final int RESULT_LOGIN = 1;
    private static final int RESULT_LOCATION_SPOOFER = 2;
    private static final int RESULT_SIGNIN_POPUP_REQUEST_CODE = 100001;
    private static final int RESULT_LOGIN_REQUEST_CODE = 100002;

    private ToggleButton mUnitPreference;
    private ToggleButton mFbSaveShare;
    private AlertDialog mLogOutAlertDialog;
    /**
     * Counts long-presses on the header and is only ever incremented, so the third long-press and
     * every one after it show the spoofer panel.
     */
    private short mSettingsEasterEggCount = 0;

    @Override
    public void onCreate(Bundle savedInstancemState) {

        super.onCreate(savedInstancemState);

        setContentView(R.layout.settings);

        initHeader();
        initDistanceLayout();
        initAccountLayout();
        initLocationSpoofer();
        initSaveShareLayout();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Checked means US/Imperial, stored as 0, and unchecked means Metric, stored as 1,
        // matching how initDistanceLayout reads it back. The event is logged on every pause,
        // whether or not the value changed.
        if (mUnitPreference.isChecked()) {
            PreferenceHelper.set("DISTANCE_UNIT", Integer.valueOf(0));
            AnalyticsHelper.trackEvent(this, "Units Preference", "US/Imperial", "", 0);
        } else {
            PreferenceHelper.set("DISTANCE_UNIT", Integer.valueOf(1));
            AnalyticsHelper.trackEvent(this, "Units Preference", "Metric", "", 0);
        }

        // Stores the save-sharing choice that initSaveShareLayout restores and that
        // onActivityResult and userLoggedOut also overwrite.
        if (mFbSaveShare.isChecked()) {
            PreferenceHelper.set("FACEBOOK_SAVE_SHARE_PREFERENCE", true);
            AnalyticsHelper.trackEvent(this, "ShareMySavesPreference", "FBShareON", "", 0);
        } else {
            PreferenceHelper.set("FACEBOOK_SAVE_SHARE_PREFERENCE", false);
            AnalyticsHelper.trackEvent(this, "ShareMySavesPreference", "FBShareOFF", "", 0);
        }
    }


    @Override
    protected void onDestroy() {

        // Dismissing here keeps a still-open logout dialog from outliving its activity window.
        if (mLogOutAlertDialog != null) {
            mLogOutAlertDialog.dismiss();
        }

        super.onDestroy();
    }


    private void initHeader() {
        HeaderActionBarView header = (HeaderActionBarView) findViewById(R.id.header_layout);
        header.showHomeButton(this);
        header.setTitle(getString(R.string.settings));
        header.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                mSettingsEasterEggCount++;

                if (mSettingsEasterEggCount >= 3) {
                    showLocationSpoofer();
                }

                // Returning false leaves the long-press unconsumed.
                return false;
            }
        });
    }

    private void initDistanceLayout() {
        mUnitPreference = (ToggleButton) findViewById(R.id.unitToggleButton);

        // Relies on DISTANCE_UNIT already holding an Integer, because it is unboxed without a null
        // check. A value of 0 checks the toggle (Imperial) and any other value leaves it unchecked
        // (Metric).
        Integer value = (Integer) PreferenceHelper.get("DISTANCE_UNIT");
        if (value.intValue() == 0) {
            mUnitPreference.setChecked(true);

        } else {
            mUnitPreference.setChecked(false);
        }
    }

    private void initSaveShareLayout() {
        mFbSaveShare = (ToggleButton) findViewById(R.id.fbSaveShare);

        Boolean shareSaves = (Boolean) PreferenceHelper.get("FACEBOOK_SAVE_SHARE_PREFERENCE");

        // Without a Facebook login, the toggle is forced off and the FACEBOOK_SHARE_PREFERENCE
        // flag, which userLoggedIn sets to true, is cleared. A tap then starts sign-in instead of
        // changing the stored choice.
        if (!UserLoginHelper.isUserLoggedInWithFacebook()) {
            PreferenceHelper.set("FACEBOOK_SHARE_PREFERENCE", false);

            mFbSaveShare.setChecked(false);

            // The tap has already flipped the button. With a network, the popup starts with code
            // 100001, and onActivityResult later settles the checked state and the stored value.
            // Without a network, the button is turned back off.
            mFbSaveShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (NetworkInfoUtils.isNetworkConnectivityAvailable(getApplicationContext())) {
                        if (!(UserLoginHelper.isUserLoggedIn() && UserLoginHelper.isUserLoggedInWithFacebook())) {
                            UserLoginHelper.showShareSavesUserLoginPopUp(SettingActivity.this, RESULT_SIGNIN_POPUP_REQUEST_CODE);
                        }
                    } else {
                        OnlineAccessHelper.showAlertDialogNoInternetConnection(SettingActivity.this);
                        mFbSaveShare.setChecked(false);
                    }
                }
            });

        } else {
            // A missing stored value counts as false. Both branches write the value back, so the
            // key holds a Boolean from here on.
            if (shareSaves == null) {
                shareSaves = false;
                mFbSaveShare.setChecked(shareSaves);
                PreferenceHelper.set("FACEBOOK_SAVE_SHARE_PREFERENCE", shareSaves);
            } else {
                mFbSaveShare.setChecked(shareSaves);
                PreferenceHelper.set("FACEBOOK_SAVE_SHARE_PREFERENCE", shareSaves);
            }
        }
    }

    private void initAccountLayout() {
        ViewGroup accountLayout = (ViewGroup) findViewById(R.id.accountLayout);
        // When logged in, the row opens the logout dialog. When logged out and online, it starts
        // the login activity with RESULT_LOGIN, and that result refreshes the account status.
        accountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (UserLoginHelper.isUserLoggedIn()) {
                    showLogoutPopUp();
                } else {
                    if (NetworkInfoUtils.isNetworkConnectivityAvailable(getApplicationContext())) {
                        Intent intent = new Intent(SettingActivity.this, LoginFacebookActivity.class);
                        startActivityForResult(intent, RESULT_LOGIN);
                        AnalyticsHelper.trackEvent("LoginEvent", "Login", "SettingsView", "", 0);
                    } else {
                        OnlineAccessHelper.showAlertDialogNoInternetConnection(SettingActivity.this);
                    }
                }
            }
        });

        showAccountStatus();
    }

    /**
     * Builds a logout dialog with two custom vertical buttons. If any items still wait to sync,
     * the message warns that they will be cleared and the buttons read "clear data and sign out" /
     * "cancel". Otherwise they read yes / no.
     */
    private void showLogoutPopUp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.logout));

        ViewGroup customDialog = (ViewGroup) getLayoutInflater().inflate(R.layout.custom_dialog_vertical_buttons, null);

        Button signOutButton = (Button) customDialog.findViewById(R.id.button1);
        Button cancelButton = (Button) customDialog.findViewById(R.id.button2);

        signOutButton.setBackgroundResource(R.drawable.button_red_selector);
        cancelButton.setBackgroundResource(R.drawable.button_dark_grey_selector);

        if (ContentSyncHelper.getItemsToSyncCount() > 0) {
            builder.setMessage(getString(R.string.logout_prompt_sync));
            signOutButton.setText(getString(R.string.clear_data_and_sign_out));
            cancelButton.setText(getString(R.string.cancel));
        } else {
            builder.setMessage(getString(R.string.logout_prompt));
            signOutButton.setText(getString(R.string.yes));
            cancelButton.setText(getString(R.string.no));
        }

        signOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order is: log out, switch the screen to its logged-out state (which also
                // turns sharing off), delete local user content, log the event, then dismiss. An
                // exception at any step skips every later step, including the dismiss.
                try {
                    UserLoginHelper.logout();

                    SettingActivity.this.userLoggedOut();

                    deleteUserContent();

                    AnalyticsHelper.trackEvent("LoginEvent", "Logout", "SettingsView", "", 0);

                    mLogOutAlertDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    mLogOutAlertDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        builder.setView(customDialog);

        // Kept in a field so both button listeners and onDestroy can dismiss it. The listeners
        // read the field when clicked, after it has been assigned here.
        mLogOutAlertDialog = builder.create();
        mLogOutAlertDialog.show();
    }

    private void showAccountStatus() {
        if (UserLoginHelper.isUserLoggedIn()) {
            userLoggedIn();
        } else {
            userLoggedOut();
        }
    }

    /**
     * Deletes run in order, so an exception in one skips the deletes after it.
     */
    private void deleteUserContent() {
        try {
            MBookmark.deleteAll();
            MCheckIn.deleteAll();
            MPointOfInterest.deleteAllCustomPOIs();
            MShare.deleteAll();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a centred login/sign-up prompt and hides the Facebook icon. On the first call, made
     * from onCreate through initAccountLayout, mFbSaveShare is still null because
     * initSaveShareLayout has not run yet, hence the check.
     */
    private void userLoggedOut() {
        TextView username = (TextView) findViewById(R.id.username);
        ImageView fbIcon = (ImageView) findViewById(R.id.fbIcon);

        username.setGravity(Gravity.CENTER);
        username.setText(getString(R.string.login_sign_up));
        username.setTextColor(getResources().getColor(R.color.black));

        fbIcon.setVisibility(View.GONE);

        if (mFbSaveShare != null) {
            mFbSaveShare.setChecked(false);
            PreferenceHelper.set("FACEBOOK_SAVE_SHARE_PREFERENCE", false);
        }

        // Running this again resets the toggle and attaches the sign-in click listener for the
        // logged-out state.
        initSaveShareLayout();
    }

    private void userLoggedIn() {
        TextView username = (TextView) findViewById(R.id.username);
        ImageView fbIcon = (ImageView) findViewById(R.id.fbIcon);

        username.setVisibility(View.VISIBLE);
        fbIcon.setVisibility(View.VISIBLE);

        String userNameFormatted = getFormattedUsername();

        // A name is shown bold through Html.fromHtml. Otherwise a fallback label indented by three
        // spaces is shown.
        if (userNameFormatted != null) {
            username.setText(Html.fromHtml(userNameFormatted));
            username.setTextColor(getResources().getColor(R.color.default_text_view));

            username.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        } else {
            username.setText("   " + getString(R.string.logged_in_as_a_fb_user));
            username.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }

        // The Facebook icon stays visible only for Facebook logins.
        if (UserLoginHelper.isUserLoggedInWithFacebook()) {
            PreferenceHelper.set("FACEBOOK_SHARE_PREFERENCE", true);

            fbIcon.setImageResource(R.drawable.facebook_icon);
        } else {
            fbIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Prefers the formatted full name, then the user name, and treats an empty string like null.
     * For example, a user name of "abc" with no full name gives " <b>abc</b>", and neither value
     * gives null.
     */
    private String getFormattedUsername() {
        String firstNameLastNameFormatted = UserLoginHelper.getFirstNameLastNameFormatted();
        String userName = UserLoginHelper.getUserName();

        if ((firstNameLastNameFormatted != null) && (firstNameLastNameFormatted.length() > 0)) {
            return " <b>" + firstNameLastNameFormatted + "</b>";
        } else if ((userName != null) && (userName.length() > 0)) {
            return " <b>" + userName + "</b>";
        } else {
            return null;
        }
    }

    /**
     * The panel appears on opening only when a spoofed location already exists. Otherwise only the
     * header long-press shows it.
     */
    private void initLocationSpoofer() {
        if (mAppContext.mLocationListener.getSpoofedLocation() != null) {
            showLocationSpoofer();
        }
    }

    /**
     * Makes the panel visible, sets its button to open the map with RESULT_LOCATION_SPOOFER, and
     * shows the location as "latitude, longitude", for example "48.85, 2.35". It runs again after
     * the map returns so the text shows the new value. Each run replaces the click listener.
     */
    private void showLocationSpoofer() {
        ViewGroup spoofLocationLayout = (ViewGroup) findViewById(R.id.spoofLocationLayout);
        Button spoofLocationButton = (Button) findViewById(R.id.setSpoofLocationButton);
        TextView spoofLocationText = (TextView) findViewById(R.id.spoofLocation);

        spoofLocationLayout.setVisibility(View.VISIBLE);
        spoofLocationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, LocationSpooferMapActivity.class);
                startActivityForResult(intent, RESULT_LOCATION_SPOOFER);
            }
        });

        Location spoofedLocation = mAppContext.mLocationListener.getSpoofedLocation();
        if (spoofedLocation == null) {
            spoofLocationText.setText("No location set");
        } else {
            spoofLocationText.setText(spoofedLocation.getLatitude() + ", " + spoofedLocation.getLongitude());
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // The status is refreshed whatever result code the login activity returned.
            case RESULT_LOGIN:
                showAccountStatus();
                break;

            case RESULT_LOCATION_SPOOFER:
                showLocationSpoofer();
                break;

            case RESULT_SIGNIN_POPUP_REQUEST_CODE:
                // RESULT_OK from the popup starts the login activity without header, footer or
                // transition animation, under code 100002. Any other result turns sharing back
                // off.
                if (resultCode == RESULT_OK) {
                    Intent intent = new Intent(this, LoginFacebookActivity.class);
                    intent.putExtra("hide_header", true);
                    intent.putExtra("hide_footer", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivityForResult(intent, RESULT_LOGIN_REQUEST_CODE);

                } else {
                    mFbSaveShare.setChecked(false);
                    PreferenceHelper.set("FACEBOOK_SAVE_SHARE_PREFERENCE", false);
                }
                break;

            case RESULT_LOGIN_REQUEST_CODE:
                // A successful login shows the logged-in view and turns sharing on. A failed one
                // turns it off. invalidate forces the toggle to redraw.
                if (resultCode == RESULT_OK) {
                    userLoggedIn();

                    mFbSaveShare.setChecked(true);
                    PreferenceHelper.set("FACEBOOK_SAVE_SHARE_PREFERENCE", true);
                    mFbSaveShare.invalidate();
                } else {
                    mFbSaveShare.setChecked(false);
                    PreferenceHelper.set("FACEBOOK_SAVE_SHARE_PREFERENCE", false);
                    mFbSaveShare.invalidate();
                }
                break;
        }
    }
}
