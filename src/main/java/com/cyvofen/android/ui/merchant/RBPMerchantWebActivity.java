/*
 * Shows a merchant's shopping site in an embedded WebView, under a header with the merchant name
 * and cashback text, with a timed loading fragment laid over the page. onCreate reads the
 * merchant, the optional product or offer, and the params map from the intent. It sets up the
 * WebView, then calls loadWebContent, which asks the merchant manager for a purchase link and
 * loads the URL when the callback succeeds. Picking a deal in the deals screen returns a new offer
 * through onActivityResult, and the page reloads with that offer's link. Three seconds after
 * creation, loadCompleted hides the overlay and shows the deal count, guarded by the finished flag
 * that onDestroy sets.
 */
package com.cyvofen.android.ui.merchant;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennozo.android.error.RennozoException;
import com.cyvofen.android.R;
import com.cyvofen.android.RBPBaseActivity;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchantManager;
import com.cyvofen.android.sdk.managers.merchant.RBSOffer;
import com.cyvofen.android.sdk.managers.product.RBSProductComparison;
import com.cyvofen.android.util.RBPTextUtil;

import java.util.HashMap;

public class RBPMerchantWebActivity extends RBPBaseActivity {
	private static String EXTRA_MERCHANT = "merchant";
	private static String EXTRA_PRODUCT = "product";
	private static String EXTRA_OFFER = "offer";
	private static String EXTRA_PARAMS = "params";

	private WebView webView;
	private RBSMerchant merchant;
	private RBSProductComparison product;
	private RBSOffer offer;
	private LinearLayout interstitialContainer;
    /**
     * Set in onDestroy and checked by loadCompleted, because the delayed callback posted in
     * onCreate can still run after the activity is destroyed.
     */
    private boolean finished = false;
	/**
	 * Replaced in onCreate by the intent's params extra, which every factory below puts; the map
	 * is passed unchanged to each link request.
	 */
	private HashMap<String, String> params = new HashMap<String, String>();

	private RBPMerchantLoadingFragment loadingFragment;

	//----------------------------------------------------------------------------------------------

	public static Intent createStartActivityIntent(Context context, RBSMerchant merchant, HashMap<String, String> params) {
		Intent intent = new Intent(context.getApplicationContext(), RBPMerchantWebActivity.class);
		intent.putExtra(EXTRA_MERCHANT, merchant);
		intent.putExtra(EXTRA_PARAMS, params);
		return intent;
	}

	public static Intent createStartActivityIntent(Context context, RBSMerchant merchant, RBSProductComparison product, HashMap<String, String> params) {
		Intent intent = new Intent(context.getApplicationContext(), RBPMerchantWebActivity.class);
		intent.putExtra(EXTRA_MERCHANT, merchant);
		intent.putExtra(EXTRA_PRODUCT, product);
		intent.putExtra(EXTRA_PARAMS, params);
		return intent;
	}

	public static Intent createStartActivityIntent(Context context, RBSMerchant merchant, RBSOffer offer, HashMap<String, String> params) {
		Intent intent = new Intent(context.getApplicationContext(), RBPMerchantWebActivity.class);
		intent.putExtra(EXTRA_MERCHANT, merchant);
		intent.putExtra(EXTRA_OFFER, offer);
		intent.putExtra(EXTRA_PARAMS, params);
		return intent;
	}

	//----------------------------------------------------------------------------------------------
    // Overrides

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchantweb);

		merchant = (RBSMerchant) getIntent().getSerializableExtra(EXTRA_MERCHANT);
		product = (RBSProductComparison) getIntent().getSerializableExtra(EXTRA_PRODUCT);
		offer = (RBSOffer) getIntent().getSerializableExtra(EXTRA_OFFER);
		params = (HashMap<String, String>) getIntent().getSerializableExtra(EXTRA_PARAMS);

		TextView percentCashbackText = (TextView)findViewById(R.id.percentCashbackText);
		// Cashback text appears only for a tracking merchant with a nonzero high rate; a tracking
		// merchant whose cashbackHigh is 0.0 gets the grey no-cashback text, as does a missing
		// merchant.
		if (merchant != null && merchant.isTracking() && merchant.getCashbackHigh() != 0.0) {
			percentCashbackText.setText(RBPTextUtil.cashbackMessage(this, merchant));
		}
		else {
			percentCashbackText.setText(R.string.noCashBack);
			percentCashbackText.setTextColor(getResources().getColor(R.color.rbp_grey));
		}

		TextView nameText = (TextView)findViewById(R.id.nameText);
		nameText.setText(merchant != null ? merchant.getName() : "");

		interstitialContainer = (LinearLayout) findViewById(R.id.interstitialContainer);		
		webView = (WebView) findViewById(R.id.webView);
		// Starts the page at 60 percent zoom; wide viewport and overview mode fit the page to the
		// screen width, and built-in zoom lets the user enlarge it.
		webView.setInitialScale(60);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		// Links meant for a new window or tab open in this view.
		webView.getSettings().setSupportMultipleWindows(false);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		webView.getSettings().setUserAgentString("Mozilla/5.0 (Android; Mobile; rv:30.0) Gecko/30.0 Firefox/30.0");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// The indicator is shown at each page start and hidden at each finish, so a chain
				// of redirects toggles it once per hop.
				findViewById(R.id.progressIndicator).setVisibility(View.VISIBLE);
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				findViewById(R.id.progressIndicator).setVisibility(View.GONE);
			}
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false; // must return false to allow WebView to load url!
            }

		});
		// Starts the link request before the overlay is set up, so the page loads behind the
		// overlay while it is still visible.
		loadWebContent();

		if (findViewById(R.id.interstitialContainer) != null) {
			// The fragment is added only on first creation. After recreation the fragment
			// manager restores it, and the timer is scheduled again.
			if (savedInstanceState == null) {
				loadingFragment = new RBPMerchantLoadingFragment();
				loadingFragment.setMerchant(merchant);
				getFragmentManager().beginTransaction().add(R.id.interstitialContainer, loadingFragment).commit();
			}

			// Posted whether or not the fragment was just added, so after a recreation the overlay
			// is again hidden three seconds later.
			interstitialContainer.postDelayed(new Runnable() {
				public void run() {
					loadCompleted();
				}
			}, 3000);
		}
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent intent) {
		// 103 is the request code used by dealsClicked; only a successful result carrying an offer
		// replaces the current offer, and any other result leaves the page as it is.
		if (requestCode == 103 && resultCode == RESULT_OK && intent != null && intent.hasExtra(RBPMerchantDealsActivity.EXTRA_OFFER)) {
			offer = (RBSOffer) intent.getSerializableExtra(RBPMerchantDealsActivity.EXTRA_OFFER);
			loadWebContent();
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy so that a pending loadCompleted callback sees it and skips
        // its view updates.
        finished = true;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is never passed to the system or to the WebView history; leaving needs the Yes
        // button, while No has no listener and only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.closeBrowser)
                .setMessage(R.string.closeBrowserMessage)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                			finish();
                        }
                    })
                .setNegativeButton(R.string.no, null)
                .show();
    }
    
	//----------------------------------------------------------------------------------------------
    // Implementation

    private void loadWebContent() {

        // An offer wins over a product, and a product over a merchant, so a new offer from the
        // deals screen takes effect even though the product stays set. With all three null,
        // nothing is requested and the WebView stays empty. Each branch requests a purchase link
        // with the same label and params, and loads the URL only once the manager calls back.
        if (offer != null) {
        	getRBPApplication().getMerchantManager().linkForOffer(offer, RBSMerchantManager.LinkPurpose.Purchase, "Web shopping browser start", params,
        			new RBSBaseManager.Listener<String>() {
				@Override
				public void onSuccess(String url) {
					webView.loadUrl(url);
				}
				@Override
				public void onFailure(RennozoException exception) {
					handleException(exception);
				}
        	});
        }
        else if (product != null) {
        	getRBPApplication().getMerchantManager().linkForProduct(product, RBSMerchantManager.LinkPurpose.Purchase, "Web shopping browser start", params,
        			new RBSBaseManager.Listener<String>() {
				@Override
				public void onSuccess(String url) {
					webView.loadUrl(url);
				}
				@Override
				public void onFailure(RennozoException exception) {
					handleException(exception);
				}
        	});
        }
        else if (merchant != null) {
        	getRBPApplication().getMerchantManager().linkForMerchant(merchant, RBSMerchantManager.LinkPurpose.Purchase, "Web shopping browser start", params,
        			new RBSBaseManager.Listener<String>() {
				@Override
				public void onSuccess(String url) {
					webView.loadUrl(url);
				}
				@Override
				public void onFailure(RennozoException exception) {
					handleException(exception);
				}
        	});
        }
    }

	public Bitmap getWebviewContentBitmap() {
		Bitmap b = null;
		try {
			// Copies the captured bitmap; if the capture is null or the copy fails, the exception
			// is caught and null is returned.
			b = Bitmap.createBitmap(getBitmapFromView(webView));
		}
		catch (Exception e) {

		}
		return b;
	}

    /**
     * Renders the view as currently laid out into a new ARGB_8888 bitmap of the same size, drawing
     * the background first and the view's own content on top.
     */
    public static Bitmap getBitmapFromView(View view) {
    	Bitmap returnedBitmap = null;
    	//Nothing to draw for a missing or unmeasured view
    	if (view == null || view.getHeight() == 0 || view.getWidth() == 0) {
    		return null;
    	}
    	try {
    		//Define a bitmap with the same size as the view
    		returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),Bitmap.Config.ARGB_8888);
    		//Bind a canvas to it
    		Canvas canvas = new Canvas(returnedBitmap);
    		//Get the view's background
    		Drawable bgDrawable =view.getBackground();
    		if (bgDrawable!=null)  
    		    //has background drawable, then draw it on the canvas
    		    bgDrawable.draw(canvas);   
    		else   
    		    //does not have background drawable, then fill the canvas with transparent
    		    canvas.drawColor(Color.TRANSPARENT);
    		// draw the view on the canvas
    		view.draw(canvas);
    	} 
    	catch (Exception ex) {
    		// A failure while drawing is logged and reported as null, the same result as an
    		// unmeasured view.
    		Log.w("RBPMerchantWebActivity", "getBitmapFromView", ex);
    		returnedBitmap = null;
    	}
    	    
    	//return the bitmap
    	return returnedBitmap;
    }
    
	//----------------------------------------------------------------------------------------------
    // Actions

    public void closeClicked(View view) {
    	finish();
    }

    public void dealsClicked(View view) {
    	// Started with request code 103 so the chosen offer comes back through onActivityResult.
    	Intent dealsActivity = RBPMerchantDealsActivity.createStartActivityIntent(this, merchant);
    	startActivityForResult(dealsActivity, 103);
    }

    public void shopNowClicked(View view) {
    	// Lets the user dismiss the overlay before the three-second timer; loadCompleted later
    	// hides it again with no effect and still shows the deal count.
    	interstitialContainer.setVisibility(View.GONE);
    }
    
    public void readMoreClicked(View view) {

    }
    
    @Override
    public void backClicked(View view) {
    	// Moves through the WebView history only; the system back key opens the confirmation
    	// dialog instead.
    	webView.goBack();
    }

    public void forwardClicked(View view) {
    	webView.goForward();
    }

    public void refreshClicked(View view) {
    	webView.reload();
    }
    
	//----------------------------------------------------------------------------------------------
    // Interstitial
    
    private void loadCompleted() {
    	// Once the activity is destroyed its views must not be touched, and without this check the
    	// delayed callback would still touch them.
    	if(!finished) {
    		interstitialContainer.setVisibility(View.GONE);

    		View dealIcon = findViewById(R.id.dealIcon);
    		TextView dealsText = (TextView)findViewById(R.id.dealsText);
    		// A deal count of 3 gives the text "3 " followed by the deals string; with zero deals
    		// or no merchant, the icon and text keep the visibility set in the layout.
    		if (merchant != null && merchant.getDealCount() > 0) {
    			dealsText.setText(String.format("%d %s", merchant.getDealCount(), getString(R.string.deals)));
    			dealIcon.setVisibility(View.VISIBLE);
    			dealsText.setVisibility(View.VISIBLE);
    		}
    	}
    }
}
