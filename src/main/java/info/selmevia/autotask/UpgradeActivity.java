/*
 * An in-app store screen built on the Play Billing library. onCreate binds the list, checks Play
 * services, then connects a BillingClient; once setup succeeds it queries details for the two
 * in-app SKUs into the products list the adapter shows, then reconciles owned purchases.
 * Reconciling verifies each signature against getPublicKey, marks products, writes purchase flags
 * into PrefsUtil, acknowledges purchases and clears flags for SKUs not found. A buy button
 * launches the billing flow, and the result returns through purchasesListener to handlePurchase.
 * The products list is shared by the adapter and every billing callback, and the static helpers
 * can run without this screen.
 */
package info.selmevia.autotask;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class UpgradeActivity extends AppCompatActivity {
	private Context context=null;
	
	/**
	 * These ids are requested from the store, matched against purchase SKUs and mapped to purchase
	 * flags, so all three uses must stay in step.
	 */
	public static String sku_remove_ad="remove_ad";
	public static String sku_all_feature="all_feature";

	/**
	 * getPublicKey yields a non-empty key only after p1 has been given a 264-character value; with
	 * the empty defaults it returns "".
	 */
	public static String p1="",p2="",key="";
	/**
	 * Rebuilt on every successful scan as SKUs joined by "; ", for example "all_feature;
	 * remove_ad; ".
	 */
	public static String iab_purchased_debug="";

	private TextView emptyView;
	private ListView productListView;
	private List<ProductData> products = new ArrayList<ProductData>();
	private ProductListAdapter productAdapter;
	private BillingClient billingClient = null;
	/**
	 * Receives the outcome of launchBillingFlow; any code other than OK, or a null list, is
	 * ignored, and exceptions are only printed.
	 */
	private PurchasesUpdatedListener purchasesListener = new PurchasesUpdatedListener() {
		@Override
		public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
			try {
				int responseCode = -1;
				if (billingResult != null) {
					responseCode = billingResult.getResponseCode();
				}

				if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
					for (Purchase purchase : purchases) {
						handlePurchase(purchase);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	private ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
		@Override
		public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {}
	};
	/**
	 * Does nothing, but must be non-null because ackPurchase skips the acknowledge call when given
	 * a null listener.
	 */
	private AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
		@Override
		public void onAcknowledgePurchaseResponse(BillingResult billingResult) {}
	};

	/**
	 * Starts as every known SKU; queryPurchasedItems removes each verified purchase, and
	 * setNoBuyPref clears the flags for whatever remains.
	 */
	public static Hashtable<String, Boolean> prepareSKUHashForScan(){
		Hashtable<String, Boolean> result = new Hashtable<String, Boolean>();
		result.put(sku_remove_ad, true);
		result.put(sku_all_feature, true);
		return result;
	}
	
	public static String getPublicKey(){
		String result="";
		if(p1.length()==264){
			result=Util.xorDecrypt(p1, key)+Util.xorDecrypt(p2, key);
		}
		return result;
	}
	
	/**
	 * An unknown SKU changes no flag, but TTS is still enabled if either static purchase flag is
	 * already set.
	 */
	public static void assignPurchasedPref_AFTER_SIGNATURE_VERIFICATION(Context context, String sku){
		if(sku.equals(UpgradeActivity.sku_remove_ad)){
			PrefsUtil.getDefault(context).setBuyRemoveAd(true);
		}else if(sku.equals(UpgradeActivity.sku_all_feature)){
			PrefsUtil.getDefault(context).setBuyFullApp(true);
		}
		if(PrefsUtil.bBuyFullApp || PrefsUtil.bBuyRemoveAd){
			SpeakUtil.ENABLE_TTS=true;
		}
	}
	
	/**
	 * Clears only the flag matching the SKU and leaves SpeakUtil.ENABLE_TTS as it is.
	 */
	public static void assignNotPurchasedPref_AFTER_REQUEST(Context context, String sku){
		if(sku.equals(UpgradeActivity.sku_remove_ad)){
			PrefsUtil.getDefault(context).setBuyRemoveAd(false);
		}else if(sku.equals(UpgradeActivity.sku_all_feature)){
			PrefsUtil.getDefault(context).setBuyFullApp(false);
		}
	}

	/**
	 * Purchased items go to signature checking; pending ones are only marked, with no list
	 * refresh; any other state is ignored.
	 */
	private void handlePurchase(Purchase purchase) {
		if (purchase == null) return;
		int state = purchase.getPurchaseState();
		if (state == Purchase.PurchaseState.PURCHASED) {
			processVerifiedPurchase(purchase);
		} else if (state == Purchase.PurchaseState.PENDING) {
			markPending(products, purchase.getSku());
		}
	}

	/**
	 * Only unacknowledged purchases are sent, since Play Billing refunds purchases that are never
	 * acknowledged; any exception is printed and dropped.
	 */
	public static void ackPurchase(Purchase purchase, BillingClient billingClient, AcknowledgePurchaseResponseListener acknowledgeListener){
		try {
			if (purchase != null && billingClient != null && !purchase.isAcknowledged()) {
				AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
					.setPurchaseToken(purchase.getPurchaseToken()).build();
				if(acknowledgeListener!=null)
			  		billingClient.acknowledgePurchase(params, acknowledgeListener);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Sets the purchase flag directly rather than through
	 * assignPurchasedPref_AFTER_SIGNATURE_VERIFICATION, so SpeakUtil.ENABLE_TTS is not changed
	 * here; a failed signature check only shows a toast.
	 */
	private void processVerifiedPurchase(Purchase purchase) {
		if (context == null || purchase == null) return;
		String originalJson = purchase.getOriginalJson();
		if (originalJson == null) return;
		String signature = purchase.getSignature();
		if (Util.verifyPurchase(getPublicKey(), originalJson, signature)) {
			ackPurchase(purchase, billingClient, acknowledgeListener);
			String purchasedItemId = purchase.getSku();
			if (purchasedItemId.equals(sku_remove_ad)) {
				PrefsUtil.getDefault(context).setBuyRemoveAd(true);
				DialogInterface.OnClickListener ok_listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {}
				};
				Util.showOkDialog(context, context.getString(R.string.store), context.getString(R.string.ad_removed),
						context.getString(R.string.ok), ok_listener, 16);
			} else if (purchasedItemId.equals(sku_all_feature)) {
				PrefsUtil.getDefault(context).setBuyFullApp(true);
				DialogInterface.OnClickListener ok_listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {}
				};
				Util.showOkDialog(context, context.getString(R.string.store),
					context.getString(R.string.all_preimum_feature_unlocked),
					context.getString(R.string.ok), ok_listener, 16);
			}
			markPurchased(products, purchasedItemId);
			if (productAdapter != null) productAdapter.notifyDataSetChanged();
		} else {
			Toast.makeText(this, getString(R.string.data_signature_verification_failed), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Every product with the SKU becomes pending and not purchased; marking never leaves a product
	 * both pending and purchased.
	 */
	private static void markPending(List<ProductData> products, String sku) {
		if (products == null) return;
		for (int i = 0; i != products.size(); i++) {
			ProductData p = products.get(i);
			if (p.sku.equals(sku)) {
				p.pending = true;
				p.purchased = false;
			}
		}
	}

	/**
	 * Every product with the SKU becomes purchased and not pending; a SKU missing from the list
	 * changes nothing.
	 */
	private static void markPurchased(List<ProductData> products, String sku) {
		if (products == null) return;
		for (int i = 0; i != products.size(); i++) {
			ProductData p = products.get(i);
			if (p.sku.equals(sku)) {
				p.purchased = true;
				p.pending = false;
			}
		}
	}

	/**
	 * context must be set before setTheme and bindViews use it, and views must exist before
	 * checkPlayServices, whose error path writes to emptyView.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		Util.setTheme(context);
		setUpContentView();
		setupActionBar();
		checkPlayServices();
	}

	private void checkPlayServices() {
		int psStatus = getPlayServicesStatus();
		if (psStatus == ConnectionResult.SUCCESS) {
			startBillingConnection();
		} else {
			showPlayServicesError(psStatus);
		}
	}

	/**
	 * -1 is the value getPlayServicesStatus returns when the availability check itself fails.
	 */
	private void showPlayServicesError(int psStatus) {
		if (emptyView != null) {
			if (psStatus == -1) {
				emptyView.setText("Google Play Service is unavailable. Please try again later.");
			} else if (psStatus == ConnectionResult.SERVICE_MISSING) {
				emptyView.setText("Google Play services is missing on this device.");
			} else if (psStatus == ConnectionResult.SERVICE_UPDATING) {
				emptyView.setText("Google Play service is currently being updated. Please try again later.");
			} else if (psStatus == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
				emptyView.setText("The installed version of Google Play services is out of date. Please upgrade Google Play Service.");
			} else if (psStatus == ConnectionResult.SERVICE_DISABLED) {
				emptyView.setText("The installed version of Google Play services has been disabled.");
			} else if (psStatus == ConnectionResult.SERVICE_INVALID) {
				emptyView.setText("Google Play Service is unavailable (invalid).");
			} else {
				emptyView.setText("Google Play Service is unavailable.");
			}
		}
	}

	/**
	 * Returns the ConnectionResult code, or -1 when no GoogleApiAvailability instance is available
	 * or the check throws.
	 */
	private int getPlayServicesStatus() {
		try {
			GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
			if (availability != null) {
				return availability.isGooglePlayServicesAvailable(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * The library refuses to build a client without enablePendingPurchases; a disconnect is not
	 * retried, so products load only if the first setup succeeds.
	 */
	private void startBillingConnection() {
		billingClient = BillingClient.newBuilder(this)
			.setListener(purchasesListener)
			.enablePendingPurchases()
			.build();
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					querySkuDetails();
				}
			}
			@Override
			public void onBillingServiceDisconnected() {}
		});
	}

	private void setupActionBar(){
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayShowHomeEnabled(true);
			ab.setDisplayHomeAsUpEnabled(true);
		}
		
		String title=getString(R.string.store);
		this.setTitle(title);
	}
	
	private void setUpContentView() {
		setContentView(R.layout.activity_upgrade);
		bindViews();
	}

    /**
     * emptyView shows the loading text and is displayed by the ListView while the adapter, backed
     * by products, is empty.
     */
    private void bindViews() {
      emptyView = (TextView) findViewById(R.id.emptyView);
      productListView = (ListView) findViewById(R.id.lvProduct);
      emptyView.setText(context.getString(R.string.loading));
      productListView.setEmptyView(emptyView);
      productAdapter = new ProductListAdapter(context, R.layout.product_list_row);
      productListView.setAdapter(productAdapter);
    }
	
	/**
	 * Clearing first stops a repeated query from duplicating rows; the query is async, so the code
	 * after the call runs before any details arrive and shows the loading text.
	 */
	private void querySkuDetails(){
		products.clear();
		List<String> skuList = buildSkuList();
		try {
			SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
			builder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
			billingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
				@Override
				public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
					for (SkuDetails skuDetails : skuDetailsList) {
						String sku = skuDetails.getSku();
						String price = skuDetails.getPrice();
						String skuType = skuDetails.getType();
						String skuTitle = skuDetails.getTitle();
						// The title is cut at its first "(", so "Remove Ads (App)" becomes "Remove
						// Ads " with the trailing space kept.
						if(skuTitle.contains("("))
							skuTitle=skuTitle.substring(0, skuTitle.indexOf("("));
						String skuDescription = skuDetails.getDescription();
						ProductData itemInfo = new ProductData();
						itemInfo.sku = sku;
						itemInfo.title = skuTitle;
						itemInfo.description = skuDescription;
						itemInfo.price = price;
						itemInfo.type = skuType;
						itemInfo.skuDetails = skuDetails;
						products.add(itemInfo);
					}
					// Owned purchases are marked before the refresh, so purchased rows first
					// appear with their buttons disabled.
					queryPurchasedItems(UpgradeActivity.this, billingClient, products);
					if (productAdapter != null) productAdapter.notifyDataSetChanged();
					if (products.size() == 0 && emptyView != null) {
						emptyView.setText(R.string.no_iab_product);
					}
				}
			});
			if (products.size() == 0 && emptyView != null) {
				emptyView.setText(R.string.loading);
			}
			if (productAdapter != null) productAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Lists both SKUs, all_feature first; the rows appear in the order the store returns them.
	 */
	private ArrayList<String> buildSkuList(){
		ArrayList<String> itemList = new ArrayList<String>(); 
		itemList.add(UpgradeActivity.sku_all_feature);
		itemList.add(UpgradeActivity.sku_remove_ad);

		boolean bChineseLocale = PrefsUtil.bChineseLocale;
		return itemList;
	}

	/**
	 * Reads the client's cached in-app purchases synchronously; if the query does not return OK,
	 * no flag is changed. products may be null, in which case only prefs are updated.
	 */
	public static void queryPurchasedItems(Context context, BillingClient billingClient, List<ProductData> products) {
		if (billingClient == null || context == null) return;
		Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
		if (result != null && result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			Hashtable<String, Boolean> no_buy = prepareSKUHashForScan();
			List<Purchase> purchases = result.getPurchasesList();
			if (purchases != null) {
				iab_purchased_debug = "";
				for (Purchase purchase : purchases) {
					String originalJson = purchase.getOriginalJson();
					int state = purchase.getPurchaseState();
					String signature = purchase.getSignature();
					String purchasedItemId = purchase.getSku();
					// Purchases with no signature, or one that fails verification, are skipped and
					// so stay in no_buy and have their flags cleared.
					if (signature != null && !signature.equals("")) {
						if (Util.verifyPurchase(getPublicKey(), originalJson, signature)) {
							// Example: only remove_ad purchased leaves {all_feature} in no_buy, so
							// remove_ad is set true and all_feature false; a pending purchase also
							// stays in no_buy.
							if (state == Purchase.PurchaseState.PURCHASED) {
								if (no_buy.containsKey(purchasedItemId)) {
									no_buy.remove(purchasedItemId);
								}
								if (products != null) {
									markPurchased(products, purchasedItemId);
								}
								assignPurchasedPref_AFTER_SIGNATURE_VERIFICATION(context, purchasedItemId);
								iab_purchased_debug = iab_purchased_debug + purchasedItemId + "; ";
								ackPurchase(purchase, billingClient, new AcknowledgePurchaseResponseListener() {
									@Override
									public void onAcknowledgePurchaseResponse(BillingResult billingResult) {}
								});
							} else if (state == Purchase.PurchaseState.PENDING) {
								markPending(products, purchasedItemId);
							}
						}
					}
				}
			}
			setNoBuyPref(context, no_buy);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		endBillingConnection();
	}

    /**
     * Called from onDestroy to release the billing service connection; any error is printed and
     * ignored.
     */
    private void endBillingConnection() {
    	try {
    	    if (billingClient != null) {
    	    	billingClient.endConnection();
    	    }
    	} catch (Exception e) {
    	    e.printStackTrace();
    	}
    }
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        
        switch (id) {
        case android.R.id.home:
            finish(); 
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Clears the purchase flag for each SKU key left in the table; a null table changes nothing.
     */
    public static void setNoBuyPref(Context context, Hashtable<String, Boolean> no_buy){
		if(no_buy!=null){
	        Enumeration<String> enumeration_skus = no_buy.keys();
	        while(enumeration_skus.hasMoreElements()) {
	        	String value = (String) enumeration_skus.nextElement();
	        	assignNotPurchasedPref_AFTER_REQUEST(context, value);
	        }
		}
    }

	
	/**
	 * Redraws the rows, picking up purchase or pending marks set while the screen was in the
	 * background.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (productAdapter != null)
			productAdapter.notifyDataSetChanged();
	}

	/**
	 * Backed by the activity's products list, which getCount reads directly, so every change to
	 * that list needs notifyDataSetChanged to show.
	 */
	class ProductListAdapter extends ArrayAdapter<ProductData> {
		Context context;
		int layoutResId;
		
		public ProductListAdapter(Context context, int layoutResourceId) {
			super(context, layoutResourceId, products);
			this.context = context;
			this.layoutResId = layoutResourceId;
		}
		
		@Override
		public int getCount() {
			return null == products ? 0 : products.size();
		}
		
		/**
		 * Rows are recycled, so every field, including the enabled state, is set on each bind to
		 * clear the previous row's state; the pending text replaces the price, and the tag carries
		 * the ProductData to the click handler.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ProductViewHolder holder;
			if(v==null){
				v = View.inflate(getContext(), layoutResId, null);
				holder = new ProductViewHolder(v);
				v.setTag(holder);
			}else{
				holder = (ProductViewHolder) v.getTag();
			}
			ProductData counter = products.get(position);
			holder.nameView.setText(counter.title);
			holder.descriptionView.setText(counter.description);
			holder.buyButton.setText(counter.price);
			holder.buyButton.setTag(counter);
			if(counter.purchased){
				holder.buyButton.setEnabled(false);
			}else{
				holder.buyButton.setEnabled(true);
			}
			if(counter.pending){
				holder.buyButton.setText(getString(R.string.pending_transaction_state));
			}
			holder.buyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ProductData info = (ProductData) v.getTag();
					if (info != null) {
					    launchBillingFlow(info.skuDetails);
					}
				}
			});
			return v;
		}

		/**
		 * The purchase result arrives later in purchasesListener; the returned response code is
		 * ignored, and nothing happens while billingClient is null.
		 */
		private void launchBillingFlow(SkuDetails skuDetails) {
		    try {
		        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
		        if (billingClient != null) {
		            billingClient.launchBillingFlow(UpgradeActivity.this, params).getResponseCode();
		        }
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
		}
	}

	/**
	 * Caches the three row views so recycled rows skip repeated findViewById lookups.
	 */
	static class ProductViewHolder {
		public TextView nameView, descriptionView;
		public Button buyButton;
		
		public ProductViewHolder(View v) {
			nameView = (TextView) v.findViewById(R.id.tvName);
			descriptionView = (TextView) v.findViewById(R.id.tvDescription);
			buyButton = (Button) v.findViewById(R.id.btnBuy);
		}
	}
	
}
