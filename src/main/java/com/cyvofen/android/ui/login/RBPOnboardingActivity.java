/*
 * Runs a paged onboarding walkthrough that ends in a login screen, then signs the user in by
 * username and password, by registering a new account, or through Facebook or Google, and returns
 * the outcome to the caller. The boolean launch extra picks the mode: with onboarding shown, the
 * pager holds one content fragment per title plus a skip/next bar; without it, the pager holds a
 * single RBPLoginFragment. Every successful sign-in path ends in onLoginComplete, which echoes the
 * launch extras back in a RESULT_OK intent and finishes. Google sign-in is driven by
 * signInClicked, intentInProgress and connectionResult, which onStart/onStop, onConnectionFailed,
 * resolveSignInErrors, onActivityResult (request 102) and onConnected read and update. Failures
 * from every path go through handleException, which shows a dialog and logs to the tracker.
 */
package com.cyvofen.android.ui.login;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.rennozo.android.error.RennozoException;
import com.rennozo.android.log.RennozoLog;
import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.error.RBSErrorType;
import com.cyvofen.android.sdk.managers.http.RBSHttpException;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;
import com.cyvofen.android.sdk.managers.merchant.RBSOffer;
import com.cyvofen.android.sdk.managers.product.RBSProduct;
import com.cyvofen.android.sdk.managers.product.RBSProductComparison;
import com.cyvofen.android.sdk.managers.store.RBSStoreManager;
import com.cyvofen.android.ui.RBPBaseSupportActivity;
import com.cyvofen.android.ui.RBPErrorType;
import com.cyvofen.android.util.RBPColor;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RBPOnboardingActivity extends RBPBaseSupportActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    
    /**
     * Key of the boolean extra that chooses between walkthrough mode and login-only mode; onCreate
     * reads it with a default of true.
     */
    private static String EXTRA_SHOW_ONBOARDING = "showOnboarding";
    /**
     * Read by the adapter's getCount and getItem, so it must be set before the pager first asks
     * the adapter for pages.
     */
    private boolean showOnboarding = true;
    
    private OnboardingFragmentAdapter pagerAdapter;
    private ViewPager pager;
    private CirclePageIndicator pageIndicator;
    private FrameLayout pageControls;
    private Button skipButton;
    private Button nextButton;
    /**
     * Stay empty until onCreate fills them in walkthrough mode. pageDescriptions is indexed by the
     * same position as pageTitles, so it needs at least as many entries.
     */
    private String[] pageTitles = {};
    private String[] pageDescriptions = {};
    
    /**
     * Built lazily by the adapter, and only in login-only mode; loginClicked and
     * createAccountClicked call into it.
     */
    private RBPLoginFragment mainFragment;
    
    private CallbackManager callbackManager;

    private GoogleApiClient googleApiClient;
    /**
     * Set when the user taps the Google button while the client is idle. It decides whether
     * onConnectionFailed starts a resolution and whether onConnected performs the login.
     */
    private boolean signInClicked;
    /**
     * True while a Google resolution activity started with request code 102 is open; it stops
     * onConnectionFailed from replacing the stored result meanwhile.
     */
    private boolean intentInProgress;
    /**
     * Most recent Google connection failure; null until the first failure arrives.
     */
    private ConnectionResult connectionResult;
    /**
     * Space-separated scope list; onConnected prefixes it with "oauth2:" to build the scope string
     * for the token request.
     */
    public static final String SCOPES = "https://www.googleapis.com/auth/plus.login " + "https://www.googleapis.com/auth/plus.profile.emails.read";

    /**
     * These five fields are read from the launch intent and only handed back, unchanged, in the
     * result intent.
     */
    private RBSMerchant merchant;
    private RBSOffer offer;
    private RBSProductComparison productComparison;
    private RBSProduct product;
    private String sourceLocation;
    private RBSStoreManager storeManager;

    /**
     * The caller adds any merchant, offer, product, params or sourceLocation extras itself;
     * onLoginComplete returns them in its result.
     */
    public static Intent createStartActivityIntent(Context packageContext, boolean showOnboarding) {
        Intent intent = new Intent(packageContext.getApplicationContext(), RBPOnboardingActivity.class);
        intent.putExtra(EXTRA_SHOW_ONBOARDING, showOnboarding);
        return intent;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        Intent intent = getIntent();
        // Defaults to true, so an intent that lacks the extra shows the walkthrough.
        showOnboarding = intent.getBooleanExtra(EXTRA_SHOW_ONBOARDING, true);
        
        merchant = (RBSMerchant) intent.getSerializableExtra("merchant");
        offer = (RBSOffer) intent.getSerializableExtra("offer");
        productComparison = (RBSProductComparison) intent.getSerializableExtra("productComparison");
        product = (RBSProduct) intent.getSerializableExtra("product");
        sourceLocation = intent.getStringExtra("sourceLocation");
        isFavorite = intent.getBooleanExtra("isFavorite", true);
        // The raw HashMap cast is why onCreate carries the unchecked suppression; the map is
        // returned as-is in the result.
        params = (HashMap) getIntent().getSerializableExtra("params");
        
        storeManager = getRBPApplication().getStoreManager();
        
        // The adapter is attached while the page arrays are still empty; notifyDataSetChanged
        // below makes the pager pick up the real page count.
        pagerAdapter = new OnboardingFragmentAdapter(getSupportFragmentManager());
        
        pager = (ViewPager) findViewById(R.id.onboardingPager);
        pager.setAdapter(pagerAdapter);
        
        pageIndicator = (CirclePageIndicator) findViewById(R.id.onboardingPageIndicator);
        pageControls = (FrameLayout) findViewById(R.id.onboardingControls);
        
        if (showOnboarding) {
            String[] titles = getResources().getStringArray(R.array.onboardingTitles);
            String[] descriptions = getResources().getStringArray(R.array.onboardingDescriptions);
            // The resource arrays are used only when non-empty; otherwise three built-in pages are
            // used, two of which take their cash-back wording from a string resource.
            if (titles.length > 0) {
                pageTitles = titles;
                pageDescriptions = descriptions;
            }
            else {
                pageTitles = new String[] { 
                        "Start Shopping", 
                        String.format("Earn %s", getString(R.string.cashBackCapitalized)), 
                        "Get Paid",
                        };
                pageDescriptions = new String[] {
                        "Find a store, or deal you love. Tap \"Shop Now\" and continue to shop just like you always do.",
                        String.format("%s will show pending once the order has been reported to us, usually within a few minutes up to 7 days.", getString(R.string.cashBackCapitalized)),
                        "Once the merchant has credited us for the purchase we pass it on to you, usually after their 90 day return period.",
                        };
            }

            // Without this call the pager would keep the count of zero it read while pageTitles
            // was still empty.
            pagerAdapter.notifyDataSetChanged();
            pageControls.setVisibility(View.VISIBLE);

            // Looked up by name so a build without this color still works: getIdentifier returns
            // 0, the background counts as white, and the controls fall back to the brand color.
            int resId = getResources().getIdentifier("onboarding_background", "color", getPackageName());
            int bgColor = resId != 0 ? ContextCompat.getColor(getApplicationContext(), resId) : Color.WHITE;
            RBPColor utils = new RBPColor(bgColor);
            // Text color derived from the background; also used for the unfilled indicator dots
            // even when the brand color is chosen.
            int textColor = utils.suggestedTextColor();
            
            skipButton = (Button) findViewById(R.id.onboardingBtnSkip);
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks onboarding as seen and finishes without setting a result, so the
                    // caller receives the default RESULT_CANCELED.
                    storeManager.setOnboardingViewed();
                    finish();
                }
            });
            // Raises the button above its siblings in the controls FrameLayout so it is drawn and
            // touched on top; the next button does the same.
            skipButton.bringToFront();
            
            nextButton = (Button) findViewById(R.id.onboardingBtnNext);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Advances until the last page. On the last page it records onboarding as
                    // viewed and relaunches this activity showing only the login page, with the
                    // launch extras; its result goes to this activity's caller.
                    if (pager.getCurrentItem() < pageTitles.length - 1) {
                        pager.setCurrentItem(pager.getCurrentItem()+1, true);
                    }
                    else {
                        storeManager.setOnboardingViewed();
                        
                        // Copying the launch intent keeps every original extra (merchant, params
                        // and so on) and overrides only the mode flag.
                        Intent intent = new Intent(getIntent()).putExtra(EXTRA_SHOW_ONBOARDING, false);
                        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                        startActivity(intent);
                        
                        finish();
                    }
                }
            });
            nextButton.bringToFront();
            
            // resId 0 means no onboarding_background color was found.
            if (resId == 0) {
                skipButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.main_brand_color));
                nextButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.main_brand_color));
                pageIndicator.setFillColor(ContextCompat.getColor(getApplicationContext(), R.color.main_brand_color));
            }
            else {
                skipButton.setTextColor(textColor);
                nextButton.setTextColor(textColor);
                pageIndicator.setFillColor(textColor);
            }

            // With three pages, positions 0 and 1 show "NEXT" and only position 2 shows "SIGN IN";
            // with a single page the first page already shows "SIGN IN".
            setNextButtonText(0);
            
            // The page listener is registered on the indicator once it is wired to the pager, and
            // runs for swipes as well as the next button's setCurrentItem.
            pageIndicator.setViewPager(pager);
            // Unfilled dots use a lightened form of the background-derived text color.
            pageIndicator.setPageColor(new RBPColor(textColor).lighten(125));
            pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Recomputes control visibility and the next-button label every time a page is
                    // selected.
                    if (position == pageTitles.length || showOnboarding == false) {
                        pageControls.setVisibility(View.GONE);
                    }
                    else {
                        pageControls.setVisibility(View.VISIBLE);
                    }

                    setNextButtonText(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }
        else {
            // Login-only mode: no walkthrough controls, and the pager shows only the login
            // fragment.
            pageControls.setVisibility(View.GONE);
        }
        
        // Login-related code
        
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN).build();
        
        // Initialized before the CallbackManager and LoginManager below are used.
        FacebookSdk.sdkInitialize(getApplicationContext());
        
        // Receives the activity results that onActivityResult forwards for every request code
        // except 102.
        callbackManager = CallbackManager.Factory.create();
        
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // The Facebook token is exchanged for an app session. If that exchange
                        // fails, the error is shown and the Facebook login is cleared, so the two
                        // logins do not disagree.
                        final String accessToken = loginResult.getAccessToken().getToken();
                        getRBPApplication().getSessionManager().loginFacebook(accessToken, new RBSBaseManager.Listener<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                onLoginComplete();
                            }
                            
                            @Override
                            public void onFailure(RennozoException e) {
                                handleException(e, true);
                                
                                LoginManager.getInstance().logOut();
                            }
                        });
                        
                        // Logged as soon as the async session call is issued, before its outcome
                        // is known.
                        RennozoLog.i("RBPOnboardingActivity", "FacebookCallback", "Logged in...");
                    }

                    @Override
                    public void onCancel() {
                        // Cancellation and SDK errors are only logged; the user sees no dialog.
                        RennozoLog.i("RBPOnboardingActivity", "FacebookCallback", "Login cancelled...");
                    }

                    @Override
                    public void onError(FacebookException e) {
                        RennozoLog.i("RBPOnboardingActivity", "FacebookCallback", "Login error: " + e.getMessage());
                    }
                });
        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        // A connection still held from before is reset and its default account cleared, so the
        // connect below does not reuse a remembered account.
        if (googleApiClient.isConnected()) {
            Plus.AccountApi.clearDefaultAccount(googleApiClient);
            googleApiClient.disconnect();
        }

        // Without signInClicked, a failure here is only stored by onConnectionFailed and a success
        // logs nobody in.
        googleApiClient.connect();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        // Pairs with the connect in onStart.
        if (googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    @Override
    public void handleException(final Exception ex, boolean alwaysRequireAuthentication) {
        // Nothing is shown or logged once the activity is finishing.
        if (isFinishing() == false) {
            // The code stays empty when ex is not a RennozoException, and the empty string is what
            // gets tracked.
            String code = "";

            try {
                if (ex instanceof RennozoException) {
                    RennozoException lex = (RennozoException) ex;
                    code = Integer.toString(lex.getCode());
                    
                    // NotAuthorized is shown as an InvalidCredentials dialog and returns early, so
                    // this case is neither tracked nor logged as an exception.
                    if (lex.getCode() == RBSErrorType.NotAuthorized.getCode()) {
                        getRBPApplication().getErrorManager().presentExceptionDialog(this,
                                getRBPApplication().getErrorManager().createException(RBSErrorType.InvalidCredentials.getCode()));
                        return;
                    }
                }
            }
            catch (Exception e) {
            }

            // Example: a RennozoException with code 401 leads to a dialog for that exception, an
            // "Error" event with "error" = "401", and an exception log.
            getRBPApplication().getErrorManager().presentExceptionDialog(this, ex);
            getRBPApplication().getTracker().logEventWithObjectsAndKeys(this, "Error", "error", code);
            getRBPApplication().getTracker().logException(this, ex);
        }
    }
    
    /*
     * Google stuff
     */
    
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Failures reported while a resolution activity is open are ignored; onActivityResult
        // clears the flag before reconnecting.
        if (!intentInProgress) {
            // Store the ConnectionResult so that we can use it later when the
            // user clicks 'sign-in'.
            connectionResult = result;

            if (signInClicked) {
                // The user has already clicked 'sign-in' so we attempt to
                // resolve all
                // errors until the user is signed in, or they cancel.
                resolveSignInErrors();
            }
        }
    }
    
    /**
     * Applies any pending referral code and push player id, then builds the result. params and
     * isFavorite are always put; the other extras only when non-null.
     */
    private void onLoginComplete() {
        RBPApplication.getInstance().applyReferralCodeIfNeeded();
        RBPApplication.getInstance().applyOneSignalPlayerId();
        
        Intent intent = new Intent();
        
        intent.putExtra("params", params);
        
        if (merchant != null) {
            intent.putExtra("merchant", merchant);
        }
        
        if (offer != null) {
            intent.putExtra("offer", offer);
        }
        
        if (productComparison != null) {
            intent.putExtra("productComparison", productComparison);
        }
        
        if (product != null) {
            intent.putExtra("product", product);
        }
        
        if (sourceLocation != null) {
            intent.putExtra("sourceLocation", sourceLocation);
        }
        
        intent.putExtra("isFavorite", isFavorite);
        
        // When this instance was started by the next button with FLAG_ACTIVITY_FORWARD_RESULT,
        // this result goes to the original caller.
        setResult(RESULT_OK, intent);
        
        finish();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // We've resolved any connection errors. googleApiClient can be used to
        // access Google APIs on behalf of the user.
        
        boolean shouldLogin = signInClicked;
        // Cleared before acting so a later reconnect, such as the one in onStart, does not log in
        // a second time.
        signInClicked = false;
        if (shouldLogin) {
            // GoogleAuthUtil.getToken blocks, so the token fetch runs through executeAsync instead
            // of on the calling thread.
            getRBPApplication().getSessionManager().executeAsync(new Runnable() {
                @Override
                public void run() {
                    try {
                        // We're going to get the Google Access Token, then query with it...
                        String token = GoogleAuthUtil.getToken(RBPOnboardingActivity.this, 
                                Plus.AccountApi.getAccountName(googleApiClient), "oauth2:" + SCOPES);
                        
                        // On failure the error is shown and the Google account is cleared and
                        // disconnected, so the next tap starts again from the account choice.
                        getRBPApplication().getSessionManager().loginGoogle(token, new RBSBaseManager.Listener<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                onLoginComplete();
                            }
                            
                            @Override
                            public void onFailure(RennozoException e) {
                                handleException(e, false);

                                Plus.AccountApi.clearDefaultAccount(googleApiClient);
                                googleApiClient.disconnect();
                            }
                        });
                    }
                    catch (IOException e) {
                        // Network failures while fetching the token are shown as a generic error.
                        handleException(getRBPApplication().getErrorManager().createException(RBSErrorType.Generic.getCode()), true);
                    } 
                    catch (UserRecoverableAuthException e) {
                        // To recover we must use an intent, as the user may need to enter credentials, approve access, or other operations.
                        Intent recover = e.getIntent();
                        // Uses request code 102, the same as the connection resolution, so
                        // onActivityResult handles both in the same branch.
                        startActivityForResult(recover, 102);
                    } 
                    catch (GoogleAuthException e) {
                        // If the operation throws an exception the token is not available and we cannot proceed.
                        handleException(getRBPApplication().getErrorManager().createException(RBSErrorType.Generic.getCode()), true);
                    }
                }
            });
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);

        // Code 102 belongs to the Google resolution and recovery flows; every other code goes to
        // the Facebook callback manager.
        if (requestCode == 102) {
            // A cancelled resolution clears signInClicked, so the reconnect below only stores any
            // new failure instead of resolving it again.
            if (responseCode != RESULT_OK) {
                signInClicked = false;
            }

            // Cleared before reconnecting so onConnectionFailed can record the next result.
            intentInProgress = false;

            // Avoids starting a second connect while one is already in flight.
            if (!googleApiClient.isConnecting()) {
                googleApiClient.connect();
            }
        }
        else {
            callbackManager.onActivityResult(requestCode, responseCode, intent);
        }
    }
    
    private void resolveSignInErrors() {
        // No failure has been recorded yet: connecting makes onConnectionFailed call back here if
        // it fails, because signInClicked is already set.
        if (connectionResult == null) {
            googleApiClient.connect();
        }
        else if (connectionResult.hasResolution()) {
            try {
                intentInProgress = true;
                // Opens the resolution UI; its outcome arrives in onActivityResult under code 102.
                connectionResult.startResolutionForResult(this, 102);
            } 
            catch (IntentSender.SendIntentException e) {
                // The intent was canceled before it was sent.  Return to the default
                // state and attempt to connect to get an updated ConnectionResult.
                intentInProgress = false;
                googleApiClient.connect();
            }
        }
    }
    
    /*
     * User actions
     */
    
    public void facebookClicked(View view) {
        // Requests only the email read permission; the outcome reaches the callback registered in
        // onCreate through callbackManager.
        List<String> permissions = new ArrayList<String>();
        permissions.add("email");
        
        LoginManager.getInstance().logInWithReadPermissions(this, permissions);
    }
    
    public void googlePlusClicked(View view) {
        // Connected: clear the account and reconnect. Idle: record the sign-in request and resolve
        // the stored failure. Already connecting: call connect again.
        if (googleApiClient.isConnected()) {
            Plus.AccountApi.clearDefaultAccount(googleApiClient);
            googleApiClient.disconnect();
            googleApiClient.connect();
        }
        else if (!googleApiClient.isConnecting()) {
            signInClicked = true;
            resolveSignInErrors();
        }
        else {
            googleApiClient.connect();
        }
    }
    
    public void notYetClicked(View view) {
        // Declining to sign in ends the session and returns RESULT_CANCELED.
        getRBPApplication().getSessionManager().logout();
        
        setResult(RESULT_CANCELED);
        
        finish();
    }
    
    public void forgotPasswordClicked(View view) {
        try {
            // The reset-password address is derived from the terms URL by replacing its path
            // segment, e.g. ".../terms_conditions" becomes ".../reset_password/new". Any
            // exception, such as no app able to open the link, is shown as a generic error.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getRBPApplication().getTermsUrl().replace("/terms_conditions", "/reset_password/new")));
            startActivity(browserIntent);
        }
        catch (Exception e) {
            handleException(getRBPApplication().getErrorManager().createException(RBSErrorType.Generic.getCode()), true);
        }
    }
    
    /**
     * Returns the username field, falling back to the custom registration field named "email"; an
     * empty result becomes null. Custom field names are matched to child views by index, so the
     * name array needs an entry for each child.
     */
    private String getUsername() {
        EditText usernameText = (EditText) findViewById(R.id.usernameText);
        String username = usernameText.getText().toString();
        
        // Example: username empty, names {"name", "email"} with two children: the second child's
        // text is returned.
        if (username == null || username.length() == 0) {
            LinearLayout customRegistrationContainer = (LinearLayout) findViewById(R.id.customRegistrationContainer);
            
            String  customFieldNames[] = getResources().getStringArray(R.array.customFieldNames);
            for (int i = 0; i < customRegistrationContainer.getChildCount(); i++) {
                LinearLayout container = (LinearLayout)  customRegistrationContainer.getChildAt(i);
                
                EditText editText = (EditText) container.findViewById(R.id.customFieldText);
                
                String name = customFieldNames[i];
                
                if ("email".equals(name)) {
                    username = editText.getText().toString();
                }
            }
        }
        
        if (username.length() == 0) {
            username = null;
        }
        
        return username;
    }
    
    private void login(boolean displayProgress) {
        final String username = getUsername();
        
        EditText passwordText = (EditText) findViewById(R.id.passwordText);
        
        // Only a null username is rejected; an empty password still goes to the server.
        if (username != null && passwordText.getText() != null) {
            String password = passwordText.getText().toString();

            final View progressBar = findViewById(R.id.signInButtonProgress);
            final View signInButton = findViewById(R.id.signInButton);
            
            // The listener re-enables the button and hides the spinner on both outcomes, whether
            // or not they were changed here.
            if (displayProgress) {
                signInButton.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
            }

            getRBPApplication().getSessionManager().login(username, password, new RBSBaseManager.Listener<Void>() {
                @Override
                public void onSuccess(Void result) {
                    signInButton.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                    
                    onLoginComplete();
                }
                
                @Override
                public void onFailure(RennozoException e) {
                    signInButton.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                    
                    handleException(e, true);
                }
            });
        }
        else {
            // A missing username is shown as invalid credentials, without contacting the server.
            getRBPApplication().getErrorManager().presentErrorDialog(this, RBSErrorType.InvalidCredentials.getCode());
        }
    }
    
    public void loginClicked(View view) {
        // The same button submits when the fragment is in login mode and otherwise switches the
        // fragment into login mode.
        if (mainFragment.isLoginMode()) {
            login(true);
        }
        else {
            mainFragment.toggleMode();
        }
    }
    
    private void createAccount() {
        EditText passwordText = (EditText) findViewById(R.id.passwordText);
        View loginContainer = findViewById(R.id.loginContainer);
        
        String username = getUsername();
        String password = passwordText.getText().toString();
        
        // The username is required only while the login container is visible; a non-blank password
        // is always required.
        if (loginContainer.getVisibility() == View.VISIBLE && (username == null || username.trim().length() == 0)) {
            handleException(getRBPApplication().getErrorManager().createException(RBPErrorType.RegistrationError.getCode()), false);
        }
        else if (password == null || password.trim().length() == 0) {
            handleException(getRBPApplication().getErrorManager().createException(RBPErrorType.RegistrationError.getCode()), false);
        }
        else {
            // Holds the pending referral code, if any, plus every custom field with a non-empty
            // name, keyed by that name.
            final Map<String, String> customFields = new HashMap<String, String>();
            
            String referrer = RBPApplication.getInstance().getSessionManager().getReferralCodeIfNeeded();
            if (referrer != null) {
                customFields.put("referrer", referrer);
            }
            
            LinearLayout customRegistrationContainer = (LinearLayout) findViewById(R.id.customRegistrationContainer);
            
            String  customFieldNames[] = getResources().getStringArray(R.array.customFieldNames);
            for (int i = 0; i < customRegistrationContainer.getChildCount(); i++) {
                LinearLayout container = (LinearLayout)  customRegistrationContainer.getChildAt(i);
                
                EditText editText = (EditText) container.findViewById(R.id.customFieldText);
                
                String name = customFieldNames[i];

                if (name.length() > 0) {
                    customFields.put(name, editText.getText().toString());
                }
            }
            
            final View progressBar = findViewById(R.id.registerButtonProgress);
            final View registerButton = findViewById(R.id.registerButton);
            
            registerButton.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            
            // Read after the loop so it holds the value actually sent to the server.
            final String referrerSent = customFields.get("referrer");
            
            getRBPApplication().getUserManager().register(username, password, customFields, new RBSBaseManager.Listener<Void>() {
                @Override
                public void onSuccess(Void results) {
                    registerButton.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                    
                    // The referral is marked as used only when a non-empty referrer was sent.
                    if (referrerSent != null && referrerSent.length() > 0) {
                        getRBPApplication().getStoreManager().setReferralSet(true);
                    }
                    
                    onLoginComplete();
                }
                
                @Override
                public void onFailure(RennozoException ex) {
                    registerButton.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                    
                    // An HTTP error body is read as a JSON object mapping a field to an array of
                    // messages, and the first message of the first key is shown. Example:
                    // {"email":["is taken"]} shows "is taken" under the registration error title.
                    // Any other shape, or any parse failure, shows the original exception.
                    Throwable cause = ex.getCause();
                    if (cause != null && cause instanceof RBSHttpException) {
                        RBSHttpException httpCause = (RBSHttpException) cause;
                        
                        String errorJson = httpCause.getDescription();

                        try {
                            JSONObject errorObject = new JSONObject(errorJson);
                            
                            if (errorObject.names().length() > 0) {
                                String errorMessage = null;
                                
                                String errorKey = errorObject.names().getString(0);
                                JSONArray errors = errorObject.getJSONArray(errorKey);
                                if (errors.length() > 0) {
                                    errorMessage = errors.getString(0);
                                }
                                
                                if (errorMessage != null) {
                                    RennozoException lex = new RennozoException(httpCause.getCode(), getString(R.string.registration_error_title), errorMessage);
                                    handleException(lex, false);
                                }
                                else {
                                    handleException(ex, true);
                                }
                            }
                            else {
                                handleException(ex, true);
                            }
                        }
                        catch (Exception e) {
                            handleException(ex, true);
                        }
                    }
                    else {
                        handleException(ex, true);
                    }
                }
            });
        }
    }
    
    public void createAccountClicked(View view) {
        // Mirrors loginClicked: in login mode the first tap switches the fragment to registration,
        // and in registration mode the tap submits.
        if (mainFragment.isLoginMode()) {
            mainFragment.toggleMode();
        }
        else {
            createAccount();
        }
    }

    /*
     * ViewPager stuff
     */
    
    private void setNextButtonText(int position) {
        // Only the last page's index, pageTitles.length - 1, gets the sign-in label.
        if (position == pageTitles.length-1) {
            nextButton.setText("SIGN IN");
        }
        else {
            nextButton.setText("NEXT");
        }
    }
    
    /**
     * Supplies the pager's pages from the activity's fields: the walkthrough pages in onboarding
     * mode, or the single login fragment otherwise.
     */
    private class OnboardingFragmentAdapter extends FragmentPagerAdapter {

        public OnboardingFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Login-only mode always has exactly one page.
            return showOnboarding ? pageTitles.length : 1;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment frag;
            
            // Reuses one RBPLoginFragment instance so the activity's mainFragment field points at
            // the fragment the pager shows.
            if (showOnboarding == false) {
                if (mainFragment == null) {
                    mainFragment = new RBPLoginFragment();
                }
                
                frag = mainFragment;
            }
            else {
                // Content fragments receive a 1-based page number, so position 0 is page 1.
                frag = RBPOnboardingContentFragment.newInstance(position + 1, pageTitles[position], pageDescriptions[position]);
            }
            
            return frag;
        }
        
    }

}
