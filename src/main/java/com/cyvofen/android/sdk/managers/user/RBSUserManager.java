/*
 * Exposes the signed-in user's account, registration, cashback history, referrals and account
 * updates as asynchronous calls that report through a Listener. Each call builds a relative URI
 * and a parameter map and passes them to RBSHttpManager.executeRequest with a TypeReference for
 * the expected list. An anonymous RBSHttpManager.Listener then routes the outcome through
 * executeOnMain or failOnMain. Every call except register first requires a user token in
 * RBSStoreManager, and register is what puts one there. Paged calls wrap the decoded list, record
 * count and links in an RBSPagedResponse.
 */
package com.cyvofen.android.sdk.managers.user;

import android.content.Context;

import com.rennozo.android.error.RennozoErrorManager;
import com.rennozo.android.error.RennozoException;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.RBSPagedResponse;
import com.cyvofen.android.sdk.managers.error.RBSErrorType;
import com.cyvofen.android.sdk.managers.http.RBSHttpManager;
import com.cyvofen.android.sdk.managers.store.RBSStoreManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public class RBSUserManager extends RBSBaseManager
{
	/**
	 * Relative paths handed to the HTTP manager; REFERRALS_URI takes the account id through
	 * String.format.
	 */
	private static String ACCOUNT_URI = "account";
	private static String CASHBACK_URI = "cashback";
	private static String USER_URI = "users";
	private static String REFERRALS_URI = "users/%s/referrals";

	/**
	 * Status values accepted by cashback(). Only earned, paid and pending add a filter, so passing
	 * CashbackTotal or any other string requests every status.
	 */
	public static String CashbackTotal = "total";
	public static String CashbackEarned = "earned";
	public static String CashbackPaid = "paid";
	public static String CashbackPending = "pending";

	private RennozoErrorManager errorManager;
	private Context context;
	private RBSHttpManager httpManager;
	private RBSStoreManager storeManager;

	/**
	 * All four collaborators are stored as given. The store manager is shared state: it supplies
	 * the token checked before each request, and register writes the new token back into it.
	 */
	public RBSUserManager(Context context, RBSHttpManager httpManager, RBSStoreManager storeManager, RennozoErrorManager errorManager)
	{
		super();
		this.context = context;
		this.httpManager = httpManager;
		this.storeManager = storeManager;
		this.errorManager = errorManager;
	}

	/**
	 * Gets User Account
	 * 
	 * @param listener Success or failure listener
	 */
	public void account(final Listener<RBSAccount> listener)
	{
		// Without a token the failure is reported at once on the caller's thread, before any
		// request is made, not through failOnMain.
		if (this.storeManager.getUserToken() == null)
		{
			listener.onFailure(this.errorManager.createException(RBSErrorType.NotAuthorized.getCode()));
			return;
		}

		String uri = ACCOUNT_URI;
		Map<String, String> params = new HashMap<String, String>();

		this.httpManager.executeRequest(uri, 0, params, new RBSHttpManager.Listener<List<RBSAccount>>()
		{
			private void onRequestSucceeded(final RBSAccount result)
			{
				executeOnMain(new Runnable()
				{
					@Override
					public void run()
					{
						listener.onSuccess(result);
					}
				});
			}

			private void onException(RennozoException ex)
			{
				failOnMain(listener, ex);
			}

			@Override
			public void onSuccess(List<RBSAccount> result, int records, Map<String, String> links)
			{
				// The server answers with a list. The first entry is the account, and an empty
				// list is reported as a successful null.
				if (result.size() > 0)
					onRequestSucceeded(result.get(0));
				else
					onRequestSucceeded(null);
			}

			@Override
			public void onFailure(RennozoException ex)
			{
				onException(ex);
			}
		}, new TypeReference<List<RBSAccount>>() {}, true);
	}
	
	/**
	 * Registers a user using a username and password.
	 * 
	 * @param username Username of the user. Sent as login when customFields contains an email, otherwise as email.
	 * @param password Password of the user.
	 * @param customFields Collection of custom fields specified by the client.
	 * @param listener Success or failure listener
	 */
	public void register(final String username, final String password, final Map<String, String> customFields, final Listener<Void> listener)
	{
		// The whole body, including the store manager read for the referral code, runs through
		// executeAsync rather than on the caller's thread.
		executeAsync(new Runnable()
		{
			private void onRequestSucceeded(final RBSAccount account)
			{
				executeOnMain(new Runnable()
				{
					@Override
					public void run()
					{
						// Registration still reports success when no account comes back, but the
						// stored token is then left unchanged.
						if (account != null)
							storeManager.setUserToken(account.getAuthorization());
						
						listener.onSuccess(null);
					}
				});
			}

			private void onException(RennozoException ex)
			{
				failOnMain(listener, ex);
			}

			@Override
			public void run()
			{
				String uri = USER_URI;
                Map<String, String> params = new HashMap<String, String>();
                
                if (customFields != null && customFields.keySet().contains("email"))
                    params.put("login", username);
                else
                    params.put("email", username);
				
				params.put("password", password);
				
				// Custom fields are copied after login and password, so a field with one of those
				// keys overwrites them, and null values are skipped.
				if (customFields != null)
				{
					for (String fieldName : customFields.keySet())
					{
						String fieldValue = customFields.get(fieldName);
						
						if (fieldValue != null)
							params.put(fieldName, fieldValue);
					}
				}
				
				// Added last, so a stored referral code overrides any "referrer" value from
				// customFields.
				String referralCode = storeManager.getReferralCodeIfNeeded();
				if (referralCode != null)
					params.put("referrer", referralCode);
				
				// Uses 1 as the second argument, where the read calls use 0 and updateAccount uses
				// 2.
				httpManager.executeRequest(uri, 1, params, new RBSHttpManager.Listener<List<RBSAccount>>()
				{
					@Override
					public void onSuccess(List<RBSAccount> result, int records, Map<String, String> links)
					{
						RBSAccount account = result == null || result.size() == 0 ? null : result.get(0);
						onRequestSucceeded(account);
					}

					@Override
					public void onFailure(RennozoException ex)
					{
						onException(ex);
					}
				}, new TypeReference<List<RBSAccount>>() {}, true);
			}
		});
	}

	/**
	 * Registers a user using an email address and password.
	 * 
	 * @param username Email of the user.
	 * @param password Password of the user.
	 * @param listener Success or failure listener
	 */
	public void register(String username, String password, final Listener<Void> listener)
	{
		register(username, password, null, listener);
	}
	
	/**
	 * Gets paged list of cashback transactions made by User
	 * 
	 * @param nextPageUrl URL of the next page to retrieve
	 * @param status Status filter (earned, paid or pending), used only when nextPageUrl is null
	 * @param listener Success or failure listener
	 */
	public void cashback(String nextPageUrl, String status, final Listener<RBSPagedResponse<List<RBSCashback>>> listener)
	{
		if (this.storeManager.getUserToken() == null)
		{
			listener.onFailure(this.errorManager.createException(RBSErrorType.NotAuthorized.getCode()));
			return;
		}

		String uri;

		// A next-page URL replaces the base path entirely and is sent with an empty parameter map,
		// so status only applies to the first page.
		if (nextPageUrl == null)
			uri = CASHBACK_URI;
		else
			uri = nextPageUrl;
		
		Map<String, String> params = new HashMap<String, String>();
		
		if (nextPageUrl == null)
		{
			if (CashbackEarned.equals(status))
				params.put("status", "earned");
			else if (CashbackPaid.equals(status))
				params.put("status", "paid");
			else if (CashbackPending.equals(status))
				params.put("status", "pending");		
		}
		
		this.httpManager.executeRequest(uri, 0, params, new RBSHttpManager.Listener<List<RBSCashback>>()
		{
			private void onRequestSucceeded(final RBSPagedResponse<List<RBSCashback>> result)
			{
				executeOnMain(new Runnable()
				{
					@Override
					public void run()
					{
						listener.onSuccess(result);
					}
				});
			}

			private void onException(RennozoException ex)
			{
				failOnMain(listener, ex);
			}

			@Override
			public void onSuccess(List<RBSCashback> result, int records, Map<String, String> links)
			{
				// The record count and links from the HTTP layer pass through unchanged so callers
				// can request the following page.
				RBSPagedResponse<List<RBSCashback>> response = new RBSPagedResponse<List<RBSCashback>>(result, records, links);
				onRequestSucceeded(response);
			}

			@Override
			public void onFailure(RennozoException ex)
			{
				onException(ex);
			}
		}, new TypeReference<List<RBSCashback>>() {}, true);
	}
	
	/**  
	 * Gets paged list of referrals sent by User
	 * 
	 * @param nextPageUrl URL of the next page to retrieve
	 * @param account RBSAccount of the logged in user
	 * @param listener Success or failure listener
	 */
	public void referrals(String nextPageUrl, RBSAccount account, final Listener<RBSPagedResponse<List<RBSReferral>>> listener)
	{
		if (this.storeManager.getUserToken() == null)
		{
			listener.onFailure(this.errorManager.createException(RBSErrorType.NotAuthorized.getCode()));
			return;
		}

		String uri;
		
		// The first page is built from the account id, e.g. id "42" gives "users/42/referrals".
		// The account is only read when nextPageUrl is null.
		if (nextPageUrl == null)
			uri = String.format(REFERRALS_URI, account.getId());
		else
			uri = nextPageUrl;
		
		Map<String, String> params = new HashMap<String, String>();		
		
		this.httpManager.executeRequest(uri, 0, params, new RBSHttpManager.Listener<List<RBSReferral>>()
		{
			private void onRequestSucceeded(final RBSPagedResponse<List<RBSReferral>> result)
			{
				executeOnMain(new Runnable()
				{
					@Override
					public void run()
					{
						listener.onSuccess(result);
					}
				});
			}

			private void onException(RennozoException ex)
			{
				failOnMain(listener, ex);
			}

			@Override
			public void onSuccess(List<RBSReferral> result, int records, Map<String, String> links)
			{
				RBSPagedResponse<List<RBSReferral>> response = new RBSPagedResponse<List<RBSReferral>>(result, records, links);
				onRequestSucceeded(response);
			}

			@Override
			public void onFailure(RennozoException ex)
			{
				onException(ex);
			}
		}, new TypeReference<List<RBSReferral>>() {}, true);			
	}

	/**
	 * Sends the caller's updates map unchanged as the request parameters, with 2 as the second
	 * argument. The response is unwrapped exactly as in account(), so an empty list yields a
	 * successful null.
	 */
	public void updateAccount(Map<String, String> updates, final Listener<RBSAccount> listener)
	{
		if (this.storeManager.getUserToken() == null)
		{
			listener.onFailure(this.errorManager.createException(RBSErrorType.NotAuthorized.getCode()));
			return;
		}

		String uri = ACCOUNT_URI;

		this.httpManager.executeRequest(uri, 2, updates, new RBSHttpManager.Listener<List<RBSAccount>>()
		{
			private void onRequestSucceeded(final RBSAccount result)
			{
				executeOnMain(new Runnable()
				{
					@Override
					public void run()
					{
						listener.onSuccess(result);
					}
				});
			}

			private void onException(RennozoException ex)
			{
				failOnMain(listener, ex);
			}

			@Override
			public void onSuccess(List<RBSAccount> result, int records, Map<String, String> links)
			{
				if (result.size() > 0)
					onRequestSucceeded(result.get(0));
				else
					onRequestSucceeded(null);
			}

			@Override
			public void onFailure(RennozoException ex)
			{
				onException(ex);
			}
		}, new TypeReference<List<RBSAccount>>() {}, true);
	}
}
