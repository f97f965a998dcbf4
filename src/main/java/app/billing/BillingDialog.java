package app.billing;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.AppConfig;

import java.lang.ref.WeakReference;

import app.drawing.DrawableCache;

/**
 * The purchase dialog: one row per plan the store offers (free, basic, premium, lifetime), with
 * the plan icon the first run wrote and the store's title and price. Tapping a row starts the
 * store's purchase flow for that plan; a subscriber choosing another subscription goes through
 * PurchaseUpgradeListener, which replaces the current one.
 */
public class BillingDialog extends Dialog implements BillingManager.BillingCallbacks, View.OnClickListener {

  /** Icon file of each plan index (see SkuInfo.indexBySku). */
  public static final String[] PLAN_ICONS = {
      "free_membership.png", "free_membership.png",
      "basic_membership.png", "basic_membership.png",
      "builder_membership.png", "builder_membership.png",
      "premium_membership.png"};

  public final Activity activity;
  public final BillingManager manager;
  public final LinearLayout rows;

  public BillingDialog(Activity activity) {
    super(activity);
    this.activity = activity;
    manager = BillingManager.getInstance(AppConfig.getInstance());

    rows = new LinearLayout(activity);
    rows.setOrientation(LinearLayout.VERTICAL);
    ScrollView scroll = new ScrollView(activity);
    scroll.addView(rows);
    setContentView(scroll);
    refreshRows();
  }

  /** Shows the plans over activity; their prices are refreshed while the dialog is open. */
  public void open(Activity activity) {
    manager.fallbackListener = new WeakReference<BillingManager.BillingCallbacks>(this);
    show();
  }

  public void refreshRows() {
    rows.removeAllViews();
    float density = activity.getResources().getDisplayMetrics().density;
    int pad = (int) (16 * density + 0.5f);
    for (int i = 0; i < BillingManager.skuCache.size; i++) {
      SkuInfo sku = BillingManager.skuCache.get(i);
      if (sku == null || sku.skuDetails == null) {
        continue;
      }
      SkuDetails details = sku.skuDetails;

      LinearLayout row = new LinearLayout(activity);
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.setPadding(pad, pad, pad, pad);
      row.setTag(i);
      row.setOnClickListener(this);
      // The current plan is shown but cannot be bought again.
      row.setEnabled(i != BillingManager.currentSubscription);

      Bitmap icon = i < PLAN_ICONS.length ? DrawableCache.loadCachedBitmap(PLAN_ICONS[i], activity) : null;
      if (icon != null) {
        ImageView iconView = new ImageView(activity);
        iconView.setImageBitmap(icon);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = pad;
        row.addView(iconView, lp);
      }

      TextView text = new TextView(activity);
      text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
      text.setText(details.getTitle() + "\n" + details.getPrice());
      row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

      rows.addView(row);
    }
    // No store answered, so there is no plan to show: the dialog says so and closes on OK.
    if (rows.getChildCount() == 0) {
      TextView text = new TextView(activity);
      text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
      text.setPadding(pad, pad, pad, pad);
      text.setText(R.string.billing_google_play_error);
      rows.addView(text);
      Button ok = new Button(activity);
      ok.setText(android.R.string.ok);
      ok.setOnClickListener(v -> dismiss());
      rows.addView(ok);
    }
  }

  @Override
  public void onClick(View v) {
    SkuInfo sku = BillingManager.skuCache.get((Integer) v.getTag());
    if (sku == null || sku.skuDetails == null || manager.billingClient == null) {
      return;
    }
    if (BillingManager.currentSubscription > -1 && "subs".equals(sku.skuDetails.getType())) {
      manager.billingClient.queryPurchasesAsync("subs", new PurchaseUpgradeListener(manager, sku, activity));
    } else {
      BillingResult result = manager.billingClient.launchBillingFlow(activity,
          BillingFlowParams.newBuilder().setSkuDetails(sku.skuDetails).build());
      if (result.getResponseCode() == 0) {
        manager.purchasing.set(true);
      }
    }
    dismiss();
  }

  @Override
  public void onSkuDetailsChanged() {
    refreshRows();
  }

  @Override
  public void onSubscriptionChanged() {
    refreshRows();
  }
}
