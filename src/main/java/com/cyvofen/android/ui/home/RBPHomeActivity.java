/*
 * Runs the home screen: a navigation drawer around one RBPHomeFragment in the content container,
 * with layout click handlers that either forward to the fragment or start other activities.
 * Lifecycle methods pass work to each other through fields. onActivityResult stores a scanned
 * barcode in ean, and onPostResume hands it to the fragment. onResume sets requestCodeToComplete
 * when a refer panel was requested, and onResumeFragments acts on it once fragments are resumed.
 * The fragment's panels (search, refer, account, help, settings) are kept apart by
 * hideContentFragments, which closes each visible panel except the one about to be shown. The
 * cached account is filled when the drawer opens and is passed to account-related activities.
 */
package com.cyvofen.android.ui.home;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.rennozo.android.error.RennozoException;
import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.error.RBSErrorType;
import com.cyvofen.android.sdk.managers.store.RBSStoreManager;
import com.cyvofen.android.sdk.managers.user.RBSAccount;
import com.cyvofen.android.sdk.managers.user.RBSCashbackOverview;
import com.cyvofen.android.ui.RBPBaseSupportActivity;
import com.cyvofen.android.ui.account.RBPChangePasswordActivity;
import com.cyvofen.android.ui.account.RBPTotalCashbackActivity;
import com.cyvofen.android.ui.controls.RBPDrawerToggle;
import com.cyvofen.android.ui.controls.RBPTextView;
import com.cyvofen.android.ui.help.RBPHelpActivity;
import com.cyvofen.android.ui.login.RBPLoadingActivity;
import com.cyvofen.android.ui.login.RBPOnboardingActivity;
import com.cyvofen.android.ui.scanner.RBPScannerActivity;
import com.cyvofen.android.ui.settings.RBPEmailSettingsActivity;
import com.cyvofen.android.ui.settings.RBPGeofencesActivity;
import com.cyvofen.android.ui.settings.RBPPushSettingsActivity;
import com.cyvofen.android.ui.share.RBPAcceptedInvitesActivity;
import com.cyvofen.android.ui.tablet.RBPMyAccountActivity;
import com.cyvofen.android.util.RBPColor;
import com.cyvofen.android.util.RBPTextUtil;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

public class RBPHomeActivity extends RBPBaseSupportActivity {

    /**
     * Shared by all instances; it turns the next payment date into year-month-day text for the
     * drawer label in refreshAccountInfo.
     */
    private static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");

    private DrawerLayout drawerLayout;
    /**
     * Created in onCreate, so setDrawerButton only works after onCreate has run.
     */
    private RBPDrawerToggle drawerToggle;
    /**
     * May be null after a restore or before the lookup, which is why most handlers either check it
     * or go through getHomeFragment.
     */
    private RBPHomeFragment homeFragment = null;
    /**
     * Barcode returned by the scanner (request code 101), held only until the next onPostResume
     * passes it to the fragment.
     */
    private String ean = null;
    /**
     * Cached account, set by refreshAccountInfo or setAccount and cleared by clearAccountInfo on
     * logout; it can still be null when passed to the account, cashback, email and password
     * activities.
     */
    private RBSAccount account = null;

    /**
     * Carries no extras, so onResume reads showRefer as false and showRefer() receives null
     * referrer params.
     */
    public static Intent createStartActivityIntent(Context context) {
        Intent startActivityIntent = new Intent(context.getApplicationContext(), RBPHomeActivity.class);

        return startActivityIntent;
    }

    /**
     * showRefer makes the next onResume open the refer panel; extraParams is read back later by
     * showRefer() and given to the fragment as referrer params.
     */
    public static Intent createStartActivityIntent(Context context, boolean showRefer, HashMap<String, String> extraParams) {
        Intent startActivityIntent = new Intent(context.getApplicationContext(), RBPHomeActivity.class);
        startActivityIntent.putExtra("showRefer", showRefer);
        startActivityIntent.putExtra("params", extraParams);

        return startActivityIntent;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keep the latest intent so onResume sees its extras.
        setIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Crashlytics.start(this);

        setContentView(R.layout.activity_home_menu);

        //setup permissions
        String [] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        // Without the location permission, the service is started from onRequestPermissionsResult
        // (code 119) once the user grants it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, permissions, 119);
        } else {
            getRBPApplication().startLocationService();
        }

        // Set up the drawer.
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        // Only opening the drawer reacts, so the account figures are fetched again each time the
        // drawer is shown.
        drawerToggle = new RBPDrawerToggle(drawerLayout, new DrawerLayout.DrawerListener() {
            public void onDrawerSlide(View drawerView, float slideOffset) {}
            public void onDrawerStateChanged(int newState) {}
            public void onDrawerClosed(View drawerView) { }
            public void onDrawerOpened(View drawerView) { refreshAccountInfo(); }
        });
        drawerLayout.setDrawerListener(drawerToggle);

        // Runs once per creation and may hide the next-payment row depending on a resource flag.
        setupMenuAccountInfoSection();

        // Only create a new fragment if one is not being re-created by the framework.
        if(findViewById(R.id.contentContainer) != null) {
            // The framework restores the existing fragment, so adding another would stack two.
            // homeFragment stays null until getHomeFragment or onResumeFragments looks it up.
            if(savedInstanceState != null) {
                return;
            }

            // Create a new home fragment.
            homeFragment = new RBPHomeFragment();
            // The new fragment is kept in the field, so handlers can use it at once without a
            // fragment manager lookup.
            getSupportFragmentManager().beginTransaction().add(R.id.contentContainer, homeFragment).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Check if refer was requested.
        boolean showRefer = getIntent().getBooleanExtra("showRefer", false);
        if(showRefer) {
            // Consumed once, so a later resume does not open the panel again.
            getIntent().removeExtra("showRefer");
            // This is not handled here; onResumeFragments later opens the refer panel or asks for
            // login, depending on whether a token exists by then.
            requestCodeToComplete = REQUEST_LOGIN_REFER;
        }

        // Check if onboarding is required.
        RBSStoreManager storeManager = getRBPApplication().getStoreManager();
        // Until onboarding is viewed, each resume launches onboarding or loading again.
        boolean onboardingViewed = storeManager.isOnboardingViewed();
        if(!onboardingViewed) {
            // Both branches start for REQUEST_LOGIN, and the flag passed is always true because
            // this branch only runs when onboarding was not viewed.
            if(getRBPApplication().isLoadingScreenShown()) {
                // App was running - not die and re-opened.  No need to show the loading screen again.
                Intent onboardingIntent = RBPOnboardingActivity.createStartActivityIntent(this, !onboardingViewed);
                startActivityForResult(onboardingIntent, REQUEST_LOGIN);
            } else {
                Intent loadingIntent = RBPLoadingActivity.createStartActivityIntent(this, !onboardingViewed);
                startActivityForResult(loadingIntent, REQUEST_LOGIN);
            }
        } else {
            // Check if the share interstitial should be displayed.
            boolean loggedIn = (storeManager.getUserToken() != null);
            boolean interstitialShown = storeManager.isShareInterstitialViewed();
            if(loggedIn && !interstitialShown) {
                // On the first logged-in resume with nothing scheduled, the display time is only
                // set. On a later resume, once that time is earlier than now, the interstitial is
                // marked viewed and the refer flow opens. A time still in the future leaves
                // everything as it is.
                Calendar shouldDisplayInterstitialAt = storeManager.getShareInterstitialShouldDisplay();
                if(shouldDisplayInterstitialAt == null) {
                    // Schedule when it should be displayed.
                    storeManager.setShareInterstitialShouldDisplay();
                } else if(shouldDisplayInterstitialAt.before(Calendar.getInstance())) {
                    // Mark the interstitial as shown since it will be called here.
                    storeManager.setShareInterstitialViewed();
                    // The view argument is null because there was no click; referClicked does not
                    // read it, and it also closes the drawer.
                    referClicked(null);
                }
            }
        }

        TextView accountText = (TextView) findViewById(R.id.accountText);
        // When no username is stored, the label keeps whatever text it already had.
        if(getRBPApplication().getStoreManager().getUsername() != null) {
            accountText.setText(getRBPApplication().getStoreManager().getUsername());
        }
        // Drawer text colors are applied again on every resume, not just once in onCreate.
        setTextColor();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // requestCodeToComplete comes from the base activity; only the account-info and refer
        // codes are handled and reset here, and any other value is left as it is.
        if(requestCodeToComplete != null) {
            // Was the request to complete viewing the account?
            if(requestCodeToComplete == REQUEST_LOGIN_ACCOUNT_INFO) {
                showAccountInfo();
                requestCodeToComplete = null;
            } else if (requestCodeToComplete == REQUEST_LOGIN_REFER) {
                // The token is checked again because the user may have backed out of login;
                // without one, authentication is requested again instead of showing the panel.
                if(getRBPApplication().getStoreManager().getUserToken() == null) {
                    authenticateForRefer();
                } else {
                    showRefer();
                }
                requestCodeToComplete = null;
            }
        }

        if(homeFragment == null) {
            // Resolves the fragment the framework restored, since onCreate returned before
            // assigning the field in that case.
            homeFragment = (RBPHomeFragment)getSupportFragmentManager().findFragmentById(R.id.contentContainer);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // ean is set in onActivityResult, which runs before the activity resumes, so a scan result
        // is handled here exactly once.
        if(ean != null) {
            // Perform the product search.
            if (homeFragment != null) {
                homeFragment.eanSearch(ean);
            }

            // Cleared even when no fragment was available, so the barcode is not searched later.
            ean = null;
        }
    }

    @Override
    protected void onTokenRefreshed() {
        super.onTokenRefreshed();

        if(homeFragment != null) {
            // Lets the fragment reload whatever depends on the new token.
            homeFragment.onTokenRefreshed();
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Each press closes one panel, checked in the order search, refer, account, help,
            // settings. The default back behaviour runs only when none of them is visible.
            if(homeFragment != null && (homeFragment.isSearchVisible() || homeFragment.isSearchHistoryVisible())) {
                homeFragment.hideSearch();
            } else if(homeFragment != null && homeFragment.isReferVisible()) {
                homeFragment.hideRefer();
            } else if(homeFragment != null && homeFragment.isAccountVisible()) {
                homeFragment.hideAccount();
            } else if(homeFragment != null && homeFragment.isHelpVisible()) {
                homeFragment.hideHelp();
            } else if(homeFragment != null && homeFragment.isSettingsVisible()) {
                homeFragment.hideSettings();
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            // no op
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 101 is the request code used by scanClicked and by the camera permission callback for
        // the scanner.
        switch (requestCode) {
            case 101:
                // A cancelled scan or one with no data leaves ean unchanged.
                if (resultCode == RESULT_OK && data != null) {
                    ean = data.getStringExtra("ean");
                }
                break;
        }
    }

    @Override
    protected void onLoginChange(Intent data) {
        super.onLoginChange(data);

        if(homeFragment != null) {
            // Lets the fragment update itself after a login or logout.
            homeFragment.onLoginChange();
        }
    }

    /**
     * Allows the home layout to set the button
     * that needs to be highlight for when the drawer
     * is in the open or closed state.
     */
    public void setDrawerButton(RBPTextView button) {
        drawerToggle.setButton(button);
    }

    private RBPHomeFragment getHomeFragment() {
        if(homeFragment == null) {
            // Looks the fragment up once and caches it; the result stays null if the container
            // holds no fragment.
            homeFragment = (RBPHomeFragment)getSupportFragmentManager().findFragmentById(R.id.contentContainer);
        }

        return homeFragment;
    }

    /**
     * Names the panel that hideContentFragments should leave open; None closes all of them.
     */
    private enum MainFragment {
        SearchFragment,
        ReferFragment,
        AccountFragment,
        HelpFragment,
        SettingsFragment,
        None
    }

    private void hideContentFragments(MainFragment fragmentToExclude) {

        // Precondition: a home fragment must exist, because its panel-visibility methods are
        // called on the result without a null check.
        RBPHomeFragment homeFragment = getHomeFragment();

        // Search counts as visible when either the search results or the search history are
        // showing.
        if(fragmentToExclude != MainFragment.SearchFragment && (homeFragment.isSearchVisible() || homeFragment.isSearchHistoryVisible())) {
            homeFragment.hideSearch();
        }

        if(fragmentToExclude != MainFragment.ReferFragment && homeFragment.isReferVisible()) {
            homeFragment.hideRefer();
        }

        if(fragmentToExclude != MainFragment.AccountFragment && homeFragment.isAccountVisible()) {
            homeFragment.hideAccount();
        }

        if(fragmentToExclude != MainFragment.HelpFragment && homeFragment.isHelpVisible()) {
            homeFragment.hideHelp();
        }

        if(fragmentToExclude != MainFragment.SettingsFragment && homeFragment.isSettingsVisible()) {
            homeFragment.hideSettings();
        }
    }

    public void toggleStoreViewClicked(View v) {
        RBPHomeFragment homeFragment = getHomeFragment();
        if(homeFragment != null) {
            // All panels are closed first, so the fragment's main content is visible after the
            // toggle.
            hideContentFragments(MainFragment.None);
            homeFragment.toggleViewClicked(v);
        }
    }

    public void tabClicked(View v) {
        RBPHomeFragment homeFragment = getHomeFragment();
        if(homeFragment != null) {
            hideContentFragments(MainFragment.None);
            homeFragment.tabClicked(v);
        }
    }

    public void storesClicked(View v) {
        RBPHomeFragment homeFragment = getHomeFragment();
        if(homeFragment != null) {
            hideContentFragments(MainFragment.None);
            homeFragment.storesClicked(v);
        }

        // The drawer closes even when no fragment was found.
        drawerLayout.closeDrawers();
    }

    public void dealsClicked(View v) {
        if(homeFragment != null) {
            hideContentFragments(MainFragment.None);
            homeFragment.dealsClicked(v);
        }

        drawerLayout.closeDrawers();
    }

    public void categoriesClicked(View v) {
        RBPHomeFragment homeFragment = getHomeFragment();
        if(homeFragment != null) {
            hideContentFragments(MainFragment.None);
            homeFragment.categoriesClicked(v);
        }

        drawerLayout.closeDrawers();
    }

    public void clearSearchClicked(View v) {
        if(homeFragment != null) {
            // Clears the query through the same fragment method that updateSearch uses.
            homeFragment.updateSearchText("");
        }
    }

    /**
     * Show search if not currently being displayed.
     */
    public void searchTabClicked(View v) {
        RBPHomeFragment homeFragment = getHomeFragment();
        if(homeFragment != null) {
            homeFragment.searchTabClicked(v);
        }
    }

    /**
     * Updating the search text will cause a search request on
     * the fragment.
     */
    public void updateSearch(String s) {
        RBPHomeFragment homeFragment = getHomeFragment();
        if(homeFragment != null) {
            homeFragment.updateSearchText(s);
        }
    }

    public void scanClicked(View v) {
        String [] permissions = {Manifest.permission.CAMERA};
        // Without camera permission, request 118 asks for it and onRequestPermissionsResult starts
        // the scanner if it is granted. Otherwise the scanner starts right away for result 101.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, permissions, 118);
        } else {
            Intent intent = RBPScannerActivity.createStartActivityIntent(this);
            startActivityForResult(intent, 101);
        }
    }

    public void geofenceClicked(View v) {
        Intent intent = RBPGeofencesActivity.createStartActivityIntent(this);
        startActivity(intent);
    }

    public void logoutClicked(View v) {
        RBPHomeFragment homeFragment = getHomeFragment();
        // The session is logged out first, then the UI is reset: panels are hidden, favorites mode
        // is turned off and the drawer's account section is blanked.
        getRBPApplication().getSessionManager().logout();
        hideContentFragments(MainFragment.None);
        homeFragment.setShowingFavorites(false);
        drawerLayout.closeDrawers();
        // Also drops the cached account, so account screens get null until the drawer is opened
        // again while logged in.
        clearAccountInfo();
    }

    private void setupMenuAccountInfoSection() {
        // When the disablePendingPayments resource is true, the next-payment row is hidden.
        boolean showPayments = !getResources().getBoolean(R.bool.disablePendingPayments);
        if(!showPayments) {
            findViewById(R.id.nextPaymentContainer).setVisibility(View.GONE);
        }
    }

    private void clearAccountInfo() {
        account = null;

        TextView accountText = (TextView) findViewById(R.id.accountText);
        TextView myCashbackText = (TextView) findViewById(R.id.myCashbackText);
        TextView pendingCashbackValue = (TextView) findViewById(R.id.pendingCashbackValue);
        TextView nextPaymentValue = (TextView) findViewById(R.id.nextPaymentValue);
        TextView nextPaymentLabel = (TextView) findViewById(R.id.nextPaymentLabel);
        TextView totalCashbackText = (TextView) findViewById(R.id.totalCashbackText);

        // Labels are blanked, not set to the not-logged-in placeholders; refreshAccountInfo writes
        // those the next time the drawer opens.
        accountText.setText("");
        myCashbackText.setText("");
        pendingCashbackValue.setText("");
        nextPaymentValue.setText("");
        nextPaymentLabel.setText("");
        totalCashbackText.setText("");
    }

    public void favoritesClicked(View v) {
        // Declared final so the dialog listener below can use it.
        final RBPHomeFragment homeFragment = getHomeFragment();

        hideContentFragments(MainFragment.None);

        // When there is no token, a confirmation dialog is shown. Confirming toggles favorites and
        // opens onboarding for REQUEST_LOGIN; dismissing the dialog changes nothing.
        if (getRBPApplication().getStoreManager().getUserToken() == null) {
            confirmAuthentication(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    homeFragment.toggleFavorites();

                    Intent intent = RBPOnboardingActivity.createStartActivityIntent(RBPHomeActivity.this, false);
                    startActivityForResult(intent, REQUEST_LOGIN);
                }
            });
        } else {
            homeFragment.toggleFavorites();
        }

        drawerLayout.closeDrawers();
    }

    public void accountClicked(View v) {

        RBPHomeFragment fragment = getHomeFragment();

        // On tablets the account opens every time. On phones it opens only if the account panel is
        // not already visible. Without a token, authenticateForAccountInfo runs, and
        // onResumeFragments shows the account when requestCodeToComplete is
        // REQUEST_LOGIN_ACCOUNT_INFO.
        if(isTablet()) {
            if (getRBPApplication().getStoreManager().getUserToken() == null) {
                authenticateForAccountInfo();
            } else {
                showAccountInfo();
            }
        } else if(!fragment.isAccountVisible()) {

            if (getRBPApplication().getStoreManager().getUserToken() == null) {
                authenticateForAccountInfo();
            } else {
                showAccountInfo();
            }
        }

        drawerLayout.closeDrawers();
    }

    private void showAccountInfo() {

        RBPHomeFragment fragment = getHomeFragment();

        // Tablets show the account in its own activity, passing the cached account, which is null
        // if the drawer has not been opened while logged in. Phones show it as a panel and close
        // every other panel.
        if(isTablet()) {
            Intent intent = RBPMyAccountActivity.createStartActivityIntent(this, account);
            startActivity(intent);
        } else {
            fragment.setShowingFavorites(false);
            hideContentFragments(MainFragment.AccountFragment);
            fragment.showAccount(account);
        }
    }

    public void setAccount(RBSAccount account) {
        // Lets other code fill the cache that the account-related activities receive.
        this.account = account;
    }

    public void referClicked(View v) {
        RBPHomeFragment homeFragment = getHomeFragment();
        // Does nothing if the refer panel is already showing; otherwise it opens directly when
        // logged in and asks for login first when not.
        if(homeFragment != null && !homeFragment.isReferVisible()) {
            if (getRBPApplication().getStoreManager().getUserToken() == null) {
                authenticateForRefer();
            } else {
                showRefer();
            }
        }
        drawerLayout.closeDrawers();
    }

    public void showRefer() {
        RBPHomeFragment fragment = getHomeFragment();
        // Params come from the intent that launched or last re-delivered this activity, and are
        // null when it was started without them.
        fragment.setReferrerParams((HashMap<String, String>) getIntent().getSerializableExtra("params"));
        fragment.setShowingFavorites(false);
        hideContentFragments(MainFragment.ReferFragment);
        fragment.showRefer();
    }

    public void continueShoppingClicked(View v) {
        RBPHomeFragment homeFragment = getHomeFragment();
        // Closes the refer panel along with any other visible panel.
        if(homeFragment != null && homeFragment.isReferVisible()) {
            hideContentFragments(MainFragment.None);
        }
    }

    public void helpClicked(View v) {
        RBPHomeFragment homeFragment = getHomeFragment();
        // The order is the same as for refer and account: favorites mode off, other panels hidden,
        // then this panel shown.
        if(!homeFragment.isHelpVisible()) {
            homeFragment.setShowingFavorites(false);
            hideContentFragments(MainFragment.HelpFragment);
            homeFragment.showHelp();
        }
        drawerLayout.closeDrawers();
    }

    public void settingsClicked(View v) {
        RBPHomeFragment homeFragment = getHomeFragment();
        // Same pattern as helpClicked, but for the settings panel.
        if(!homeFragment.isSettingsVisible()) {
            homeFragment.setShowingFavorites(false);
            hideContentFragments(MainFragment.SettingsFragment);
            homeFragment.showSettings();
        }
        drawerLayout.closeDrawers();
    }

    public void inviteFriendClicked(View v) {
        RBPHomeFragment homeFragment = getHomeFragment();
        // Forwarded only while the refer panel is visible.
        if(homeFragment != null && homeFragment.isReferVisible()) {
            homeFragment.inviteFriendClicked(v);
        }
    }

    public void copyLinkClicked(View v) {
        RBPHomeFragment homeFragment = getHomeFragment();
        // Forwarded only while the refer panel is visible.
        if(homeFragment != null && homeFragment.isReferVisible()) {
            homeFragment.copyLinkClicked(v);
        }
    }

    public void acceptedInvitesClicked(View v) {
        // Without a cached account it is fetched first; the fetched account goes to the invites
        // screen but is not stored in the field. A failed fetch is passed to handleException.
        if (account == null) {
            getRBPApplication().getUserManager().account(new RBSBaseManager.Listener<RBSAccount>() {
                @Override
                public void onSuccess(RBSAccount account) {
                    showAcceptedInvites(account);
                }

                @Override
                public void onFailure(RennozoException e) {
                    handleException(e, true);
                }
            });
        } else {
            showAcceptedInvites(account);
        }
    }

    private void showAcceptedInvites(RBSAccount account) {
        Intent intent = RBPAcceptedInvitesActivity.createStartActivityIntent(this, account);
        startActivity(intent);
    }

    public void guidelinesClicked(View v) {
        // Any exception while parsing the URL or starting the viewer is shown as a generic error
        // instead of crashing.
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getRBPApplication().getReferTermsUrl()));
            startActivity(browserIntent);
        } catch (Exception e) {
            handleException(getRBPApplication().getErrorManager().createException(RBSErrorType.Generic.getCode()), true);
        }
    }

    public void totalCashbackClicked(View v) {
        // Opens the same activity as pendingPaymentClicked; only the mode constant differs.
        Intent intent = RBPTotalCashbackActivity.createStartActivityIntent(this, account, RBPTotalCashbackActivity.CashbackTotal);
        startActivity(intent);
    }

    public void pendingPaymentClicked(View v) {
        Intent intent = RBPTotalCashbackActivity.createStartActivityIntent(this, account, RBPTotalCashbackActivity.CashbackEarned);
        startActivity(intent);
    }

    public void emailPreferencesClicked(View v) {
        // The cached account is passed even when it is null.
        Intent intent = RBPEmailSettingsActivity.createStartActivityIntent(this, account);
        startActivity(intent);
    }

    public void pushPreferencesClicked(View v) {
        Intent intent = RBPPushSettingsActivity.createStartActivityIntent(this);
        startActivity(intent);
    }

    public void settingsHelpClicked(View v) {
        Intent intent = RBPHelpActivity.createStartActivityIntent(this);
        startActivity(intent);
    }

    public void privacyPolicyClicked(View v) {
        try {
            // Follows the same pattern as guidelinesClicked, with the privacy URL.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getRBPApplication().getPrivacyUrl()));
            startActivity(browserIntent);
        } catch (Exception e) {
            handleException(getRBPApplication().getErrorManager().createException(RBSErrorType.Generic.getCode()), true);
        }
    }

    public void termsConditionsClicked(View v) {
        try {
            // Follows the same pattern as guidelinesClicked, with the terms URL.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getRBPApplication().getTermsUrl()));
            startActivity(browserIntent);
        } catch (Exception e) {
            handleException(getRBPApplication().getErrorManager().createException(RBSErrorType.Generic.getCode()), true);
        }
    }

    public void contactUsClicked(View v) {
        // ACTION_SENDTO with a mailto URI limits the chooser to email apps; supportEmailClicked
        // does the same thing.
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getRBPApplication().getSupportEmail(), null)), "Send email..."));
    }

    public void supportPhoneClicked(View v) {
        // The number is trimmed before building the tel URI; ACTION_DIAL opens the dialer with the
        // number filled in but does not place the call.
        String uri = "tel:" + RBPApplication.getInstance().getSupportPhone().trim();
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(uri));
        startActivity(intent);
    }

    public void supportEmailClicked(View v) {
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getRBPApplication().getSupportEmail(), null)), "Send email..."));
    }

    public void supportLinkClicked(View v) {
        String url = RBPApplication.getInstance().getSupportUrl();
        // When no support URL is configured, nothing happens.
        if (url != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }
    }

    public void userProfileClicked(View v) {
        Intent intent = RBPChangePasswordActivity.createStartActivityIntent(this, account);
        startActivity(intent);
    }

    private void setTextColor() {

        // One color is derived from the menu background through suggestedTextColor and applied to
        // every drawer label, so all drawer text uses the same contrast against that background.
        int drawerTextColor = new RBPColor(ContextCompat.getColor(getApplicationContext(), R.color.menu_background)).suggestedTextColor();

        TextView storesIconText = (TextView) findViewById(R.id.storesIconText);
        TextView storesDisclosureText = (TextView) findViewById(R.id.storesDisclosureText);
        TextView storesText = (TextView) findViewById(R.id.storesText);
        TextView dealsIconText = (TextView) findViewById(R.id.dealsIconText);
        TextView dealsDisclosureText = (TextView) findViewById(R.id.dealsDisclosureText);
        TextView dealsText = (TextView) findViewById(R.id.dealsText);
        TextView categoriesIconText = (TextView) findViewById(R.id.categoriesIconText);
        TextView categoriesDisclosureText = (TextView) findViewById(R.id.categoriesDisclosureText);
        TextView categoriesText = (TextView) findViewById(R.id.categoriesText);
        TextView accountDisclosureText = (TextView) findViewById(R.id.accountDisclosureText);
        TextView totalCashbackLabel = (TextView) findViewById(R.id.totalCashbackLabel);
        TextView favoritesIconText = (TextView) findViewById(R.id.favoritesIconText);
        TextView favoritesDisclosureText = (TextView) findViewById(R.id.favoritesDisclosureText);
        TextView favoritesText = (TextView) findViewById(R.id.favoritesText);
        TextView referIconText = (TextView) findViewById(R.id.referIconText);
        TextView referDisclosureText = (TextView) findViewById(R.id.referDisclosureText);
        TextView referText = (TextView) findViewById(R.id.referText);
        TextView helpIconText = (TextView) findViewById(R.id.helpIconText);
        TextView helpDisclosureText = (TextView) findViewById(R.id.helpDisclosureText);
        TextView helpText = (TextView) findViewById(R.id.helpText);
        TextView settingsIconText = (TextView) findViewById(R.id.settingsIconText);
        TextView settingsDisclosureText = (TextView) findViewById(R.id.settingsDisclosureText);
        TextView settingsText = (TextView) findViewById(R.id.settingsText);
        TextView accountText = (TextView) findViewById(R.id.accountText);
        TextView myCashbackValue = (TextView) findViewById(R.id.myCashbackText);
        TextView myCashbackLabel = (TextView) findViewById(R.id.myCashbackLabel);
        TextView pendingCashbackLabel = (TextView) findViewById(R.id.pendingCashbackLabel);
        TextView pendingCashbackValue = (TextView) findViewById(R.id.pendingCashbackValue);
        TextView nextPaymentLabel = (TextView) findViewById(R.id.nextPaymentLabel);
        TextView nextPaymentValue = (TextView) findViewById(R.id.nextPaymentValue);
        TextView totalCashbackValue = (TextView) findViewById(R.id.totalCashbackText);

        storesIconText.setTextColor(drawerTextColor);
        storesDisclosureText.setTextColor(drawerTextColor);
        storesText.setTextColor(drawerTextColor);
        dealsIconText.setTextColor(drawerTextColor);
        dealsDisclosureText.setTextColor(drawerTextColor);
        dealsText.setTextColor(drawerTextColor);
        categoriesIconText.setTextColor(drawerTextColor);
        categoriesDisclosureText.setTextColor(drawerTextColor);
        categoriesText.setTextColor(drawerTextColor);
        accountText.setTextColor(drawerTextColor);
        accountDisclosureText.setTextColor(drawerTextColor);
        totalCashbackLabel.setTextColor(drawerTextColor);
        favoritesIconText.setTextColor(drawerTextColor);
        favoritesDisclosureText.setTextColor(drawerTextColor);
        favoritesText.setTextColor(drawerTextColor);
        referIconText.setTextColor(drawerTextColor);
        referDisclosureText.setTextColor(drawerTextColor);
        referText.setTextColor(drawerTextColor);
        helpIconText.setTextColor(drawerTextColor);
        helpDisclosureText.setTextColor(drawerTextColor);
        helpText.setTextColor(drawerTextColor);
        settingsIconText.setTextColor(drawerTextColor);
        settingsDisclosureText.setTextColor(drawerTextColor);
        settingsText.setTextColor(drawerTextColor);
        accountText.setTextColor(drawerTextColor);
        myCashbackValue.setTextColor(drawerTextColor);
        myCashbackLabel.setTextColor(drawerTextColor);
        pendingCashbackLabel.setTextColor(drawerTextColor);
        pendingCashbackValue.setTextColor(drawerTextColor);
        nextPaymentValue.setTextColor(drawerTextColor);
        nextPaymentLabel.setTextColor(drawerTextColor);
        totalCashbackValue.setTextColor(drawerTextColor);
    }

    private void refreshAccountInfo() {
        // Login is judged here by the session manager, while other handlers check only for a
        // stored token.
        if(getRBPApplication().getSessionManager().isLoggedIn()) {
            getRBPApplication().getUserManager().account(new RBSBaseManager.Listener<RBSAccount>() {
                @Override
                public void onSuccess(RBSAccount results) {
                    // Caches the account for the account, cashback, invites and settings
                    // activities.
                    account = results;

                    DecimalFormat moneyFormatter = RBPTextUtil.getMoneyFormatter(RBPHomeActivity.this);

                    TextView accountText = (TextView) findViewById(R.id.accountText);
                    accountText.setText(results.getEmail());

                    TextView myCashbackText = (TextView) findViewById(R.id.myCashbackText);
                    TextView pendingCashbackValue = (TextView) findViewById(R.id.pendingCashbackValue);
                    TextView nextPaymentValue = (TextView) findViewById(R.id.nextPaymentValue);
                    TextView nextPaymentLabel = (TextView) findViewById(R.id.nextPaymentLabel);
                    TextView totalCashbackText = (TextView) findViewById(R.id.totalCashbackText);

                    // With cashback data, each amount is formatted as money. Without it, every
                    // amount shows zero in the same money format and the label says there are no
                    // pending payments.
                    if(results.getCashback() != null) {
                        RBSCashbackOverview cashback = results.getCashback();
                        myCashbackText.setText(moneyFormatter.format(cashback.getPaid()));
                        pendingCashbackValue.setText(moneyFormatter.format(cashback.getPending()));
                        nextPaymentValue.setText(moneyFormatter.format(cashback.getNextPaymentAmount()));
                        totalCashbackText.setText(moneyFormatter.format(cashback.getTotal()));

                        if(cashback.getNextPaymentDate() != null) {
                            // The date is inserted into the nextPayment string as year-month-day
                            // text from dateFormatter.
                            nextPaymentLabel.setText(getString(R.string.nextPayment, dateFormatter.format(cashback.getNextPaymentDate().getTime())));
                        } else {
                            nextPaymentLabel.setText(R.string.noPendingPayments);
                        }
                    } else {
                        myCashbackText.setText(moneyFormatter.format(0));
                        pendingCashbackValue.setText(moneyFormatter.format(0));
                        nextPaymentValue.setText(moneyFormatter.format(0));
                        totalCashbackText.setText(moneyFormatter.format(0));
                        nextPaymentLabel.setText(R.string.noPendingPayments);
                    }
                }

                @Override
                public void onFailure(RennozoException ex) {
                    // ignore
                }
            });
        } else {
            TextView accountText = (TextView) findViewById(R.id.accountText);
            accountText.setText(R.string.notLoggedIn);

            TextView myCashbackText = (TextView) findViewById(R.id.myCashbackText);
            TextView pendingCashbackValue = (TextView) findViewById(R.id.pendingCashbackValue);
            TextView nextPaymentValue = (TextView) findViewById(R.id.nextPaymentValue);
            TextView nextPaymentLabel = (TextView) findViewById(R.id.nextPaymentLabel);
            TextView totalCashbackText = (TextView) findViewById(R.id.totalCashbackText);

            // Logged-out users see placeholder strings instead of formatted zero amounts.
            myCashbackText.setText(R.string.noCurrency);
            pendingCashbackValue.setText(R.string.noCurrency);
            nextPaymentValue.setText(R.string.noCurrency);
            totalCashbackText.setText(R.string.noCurrency);
            nextPaymentLabel.setText(R.string.noPendingPayments);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Each request code asks for a single permission, so only the first result is checked.
        switch (requestCode) {
            case 118: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The scanner starts only after the camera permission is granted; a denial
                    // leaves the user to tap scan again.
                    Intent intent = RBPScannerActivity.createStartActivityIntent(this);
                    startActivityForResult(intent, 101);
                }
                return;
            }
            case 119: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // When location is denied, the location service is not started; onCreate asks
                    // again the next time the activity is created.
                    getRBPApplication().startLocationService();
                }
                return;
            }
        }
    }
}
