/*
 * Forwards one purchase query result to the owning BillingManager: on success the list goes to
 * handlePurchases, otherwise the debug message is logged. queryAllSkus creates it with index 0 for
 * in-app items and 1 for subscriptions, and both values take identical paths here.
 */
package app.billing;

import android.util.Log;

import java.util.List;
import java.util.Objects;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesResponseListener;

public final class SubscriptionQueryListener implements PurchasesResponseListener {

  public final BillingManager owner;

  public SubscriptionQueryListener(BillingManager owner, int i) {
    this.index = i;
    this.owner = owner;
  }

  public final int index;

  @Override
  public final void onQueryPurchasesResponse(BillingResult billingResult, List purchases) {
    switch (index) {
      default:
        BillingManager billingManager = owner;
        // A missing owner throws NullPointerException here rather than inside handlePurchases.
        Objects.requireNonNull(billingManager);
        if (billingResult.getResponseCode() == 0) {
          billingManager.handlePurchases(purchases);
        } else {
          Log.d(
              BillingManager.class.getCanonicalName(),
              "Problem getting subscriptions: " + billingResult.getDebugMessage());
        }
        return;

      case 0:
        BillingManager billingManager2 = owner;
        Objects.requireNonNull(billingManager2);
        if (billingResult.getResponseCode() == 0) {
          billingManager2.handlePurchases(purchases);
        } else {
          Log.d(
              BillingManager.class.getCanonicalName(),
              "Problem getting subscriptions: " + billingResult.getDebugMessage());
        }
        return;
    }
  }
}
