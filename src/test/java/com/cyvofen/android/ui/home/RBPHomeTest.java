/*
 * Tests the home screen: the drawer summary for a user and for a guest, store paging, deals,
 * categories and the grid view, favorites, search and its history, barcode scanning, reloads after
 * login, token refresh and logout, and how back and the panels interact. start marks onboarding as
 * viewed, can log in, builds home and waits for six rows in the main list, the starting point for
 * each test. names reads any list through its adapter, mapping merchants and products to their
 * names and other items to toString. Started intents are read from the activity's shadow, and
 * clickMenu advances the drawer's slide by hand.
 */
package com.cyvofen.android.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.TestSupport;
import com.cyvofen.android.sdk.managers.login.RBSSessionManager;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchantManager;
import com.cyvofen.android.sdk.managers.product.RBSProduct;
import com.cyvofen.android.ui.login.RBPOnboardingActivity;
import com.cyvofen.android.ui.merchant.RBPMerchantActivity;
import com.cyvofen.android.ui.product.RBPProductComparisonActivity;
import com.cyvofen.android.ui.scanner.RBPScannerActivity;
import com.cyvofen.android.util.RBPColor;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RBPHomeTest {
    /**
     * Set by start, which every test calls first.
     */
    private RBPApplication app;
    private ActivityController<RBPHomeActivity> controller;
    private RBPHomeActivity home;

    @BeforeClass
    public static void server() {
        TestSupport.startServer();
    }

    private void start(boolean login) {
        app = TestSupport.app();
        app.getStoreManager().setOnboardingViewed();
        if (login) {
            TestSupport.login(app);
        }
        controller = Robolectric.buildActivity(RBPHomeActivity.class).setup();
        home = controller.get();
        // The main list is expected to start with six store rows.
        awaitNames(R.id.mainList, 6);
    }

    private List<String> names(int listId) {
        AdapterView<?> list = home.findViewById(listId);
        List<String> names = new ArrayList<>();
        // Reads the adapter, not the views on screen, so rows scrolled out of view are counted
        // too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            names.add(item instanceof RBSMerchant ? ((RBSMerchant) item).getName()
                    : item instanceof RBSProduct ? ((RBSProduct) item).getName() : item.toString());
        }
        return names;
    }

    private void awaitNames(int listId, int count) {
        TestSupport.await(() -> names(listId).size() == count);
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return home.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String started() {
        // Takes the next started intent; if nothing was started this throws a
        // NullPointerException.
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    /** Robolectric draws no frames, so the drawer's slide (driven from computeScroll) is run here. */
    private void clickMenu() {
        home.findViewById(R.id.menuButton).performClick();
        // 60 rounds of 16 ms advance about 960 ms of simulated time, letting the drawer's slide
        // reach its end.
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            home.findViewById(R.id.drawer_layout).computeScroll();
        }
    }

    @Test
    public void drawerShowsUserOrGuestSummary() {
        start(true);
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        TextView menu = home.findViewById(R.id.menuButton);
        // The color while closed is kept so the checks can show that opening changes it and
        // closing restores it.
        int closedColor = menu.getCurrentTextColor();
        // The stores label must use the text color RBPColor suggests for the menu background.
        assertEquals(new RBPColor(home.getColor(R.color.menu_background)).suggestedTextColor(),
                ((TextView) home.findViewById(R.id.storesText)).getCurrentTextColor());
        // The payment container must be hidden exactly when the resource flag disables pending
        // payments.
        assertEquals(home.getResources().getBoolean(R.bool.disablePendingPayments),
                !shown(R.id.nextPaymentContainer));
        clickMenu();
        assertTrue(drawer.isDrawerOpen(Gravity.START) && menu.getCurrentTextColor() != closedColor);
        // Waits until the account data fills the drawer before reading all six values together.
        TestSupport.await(() -> text(R.id.totalCashbackText).equals("$73.25"));
        assertEquals(Arrays.asList("user@example.com", "$42.50", "$12.00", "$18.75", "$73.25", "Next payment on 2025-07-01"),
                Arrays.asList(text(R.id.accountText), text(R.id.myCashbackText), text(R.id.pendingCashbackValue),
                        text(R.id.nextPaymentValue), text(R.id.totalCashbackText), text(R.id.nextPaymentLabel)));
        clickMenu();
        assertFalse(drawer.isDrawerOpen(Gravity.START) || menu.getCurrentTextColor() != closedColor);

        // After logout, opening the drawer again must show the guest summary.
        app.getSessionManager().logout();
        clickMenu();
        assertEquals(Arrays.asList("Not signed in", "$0.00", "$0.00", "No pending payments"),
                Arrays.asList(text(R.id.accountText), text(R.id.myCashbackText), text(R.id.totalCashbackText),
                        text(R.id.nextPaymentLabel)));
    }

    @Test
    public void storesPageDealsCategoriesAndGrid() {
        // A static page size of 4 splits the six stores over two pages. The finally block sets it
        // back to 25 so the change does not reach other tests.
        RBSMerchantManager.MERCHANT_PAGE_SIZE = 4;
        try {
            start(false); // pages of 4: the second loads at the list's end
        } finally {
            RBSMerchantManager.MERCHANT_PAGE_SIZE = 25;
        }
        AdapterView<?> list = home.findViewById(R.id.mainList);
        // A click at position 1 with a null view must start the merchant screen.
        list.performItemClick(null, 1, 0);
        assertEquals(RBPMerchantActivity.class.getName(), started());

        home.dealsClicked(null);
        awaitNames(R.id.mainList, 6);
        assertEquals("Deals", text(R.id.listTitleText));

        home.tabClicked(home.findViewById(R.id.categoriesTab));
        awaitNames(R.id.mainList, 3);
        assertEquals(Arrays.asList("Electronics", "Fashion", "Travel"), names(R.id.mainList));
        // Position 1 is Fashion in the order asserted above; its stores replace the categories,
        // and three of them are expected.
        list.performItemClick(null, 1, 0);
        TestSupport.await(() -> names(R.id.mainList).contains("Shoe Palace"));
        assertEquals(3, names(R.id.mainList).size());

        home.storesClicked(null);
        awaitNames(R.id.mainList, 6);
        home.toggleStoreViewClicked(home.findViewById(R.id.toggleViewButton));
        // Lets the list lay out again after the toggle before the column count is read.
        TestSupport.idle();
        // The cast requires the main list to be a GridView; after the toggle it must show more
        // than one column.
        assertTrue(((android.widget.GridView) list).getNumColumns() > 1);
    }

    @Test
    public void favoritesShowTheUsersStores() {
        start(true);
        home.favoritesClicked(null);
        // The first favorites click shows the user's single favorite store; the second returns to
        // all stores.
        TestSupport.await(() -> names(R.id.mainList).equals(Arrays.asList("Gadget Corner")));
        assertEquals("Favorite Stores", text(R.id.listTitleText));
        home.favoritesClicked(null);
        awaitNames(R.id.mainList, 6);
        assertEquals("Stores", text(R.id.listTitleText));
    }

    @Test
    public void searchFindsStoresAndProductsAndKeepsHistory() {
        start(false);
        home.searchTabClicked(null);
        assertTrue(shown(R.id.searchPanel) && shown(R.id.searchHistoryList));
        // Calls updateSearch directly instead of typing, and both result lists are then awaited.
        home.updateSearch("shoe");
        awaitNames(R.id.searchProductsList, 1);
        awaitNames(R.id.searchStoresList, 1);
        assertEquals(Arrays.asList("Shoe Palace", "Running Shoes Pro"),
                Arrays.asList(names(R.id.searchStoresList).get(0), names(R.id.searchProductsList).get(0)));
        ((EditText) home.findViewById(R.id.searchText)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        // The search action above stores the query, so after clearing, the history shows "shoe";
        // clicking it fills the field again and reruns the search.
        home.clearSearchClicked(null);
        assertEquals(Arrays.asList("shoe"), names(R.id.searchHistoryList));
        ((AdapterView<?>) home.findViewById(R.id.searchHistoryList)).performItemClick(null, 0, 0);
        assertEquals("shoe", text(R.id.searchText));
        awaitNames(R.id.searchProductsList, 1);

        // Back closes the open search panel without finishing the activity.
        home.onBackPressed();
        assertFalse(shown(R.id.searchPanel) || home.isFinishing());
    }

    @Test
    public void scannedBarcodeSearchesProductsByEan() {
        start(false);
        home.scanClicked(null);
        // 118 is the request code for the camera permission; granting through the shadow and
        // calling onRequestPermissionsResult by hand acts like the user allowing it.
        assertEquals(118, shadowOf(home).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        home.onRequestPermissionsResult(118, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        Intent scan = request.intent;
        // The scanner is started for a result with request code 101.
        assertEquals(RBPScannerActivity.class.getName() + " 101", scan.getComponent().getClassName() + " " + request.requestCode);

        RBPScannerActivity scanner = Robolectric.buildActivity(RBPScannerActivity.class, scan).setup().get();
        // The scanner's private camera field is read through reflection to get the preview size
        // and feed it a frame.
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Encodes the EAN-13 at the full preview size, so each pixel maps to one matrix cell.
        BitMatrix code = new EAN13Writer().encode("4006381333931", BarcodeFormat.EAN_13, size.width, size.height);
        // An NV21 frame holds width×height luma bytes followed by half as many chroma bytes; for
        // 640×480 that is 460800 bytes. The fill of 128 makes the chroma neutral, and luma is set
        // to 0 for bars and 255 for gaps.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        // Delivering the frame must decode the code and finish the scanner.
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue(scanner.isFinishing());

        controller.pause();
        // The scanner's result intent goes back to home, which searches products by the scanned
        // EAN.
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        controller.resume();
        awaitNames(R.id.searchProductsList, 1);
        assertEquals("Pocket Camera X2", names(R.id.searchProductsList).get(0));
        ((AdapterView<?>) home.findViewById(R.id.searchProductsList)).performItemClick(null, 0, 0);
        assertEquals(RBPProductComparisonActivity.class.getName(), started());
    }

    @Test
    public void loginChangeTokenRefreshAndLogoutReload() {
        start(false);
        home.favoritesClicked(null);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the dialog's button start the login screen before the intent is read.
        TestSupport.idle();
        ShadowActivity.IntentForResult login = shadowOf(home).getNextStartedActivityForResult();
        // A guest tapping favorites gets a dialog whose positive button opens onboarding with
        // request code 100.
        assertEquals(RBPOnboardingActivity.class.getName() + " 100", login.intent.getComponent().getClassName() + " " + login.requestCode);

        TestSupport.login(app);
        shadowOf(home).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
        TestSupport.await(() -> names(R.id.mainList).equals(Arrays.asList("Gadget Corner")));
        // The broadcast is sent synchronously, so the list is already empty when checked, and it
        // then fills again with the favorites.
        LocalBroadcastManager.getInstance(home).sendBroadcastSync(new Intent(RBSSessionManager.TOKEN_REFRESHED_ACTION));
        assertEquals(0, names(R.id.mainList).size());
        TestSupport.await(() -> names(R.id.mainList).equals(Arrays.asList("Gadget Corner")));

        home.logoutClicked(null);
        assertFalse(app.getSessionManager().isLoggedIn());
        // Logout clears the account texts and brings back the Stores list.
        assertEquals(Arrays.asList("", "", "Stores"), Arrays.asList(text(R.id.accountText), text(R.id.totalCashbackText), text(R.id.listTitleText)));
        awaitNames(R.id.mainList, 6);
    }

    @Test
    public void backClosesSearchFirstAndPanelsExcludeEachOther() {
        start(true);
        // Panels and their openers match by index; opening one must show only that panel.
        int[] panels = {R.id.accountPanel, R.id.helpPanel, R.id.settingsPanel, R.id.referContainer};
        Runnable[] opens = {() -> home.accountClicked(null), () -> home.helpClicked(null),
                () -> home.settingsClicked(null), () -> home.referClicked(null)};
        for (int i = 0; i < panels.length; i++) {
            opens[i].run();
            TestSupport.idle();
            for (int j = 0; j < panels.length; j++) {
                assertEquals(i == j, shown(panels[j]));
            }
        }
        home.searchTabClicked(null);
        // The first back closes search and leaves the refer panel open; the second closes the
        // panel without finishing.
        home.onBackPressed();
        assertTrue(!shown(R.id.searchPanel) && shown(R.id.referContainer));
        home.onBackPressed();
        assertFalse(shown(R.id.referContainer) || home.isFinishing());

        home.helpClicked(null);
        home.searchTabClicked(null);
        // Switching tabs closes both help and search, so the next back finishes the activity.
        home.tabClicked(home.findViewById(R.id.dealsTab));
        assertFalse(shown(R.id.helpPanel) || shown(R.id.searchPanel));
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
