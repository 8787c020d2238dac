/*
 * Keeps small app state in one private SharedPreferences file. Object values pass through write
 * and read as JSON strings, and timestamps are stored as epoch milliseconds and rebuilt by
 * getCalendar. Every write uses apply, so a later read on the same preferences sees the value at
 * once while the disk write happens in the background. Reads never throw: a missing or unreadable
 * JSON value comes back as null. Search history is a read-modify-write of one JSON list.
 */
package com.cyvofen.android.sdk.managers.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvofen.android.sdk.managers.login.RBSConfiguration;
import com.cyvofen.android.sdk.managers.login.RBSToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * The app's persistent settings, in the SharedPreferences file "rbs_store". Tokens and the
 * configuration are kept as JSON, dates as milliseconds.
 */
public class RBSStoreManager {

    /**
     * Preference keys; renaming one leaves values already stored under the old name unread.
     */
    private static final String USER_TOKEN = "user_token";
    private static final String APPLICATION_TOKEN = "application_token";
    private static final String USERNAME = "username";
    private static final String CONFIGURATION = "configuration";
    private static final String DATABASE_UPDATE = "database_update_timestamp";
    private static final String REFERRAL_CODE = "referral_code";
    private static final String REFERRAL_SET = "referral_set";
    private static final String PUSH_ENABLED = "push_enabled";
    private static final String ONBOARDING_VIEWED = "onboarding_viewed";
    private static final String INTERSTITIAL_VIEWED = "share_interstitial_viewed";
    private static final String INTERSTITIAL_DISPLAY = "share_interstitial_display";
    private static final String SEARCH_HISTORY = "search_history";

    /**
     * The share interstitial shows this many days after it is scheduled.
     */
    private static final int SHARE_INTERSTITIAL_DELAY_DAYS = 3;
    /**
     * Upper bound on stored search terms, enforced only in addSearchHistory.
     */
    private static final int SEARCH_HISTORY_SIZE = 10;

    private final SharedPreferences preferences;
    /**
     * Unknown properties are skipped, so stored JSON with fields the current token or
     * configuration classes lack still reads.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public RBSStoreManager(Context context) {
        preferences = context.getSharedPreferences("rbs_store", Context.MODE_PRIVATE);
    }

    public RBSToken getUserToken() {
        return read(USER_TOKEN, new TypeReference<RBSToken>() {});
    }

    /**
     * Null clears the token.
     */
    public void setUserToken(RBSToken token) {
        // write turns null into putString with null, which removes the key, so getUserToken then
        // returns null.
        write(USER_TOKEN, token);
    }

    public RBSToken getApplicationToken() {
        return read(APPLICATION_TOKEN, new TypeReference<RBSToken>() {});
    }

    public void setApplicationToken(RBSToken token) {
        write(APPLICATION_TOKEN, token);
    }

    public String getUsername() {
        return preferences.getString(USERNAME, null);
    }

    public void setUsername(String username) {
        preferences.edit().putString(USERNAME, username).apply();
    }

    public RBSConfiguration getConfiguration() {
        return read(CONFIGURATION, new TypeReference<RBSConfiguration>() {});
    }

    public void setConfiguration(RBSConfiguration configuration) {
        write(CONFIGURATION, configuration);
    }

    /**
     * When the merchant database was last refreshed, or null if never.
     */
    public Calendar getDatabaseUpdateTimestamp() {
        return getCalendar(DATABASE_UPDATE);
    }

    public void setDatabaseUpdateTimestamp() {
        // Takes no argument: it always records the current epoch milliseconds.
        preferences.edit().putLong(DATABASE_UPDATE, System.currentTimeMillis()).apply();
    }

    /**
     * The stored referral code until the server has accepted one, then null.
     */
    public String getReferralCodeIfNeeded() {
        // The code stays stored after the flag is set; setReferralSet(false) makes it visible
        // again.
        if (preferences.getBoolean(REFERRAL_SET, false)) {
            return null;
        }
        return preferences.getString(REFERRAL_CODE, null);
    }

    public void setReferralCode(String referralCode) {
        preferences.edit().putString(REFERRAL_CODE, referralCode).apply();
    }

    public void setReferralSet(boolean referralSet) {
        preferences.edit().putBoolean(REFERRAL_SET, referralSet).apply();
    }

    public boolean isPushEnabled() {
        // Defaults to true, so push counts as enabled until false is stored.
        return preferences.getBoolean(PUSH_ENABLED, true);
    }

    public void setPushEnabled(boolean pushEnabled) {
        preferences.edit().putBoolean(PUSH_ENABLED, pushEnabled).apply();
    }

    public boolean isOnboardingViewed() {
        return preferences.getBoolean(ONBOARDING_VIEWED, false);
    }

    public void setOnboardingViewed() {
        preferences.edit().putBoolean(ONBOARDING_VIEWED, true).apply();
    }

    public boolean isShareInterstitialViewed() {
        return preferences.getBoolean(INTERSTITIAL_VIEWED, false);
    }

    public void setShareInterstitialViewed() {
        preferences.edit().putBoolean(INTERSTITIAL_VIEWED, true).apply();
    }

    /**
     * When the share interstitial is due, or null while it is not scheduled.
     */
    public Calendar getShareInterstitialShouldDisplay() {
        return getCalendar(INTERSTITIAL_DISPLAY);
    }

    /**
     * Schedules the share interstitial SHARE_INTERSTITIAL_DELAY_DAYS from now.
     */
    public void setShareInterstitialShouldDisplay() {
        Calendar due = Calendar.getInstance();
        // Adding to DAY_OF_YEAR rolls over months and years, so scheduling near a month's end
        // lands in the next month at the same time of day.
        due.add(Calendar.DAY_OF_YEAR, SHARE_INTERSTITIAL_DELAY_DAYS);
        preferences.edit().putLong(INTERSTITIAL_DISPLAY, due.getTimeInMillis()).apply();
    }

    /**
     * Past search terms, newest first.
     */
    public List<String> getSearchHistory() {
        List<String> history = read(SEARCH_HISTORY, new TypeReference<List<String>>() {});
        // A missing or unreadable list gives a new mutable list, which addSearchHistory relies on
        // when it edits the result.
        return history == null ? new ArrayList<String>() : history;
    }

    /**
     * Puts the term first, dropping an earlier copy and anything past the tenth term.
     */
    public void addSearchHistory(String term) {
        List<String> history = getSearchHistory();
        // Drops the first exactly equal entry, so "pizza" moves to the front while "Pizza" is kept
        // as a separate term.
        history.remove(term);
        history.add(0, term);
        // With ten stored terms, a new one makes eleven and the oldest is dropped. A repeated term
        // never grows the list, since its old copy was already removed.
        while (history.size() > SEARCH_HISTORY_SIZE) {
            history.remove(history.size() - 1);
        }
        write(SEARCH_HISTORY, history);
    }

    private Calendar getCalendar(String key) {
        // getLong alone cannot tell a missing key from a stored 0, so presence is checked first
        // and a missing key gives null.
        if (!preferences.contains(key)) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(preferences.getLong(key, 0));
        return calendar;
    }

    private <T> T read(String key, TypeReference<T> type) {
        String json = preferences.getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            // The TypeReference keeps the generic type, so search history reads as List<String>.
            // IOException also covers malformed JSON, which is returned as null like an unset
            // value.
            return mapper.readValue(json, type);
        } catch (IOException e) {
            return null;
        }
    }

    private void write(String key, Object value) {
        String json = null;
        if (value != null) {
            try {
                json = mapper.writeValueAsString(value);
            } catch (IOException e) {
                // Serialization failure is rethrown unchecked, so the setters need not declare
                // IOException.
                throw new IllegalStateException(e);
            }
        }
        preferences.edit().putString(key, json).apply();
    }
}
