/*
 * Stand-in for the store's billing service, the other end of IInAppBillingService. It answers
 * unpaid: a price for each SKU asked that it lists, no owned items, and no buy intent. Only a
 * test's own call to own() makes an item owned. Methods that nothing calls do nothing.
 */
package com.selronor.smasist.stubs;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds one priced SKU and an owned list that only own() fills; getSkuDetails and getPurchases
 * read these, and getBuyIntent only logs its SKU.
 */
public class StoreBillingService extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;

    private final Map<String, String> prices = new TreeMap<String, String>();
    private final List<String> owned = new ArrayList<String>();
    /** The SKUs that getBuyIntent was asked for, in order. */
    public final List<String> buyRequests = new ArrayList<String>();

    public StoreBillingService() {
        prices.put("premiumupgrade", "$1.99");
    }

    /** Makes the item owned, as a completed purchase would. For tests only. */
    public void own(String sku) {
        owned.add(sku);
    }

    private static String json(String sku, String key, String value) {
        return "{\"productId\":\"" + sku + "\",\"" + key + "\":\"" + value + "\"}";
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (prices.containsKey(sku)) details.add(json(sku, "price", prices.get(sku)));
        }
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", RESULT_OK);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        // Each purchase JSON holds only productId and packageName, with no purchase token, and no
        // INAPP_DATA_SIGNATURE_LIST is set, unlike the store's reply.
        for (String sku : owned) data.add(json(sku, "packageName", packageName));
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", RESULT_OK);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned));
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return b;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        buyRequests.add(sku);
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
        return b;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return 0;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // Reports success but leaves the item in owned, so a consumed item stays owned.
        return 0;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return 0;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus,
                                            String newSku, String type, String developerPayload) {
        return null;
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
                                          String developerPayload, Bundle extraParams) {
        return null;
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type,
                                     String continuationToken, Bundle extraParams) {
        return null;
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return 0;
    }
}
