/*
 * Drives the home screen's main grid, search overlay and side panels from one set of fields. The
 * main grid switches between three adapters over lists held here. reload clears those lists,
 * raises loadId and starts the right request; an answer is applied only if its id still equals
 * loadId, so late answers from a previous tab are discarded. Search follows the same scheme with
 * searchId: each term runs a merchant query and a product query, and an empty term shows the
 * stored history instead. The public show, hide and visibility methods let the activity open and
 * close the refer, account, help and settings panels.
 */
package com.cyvofen.android.ui.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rennozo.android.error.RennozoException;
import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.RBSPagedResponse;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchantManager;
import com.cyvofen.android.sdk.managers.merchant.RBSOffer;
import com.cyvofen.android.sdk.managers.product.RBSProduct;
import com.cyvofen.android.sdk.managers.user.RBSAccount;
import com.cyvofen.android.ui.RBPBaseSupportFragment;
import com.cyvofen.android.ui.controls.RBPTextView;
import com.cyvofen.android.ui.merchant.RBPMerchantActivity;
import com.cyvofen.android.ui.merchant.RBPOffersAdapter;
import com.cyvofen.android.ui.product.RBPProductComparisonActivity;
import com.cyvofen.android.ui.search.RBPProductsAdapter;
import com.cyvofen.android.ui.share.RBPReferFragment;
import com.cyvofen.android.util.RBPTextUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Content of RBPHomeActivity: the stores, deals and categories tabs (optionally only favourites),
 * search with history, and the refer, account, help and settings panels laid over the list. The
 * buttons of the panels call the activity's handlers through android:onClick.
 */
public class RBPHomeFragment extends RBPBaseSupportFragment {

    /**
     * These values are also indexes into the tabs array in showAdapter, so their order must match
     * storesTab, dealsTab, categoriesTab.
     */
    private static final int TAB_STORES = 0;
    private static final int TAB_DEALS = 1;
    private static final int TAB_CATEGORIES = 2;

    private View view;
    private GridView mainList;
    private TextView emptyText;
    private TextView titleText;
    private View searchPanel;
    private View searchResults;
    private ListView searchHistoryList;
    private EditText searchText;
    private View referContainer;
    private View accountPanel;
    private View helpPanel;
    private View settingsPanel;

    private int tab = TAB_STORES;
    /**
     * Grid mode applies only to the stores adapter, which toggleViewClicked rebuilds whenever the
     * flag flips.
     */
    private boolean grid = false;
    private boolean showingFavorites = false;
    /** The category whose stores are listed, null for the categories list. */
    private String category = null;
    private String nextPageUrl = null;
    private boolean loading = false;
    /** Raised on every reload; answers of an older load are dropped. */
    private int loadId = 0;
    /**
     * Raised whenever a search starts or is abandoned. Merchant and product answers that carry an
     * older id are ignored.
     */
    private int searchId = 0;
    /** Set while the code itself changes the search text, so no search runs. */
    private boolean ignoreSearchText = false;

    /**
     * These final lists back the adapters, so they are cleared and filled in place, never
     * replaced.
     */
    private final List<RBSMerchant> merchants = new ArrayList<>();
    private final List<RBSOffer> offers = new ArrayList<>();
    private final List<String> categories = new ArrayList<>();
    private final List<RBSMerchant> searchMerchants = new ArrayList<>();
    private final List<RBSProduct> searchProducts = new ArrayList<>();
    private final List<String> searchHistory = new ArrayList<>();
    private RBPStoresAdapter storesAdapter;
    private RBPOffersAdapter dealsAdapter;
    private ArrayAdapter<String> categoriesAdapter;
    private RBPStoresAdapter searchStoresAdapter;
    private RBPProductsAdapter searchProductsAdapter;
    private ArrayAdapter<String> historyAdapter;

    /**
     * Kept so that every refer fragment created by showRefer gets the same params.
     */
    private HashMap<String, String> referrerParams;
    private RBPReferFragment referFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept in view for the later findViewById calls made by the panel and
        // title methods.
        view = inflater.inflate(R.layout.fragment_home, container, false);
        Context context = getActivity();

        mainList = (GridView) view.findViewById(R.id.mainList);
        emptyText = (TextView) view.findViewById(R.id.emptyText);
        titleText = (TextView) view.findViewById(R.id.listTitleText);
        searchPanel = view.findViewById(R.id.searchPanel);
        searchResults = view.findViewById(R.id.searchResults);
        searchHistoryList = (ListView) view.findViewById(R.id.searchHistoryList);
        searchText = (EditText) view.findViewById(R.id.searchText);
        referContainer = view.findViewById(R.id.referContainer);
        accountPanel = view.findViewById(R.id.accountPanel);
        helpPanel = view.findViewById(R.id.helpPanel);
        settingsPanel = view.findViewById(R.id.settingsPanel);

        // The stores adapter follows the current grid flag; the search stores adapter is always in
        // list mode.
        storesAdapter = new RBPStoresAdapter(context, R.id.percentCashbackText, merchants, grid, R.layout.item_store);
        dealsAdapter = new RBPOffersAdapter(context, offers);
        categoriesAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, categories);
        searchStoresAdapter = new RBPStoresAdapter(context, R.id.percentCashbackText, searchMerchants, false, R.layout.item_store);
        searchProductsAdapter = new RBPProductsAdapter(context, R.id.percentCashbackText, searchProducts, false, true);
        historyAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, searchHistory);

        mainList.setEmptyView(emptyText);
        mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The item's type, not the tab, decides the action. A merchant, or an offer's
                // merchant, opens the merchant screen; anything else is a category name.
                Object item = parent.getItemAtPosition(position);
                if (item instanceof RBSMerchant) {
                    openMerchant((RBSMerchant) item);
                } else if (item instanceof RBSOffer) {
                    openMerchant(((RBSOffer) item).getMerchant());
                } else {
                    // With category set on the categories tab, reload asks for that category's
                    // merchants and showAdapter picks the stores adapter.
                    category = (String) item;
                    reload();
                }
            }
        });
        // The next page is asked for when the end of the list shows.
        mainList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView v, int scrollState) {}

            @Override
            public void onScroll(AbsListView v, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The loading check sits here because loadPage has no guard of its own. Without
                // it, every scroll event at the end of the list would send another request.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && nextPageUrl != null && !loading) {
                    loadPage(nextPageUrl);
                }
            }
        });

        ListView searchStoresList = (ListView) view.findViewById(R.id.searchStoresList);
        searchStoresList.setAdapter(searchStoresAdapter);
        searchStoresList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // A term enters the history only when a result is opened or the search key is
                // pressed, not while typing.
                addSearchHistory();
                openMerchant(searchMerchants.get(position));
            }
        });
        ListView searchProductsList = (ListView) view.findViewById(R.id.searchProductsList);
        searchProductsList.setAdapter(searchProductsAdapter);
        searchProductsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                addSearchHistory();
                Intent intent = RBPProductComparisonActivity.createStartActivityIntent(getActivity(), searchProducts.get(position));
                // The host activity's params extra is passed on unchanged to the product screen,
                // as openMerchant does for merchants.
                intent.putExtra("params", getActivity().getIntent().getSerializableExtra("params"));
                startActivity(intent);
            }
        });
        searchHistoryList.setAdapter(historyAdapter);
        searchHistoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Goes through the text watcher, so picking a history entry runs a search for that
                // entry.
                updateSearchText(searchHistory.get(position));
            }
        });

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit searches at once. Each non-empty search raises searchId, so the
                // answers of earlier keystrokes are dropped.
                if (!ignoreSearchText) {
                    search(s.toString().trim());
                }
            }
        });
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed; other editor actions keep their default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    addSearchHistory();
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });

        // showAdapter attaches the stores adapter and sets the titles before reload asks for the
        // first page.
        showAdapter();
        reload();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The host must be an RBPHomeActivity; the cast fails for any other activity.
        super.onActivityCreated(savedInstanceState);
        ((RBPHomeActivity) getActivity()).setDrawerButton((RBPTextView) view.findViewById(R.id.menuButton));
    }

    @Override
    public void onResume() {
        super.onResume();
        // A first load may fail while the loading screen still fetches the application token.
        if (mainList.getAdapter().isEmpty() && !loading) {
            reload();
        }
    }

    // Lists

    public void tabClicked(View v) {
        // Any view other than the deals and categories tabs falls back to stores.
        if (v.getId() == R.id.dealsTab) {
            selectTab(TAB_DEALS);
        } else if (v.getId() == R.id.categoriesTab) {
            selectTab(TAB_CATEGORIES);
        } else {
            selectTab(TAB_STORES);
        }
    }

    public void storesClicked(View v) {
        selectTab(TAB_STORES);
    }

    public void dealsClicked(View v) {
        selectTab(TAB_DEALS);
    }

    public void categoriesClicked(View v) {
        selectTab(TAB_CATEGORIES);
    }

    public void toggleViewClicked(View v) {
        grid = !grid;
        // The adapter is rebuilt because the grid flag is a constructor argument. It shares the
        // merchants list, so no reload is needed.
        storesAdapter = new RBPStoresAdapter(getActivity(), R.id.percentCashbackText, merchants, grid, R.layout.item_store);
        ((TextView) view.findViewById(R.id.toggleViewButton)).setText(grid ? R.string.homeListIcon : R.string.homeGridIcon);
        // showAdapter installs the new adapter and switches between AUTO_FIT columns and a single
        // column.
        showAdapter();
    }

    public void toggleFavorites() {
        showingFavorites = !showingFavorites;
        // Favourites exist only for stores and deals, so leaving the categories tab for stores
        // keeps the filter meaningful.
        if (tab == TAB_CATEGORIES) {
            tab = TAB_STORES;
        }
        category = null;
        reload();
    }

    public void setShowingFavorites(boolean showingFavorites) {
        // Only a real change toggles, so passing the current value does not reload.
        if (this.showingFavorites != showingFavorites) {
            toggleFavorites();
        }
    }

    public void onLoginChange() {
        reload();
        // An open account panel is refilled with null, which fetches the account for the new
        // login.
        if (isAccountVisible()) {
            showAccount(null);
        }
    }

    public void onTokenRefreshed() {
        reload();
    }

    private void selectTab(int tab) {
        this.tab = tab;
        category = null;
        if (tab == TAB_CATEGORIES) {
            // The categories tab never shows favourites, so opening it clears the filter.
            showingFavorites = false;
        }
        reload();
    }

    private void reload() {
        // Calls that arrive before onCreateView, such as onLoginChange from the activity, are
        // ignored; onCreateView runs its own reload.
        if (mainList == null) {
            return;
        }
        // Raising loadId first invalidates any request still out. Clearing loading lets the new
        // request start even if the old one never answers.
        loadId++;
        loading = false;
        nextPageUrl = null;
        merchants.clear();
        offers.clear();
        categories.clear();
        // Shows the emptied list and the new tab's titles straight away.
        showAdapter();

        // Stores and deals are paged through the merchant manager. The category list and a
        // category's stores come whole from the database manager, so nextPageUrl stays null and no
        // more pages load.
        if (tab != TAB_CATEGORIES) {
            loadPage(null);
        } else if (category == null) {
            final int id = startLoad();
            getRBPApplication().getDatabaseManager().categories(new RBSBaseManager.Listener<List<String>>() {
                @Override
                public void onSuccess(List<String> result) {
                    if (loaded(id)) {
                        categories.addAll(result);
                        showAdapter();
                    }
                }

                @Override
                public void onFailure(RennozoException e) {
                    loadFailed(id, e);
                }
            });
        } else {
            final int id = startLoad();
            getRBPApplication().getDatabaseManager().merchantsForCategory(category, new RBSBaseManager.Listener<List<RBSMerchant>>() {
                @Override
                public void onSuccess(List<RBSMerchant> result) {
                    if (loaded(id)) {
                        merchants.addAll(result);
                        showAdapter();
                    }
                }

                @Override
                public void onFailure(RennozoException e) {
                    loadFailed(id, e);
                }
            });
        }
    }

    /**
     * Loads the first page (url null) or the page at url and appends it to the stores or deals.
     */
    private void loadPage(String url) {
        // The id is the current loadId without raising it, so a page fetched by scrolling shares
        // the id of the reload it belongs to and is dropped if another reload comes first.
        final int id = startLoad();
        RBSMerchantManager merchantManager = getRBPApplication().getMerchantManager();
        int pageSize = RBSMerchantManager.MERCHANT_PAGE_SIZE;
        // The deals tab asks for offers; the stores tab, and a picked category reached by paging,
        // ask for merchants. showingFavorites is passed as the favourites filter in both cases.
        if (tab == TAB_DEALS) {
            merchantManager.offers(0, pageSize, false, showingFavorites, null, url, new RBSBaseManager.Listener<RBSPagedResponse<List<RBSOffer>>>() {
                @Override
                public void onSuccess(RBSPagedResponse<List<RBSOffer>> result) {
                    if (loaded(id)) {
                        offers.addAll(result.getResult());
                        pageLoaded(result);
                    }
                }

                @Override
                public void onFailure(RennozoException e) {
                    loadFailed(id, e);
                }
            });
        } else {
            merchantManager.merchants(0, pageSize, false, showingFavorites, false, null, url, new RBSBaseManager.Listener<RBSPagedResponse<List<RBSMerchant>>>() {
                @Override
                public void onSuccess(RBSPagedResponse<List<RBSMerchant>> result) {
                    if (loaded(id)) {
                        merchants.addAll(result.getResult());
                        pageLoaded(result);
                    }
                }

                @Override
                public void onFailure(RennozoException e) {
                    loadFailed(id, e);
                }
            });
        }
    }

    private int startLoad() {
        loading = true;
        // The empty view shows homeLoading while a request runs and homeEmpty once an answer
        // arrives, so a list is reported as empty only after a real answer.
        emptyText.setText(R.string.homeLoading);
        return loadId;
    }

    /**
     * True when the answer belongs to the current load and the view still exists.
     */
    private boolean loaded(int id) {
        if (id != loadId || !isAdded()) {
            return false;
        }
        // A matching answer also ends the loading state here, so both the success and failure
        // paths clear it by passing through this method.
        loading = false;
        emptyText.setText(R.string.homeEmpty);
        return true;
    }

    private void pageLoaded(RBSPagedResponse<?> result) {
        // A null next URL, as on the last page, stops the scroll listener from loading more.
        nextPageUrl = result.getNextPageURL();
        ((ArrayAdapter<?>) mainList.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Failures of stale loads are dropped without a message, as are failures while the fragment is
     * not resumed. For a current load, loaded still clears the loading state first.
     */
    private void loadFailed(int id, RennozoException e) {
        // A guest's favourites fail at once; the login the activity starts reloads them.
        if (loaded(id) && isResumed() && !(showingFavorites && getStoreManager().getUserToken() == null)) {
            // Passes false as the alwaysRequireAuthentication flag, unlike the account panel and
            // the account screens, which pass true.
            handleException(e, false);
        }
    }

    private void showAdapter() {
        ListAdapter adapter;
        if (tab == TAB_DEALS) {
            adapter = dealsAdapter;
        } else if (tab == TAB_CATEGORIES && category == null) {
            adapter = categoriesAdapter;
        } else {
            adapter = storesAdapter;
        }
        // Only the stores adapter in grid mode uses AUTO_FIT columns. Deals, categories and list
        // mode use one column.
        mainList.setNumColumns(adapter == storesAdapter && grid ? GridView.AUTO_FIT : 1);
        // setAdapter runs only when the adapter changes; otherwise notifyDataSetChanged below
        // refreshes the rows in place.
        if (mainList.getAdapter() != adapter) {
            mainList.setAdapter(adapter);
        }
        ((ArrayAdapter<?>) adapter).notifyDataSetChanged();

        int[] tabs = {R.id.storesTab, R.id.dealsTab, R.id.categoriesTab};
        // Index i lines up with the TAB_ constants, so the selected tab is white and the others
        // light grey.
        for (int i = 0; i < tabs.length; i++) {
            ((TextView) view.findViewById(tabs[i])).setTextColor(i == tab ? Color.WHITE : Color.LTGRAY);
        }
        // Title priority: favourites first, then a picked category's name, then the tab's own
        // name.
        if (showingFavorites) {
            titleText.setText(tab == TAB_DEALS ? R.string.homeFavoriteDeals : R.string.menu_favorites);
        } else if (category != null) {
            titleText.setText(category);
        } else {
            titleText.setText(tab == TAB_DEALS ? R.string.deals : tab == TAB_CATEGORIES ? R.string.menu_categories : R.string.stores);
        }
    }

    private void openMerchant(RBSMerchant merchant) {
        Intent intent = RBPMerchantActivity.createStartActivityIntent(getActivity(), merchant);
        // The params extra of the host's intent, which may be null, is passed through to the
        // merchant screen.
        intent.putExtra("params", getActivity().getIntent().getSerializableExtra("params"));
        startActivity(intent);
    }

    // Search

    public boolean isSearchVisible() {
        // Both the panel and its results area must be visible, because the panel alone may be
        // showing the history instead.
        return isVisible(searchPanel) && isVisible(searchResults);
    }

    public boolean isSearchHistoryVisible() {
        return isVisible(searchPanel) && isVisible(searchHistoryList);
    }

    public void searchTabClicked(View v) {
        if (!isVisible(searchPanel)) {
            // Opening the panel searches whatever text is left in the field, so an empty field
            // shows the history.
            showSearch();
            search(searchText.getText().toString().trim());
        }
    }

    public void hideSearch() {
        // Raised before clearing so that late answers of the closed search are dropped.
        // setSearchText keeps the watcher from starting a new search.
        searchId++;
        setSearchText("");
        hideKeyboard();
        searchPanel.setVisibility(View.GONE);
    }

    /**
     * Sets the search text, which searches it (an empty text shows the history).
     */
    public void updateSearchText(String text) {
        showSearch();
        searchText.setText(text);
        // Puts the cursor after the last character; for "shoes" that is position 5.
        searchText.setSelection(text.length());
    }

    /**
     * Lists the products with the scanned EAN.
     */
    public void eanSearch(String ean) {
        showSearch();
        // The text is cleared without firing the watcher, so no term search starts that would
        // replace the EAN results.
        setSearchText("");
        showSearchResults();
        // Read after showSearchResults has raised searchId, so this id belongs to this EAN search.
        final int id = searchId;
        // The EAN goes in its own argument, with the term null. Only products are requested, so
        // the stores results stay empty.
        getRBPApplication().getMerchantManager().products(0, RBSMerchantManager.MERCHANT_PAGE_SIZE, false, false, null, ean, null, productsListener(id));
    }

    private void showSearch() {
        searchPanel.setVisibility(View.VISIBLE);
        searchText.requestFocus();
    }

    private void search(String term) {
        if (term.length() == 0) {
            // Raised so that answers of the last term search are dropped while the history shows.
            searchId++;
            searchHistory.clear();
            // The history is reread from the store manager each time, so terms saved by
            // addSearchHistory appear on the next empty search.
            searchHistory.addAll(getStoreManager().getSearchHistory());
            historyAdapter.notifyDataSetChanged();
            searchResults.setVisibility(View.GONE);
            searchHistoryList.setVisibility(View.VISIBLE);
            view.findViewById(R.id.searchHistoryTitle).setVisibility(View.VISIBLE);
            return;
        }
        // Each term gets a new searchId and cleared results, and both requests below share that
        // id.
        showSearchResults();
        final int id = searchId;
        RBSMerchantManager merchantManager = getRBPApplication().getMerchantManager();
        // Merchants are matched on the term, with no favourites filter and no page URL. Search
        // fetches only this first page.
        merchantManager.merchants(0, RBSMerchantManager.MERCHANT_PAGE_SIZE, false, false, false, term, null, new RBSBaseManager.Listener<RBSPagedResponse<List<RBSMerchant>>>() {
            @Override
            public void onSuccess(RBSPagedResponse<List<RBSMerchant>> result) {
                // Merchant and product answers are applied independently, so either list may fill
                // first.
                if (id == searchId && isAdded()) {
                    searchMerchants.addAll(result.getResult());
                    searchStoresAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(RennozoException e) {
                searchFailed(id, e);
            }
        });
        merchantManager.products(0, RBSMerchantManager.MERCHANT_PAGE_SIZE, false, false, term, null, null, productsListener(id));
    }

    /**
     * Shared by the term search and the EAN search, and bound to the search id current when it was
     * created.
     */
    private RBSBaseManager.Listener<RBSPagedResponse<List<RBSProduct>>> productsListener(final int id) {
        return new RBSBaseManager.Listener<RBSPagedResponse<List<RBSProduct>>>() {
            @Override
            public void onSuccess(RBSPagedResponse<List<RBSProduct>> result) {
                if (id == searchId && isAdded()) {
                    searchProducts.addAll(result.getResult());
                    searchProductsAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(RennozoException e) {
                searchFailed(id, e);
            }
        };
    }

    /**
     * Starts a new search: clears the results and shows them instead of the history.
     */
    private void showSearchResults() {
        searchId++;
        searchMerchants.clear();
        searchProducts.clear();
        searchStoresAdapter.notifyDataSetChanged();
        searchProductsAdapter.notifyDataSetChanged();
        // The history and its title hide while results show; search with an empty term reverses
        // this.
        searchHistoryList.setVisibility(View.GONE);
        view.findViewById(R.id.searchHistoryTitle).setVisibility(View.GONE);
        searchResults.setVisibility(View.VISIBLE);
    }

    private void searchFailed(int id, RennozoException e) {
        // A failure is reported only for the current search and only while the fragment is
        // resumed. Failures of superseded searches are dropped silently.
        if (id == searchId && isResumed()) {
            handleException(e, false);
        }
    }

    private void addSearchHistory() {
        String term = searchText.getText().toString().trim();
        // Blank terms are not saved; repeated terms are passed on to the store manager as they
        // are.
        if (term.length() > 0) {
            getStoreManager().addSearchHistory(term);
        }
    }

    private void setSearchText(String text) {
        // The flag is set only around the synchronous setText, during which afterTextChanged runs
        // and sees it.
        ignoreSearchText = true;
        searchText.setText(text);
        ignoreSearchText = false;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags of 0 hide the soft keyboard without limiting the call to keyboards that were shown
        // implicitly.
        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
    }

    // Refer panel

    public void setReferrerParams(HashMap<String, String> referrerParams) {
        this.referrerParams = referrerParams;
    }

    public boolean isReferVisible() {
        return isVisible(referContainer);
    }

    public void showRefer() {
        // A new refer fragment is created on every show, replaces whatever the container holds,
        // and gets the stored referrer params.
        referFragment = new RBPReferFragment();
        referFragment.setReferrerParams(referrerParams);
        // commit only schedules the transaction, so the fragment is attached after this method
        // returns.
        getChildFragmentManager().beginTransaction().replace(R.id.referContainer, referFragment).commit();
        referContainer.setVisibility(View.VISIBLE);
    }

    public void hideRefer() {
        referContainer.setVisibility(View.GONE);
        if (referFragment != null) {
            // Removing the fragment and clearing the field makes inviteFriendClicked and
            // copyLinkClicked do nothing until showRefer runs again.
            getChildFragmentManager().beginTransaction().remove(referFragment).commit();
            referFragment = null;
        }
    }

    public void inviteFriendClicked(View v) {
        // Does nothing while no refer fragment is shown.
        if (referFragment != null) {
            referFragment.inviteFriendClicked(v);
        }
    }

    public void copyLinkClicked(View v) {
        if (referFragment != null) {
            referFragment.copyLinkClicked(v);
        }
    }

    // Account panel

    public boolean isAccountVisible() {
        return isVisible(accountPanel);
    }

    /**
     * Shows the account; a null account is fetched and handed to the activity.
     */
    public void showAccount(RBSAccount account) {
        accountPanel.setVisibility(View.VISIBLE);
        // A given account fills the panel at once without a request.
        if (account != null) {
            fillAccount(account);
            return;
        }
        getRBPApplication().getUserManager().account(new RBSBaseManager.Listener<RBSAccount>() {
            @Override
            public void onSuccess(RBSAccount result) {
                // The fresh account is also handed to the activity. A null result leaves the panel
                // as it was.
                if (isAdded() && result != null) {
                    ((RBPHomeActivity) getActivity()).setAccount(result);
                    fillAccount(result);
                }
            }

            @Override
            public void onFailure(RennozoException e) {
                if (isAdded()) {
                    // The panel stays visible when the fetch fails.
                    handleException(e, true);
                }
            }
        });
    }

    public void hideAccount() {
        accountPanel.setVisibility(View.GONE);
    }

    private void fillAccount(RBSAccount account) {
        DecimalFormat moneyFormatter = RBPTextUtil.getMoneyFormatter(getActivity());
        // An account with no cashback shows 0 for all three amounts.
        double total = account.getCashback() == null ? 0 : account.getCashback().getTotal();
        double pending = account.getCashback() == null ? 0 : account.getCashback().getPending();
        double nextPayment = account.getCashback() == null ? 0 : account.getCashback().getNextPaymentAmount();
        ((TextView) view.findViewById(R.id.accountEmailText)).setText(account.getEmail());
        ((TextView) view.findViewById(R.id.accountTotalText)).setText(moneyFormatter.format(total));
        ((TextView) view.findViewById(R.id.accountPendingText)).setText(moneyFormatter.format(pending));
        ((TextView) view.findViewById(R.id.accountNextPaymentText)).setText(moneyFormatter.format(nextPayment));
    }

    // Help and settings panels

    public boolean isHelpVisible() {
        return isVisible(helpPanel);
    }

    public void showHelp() {
        ((TextView) view.findViewById(R.id.helpPhoneText)).setText(getRBPApplication().getSupportPhone());
        ((TextView) view.findViewById(R.id.helpEmailText)).setText(getRBPApplication().getSupportEmail());
        // The phone and email are reread from the application each time the panel is shown.
        helpPanel.setVisibility(View.VISIBLE);
    }

    public void hideHelp() {
        helpPanel.setVisibility(View.GONE);
    }

    public boolean isSettingsVisible() {
        return isVisible(settingsPanel);
    }

    public void showSettings() {
        // Email preferences and sign out need a user.
        int userRows = getStoreManager().getUserToken() != null ? View.VISIBLE : View.GONE;
        // Uses the user token present when the panel opens. onLoginChange does not update a
        // settings panel that is already open.
        view.findViewById(R.id.settingsEmailRow).setVisibility(userRows);
        view.findViewById(R.id.settingsLogoutRow).setVisibility(userRows);
        settingsPanel.setVisibility(View.VISIBLE);
    }

    public void hideSettings() {
        settingsPanel.setVisibility(View.GONE);
    }

    private static boolean isVisible(View view) {
        // A null view counts as hidden, so the visibility checks return false before onCreateView
        // has run.
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private RBPApplication getRBPApplication() {
        // The same static application instance that the base fragment uses for the store manager.
        return RBPApplication.getInstance();
    }
}
