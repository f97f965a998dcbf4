/*
 * Keeps the app's subscription level in step with Google Play Billing. The constructor restores
 * the last level and state from shared preferences and connects. onBillingSetupFinished then
 * requests product details and both purchase lists, whose results come back through
 * onSkuDetailsResponse and handlePurchases. Details land in the static skuCache at the index
 * SkuInfo.indexBySku gives each SKU, and purchases set the static currentSubscription and
 * subscriptionState, which are saved back to preferences. Weakly held callbacks are told about
 * either change, and failed or lost connections are retried on the main thread with a growing
 * delay.
 */
package app.billing;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import text.buffer.GrowableList;

public class BillingManager implements PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener {

  /**
   * Both references to these callbacks are weak, so their owner must keep them alive to keep
   * receiving calls.
   */
  public interface BillingCallbacks {
    void onSkuDetailsChanged();

    void onSubscriptionChanged();
  }

  // Stored subscription value for which billing is not set up
  public static final int DELAYED_NO = 6;
  /**
   * A value of -1 marks the start of a query round, in which handlePurchases first clears the
   * stored level.
   */
  public static int previousSubscription = -1;
  public static boolean offerEnabled = true;
  /**
   * Index of the owned plan from SkuInfo.indexBySku, or -1 for none; persisted under SUBSCRIPTION.
   */
  public static int currentSubscription = -1;
  /**
   * Set to 0 on reset, 2 while the matched purchase is pending, 1 once purchased and 3 once
   * acknowledged.
   */
  public static int subscriptionState;
  public static volatile BillingManager instance;
  public SharedPreferences prefs;
  public final List<String> subsSkus;
  public final List<String> inAppSkus;
  /**
   * Doubled by scheduleRetry up to 15 minutes and reset to one second once setup succeeds.
   */
  public long retryDelayMs = 1000;
  public final static Handler mainHandler = new Handler(Looper.getMainLooper());
  public WeakReference<BillingCallbacks> activeListener;
  public WeakReference<BillingCallbacks> fallbackListener;
  public static GrowableList<SkuInfo> skuCache = new GrowableList<>(8);
  public BillingClient billingClient;
  /**
   * Set when a billing flow launches and cleared by onPurchasesUpdated on every path except a
   * handled purchase list; refreshSubscriptions does not query while it is set.
   */
  public AtomicBoolean purchasing = new AtomicBoolean();
  public static SkuInfo defaultSku;

  public BillingManager(Application application) {
    defaultSku = new SkuInfo(null);
    subsSkus = new ArrayList<>();
    subsSkus.add("ads_free");
    subsSkus.add("ads_free_year");
    subsSkus.add("basic_membership");
    subsSkus.add("basic_membership_year");
    subsSkus.add("premium_membership");
    subsSkus.add("premium_membership_year");

    inAppSkus = new ArrayList<>();
    inAppSkus.add("premium_membership_lifetime");

    previousSubscription = -1;
    prefs = PreferenceManager.getDefaultSharedPreferences(application);
    currentSubscription = prefs.getInt("SUBSCRIPTION", -1);
    subscriptionState = prefs.getInt("SUBSCRIPTION_STATE", 0);
    offerEnabled = prefs.getBoolean("SUBS_OFFER", true);
    prefs.getBoolean("SUBS_FREE_P", true);

    // For the stored DELAYED_NO value no billing client is built; refreshSubscriptions returns
    // early on the same value.
    if (currentSubscription == DELAYED_NO) {
      return;
    }

    if (currentSubscription > -1) {
      SkuInfo placeholder = new SkuInfo(null);
      // only stored when the index is inside the current size
      if (currentSubscription < skuCache.size) {
        skuCache.elements[currentSubscription] = placeholder;
      }
    }

    billingClient = BillingClient.newBuilder(application).setListener(this).enablePendingPurchases().build();
    billingClient.startConnection(this);
    purchasing.set(false);
  }

  /**
   * For each SKU found in SkuInfo.indexBySku, a pending purchase selects that plan at once, while
   * a completed one selects it only if its JSON verifies against the public key, and is then
   * acknowledged if needed. Unknown SKUs are ignored, callbacks fire only when some SKU was known,
   * and the result is saved even for a null list.
   */
  public void handlePurchases(List<Purchase> purchases) {
    Log.d("Billing".getClass().getCanonicalName(), "<<<< handlePurchases >>>> " + (purchases == null));
    Log.d("Billing".getClass().getCanonicalName(), " purchases " + purchases);
    Purchase currentPurchase = null;
    if (purchases != null) {
      // reset the stored subscription before applying the purchases
      if (previousSubscription == -1) {
        currentSubscription = -1;
        subscriptionState = 0;
      }

      for (Purchase purchase : purchases) {
        for (String purchaseId : purchase.getSkus()) {
          final Integer purchaseIndex = SkuInfo.indexBySku.get(purchaseId);
          Log.d("Billing".getClass().getCanonicalName(), "<<<< purchase id >>>> " + purchaseIndex);
          if (purchaseIndex != null) {
            // Each known SKU overwrites the state, so with several known purchases the last one
            // checked decides it.
            subscriptionState = purchase.getPurchaseState() != Purchase.PurchaseState.PENDING ? 1 : 2;
            if (subscriptionState != 1) {
              currentSubscription = purchaseIndex;
            }
            if (subscriptionState == 1) {
              String signedData = purchase.getOriginalJson();
              String signature = purchase.getSignature();
              boolean purchaseVerificationResult;
              // A missing JSON, key or signature, or an IOException from the check, counts as
              // failed verification and leaves currentSubscription unchanged for this purchase.
              if (!TextUtils.isEmpty(signedData)) {
                String base64Key = SignatureVerifier.base64PublicKey;
                if (!TextUtils.isEmpty(base64Key) && !TextUtils.isEmpty(signature)) {
                  try {
                    purchaseVerificationResult = SignatureVerifier.verify(
                        SignatureVerifier.generatePublicKey(base64Key), signedData, signature);
                  } catch (IOException e) {
                    purchaseVerificationResult = false;
                  }
                } else {
                  purchaseVerificationResult = false;
                }
              } else {
                purchaseVerificationResult = false;
              }
              if (purchaseVerificationResult) {
                currentSubscription = purchaseIndex;

                if (!purchase.isAcknowledged()) {
                  final Purchase item = purchase;
                  BillingClient client = billingClient;
                  String purchaseToken = purchase.getPurchaseToken();
                  // The exception ends processing before anything is saved.
                  if (purchaseToken == null) {
                    throw new IllegalArgumentException("Purchase token must be set");
                  }
                  AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
                  // The state 3 set here is not saved by this callback; a later handlePurchases
                  // run sees the purchase as acknowledged and stores 3 itself.
                  final AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                      Log.d(getClass().getCanonicalName(), "billingResult.getResponseCode()" + billingResult.getResponseCode());
                      if (billingResult.getResponseCode() == 0) {
                        Log.d(getClass().getCanonicalName(), "acknowledgePurchase successful. Delivering entitlement." + item);
                        subscriptionState = 3;
                      } else {
                        Log.d(getClass().getCanonicalName(), "Error while consuming: " + billingResult.getDebugMessage());
                      }
                    }
                  };

                  client.acknowledgePurchase(params, listener);
                } else {
                  // already acknowledged
                  subscriptionState = 3;
                }
              }
            }

            currentPurchase = purchase;
          }
        }
      }
    }
    if (currentPurchase != null) {
      Log.d(BillingManager.class.getCanonicalName(), "<<<< currentPurchase >>>> " + currentPurchase);
      Log.d(BillingManager.class.getCanonicalName(), "<<<< subscriptionState >>>> " + subscriptionState);
      if (activeListener != null) {
        BillingCallbacks cb = activeListener.get();
        if (cb != null) {
          cb.onSubscriptionChanged();
        }
      }
      if (fallbackListener != null) {
        BillingCallbacks cb = fallbackListener.get();
        if (cb != null) {
          cb.onSubscriptionChanged();
        }
      }
    }
    // Example: after queryAllSkus the in-app response finds the lifetime plan and stores its index
    // here; the subscription response then skips the reset, so the lifetime plan remains unless a
    // subscription purchase replaces it.
    previousSubscription = currentSubscription;
    SharedPreferences.Editor edit = prefs.edit();
    edit.putInt("SUBSCRIPTION", currentSubscription);
    edit.putInt("SUBSCRIPTION_STATE", subscriptionState);
    edit.apply();
  }

  @Override
  public void onBillingSetupFinished(BillingResult billingResult) {
    // On success the cache is emptied and the delay reset before both product types are requested
    // and both purchase lists queried; any other code schedules a retry.
    if (billingResult.getResponseCode() == 0) {
      retryDelayMs = 1000;
      skuCache.size = 0;
      previousSubscription = -1;
      if (inAppSkus != null && !inAppSkus.isEmpty()) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setType("inapp").setSkusList(new ArrayList<>(inAppSkus)).build();
        billingClient.querySkuDetailsAsync(params, this);
      }
      if (subsSkus != null && !subsSkus.isEmpty()) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setType("subs").setSkusList(new ArrayList<>(subsSkus)).build();
        billingClient.querySkuDetailsAsync(params, this);
      }
      queryAllSkus();
    } else {
      scheduleRetry();
    }
  }

  @Override
  public void onBillingServiceDisconnected() {
    scheduleRetry();
  }

  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    // Codes 1, 7 and 5 (user cancel, already owned, developer error) are only logged before the
    // purchasing flag is cleared.
    switch (billingResult.getResponseCode()) {
      case 0: {
        if (purchases != null) {
          // Makes handlePurchases clear the old level before applying this list.
          previousSubscription = -1;
          handlePurchases(purchases);
          return;
        }
        break;
      }
      case 1:
        Log.i("Billing", "onPurchasesUpdated: User canceled the purchase");
        break;
      case 7:
        Log.i("Billing", "onPurchasesUpdated: The user already owns this item");
        break;
      case 5:
        Log.d(BillingManager.class.getCanonicalName(),
            "onPurchasesUpdated: Developer error means that Google Play "
                + "does not recognize the configuration. If you are just getting started, "
                + "make sure you have configured the application correctly in the "
                + "Google Play Console. The SKU product ID must match and the APK you "
                + "are using must be signed with release keys."
        );
        break;
    }

    purchasing.set(false);
  }

  @Override
  public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
    switch (billingResult.getResponseCode()) {
      case 0: {
        // Only a successful, non-empty list updates the cache and notifies callbacks; the two
        // detail queries from setup arrive separately, so callbacks can fire twice.
        if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
          for (SkuDetails skuDetails : skuDetailsList) {
            final Integer skuIndex = SkuInfo.indexBySku.get(skuDetails.getSku());
            if (skuIndex != null) {
              SkuInfo skuInfo = new SkuInfo(skuDetails);
              // grow the cache so that the index fits
              int newSize = skuIndex + 1;
              // Example: index 5 with size 3 raises size to 6, and a later index 2 leaves it at 6;
              // ensureCapacity is called before element 5 is written.
              if (newSize > skuCache.size) {
                skuCache.size = newSize;
              }
              skuCache.ensureCapacity(newSize);
              skuCache.elements[skuIndex] = skuInfo;
              skuDetails.getSku();
            } else {
              Log.d(BillingManager.class.getCanonicalName(), "Unknown sku: " + skuDetails.getSku());
            }
          }
          if (activeListener != null) {
            BillingCallbacks cb = this.activeListener.get();
            if (cb != null) {
              cb.onSkuDetailsChanged();
            }
          }
          if (fallbackListener != null) {
            BillingCallbacks cb = this.fallbackListener.get();
            if (cb != null) {
              cb.onSkuDetailsChanged();
            }
          }
        }
      }
    }

    if (billingResult.getResponseCode() == 0) {
      SystemClock.elapsedRealtime();
    }
  }

  public static BillingManager getInstance(Application application) {
    if (instance == null) {
      synchronized (BillingManager.class) {
        BillingManager tmp = new BillingManager(application);
        instance = tmp;
      }
    }

    return instance;
  }

  /**
   * The DELAYED_NO check comes first because billingClient is never built for that value.
   */
  public void refreshSubscriptions() {
    if (currentSubscription == DELAYED_NO) {
      return;
    }

    boolean isPurchasing = purchasing.get();
    if (billingClient.isReady() && !isPurchasing) {
      previousSubscription = -1;
      queryAllSkus();
    }
  }

  /**
   * The in-app list goes to listener index 0 and the subscription list to index 1, and both end in
   * handlePurchases.
   */
  public void queryAllSkus() {
    previousSubscription = -1;
    billingClient.queryPurchasesAsync("inapp", new SubscriptionQueryListener(this, 0));
    billingClient.queryPurchasesAsync("subs", new SubscriptionQueryListener(this, 1));
  }

  /** Offers the plans that lift a gate. */
  public void showUpgradeDialog(Activity activity) {
    new BillingDialog(activity).open(activity);
  }

  /**
   * The reconnect uses the current delay, which then doubles up to 900000 ms: 1 s, 2 s, 4 s and so
   * on until it holds at 15 minutes.
   */
  public final void scheduleRetry() {
    mainHandler.postDelayed(
        () -> billingClient.startConnection(this),
        retryDelayMs);
    retryDelayMs = Math.min(retryDelayMs * 2, 1000 * 15 * 60);
  }
}
