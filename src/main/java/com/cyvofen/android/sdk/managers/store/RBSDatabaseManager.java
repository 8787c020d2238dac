/*
 * Keeps merchants in one SQLite table. saveMerchants replaces every row in a single transaction on
 * the caller's thread. The readers run their SQL through executeAsync and report through
 * executeOnMain or failOnMain, both inherited from the base manager. All readers but categories go
 * through query, which turns each row's json column back into an RBSMerchant. merchant and
 * merchants then reshape that list: the first into one merchant or a Server error, the second into
 * the order of the ids asked for. Only saveMerchants and deleteDatabase are synchronized.
 */
package com.cyvofen.android.sdk.managers.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rennozo.android.error.RennozoErrorManager;
import com.rennozo.android.error.RennozoException;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.error.RBSErrorType;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * The local copy of every merchant, in the SQLite database "merchants.db". Each row keeps the
 * merchant's JSON. Queries run off the main thread; results arrive on the main thread.
 */
public class RBSDatabaseManager extends RBSBaseManager {

    /**
     * Shared by the open helper, exists and deleteDatabase, so all three act on the same file.
     */
    private static final String DATABASE_NAME = "merchants.db";

    private RennozoErrorManager errorManager;
    private Context context;
    private final SQLiteOpenHelper helper;
    /**
     * Unknown JSON properties are skipped on read, so stored json carrying fields RBSMerchant
     * lacks still parses instead of failing the whole query.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public RBSDatabaseManager(RennozoErrorManager errorManager, Context context) {
        this.errorManager = errorManager;
        this.context = context;
        // Version 1. The helper opens lazily on the first getReadableDatabase or
        // getWritableDatabase call and runs onCreate only for a new file.
        this.helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // name and category are copied out of the merchant so SQL can filter and sort on
                // them; json holds the whole merchant and is the only column query reads back.
                db.execSQL("CREATE TABLE merchants (id TEXT PRIMARY KEY, name TEXT, category TEXT, json TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Looks only at the file on disk; true says nothing about whether the table has rows.
     */
    public boolean exists() {
        return context.getDatabasePath(DATABASE_NAME).exists();
    }

    public synchronized void deleteDatabase() {
        // Closing first leaves no open connection on the file; the next helper call opens a new
        // file and onCreate makes an empty table again.
        helper.close();
        context.deleteDatabase(DATABASE_NAME);
    }

    /**
     * Replaces the stored merchants with these. Runs on the calling thread.
     */
    public synchronized void saveMerchants(List<RBSMerchant> merchants) throws IOException {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Deleting inside the transaction makes the replacement all or nothing. If serializing
            // or inserting throws, endTransaction runs without setTransactionSuccessful and the
            // old rows come back.
            db.delete("merchants", null, null);
            for (RBSMerchant merchant : merchants) {
                ContentValues values = new ContentValues();
                values.put("id", merchant.getId());
                values.put("name", merchant.getName());
                values.put("category", merchant.getCategory());
                values.put("json", mapper.writeValueAsString(merchant));
                // CONFLICT_REPLACE means a duplicate id in the list keeps the later merchant
                // instead of failing its insert.
                db.insertWithOnConflict("merchants", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Fails with a Server error when no merchant has this id.
     */
    public void merchant(final String id, final Listener<RBSMerchant> listener) {
        query("SELECT json FROM merchants WHERE id = ?", new String[]{id}, new Listener<List<RBSMerchant>>() {
            @Override
            public void onSuccess(List<RBSMerchant> result) {
                if (result.isEmpty()) {
                    // The id is the primary key, so the result holds at most one merchant; an
                    // empty result becomes a Server error, not a null success.
                    listener.onFailure(errorManager.createException(RBSErrorType.Server.getCode()));
                } else {
                    listener.onSuccess(result.get(0));
                }
            }

            @Override
            public void onFailure(RennozoException e) {
                // Query and parse failures arrive here already wrapped by generic.
                listener.onFailure(e);
            }
        });
    }

    /**
     * The merchants with these ids, in the ids' order; unknown ids are left out.
     */
    public void merchants(final List<String> ids, final Listener<List<RBSMerchant>> listener) {
        // One placeholder per id: three ids give "?,?,?". The ids themselves travel as bound
        // arguments, never inside the SQL text.
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        query("SELECT json FROM merchants WHERE id IN (" + marks + ")", ids.toArray(new String[0]), new Listener<List<RBSMerchant>>() {
            @Override
            public void onSuccess(List<RBSMerchant> result) {
                // SQL gives no row order for IN, so rows are keyed by id and rebuilt in the order
                // of ids. For example, ids [b, x, a] with rows for a and b yield [b, a], and an id
                // listed twice appears twice.
                Map<String, RBSMerchant> byId = new HashMap<String, RBSMerchant>();
                for (RBSMerchant merchant : result) {
                    byId.put(merchant.getId(), merchant);
                }
                List<RBSMerchant> ordered = new ArrayList<RBSMerchant>();
                for (String id : ids) {
                    if (byId.containsKey(id)) {
                        ordered.add(byId.get(id));
                    }
                }
                listener.onSuccess(ordered);
            }

            @Override
            public void onFailure(RennozoException e) {
                listener.onFailure(e);
            }
        });
    }

    /**
     * The distinct non-empty categories, sorted.
     */
    public void categories(final Listener<List<String>> listener) {
        executeAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<String> categories = new ArrayList<String>();
                    // COLLATE NOCASE applies only to ORDER BY. DISTINCT still compares exactly, so
                    // "Food" and "food" both come back, sorted next to each other.
                    Cursor cursor = helper.getReadableDatabase().rawQuery(
                            "SELECT DISTINCT category FROM merchants WHERE category IS NOT NULL AND category <> '' ORDER BY category COLLATE NOCASE", null);
                    try {
                        while (cursor.moveToNext()) {
                            categories.add(cursor.getString(0));
                        }
                    } finally {
                        cursor.close();
                    }
                    executeOnMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(categories);
                        }
                    });
                } catch (Exception e) {
                    // Any exception, including failing to open the database, reaches the listener
                    // as a Generic error on the main thread.
                    failOnMain(listener, generic(e));
                }
            }
        });
    }

    /**
     * The merchants of one category, by name.
     */
    public void merchantsForCategory(String category, Listener<List<RBSMerchant>> listener) {
        // Matches the category exactly and case-sensitively; query's list goes straight to the
        // listener, sorted by name ignoring case.
        query("SELECT json FROM merchants WHERE category = ? ORDER BY name COLLATE NOCASE", new String[]{category}, listener);
    }

    /**
     * Runs the query in the background and hands the listener, on the main thread, the merchants
     * read from its first column.
     */
    private void query(final String sql, final String[] args, final Listener<List<RBSMerchant>> listener) {
        executeAsync(new Runnable() {
            @Override
            public void run() {
                final List<RBSMerchant> merchants = new ArrayList<RBSMerchant>();
                try {
                    Cursor cursor = helper.getReadableDatabase().rawQuery(sql, args);
                    try {
                        while (cursor.moveToNext()) {
                            // One row whose json does not parse fails the whole query; no partial
                            // list is delivered.
                            merchants.add(mapper.readValue(cursor.getString(0), RBSMerchant.class));
                        }
                    } finally {
                        cursor.close();
                    }
                } catch (Exception e) {
                    failOnMain(listener, generic(e));
                    // Returning here keeps a success from also being posted after the failure.
                    return;
                }
                executeOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(merchants);
                    }
                });
            }
        });
    }

    private RennozoException generic(Exception cause) {
        // Every read failure becomes the same Generic code, with the original exception attached
        // as the cause.
        RennozoException e = errorManager.createException(RBSErrorType.Generic.getCode());
        e.initCause(cause);
        return e;
    }
}
