package com.cyvofen.android.ui.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.*;

import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.TestSupport;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.login.RBSConfiguration;
import com.cyvofen.android.sdk.managers.user.RBSAccount;
import com.cyvofen.android.ui.help.RBPHelpActivity;
import com.cyvofen.android.ui.home.RBPHomeActivity;
import com.cyvofen.android.ui.login.RBPOnboardingActivity;
import com.cyvofen.android.ui.settings.*;
import com.cyvofen.android.ui.share.RBPAcceptedInvitesActivity;
import com.cyvofen.android.ui.tablet.RBPMyAccountActivity;
import com.rennozo.android.error.RennozoException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.*;
import java.util.function.Consumer;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RBPAccountTest {
    private static StubServer server;

    @BeforeClass
    public static void server() {
        server = TestSupport.startServer();
    }

    private RBPApplication app;

    static ActivityController<RBPHomeActivity> home(RBPApplication app, boolean login) {
        if (login) {
            TestSupport.login(app);
        }
        app.getStoreManager().setOnboardingViewed();
        return Robolectric.buildActivity(RBPHomeActivity.class).setup();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object result(Consumer<RBSBaseManager.Listener> call) {
        Object[] out = {null};
        call.accept(new RBSBaseManager.Listener() {
            public void onSuccess(Object r) { out[0] = r == null ? "ok" : r; }
            public void onFailure(RennozoException e) { out[0] = e; }
        });
        TestSupport.await(() -> out[0] != null);
        return out[0];
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void phoneAccountPanelShowsTheFetchedAccountAndOpensCashback() {
        app = TestSupport.app();
        RBPHomeActivity home = home(app, true).get();
        home.accountClicked(null);
        TestSupport.await(() -> text(home, R.id.accountEmailText).equals("user@example.com"));
        assertTrue(text(home, R.id.accountTotalText).contains("73.25"));

        home.totalCashbackClicked(null);
        RBPTotalCashbackActivity total = start(RBPTotalCashbackActivity.class, shadowOf(home).getNextStartedActivity());
        ListView list = total.findViewById(R.id.cashbackList);
        TestSupport.await(() -> list.getAdapter().getCount() == 4);
        assertTrue(text(total, R.id.totalAmountText).contains("73.25"));

        home.pendingPaymentClicked(null);
        RBPTotalCashbackActivity earned = start(RBPTotalCashbackActivity.class, shadowOf(home).getNextStartedActivity());
        ListView earnedList = earned.findViewById(R.id.cashbackList);
        TestSupport.await(() -> earnedList.getAdapter().getCount() == 1);
        assertTrue(text(earned, R.id.totalAmountText).contains("18.75"));
    }

    @Test
    public void cashbackListLoadsTheNextPageAtItsEnd() throws Exception {
        app = TestSupport.app();
        Field data = StubServer.class.getDeclaredField("data");
        data.setAccessible(true);
        List<Map<String, Object>> rows = (List<Map<String, Object>>) ((Map<String, Object>) data.get(server)).get("cashback");
        for (int i = 0; i < 30; i++) {
            Map<String, Object> row = new HashMap<>(rows.get(4));
            row.put("status", "paged");
            rows.add(row);
        }
        result(l -> app.getSessionManager().login("friend@example.com", "password2", l));
        RBPTotalCashbackActivity total = start(RBPTotalCashbackActivity.class,
                RBPTotalCashbackActivity.createStartActivityIntent(app, null, RBPTotalCashbackActivity.CashbackTotal));
        ListView list = total.findViewById(R.id.cashbackList);
        TestSupport.await(() -> list.getAdapter().getCount() == 25);
        list.setSelection(24);
        TestSupport.await(() -> list.getAdapter().getCount() == 31);
    }

    @Test
    public void guestLogsInFirstThenThePanelOpens() {
        app = TestSupport.app();
        ActivityController<RBPHomeActivity> controller = home(app, false).get();
        RBPHomeActivity home = controller.get();
        home.accountClicked(null);
        ShadowActivity.IntentForResult login = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(107, login.requestCode);
        assertEquals(RBPOnboardingActivity.class.getName(), login.intent.getComponent().getClassName());
        TestSupport.login(app);
        controller.pause();
        shadowOf(home).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
        controller.resume();
        TestSupport.await(() -> text(home, R.id.accountEmailText).equals("user@example.com"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletOpensMyAccountWhoseRowsOpenTheScreens() {
        app = TestSupport.app();
        RBPHomeActivity home = home(app, true).get();
        home.accountClicked(null);
        RBPMyAccountActivity account = start(RBPMyAccountActivity.class, shadowOf(home).getNextStartedActivity());
        TestSupport.await(() -> text(account, R.id.accountText).equals("user@example.com"));
        assertTrue(text(account, R.id.pendingCashbackValue).contains("12.00"));
        int[] rows = {R.id.totalCashbackRow, R.id.emailPreferencesRow, R.id.pushPreferencesRow, R.id.userProfileRow, R.id.acceptedInvitesRow};
        Class<?>[] screens = {RBPTotalCashbackActivity.class, RBPEmailSettingsActivity.class, RBPPushSettingsActivity.class,
                RBPChangePasswordActivity.class, RBPAcceptedInvitesActivity.class};
        for (int i = 0; i < rows.length; i++) {
            account.findViewById(rows[i]).performClick();
            Intent next = shadowOf(account).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals(i != 2, next.getSerializableExtra("account") != null);
        }
    }

    @Test
    public void emailSettingsShowTheAccountAndSaveWithoutTheDisabledCustomOptIn() {
        app = TestSupport.app();
        TestSupport.login(app);
        RBPEmailSettingsActivity settings = start(RBPEmailSettingsActivity.class, RBPEmailSettingsActivity.createStartActivityIntent(app, null));
        Switch balance = settings.findViewById(R.id.monthlyBalanceSwitch);
        TestSupport.await(() -> ((Switch) settings.findViewById(R.id.weeklyDealsSwitch)).isChecked());
        assertFalse(balance.isChecked());
        assertEquals(android.view.View.GONE, settings.findViewById(R.id.customOptInContainer).getVisibility());
        balance.setChecked(true);
        ((Switch) settings.findViewById(R.id.customOptInSwitch)).setChecked(true);
        settings.saveEmailPreferencesClicked(null);
        TestSupport.await(() -> ShadowToast.showedToast(settings.getString(R.string.preferencesSaved)));
        RBSAccount saved = (RBSAccount) result(l -> app.getUserManager().account(l));
        assertTrue(saved.isMonthlyBalance());
        assertFalse(saved.isCustomOptIn());
    }

    @Test
    public void pushSettingsSwitchSetsTheStoreFlag() {
        app = TestSupport.app();
        RBPPushSettingsActivity push = start(RBPPushSettingsActivity.class, RBPPushSettingsActivity.createStartActivityIntent(app));
        Switch pushSwitch = push.findViewById(R.id.pushSwitch);
        assertTrue(pushSwitch.isChecked());
        pushSwitch.performClick();
        assertFalse(app.getStoreManager().isPushEnabled());
    }

    @Test
    public void userProfileRefusesAMismatchAndSavesTheNewPassword() {
        app = TestSupport.app();
        assertEquals("ok", result(l -> app.getSessionManager().loginFacebook("pw", l)));
        RBPChangePasswordActivity profile = start(RBPChangePasswordActivity.class, RBPChangePasswordActivity.createStartActivityIntent(app, null));
        EditText password = profile.findViewById(R.id.newPasswordText);
        EditText confirmation = profile.findViewById(R.id.confirmPasswordText);
        password.setText("secret99");
        confirmation.setText("secret98");
        profile.findViewById(R.id.savePasswordButton).performClick();
        assertNotNull(confirmation.getError());
        assertFalse(profile.isFinishing());
        confirmation.setText("secret99");
        profile.findViewById(R.id.savePasswordButton).performClick();
        TestSupport.await(profile::isFinishing);
        assertEquals("ok", result(l -> app.getSessionManager().login("facebook-pw@example.com", "secret99", l)));
    }

    @Test
    public void acceptedInvitesListTheAccountsReferrals() {
        app = TestSupport.app();
        RBPHomeActivity home = home(app, true).get();
        home.acceptedInvitesClicked(null);
        TestSupport.idle();
        RBPAcceptedInvitesActivity invites = start(RBPAcceptedInvitesActivity.class, shadowOf(home).getNextStartedActivity());
        ListView list = invites.findViewById(R.id.referralsList);
        TestSupport.await(() -> list.getAdapter().getCount() == 1);
        assertEquals("friend@example.com", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.emailText)).getText().toString());
    }

    @Test
    public void helpAndSettingsPanelsAndHelpScreenOpenTheConfiguredTargets() {
        app = TestSupport.app();
        RBPHomeActivity home = home(app, false).get();
        home.helpClicked(null);
        assertEquals("+1 555 0100", text(home, R.id.helpPhoneText));
        RBPHelpActivity help = start(RBPHelpActivity.class, click(home, "settingsHelpClicked", null));
        assertEquals("http://localhost:8089/pages/contact", text(help, R.id.supportLinkText));
        for (Activity a : new Activity[] {home, help}) {
            assertEquals("tel:+1 555 0100", click(a, "supportPhoneClicked", Intent.ACTION_DIAL).getDataString());
            Intent mail = click(a, "supportEmailClicked", Intent.ACTION_CHOOSER);
            assertEquals("support@example.com", ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getSchemeSpecificPart());
            assertEquals("http://localhost:8089/pages/contact", click(a, "supportLinkClicked", Intent.ACTION_VIEW).getDataString());
            assertEquals(Intent.ACTION_CHOOSER, click(a, "contactUsClicked", null).getAction());
            assertEquals("http://localhost:8089/pages/privacy", click(a, "privacyPolicyClicked", Intent.ACTION_VIEW).getDataString());
            assertEquals("http://localhost:8089/pages/terms_conditions", click(a, "termsConditionsClicked", Intent.ACTION_VIEW).getDataString());
            assertEquals(RBPGeofencesActivity.class.getName(), click(a, "geofenceClicked", null).getComponent().getClassName());
        }
        home.settingsClicked(null);
        assertFalse(home.findViewById(R.id.helpPanel).isShown());
        assertTrue(home.findViewById(R.id.settingsPanel).isShown());
        assertFalse(home.findViewById(R.id.settingsEmailRow).isShown());
    }

    private static Intent click(Activity a, String handler, String action) {
        try {
            a.getClass().getMethod(handler, android.view.View.class).invoke(a, (Object) null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Intent next = shadowOf(a).getNextStartedActivity();
        if (action != null) {
            assertEquals(action, next.getAction());
        }
        return next;
    }

    @Test
    public void urlsComeFromTheStoredConfigurationElseTheBundledStrings() {
        app = TestSupport.app();
        RBSConfiguration configuration = app.getStoreManager().getConfiguration();
        configuration.setContactPhone(null);
        configuration.setPrivacyUrl(null);
        app.getStoreManager().setConfiguration(configuration);
        assertEquals(app.getString(R.string.supportPhone), app.getSupportPhone());
        assertEquals(app.getString(R.string.privacyUrl), app.getPrivacyUrl());
        assertEquals("http://localhost:8089/pages/terms_conditions", app.getTermsUrl());
        app.getStoreManager().setConfiguration(null);
        assertEquals(app.getString(R.string.supportEmail), app.getSupportEmail());
        assertEquals(app.getString(R.string.supportUrl), app.getSupportUrl());
        assertEquals(app.getString(R.string.termsUrl), app.getTermsUrl());
        assertEquals(app.getString(R.string.referTermsUrl), app.getReferTermsUrl());
    }
}
