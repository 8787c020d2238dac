/*
 * Robolectric tests that drive the onboarding, loading and sign-in screens against a test server,
 * checking the result each screen hands back to its caller and the session state it leaves behind.
 * Each test takes the application from TestSupport.app() and opens screens through open, which
 * runs the full activity setup and then lets TestSupport idle before any assertion. dialogAfter
 * clicks a button and waits for a newer alert dialog, and field reaches registration fields by
 * their position in the custom container. Reconfigured wraps the resources so the same activity
 * runs with no onboarding titles and loginOnRegistration set to "No".
 */
package com.cyvofen.android.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.TestSupport;
import com.cyvofen.android.sdk.managers.http.RBSHttpManager;
import com.cyvofen.android.ui.home.RBPHomeActivity;
import com.onesignal.OneSignal;
import com.rennozo.android.error.RennozoException;

import org.codehaus.jackson.type.TypeReference;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RBPLoginTest {
    /** Reads no onboarding titles and loginOnRegistration "No". */
    public static class Reconfigured extends RBPOnboardingActivity {
        /**
         * Built on the first call and reused afterwards, so every resource lookup in this activity
         * goes through the same wrapped instance.
         */
        private Resources res;

        @Override
        public Resources getResources() {
            if (res == null) {
                // Only these two ids are overridden: the title array becomes empty and the
                // registration flag becomes "No"; super.getResources() is the base for everything
                // else.
                res = TestSupport.with(super.getResources(), Map.of(R.string.loginOnRegistration, "No", R.array.onboardingTitles, new String[0]));
            }
            return res;
        }
    }

    /**
     * Runs once before any test in the class; every login, registration and account request in
     * these tests goes to this server.
     */
    @BeforeClass
    public static void server() {
        TestSupport.startServer();
    }

    /**
     * setup() takes the activity through create, start and resume, and the idle call lets the work
     * those steps posted finish before the caller asserts anything.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        TestSupport.idle();
        return activity;
    }

    /**
     * Built with the false flag, this intent opens the sign-in page directly instead of the
     * onboarding pages.
     */
    private static RBPOnboardingActivity loginPage(RBPApplication app) {
        return open(RBPOnboardingActivity.class, RBPOnboardingActivity.createStartActivityIntent(app, false));
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static ShadowAlertDialog dialogAfter(Activity a, int id) {
        // The dialog showing before the click is kept so the wait below ends only when a different
        // dialog object is the latest; two dialogs with the same title still count as new.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        a.findViewById(id).performClick();
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static EditText field(Activity a, int index) {
        // The index is the child position inside customRegistrationContainer: the tests rely on 0
        // taking the first name, 2 being the phone field and 3 holding the referral code.
        LinearLayout fields = a.findViewById(R.id.customRegistrationContainer);
        return fields.getChildAt(index).findViewById(R.id.customFieldText);
    }

    /**
     * Home starts the loading screen for a result, the loading screen starts onboarding for a
     * result, and the OK result passes back through loading to home, which stores request code
     * 100.
     */
    @Test // 1
    public void loadingScreenOncePerProcessThenOnboardingAndResultReachesHome() {
        RBPApplication app = TestSupport.app();
        RBPHomeActivity home = open(RBPHomeActivity.class, null);
        ShadowActivity.IntentForResult toLoading = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(RBPLoadingActivity.class.getName(), toLoading.intent.getComponent().getClassName());
        RBPLoadingActivity loading = open(RBPLoadingActivity.class, toLoading.intent);
        assertTrue(app.isLoadingScreenShown());
        ShadowActivity.IntentForResult toOnboarding = shadowOf(loading).getNextStartedActivityForResult();
        assertTrue(toOnboarding.intent.getBooleanExtra("showOnboarding", false));
        shadowOf(loading).receiveResult(toOnboarding.intent, Activity.RESULT_OK, new Intent());
        assertTrue(loading.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(loading).getResultCode());
        shadowOf(home).receiveResult(toLoading.intent, Activity.RESULT_OK, shadowOf(loading).getResultIntent());
        // requestCodeToComplete has no accessor, so the request code home keeps for completion is
        // read by reflection.
        assertEquals(Integer.valueOf(100), ReflectionHelpers.getField(home, "requestCodeToComplete"));
        // Clears the starts already recorded, so the check below sees only what the second home
        // screen starts.
        shadowOf(app).clearNextStartedActivities();
        // The loading screen has already been shown in this process, so a second home screen goes
        // straight to onboarding.
        Robolectric.buildActivity(RBPHomeActivity.class).setup();
        assertEquals(RBPOnboardingActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test // 2
    public void onboardingPagesLeadToLoginOrSkip() {
        RBPApplication app = TestSupport.app();
        RBPOnboardingActivity a = open(RBPOnboardingActivity.class, new Intent(app, RBPOnboardingActivity.class).putExtra("sourceLocation", "Merchant"));
        ViewPager pager = a.findViewById(R.id.onboardingPager);
        // Three onboarding pages; two Next clicks move from index 0 to index 2, the last page,
        // where the button reads SIGN IN.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Find a Store", text(a, R.id.onboardingTitleText));
        assertEquals(View.VISIBLE, a.findViewById(R.id.onboardingPageIndicator).getVisibility());
        a.findViewById(R.id.onboardingBtnNext).performClick();
        a.findViewById(R.id.onboardingBtnNext).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("SIGN IN", text(a, R.id.onboardingBtnNext));
        // A Next click on the last page marks onboarding as viewed and finishes the page instead
        // of moving on.
        a.findViewById(R.id.onboardingBtnNext).performClick();
        assertTrue(app.getStoreManager().isOnboardingViewed() && a.isFinishing());
        // The login page gets the launch extras and answers this page's caller.
        Intent login = shadowOf(a).getNextStartedActivity();
        assertFalse(login.getBooleanExtra("showOnboarding", true));
        assertEquals("Merchant", login.getStringExtra("sourceLocation"));
        // Masking with the flag checks that bit alone, whatever other flags the intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_FORWARD_RESULT, login.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT);

        // With an empty title array, the first page shows "Start Shopping" and its button reads
        // NEXT.
        Reconfigured b = open(Reconfigured.class, new Intent(app, Reconfigured.class));
        assertEquals("Start Shopping", text(b, R.id.onboardingTitleText));
        assertEquals("NEXT", text(b, R.id.onboardingBtnNext));
        b.findViewById(R.id.onboardingBtnSkip).performClick();
        assertTrue(b.isFinishing());
    }

    @Test // 3
    public void emailLoginReturnsTheLaunchExtras() {
        RBPApplication app = TestSupport.app();
        Intent intent = RBPOnboardingActivity.createStartActivityIntent(app, false).putExtra("sourceLocation", "Merchant");
        RBPOnboardingActivity a = open(RBPOnboardingActivity.class, intent);
        // An empty form and a wrong password both end in the same "Sign In Failed" dialog.
        assertEquals("Sign In Failed", dialogAfter(a, R.id.signInButton).getTitle());
        type(a, R.id.usernameText, "user@example.com");
        type(a, R.id.passwordText, "wrong");
        assertEquals("Sign In Failed", dialogAfter(a, R.id.signInButton).getTitle());
        type(a, R.id.passwordText, "password1");
        a.findViewById(R.id.signInButton).performClick();
        // Sign-in finishes only after the server answers, so the test waits for the page to
        // finish.
        TestSupport.await(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("Merchant", shadowOf(a).getResultIntent().getStringExtra("sourceLocation"));
        assertNotNull(app.getStoreManager().getUserToken());
        assertEquals("user@example.com", app.getStoreManager().getUsername());
    }

    @Test // 4
    public void registrationWithCustomFieldsAndTerms() {
        RBPApplication app = TestSupport.app();
        // The referral code is stored before the page opens so the referral field starts filled
        // with it.
        app.getStoreManager().setReferralCode("REF123");
        RBPOnboardingActivity a = loginPage(app);
        // On the sign-in page the first Register click only switches to the registration form; the
        // second click below submits it.
        a.findViewById(R.id.registerButton).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.customRegistrationContainer).getVisibility());
        assertEquals(InputType.TYPE_CLASS_PHONE, field(a, 2).getInputType());
        assertEquals("REF123", field(a, 3).getText().toString());
        // The Register button stays disabled until the terms checkbox is ticked.
        assertFalse(a.findViewById(R.id.registerButton).isEnabled());
        a.findViewById(R.id.tosCheck).performClick();
        assertTrue(a.findViewById(R.id.registerButton).isEnabled());
        type(a, R.id.usernameText, "new@example.com");
        type(a, R.id.passwordText, "secret1");
        field(a, 0).setText("Jane");
        a.findViewById(R.id.registerButton).performClick();
        TestSupport.await(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertNotNull(app.getStoreManager().getUserToken());
        // A successful registration consumes the stored referral code.
        assertNull(app.getStoreManager().getReferralCodeIfNeeded());

        // setClass keeps the extras built for the login page but launches the subclass, whose "No"
        // flag hides the login container during registration until Sign In is clicked.
        Reconfigured b = open(Reconfigured.class, RBPOnboardingActivity.createStartActivityIntent(app, false)
                .setClass(app, Reconfigured.class));
        b.findViewById(R.id.registerButton).performClick();
        assertEquals(View.GONE, b.findViewById(R.id.loginContainer).getVisibility());
        b.findViewById(R.id.signInButton).performClick();
        assertEquals(View.VISIBLE, b.findViewById(R.id.loginContainer).getVisibility());
    }

    @Test // 5
    public void socialLoginForgotPasswordAndNotYet() {
        RBPApplication app = TestSupport.app();
        RBPOnboardingActivity a = loginPage(app);
        // The social buttons finish with RESULT_OK against the test server; a logout between steps
        // makes each new page start as a guest.
        a.findViewById(R.id.facebookButton).performClick();
        TestSupport.await(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        app.getSessionManager().logout();

        RBPOnboardingActivity g = loginPage(app);
        g.findViewById(R.id.googlePlusButton).performClick();
        TestSupport.await(g::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(g).getResultCode());
        assertTrue(app.getSessionManager().isLoggedIn());

        RBPOnboardingActivity n = loginPage(app);
        // The click handlers take a View and are called directly with null.
        n.forgotPasswordClicked(null);
        assertEquals("http://localhost:8089/pages/reset_password/new",
                shadowOf(n).getNextStartedActivity().getDataString());
        // Although the Google sign-in above left the session logged in, after notYetClicked the
        // page cancels and the session reads as logged out.
        n.notYetClicked(null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(n).getResultCode());
        assertFalse(app.getSessionManager().isLoggedIn());
    }

    @Test // 6
    public void referralFromInstallBroadcastAndPushIdAppliedAfterLogin() {
        RBPApplication app = TestSupport.app();
        // The referrer extra is URL-encoded: %26 is "&" and %3D is "=", so once decoded it carries
        // a referrer=FRI456 pair.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=x%26referrer%3DFRI456"));
        TestSupport.idle();
        assertEquals("FRI456", app.getSessionManager().getReferralCodeIfNeeded());
        RBPOnboardingActivity a = loginPage(app);
        type(a, R.id.usernameText, "user@example.com");
        type(a, R.id.passwordText, "password1");
        a.findViewById(R.id.signInButton).performClick();
        // After sign-in the pending referral code is cleared, and the account record then gets the
        // OneSignal player id and the referrer.
        TestSupport.await(() -> app.getSessionManager().getReferralCodeIfNeeded() == null);
        String playerId = OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId();
        TestSupport.await(() -> playerId.equals(account(app).get("onesignal_player_id")));
        assertEquals("FRI456", account(app).get("referrer"));
    }

    private static Map<?, ?> account(RBPApplication app) {
        // A one-element array lets the anonymous listener hand back either the first record or the
        // exception; the wait ends on whichever arrives, and an exception then fails the cast to
        // Map.
        final Object[] out = new Object[1];
        app.getHttpManager().executeRequest("account", 0, null, new RBSHttpManager.Listener<List<Map<String, Object>>>() {
            @Override
            public void onSuccess(List<Map<String, Object>> result, int records, Map<String, String> links) {
                out[0] = result.get(0);
            }

            @Override
            public void onFailure(RennozoException e) {
                out[0] = e;
            }
        }, new TypeReference<List<Map<String, Object>>>() {}, true);
        TestSupport.await(() -> out[0] != null);
        return (Map<?, ?>) out[0];
    }

    @Test
    public void phoneFieldFiltersAndFormats() {
        // Letters are dropped; the first digit opens "(", the third closes it with ") ", and the
        // sixth adds "-". Deleting the "-" at index 9 also removes the digit before it, leaving
        // "(555) 12". Appending 3 gives "(555) 123-", and 4, 5, 6, 7 fill the number; the final 8
        // is dropped because the ten digits are already there.
        RBPOnboardingActivity a = loginPage(TestSupport.app());
        a.findViewById(R.id.registerButton).performClick();
        EditText phone = field(a, 2);
        phone.append("a");
        assertEquals("", phone.getText().toString());
        phone.append("5");
        assertEquals("(5", phone.getText().toString());
        phone.append("a");
        phone.append("55");
        assertEquals("(555) ", phone.getText().toString());
        phone.append("123");
        assertEquals("(555) 123-", phone.getText().toString());
        phone.setSelection(10);
        phone.getText().delete(9, 10);
        assertEquals("(555) 12", phone.getText().toString());
        for (char c : "345678".toCharArray()) {
            phone.append(String.valueOf(c));
        }
        assertEquals("(555) 123-4567", phone.getText().toString());
    }

    @Test
    public void registrationErrors() {
        // The form is checked locally first: a missing email, or a password that is only a space,
        // shows the same message, and the progress view stays hidden. Only the last attempt
        // reaches the server, which answers that the email is taken.
        RBPOnboardingActivity a = loginPage(TestSupport.app());
        a.findViewById(R.id.registerButton).performClick();
        a.findViewById(R.id.tosCheck).performClick();
        type(a, R.id.passwordText, "secret1");
        assertEquals("Please enter an email address and a password.", dialogAfter(a, R.id.registerButton).getMessage());
        type(a, R.id.usernameText, "user@example.com");
        type(a, R.id.passwordText, " ");
        assertEquals("Please enter an email address and a password.", dialogAfter(a, R.id.registerButton).getMessage());
        assertEquals(View.GONE, a.findViewById(R.id.registerButtonProgress).getVisibility());
        type(a, R.id.passwordText, "secret1");
        ShadowAlertDialog taken = dialogAfter(a, R.id.registerButton);
        assertEquals("Registration Error", taken.getTitle());
        assertEquals("has already been taken", taken.getMessage());
    }
}
