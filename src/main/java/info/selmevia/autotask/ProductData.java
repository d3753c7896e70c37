/*
 * A plain holder for one product, with empty-string defaults so that no text field starts out
 * null.
 */
package info.selmevia.autotask;

import com.android.billingclient.api.SkuDetails;

/**
 * One in-app product row of the store list.
 */
public class ProductData {
	String sku = "";
	String title = "";
	String description = "";
	String price = "";
	String type = "";
	SkuDetails skuDetails;
	boolean purchased = false;
	boolean pending = false;

	public ProductData() {

	}
}
