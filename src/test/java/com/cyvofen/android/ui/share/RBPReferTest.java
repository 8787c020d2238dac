/*
 * Robolectric tests of the home screen's refer-a-friend panel, run against a local server on port
 * 8089 that startServer starts once before any test. Each test logs in through TestSupport or
 * stays a guest, opens RBPHomeActivity through home(), and then drives its click handlers. It
 * checks the panel's visibility, the link shown in it, the clipboard and the intents the panel
 * starts. referShows is the condition that await polls. invite reads the next started activity, so
 * each invite call takes the intents in the order the clicks started them.
 */
package com.cyvofen.android.ui.share;

import static com.cyvofen.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import static com.cyvofen.android.ui.account.RBPAccountTest.home;

import android.app.Activity;
import android.content.*;
import android.widget.TextView;

import com.cyvofen.android.*;
import com.cyvofen.android.ui.home.RBPHomeActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class RBPReferTest {
    @BeforeClass
    public static void server() {
        startServer();
    }

    private static final String URL = "http://localhost:8089/r/REF123";
    private final RBPApplication app = TestSupport.app();

    /**
     * True only when the panel is on screen and its share text equals url exactly, so await polls
     * until both hold.
     */
    private static boolean referShows(Activity home, String url) {
        TextView shareUrl = home.findViewById(R.id.shareUrlText);
        return home.findViewById(R.id.referContainer).isShown() && shareUrl != null && url.equals(shareUrl.getText().toString());
    }

    /**
     * Checks the action of the next started intent and returns that intent; the action is null for
     * an explicit intent such as the Facebook share screen's.
     */
    private static Intent invite(RBPHomeActivity home, int button, String action) {
        home.inviteFriendClicked(home.findViewById(button));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(action, next.getAction());
        return next;
    }

    @Test
    public void referPushOpensThePanelWithItsParams() {
        login(app);
        // Registers one handler activity per scheme: a VIEW filter for https and SENDTO filters
        // for mailto and smsto. guestLogsInFirst registers none and expects the Twitter button to
        // be disabled.
        for (String scheme : new String[] {"https", "mailto", "smsto"}) {
            var filter = new IntentFilter(scheme.equals("https") ? Intent.ACTION_VIEW : Intent.ACTION_SENDTO);
            filter.addDataScheme(scheme);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            var handler = new ComponentName("other.app", scheme);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(handler);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(handler, filter);
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("src", "push");
        // The start intent carries the refer flag and these params, and the panel is expected to
        // show src=push appended to its link, as the next line builds.
        var controller = home(app, RBPHomeActivity.createStartActivityIntent(app, true, params));
        RBPHomeActivity home = controller.get();
        String link = URL + "?src=push";
        await(() -> referShows(home, link));
        for (int id : new int[] {R.id.inviteTwitterButton, R.id.inviteFacebookButton, R.id.inviteEmailButton, R.id.inviteSmsButton}) {
            assertTrue(home.findViewById(id).isEnabled());
        }

        home.copyLinkClicked(null);
        assertEquals(link, app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());

        assertEquals(link, invite(home, R.id.inviteTwitterButton, Intent.ACTION_VIEW).getData().getQueryParameter("url"));
        assertTrue(invite(home, R.id.inviteEmailButton, Intent.ACTION_SENDTO).getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
        assertTrue(invite(home, R.id.inviteSmsButton, Intent.ACTION_SENDTO).getStringExtra("sms_body").endsWith(link));
        Intent facebook = invite(home, R.id.inviteFacebookButton, null);
        assertEquals(RBPFacebookShareActivity.class.getName(), facebook.getComponent().getClassName());
        assertEquals(link, facebook.getStringExtra("link"));
        // The share screen, run from the captured intent, must finish on its own.
        var share = Robolectric.buildActivity(RBPFacebookShareActivity.class, facebook).setup().get();
        await(share::isFinishing);

        home.guidelinesClicked(null);
        assertEquals("http://localhost:8089/pages/refer-terms", shadowOf(home).getNextStartedActivity().getDataString());
        home.continueShoppingClicked(null);
        // Dismissing the panel must survive a pause and resume cycle.
        controller.pause().resume();
        idle();
        assertFalse(home.findViewById(R.id.referContainer).isShown());
    }

    @Test
    public void expiredSessionLeavesNothingToCopy() {
        login(app);
        startServer();
        // Opened with the refer flag and null params; the panel still shows, but copying leaves no
        // clip.
        RBPHomeActivity home = home(app, RBPHomeActivity.createStartActivityIntent(app, true, null)).get();
        idle();
        assertTrue(home.findViewById(R.id.referContainer).isShown());
        home.copyLinkClicked(null);
        assertFalse(app.getSystemService(ClipboardManager.class).hasPrimaryClip());
    }

    @Test
    public void guestLogsInFirst() {
        var controller = home(app, null);
        RBPHomeActivity home = controller.get();
        home.referClicked(null);
        var login = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(111, login.requestCode);
        login(app);
        // The result is delivered between pause and resume, the order Android uses for an activity
        // returning from another.
        controller.pause();
        shadowOf(home).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
        controller.resume();
        await(() -> referShows(home, URL));
        assertFalse(home.findViewById(R.id.inviteTwitterButton).isEnabled());
    }

    @Test
    public void shareInterstitialShowsOnceWhenDue() {
        login(app);
        var controller = home(app, null);
        RBPHomeActivity home = controller.get();
        assertNotNull(app.getStoreManager().getShareInterstitialShouldDisplay());
        controller.pause().resume();
        idle();
        assertFalse(home.findViewById(R.id.referContainer).isShown());

        // With the stored display time set a second in the past, the panel is expected on the next
        // resume, unlike the first one.
        app.getSharedPreferences("rbs_store", Context.MODE_PRIVATE).edit()
                .putLong("share_interstitial_display", System.currentTimeMillis() - 1000).commit();
        controller.pause().resume();
        await(() -> referShows(home, URL));
        home.continueShoppingClicked(null);
        controller.pause().resume();
        idle();
        assertFalse(home.findViewById(R.id.referContainer).isShown());
        // Once dismissed, the interstitial is recorded as viewed and stays hidden on the following
        // resume.
        assertTrue(app.getStoreManager().isShareInterstitialViewed());
    }
}
