/*
 * Tests the account area against one shared stub server: the phone account panel and the tablet
 * account screen, the cashback list and its paging, the email, push and password settings, the
 * help actions and the fallbacks for URLs and contacts. Tests log in through TestSupport or the
 * session manager and build activities with Robolectric. After a click they take the next started
 * intent from the activity's shadow and launch it with start, which checks the intent targets the
 * expected class. result turns the SDK's callback listeners into a blocking call, and click runs
 * public View handlers by name through reflection. The server's data map lives on the one static
 * server that every test shares.
 */
package com.cyvofen.android.ui.account;

import static com.cyvofen.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.*;

import com.cyvofen.android.*;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.user.RBSAccount;
import com.cyvofen.android.ui.help.RBPHelpActivity;
import com.cyvofen.android.ui.home.RBPHomeActivity;
import com.cyvofen.android.ui.settings.*;
import com.cyvofen.android.ui.share.RBPAcceptedInvitesActivity;
import com.cyvofen.android.ui.tablet.RBPMyAccountActivity;
import com.rennozo.android.error.RennozoException;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.*;
import java.util.function.Consumer;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RBPAccountTest {
    /**
     * Base URL of the stub server's pages; the tests expect the support, privacy and terms URLs
     * under it.
     */
    private static final String PAGES = "http://localhost:8089/pages/";
    private static StubServer server;
    /**
     * A field initializer, so each test instance gets its application from TestSupport before any
     * test method runs.
     */
    private final RBPApplication app = TestSupport.app();

    @BeforeClass
    public static void server() {
        server = startServer();
    }

    /**
     * Public and static so other tests can use it too. It marks onboarding as viewed before
     * building, so the flag is already set when home's onCreate runs.
     */
    public static ActivityController<RBPHomeActivity> home(RBPApplication app, Intent intent) {
        app.getStoreManager().setOnboardingViewed();
        return Robolectric.buildActivity(RBPHomeActivity.class, intent).setup();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object result(Consumer<RBSBaseManager.Listener> call) {
        // A one-element array lets the anonymous listener store a result that the lambda polled by
        // await can read, since the lambda may only capture effectively final variables.
        Object[] out = {null};
        call.accept(new RBSBaseManager.Listener() {
            // A null success becomes "ok" so await can tell a finished call from one still
            // pending; the password test compares against "ok".
            public void onSuccess(Object r) { out[0] = r == null ? "ok" : r; }
            // Failures are returned, not thrown, so a caller has to check the type of the result.
            public void onFailure(RennozoException e) { out[0] = e; }
        });
        await(() -> out[0] != null);
        return out[0];
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // A null intent lets a screen be launched on its own; otherwise the intent must name the
        // same class.
        assertTrue(intent == null || type.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int count(Activity a, int list, int n) {
        // Waits until the adapter has exactly n rows, then returns n so the caller can pass it on,
        // as cashbackPaging does to setSelection.
        await(() -> ((ListView) a.findViewById(list)).getCount() == n);
        return n;
    }

    @Test
    public void phonePanelOpensCashbackAndInvites() {
        login(app);
        RBPHomeActivity home = home(app, null).get();
        home.accountClicked(null);
        await(() -> text(home, R.id.accountEmailText).equals("user@example.com"));
        assertTrue(text(home, R.id.accountTotalText).contains("73.25"));
        home.totalCashbackClicked(null);
        var total = start(RBPTotalCashbackActivity.class, shadowOf(home).getNextStartedActivity());
        count(total, R.id.cashbackList, 4);
        assertTrue(text(total, R.id.totalAmountText).contains("73.25"));
        // The rows showing the next payment, in the account panel and the drawer, open the earned cash back.
        assertTrue(text(home, R.id.accountNextPaymentText).contains("18.75"));
        // The parent of the account panel's payment text and the drawer's payment container must
        // each start the cashback screen, showing only the one earned row of 18.75.
        for (View row : new View[] {(View) home.findViewById(R.id.accountNextPaymentText).getParent(), home.findViewById(R.id.nextPaymentContainer)}) {
            row.performClick();
            var earned = start(RBPTotalCashbackActivity.class, shadowOf(home).getNextStartedActivity());
            count(earned, R.id.cashbackList, 1);
            assertTrue(text(earned, R.id.totalAmountText).contains("18.75"));
        }
        // Clears any intents left over, so the null check below sees only what the pending row's
        // click starts.
        shadowOf(home).clearNextStartedActivities();
        ((View) home.findViewById(R.id.pendingCashbackValue).getParent()).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        home.acceptedInvitesClicked(null);
        var invites = start(RBPAcceptedInvitesActivity.class, shadowOf(home).getNextStartedActivity());
        count(invites, R.id.referralsList, 1);
        ListView list = invites.findViewById(R.id.referralsList);
        // Builds row 0 straight from the adapter to read its email, without waiting for layout.
        assertEquals("friend@example.com", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.emailText)).getText());
    }

    // Home with pending payments switched off, as a build may ship it.
    public static class NoPayments extends RBPHomeActivity {
        /**
         * Cached so each getResources call returns the same instance, in which
         * disablePendingPayments is forced to true.
         */
        private Resources res;

        @Override
        public Resources getResources() {
            if (res == null) {
                res = TestSupport.with(super.getResources(), Map.of(R.bool.disablePendingPayments, true));
            }
            return res;
        }
    }

    @Test
    public void disabledPaymentsStayHiddenAfterRotation() {
        app.getStoreManager().setOnboardingViewed();
        var controller = Robolectric.buildActivity(NoPayments.class, null).setup();
        assertEquals(View.GONE, controller.get().findViewById(R.id.nextPaymentContainer).getVisibility());
        // recreate simulates a configuration change; the container must also be gone in the new
        // instance.
        assertEquals(View.GONE, controller.recreate().get().findViewById(R.id.nextPaymentContainer).getVisibility());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void cashbackPaging() throws Exception {
        // Reflection reaches the server's private data map and appends 30 copies of the cashback
        // row at index 4. The friend's list is then expected to show 25 rows first and 31 after
        // the next page loads.
        Field data = StubServer.class.getDeclaredField("data");
        data.setAccessible(true);
        var rows = (List<Object>) ((Map<String, Object>) data.get(server)).get("cashback");
        rows.addAll(Collections.nCopies(30, rows.get(4)));
        result(l -> app.getSessionManager().login("friend@example.com", "password2", l));
        var total = start(RBPTotalCashbackActivity.class, null);
        ((ListView) total.findViewById(R.id.cashbackList)).setSelection(count(total, R.id.cashbackList, 25) - 1);
        count(total, R.id.cashbackList, 31);
    }

    @Test
    public void guestLogsInFirst() {
        var controller = home(app, null);
        RBPHomeActivity home = controller.get();
        home.accountClicked(null);
        var login = shadowOf(home).getNextStartedActivityForResult();
        // 107 is the request code home uses when the account button asks a guest to log in.
        assertEquals(107, login.requestCode);
        login(app);
        // Pausing, delivering the result and resuming follows the real lifecycle around
        // onActivityResult.
        controller.pause();
        shadowOf(home).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
        controller.resume();
        await(() -> text(home, R.id.accountEmailText).equals("user@example.com"));
    }

    /**
     * The sw600dp qualifier selects tablet resources, under which the account button starts a
     * separate account activity.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletMyAccount() {
        login(app);
        RBPHomeActivity home = home(app, null).get();
        home.accountClicked(null);
        var account = start(RBPMyAccountActivity.class, shadowOf(home).getNextStartedActivity());
        await(() -> text(account, R.id.accountText).equals("user@example.com"));
        int[] rows = {R.id.totalCashbackRow, R.id.emailPreferencesRow, R.id.userProfileRow, R.id.acceptedInvitesRow, R.id.pushPreferencesRow};
        Class<?>[] screens = {RBPTotalCashbackActivity.class, RBPEmailSettingsActivity.class, RBPChangePasswordActivity.class,
                RBPAcceptedInvitesActivity.class, RBPPushSettingsActivity.class};
        for (int i = 0; i < rows.length; i++) {
            account.findViewById(rows[i]).performClick();
            Intent next = shadowOf(account).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Only the first four rows (i below 4) pass the account extra; the push settings row
            // does not.
            assertEquals(i < 4, next.getSerializableExtra("account") != null);
        }
    }

    @Test
    public void emailSettingsSaveWithoutTheDisabledCustomOptIn() {
        login(app);
        var settings = start(RBPEmailSettingsActivity.class, null);
        Switch balance = settings.findViewById(R.id.monthlyBalanceSwitch);
        // Weekly deals turning on shows that the saved preferences have loaded, so the switches
        // are changed only after the server's values are in place.
        await(() -> ((Switch) settings.findViewById(R.id.weeklyDealsSwitch)).isChecked());
        assertFalse(balance.isChecked());
        balance.setChecked(true);
        ((Switch) settings.findViewById(R.id.customOptInSwitch)).setChecked(true);
        // Custom opt-in is switched on before saving, yet the saved account must report it off.
        settings.saveEmailPreferencesClicked(null);
        await(() -> ShadowToast.showedToast(settings.getString(R.string.preferencesSaved)));
        RBSAccount saved = (RBSAccount) result(l -> app.getUserManager().account(l));
        assertTrue(saved.isMonthlyBalance());
        assertFalse(saved.isCustomOptIn());
    }

    @Test
    public void pushSettings() {
        // Runs without a login; the switch starts checked, and one click turns push off in the
        // store manager.
        var push = start(RBPPushSettingsActivity.class, null);
        Switch pushSwitch = push.findViewById(R.id.pushSwitch);
        assertTrue(pushSwitch.isChecked());
        pushSwitch.performClick();
        assertFalse(app.getStoreManager().isPushEnabled());
    }

    @Test
    public void userProfileRefusesAMismatchAndSavesThePassword() {
        // After a Facebook login, the later password login with the new password is what proves
        // the save reached the server.
        result(l -> app.getSessionManager().loginFacebook("pw", l));
        var profile = start(RBPChangePasswordActivity.class, null);
        EditText confirmation = profile.findViewById(R.id.confirmPasswordText);
        ((EditText) profile.findViewById(R.id.newPasswordText)).setText("secret99");
        confirmation.setText("secret98");
        profile.savePasswordClicked(null);
        // A mismatch sets an error on the confirmation field and leaves the activity open.
        assertNotNull(confirmation.getError());
        confirmation.setText("secret99");
        profile.savePasswordClicked(null);
        // The activity finishes only once the matching password has been saved.
        await(profile::isFinishing);
        assertEquals("ok", result(l -> app.getSessionManager().login("facebook-pw@example.com", "secret99", l)));
    }

    @Test
    public void helpAndSettings() {
        RBPHomeActivity home = home(app, null).get();
        home.helpClicked(null);
        assertEquals("+1 555 0100", text(home, R.id.helpPhoneText));
        ArrayList<View> contactUs = new ArrayList<>();
        // Finds the Contact Us entry by its visible text and clicks its parent row.
        home.findViewById(R.id.helpPanel).findViewsWithText(contactUs, home.getString(R.string.accountContactUs), View.FIND_VIEWS_WITH_TEXT);
        ((View) contactUs.get(0).getParent()).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(home).getNextStartedActivity().getAction());
        var help = start(RBPHelpActivity.class, click(home, "settingsHelpClicked"));
        assertEquals(PAGES + "contact", text(help, R.id.supportLinkText));
        String view = Intent.ACTION_VIEW + " " + PAGES;
        // Each pair holds a handler name and the expected "action data" string; the phone handler
        // dials a tel: URI.
        String[][] targets = {{"supportPhoneClicked", Intent.ACTION_DIAL + " tel:+1 555 0100"}, {"supportLinkClicked", view + "contact"},
                {"privacyPolicyClicked", view + "privacy"}, {"termsConditionsClicked", view + "terms_conditions"}};
        // Home and the help activity must both expose these handlers and start the same targets.
        for (Activity a : new Activity[] {home, help}) {
            for (String[] target : targets) {
                Intent next = click(a, target[0]);
                assertEquals(target[1], next.getAction() + " " + next.getDataString());
            }
            for (String mail : new String[] {"supportEmailClicked", "contactUsClicked"}) {
                Intent chooser = click(a, mail);
                assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
                // The mail handlers wrap a mailto intent in a chooser; its scheme-specific part is
                // the address.
                assertEquals("support@example.com", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getSchemeSpecificPart());
            }
            assertEquals(RBPGeofencesActivity.class.getName(), click(a, "geofenceClicked").getComponent().getClassName());
        }
        home.settingsClicked(null);
        assertTrue(home.findViewById(R.id.settingsPanel).isShown());
        // The test never logs in, and the email row stays hidden inside the visible settings
        // panel.
        assertFalse(home.findViewById(R.id.settingsEmailRow).isShown());
    }

    private static Intent click(Activity a, String handler) {
        try {
            // getMethod finds only public methods that take a View, and the handler is called with
            // a null view.
            a.getClass().getMethod(handler, View.class).invoke(a, (Object) null);
        } catch (ReflectiveOperationException e) {
            // A missing handler, or an exception the handler throws, fails the test.
            throw new AssertionError(e);
        }
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void urlsFromTheConfigurationElseTheBundledStrings() {
        var configuration = app.getStoreManager().getConfiguration();
        // With only the privacy URL cleared, privacy falls back to the bundled string while terms
        // still comes from the configuration under PAGES.
        configuration.setPrivacyUrl(null);
        app.getStoreManager().setConfiguration(configuration);
        assertEquals(app.getString(R.string.privacyUrl) + PAGES + "terms_conditions", app.getPrivacyUrl() + app.getTermsUrl());
        // With no configuration at all, each getter must return its bundled string.
        app.getStoreManager().setConfiguration(null);
        int[] bundled = {R.string.supportPhone, R.string.supportEmail, R.string.supportUrl, R.string.termsUrl, R.string.referTermsUrl};
        String[] used = {app.getSupportPhone(), app.getSupportEmail(), app.getSupportUrl(), app.getTermsUrl(), app.getReferTermsUrl()};
        for (int i = 0; i < used.length; i++) {
            assertEquals(app.getString(bundled[i]), used[i]);
        }
    }
}
