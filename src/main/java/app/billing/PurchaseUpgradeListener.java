package app.billing;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import billingapi.BillingResult;
import billingapi.PurchasesResponseListener;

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
    if (billingResult.responseCode == 0) {
      SkuInfo currentSku = BillingManager.skuCache.get(BillingManager.currentSubscription);
      if (currentSku != null) {
        for (Purchase purchase : purchases) {
          for (String purchaseId : purchase.getSkus()) {
            if (purchaseId.equals(currentSku.skuId)) {
              // purchase of the current subscription
              currentPurchase = purchase;
              break;
            }
          }
        }
      }
    } else {
      Log.d(
          PurchaseUpgradeListener.class.getCanonicalName(),
          "Problem getting purchases: " + billingResult.debugMessage);
    }

    SkuDetails sd = sku.skuDetails;

    if (sd == null) {
      return;
    }

    if (currentPurchase != null) {
      BillingFlowParams.Builder flowParams = new BillingFlowParams.Builder();
      ArrayList<SkuDetails> skuDetailsParamsList = new ArrayList<SkuDetails>();
      skuDetailsParamsList.add(sd);
      flowParams.c = skuDetailsParamsList;
      String oldSkuPurchaseToken = currentPurchase.getPurchaseToken();
      if (TextUtils.isEmpty(oldSkuPurchaseToken) && TextUtils.isEmpty(null)) {
        throw new IllegalArgumentException("Old SKU purchase token/id must be provided.");
      }
      flowParams.a = oldSkuPurchaseToken;
      flowParams.b = 0;
      BillingResult responseCode = manager.billingClient.launchBillingFlow(activity, flowParams.build());
      if (responseCode.responseCode == 0) {
        manager.purchasing.set(true);
      } else {
        Log.d(PurchaseUpgradeListener.class.getCanonicalName(), "Billing failed: + " + responseCode.debugMessage);
      }
    } else {
      Log.d(PurchaseUpgradeListener.class.getCanonicalName(), " subscriptions subscribed to. Upgrade not possible.");
    }
  }
}
