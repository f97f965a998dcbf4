/*
 * Replaces the owned subscription with another plan. When the purchase list arrives, it looks for
 * the purchase whose SKU matches the cached entry at currentSubscription. It then launches a
 * billing flow for the target SKU that passes the old purchase token for replacement. Nothing is
 * launched when the target has no product details or no matching purchase is found.
 */
package app.billing;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

public class PurchaseUpgradeListener implements PurchasesResponseListener {

  public final BillingManager manager;
  public final SkuInfo sku;
  public final Activity activity;
  public Purchase currentPurchase;

  public PurchaseUpgradeListener(BillingManager manager, SkuInfo sku, Activity activity) {
    this.manager = manager;
    this.sku = sku;
    this.activity = activity;
    this.currentPurchase = null;
  }

  @Override
  public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
    if (billingResult.getResponseCode() == 0) {
      SkuInfo currentSku = BillingManager.skuCache.get(BillingManager.currentSubscription);
      if (currentSku != null) {
        for (Purchase purchase : purchases) {
          for (String purchaseId : purchase.getSkus()) {
            if (purchaseId.equals(currentSku.skuId)) {
              // purchase of the current subscription
              currentPurchase = purchase;
              // Leaves only the inner loop; later purchases are still checked, so the last match
              // is kept.
              break;
            }
          }
        }
      }
    } else {
      Log.d(
          PurchaseUpgradeListener.class.getCanonicalName(),
          "Problem getting purchases: " + billingResult.getDebugMessage());
    }

    // Also reached after a failed query, where currentPurchase stays null and the method ends in
    // the log branch.
    SkuDetails sd = sku.skuDetails;

    if (sd == null) {
      return;
    }

    if (currentPurchase != null) {
      String oldSkuPurchaseToken = currentPurchase.getPurchaseToken();
      // The replacement needs the old purchase token, and an empty one throws here.
      if (TextUtils.isEmpty(oldSkuPurchaseToken) && TextUtils.isEmpty(null)) {
        throw new IllegalArgumentException("Old SKU purchase token/id must be provided.");
      }
      BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(sd)
          .setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
              .setOldSkuPurchaseToken(oldSkuPurchaseToken).setReplaceSkusProrationMode(0).build()).build();
      BillingResult responseCode = manager.billingClient.launchBillingFlow(activity, flowParams);
      // Marks the manager busy, so refreshSubscriptions holds off until onPurchasesUpdated reports
      // back.
      if (responseCode.getResponseCode() == 0) {
        manager.purchasing.set(true);
      } else {
        Log.d(PurchaseUpgradeListener.class.getCanonicalName(), "Billing failed: + " + responseCode.getDebugMessage());
      }
    } else {
      Log.d(PurchaseUpgradeListener.class.getCanonicalName(), " subscriptions subscribed to. Upgrade not possible.");
    }
  }
}
