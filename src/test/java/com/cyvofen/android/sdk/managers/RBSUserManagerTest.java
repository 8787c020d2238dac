/*
 * Exercises the user manager against the stub server, reusing the Got listener and the ok, got and
 * err helpers from RBSMerchantManagerTest. It covers the account, referrals, account updates and
 * cashback filtering for a logged-in user. It checks that registration stores the user token
 * before the listener runs. It also checks the error codes and causes delivered for a missing,
 * duplicate or rejected user.
 */
package com.cyvofen.android.sdk.managers;

import static com.cyvofen.android.sdk.managers.RBSMerchantManagerTest.*;
import static org.junit.Assert.*;

import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.TestSupport;
import com.cyvofen.android.sdk.managers.http.RBSHttpException;
import com.cyvofen.android.sdk.managers.login.RBSToken;
import com.cyvofen.android.sdk.managers.user.*;
import com.rennozo.android.error.RennozoException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class RBSUserManagerTest {
    @BeforeClass
    public static void server() { TestSupport.startServer(); }

    /**
     * Returns the record count followed by each returned item's status, e.g. "2 paid paid".
     */
    static String cashback(RBSUserManager u, String next, String status) {
        RBSPagedResponse<List<RBSCashback>> r = ok(l -> u.cashback(next, status, l));
        String out = r.getRecords() + "";
        for (RBSCashback c : r.getResult()) out += " " + c.getStatus();
        return out;
    }

    @Test
    public void accountReferralsCashbackAndUpdate() {
        RBPApplication app = TestSupport.app();
        TestSupport.login(app);
        RBSUserManager u = app.getUserManager();
        RBSAccount account = ok(u::account);
        assertEquals(73.25, account.getCashback().getTotal(), 0);
        RBSPagedResponse<List<RBSReferral>> referrals = ok(l -> u.referrals(null, account, l));
        assertEquals("friend@example.com", referrals.getResult().get(0).getEmail());
        assertEquals("DE", ((RBSAccount) ok(l -> u.updateAccount(Collections.singletonMap("country_code", "DE"), l))).getCountryCode());
        assertEquals("DE", ((RBSAccount) ok(u::account)).getCountryCode());
        // the status filter goes on the first page only
        assertEquals("2 paid paid", cashback(u, null, RBSUserManager.CashbackPaid));
        assertEquals("1 earned", cashback(u, null, RBSUserManager.CashbackEarned));
        assertEquals("1 pending", cashback(u, null, RBSUserManager.CashbackPending));
        assertEquals("4 paid paid earned pending", cashback(u, null, RBSUserManager.CashbackTotal));
        // Given a next URL, the Paid filter is not applied, and all four records come back.
        assertEquals("4 paid paid earned pending", cashback(u, "http://localhost:8089/api/cashback?page=1", RBSUserManager.CashbackPaid));
    }

    @Test
    public void registerStoresTheTokenBeforeTheListenerRunsAndSendsFieldsInOrder() {
        RBPApplication app = TestSupport.app();
        RBSToken[] stored = new RBSToken[1];
        // The anonymous Got reads the stored token inside onSuccess, then forwards to the waiting
        // listener l. A token captured there proves it was stored before the callback ran.
        ok(l -> app.getUserManager().register("new@example.com", "secret1", new Got<Void>() {
            public void onSuccess(Void r) {
                stored[0] = app.getStoreManager().getUserToken();
                l.onSuccess(r);
            }
        }));
        assertNotNull(stored[0].getAccessToken());
        assertEquals("new@example.com", ((RBSAccount) ok(app.getUserManager()::account)).getEmail());
        app.getStoreManager().setReferralCode("REF123");
        Map<String, String> fields = new HashMap<>();
        fields.put("email", "custom@example.com");
        fields.put("password", "secret2");
        fields.put("referrer", "FRI456");
        fields.put("country_code", null);
        // Map entries replace the email and password arguments. The stored referral code REF123 is
        // expected to win over the map's referrer, and the null country code stays null.
        ok(l -> app.getUserManager().register("someone", "secret1", fields, l));
        RBSAccount a = ok(app.getUserManager()::account);
        assertEquals(Arrays.asList("custom@example.com", "REF123", null), Arrays.asList(a.getEmail(), a.getReferrer(), a.getCountryCode()));
        // Logging in with the map's email and password confirms that those values were the ones
        // registered.
        ok(l -> app.getSessionManager().login("custom@example.com", "secret2", l));
    }

    @Test
    public void errorsReachTheListener() {
        RBPApplication app = TestSupport.app();
        RBSUserManager u = app.getUserManager();
        // With no user token, account fails with AUTH.
        assertEquals(AUTH, got(u::account).error.getCode());
        RennozoException taken = err(l -> u.register("user@example.com", "secret1", l));
        assertEquals(SERVER, taken.getCode());
        RBSHttpException cause = (RBSHttpException) taken.getCause();
        // The stub's 422 status and JSON body are kept as the cause's code and description.
        assertEquals("422 {\"email\":[\"has already been taken\"]}", cause.getCode() + " " + cause.getDescription());
        // A failed registration leaves no user token stored.
        assertNull(app.getStoreManager().getUserToken());
        RBSToken bogus = new RBSToken();
        bogus.setAccessToken("bogus");
        app.getStoreManager().setUserToken(bogus);
        // A token the server rejects also maps to AUTH.
        assertEquals(AUTH, err(l -> u.cashback(null, null, l)).getCode());
    }
}
