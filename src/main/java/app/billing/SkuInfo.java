package app.billing;

import com.android.billingclient.api.SkuDetails;

import java.util.HashMap;
import java.util.Map;

/**
 * One plan of the store: its SkuDetails (null until the store has answered) and its SKU. Plans
 * are indexed in the order of BillingManager's subscription SKUs followed by the in-app one; the
 * gates read that index (2 and up basic, 4 and up premium, 6 lifetime).
 */
public class SkuInfo {

  public static final Map<String, Integer> indexBySku = new HashMap<>();

  static {
    indexBySku.put("ads_free", 0);
    indexBySku.put("ads_free_year", 1);
    indexBySku.put("basic_membership", 2);
    indexBySku.put("basic_membership_year", 3);
    indexBySku.put("premium_membership", 4);
    indexBySku.put("premium_membership_year", 5);
    indexBySku.put("premium_membership_lifetime", 6);
  }

  public final SkuDetails skuDetails;
  public final String skuId;

  public SkuInfo(SkuDetails details) {
    skuDetails = details;
    skuId = details != null ? details.getSku() : null;
  }
}
