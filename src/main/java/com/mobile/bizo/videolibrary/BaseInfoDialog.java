/*
 * Offers and buys the full version. onStart connects a billing client, and onBillingSetupFinished
 * queries the subscription details. The answer is posted to the UI thread, which sets
 * productDetails and valueText and calls onResume to refresh subclass views. The CTA runs
 * purchase, and onPurchasesUpdated records the purchase, acknowledges it, notifies the owner
 * activity and closes. onStop ends the connection and nulls the client, so later callbacks do
 * nothing or refuse to buy; only valueText survives recreation.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.mobile.bizo.common.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The upgrade dialog (BaseActivity.upgradeDialog): offers the full version and buys it through the
 * store's billing client. Its state is a Bundle: saveInstanceState() gives it, the constructor takes
 * it back.
 */
public abstract class BaseInfoDialog extends Dialog implements PurchasesUpdatedListener, BillingClientStateListener {
    protected static final String TAG = "BaseInfoDialog";
    protected static final String VALUE_TEXT_KEY = "valueText";

    protected final String[] productIds;
    protected final boolean fromStartup;
    protected final String productName;
    /** The offer's price as the store formats it; null until the store answered. */
    protected String valueText;
    protected BillingClient billingClient;
    protected ProductDetails productDetails;
    /**
     * Boxed so that null means no layout has been seen yet; the first pass only records the shape.
     */
    protected Boolean narrowLayout;

    public BaseInfoDialog(Context context, String[] productIds, boolean fromStartup, String productName, Bundle state) {
        super(context);
        this.productIds = productIds;
        this.fromStartup = fromStartup;
        this.productName = productName;
        if (state != null) {
            // A restored price can show at once, but productDetails is not saved, so purchase
            // refuses until the store answers again.
            valueText = state.getString(VALUE_TEXT_KEY);
        }
    }

    public abstract int getLayoutResId();

    public Bundle saveInstanceState() {
        Bundle state = new Bundle();
        state.putString(VALUE_TEXT_KEY, valueText);
        return state;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = getLayoutInflater().inflate(getLayoutResId(), null);
        setContentView(root);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Narrow means taller than wide. Example: 1080×1920 is narrow, and a relayout to
                // 1920×1080 calls onLayoutChanged(true, false).
                boolean narrow = right - left < bottom - top;
                Boolean wasNarrow = narrowLayout;
                narrowLayout = narrow;
                // Repeated layouts of the same shape do nothing; only a flip reaches the hook.
                if (wasNarrow != null && wasNarrow != narrow) {
                    onLayoutChanged(wasNarrow, narrow);
                }
            }
        });
        onViewCreated(root, savedInstanceState);
    }

    public void onViewCreated(View root, Bundle savedInstanceState) {
        // The layout from getLayoutResId must contain expiry_cta_label, or findViewById returns
        // null and this call throws.
        root.findViewById(R.id.expiry_cta_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchase();
            }
        });
    }

    protected void onLayoutChanged(boolean wasNarrow, boolean isNarrow) {
    }

    /**
     * Called when the dialog shows and when its activity resumes.
     */
    public void onResume() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Also called here, so subclasses refresh both when the dialog first shows and through
        // BaseActivity.onResume.
        onResume();
        // One client per start: onStop nulls it, so the next start connects anew.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(getContext()).setListener(this)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
            billingClient.startConnection(this);
        }
    }

    @Override
    protected void onStop() {
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
        super.onStop();
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        // A null client here means onStop ran before setup answered.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || billingClient == null) {
            Log.w(TAG, "Billing setup failed: " + result.getDebugMessage());
            return;
        }
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String productId : productIds) {
            // Every id is queried as a subscription.
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId)
                    .setProductType(BillingClient.ProductType.SUBS).build());
        }
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult result, final List<ProductDetails> details) {
                        // Only the first product is used, and only if it has subscription offers,
                        // which getOffer relies on.
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && !details.isEmpty()
                                && details.get(0).getSubscriptionOfferDetails() != null) {
                            // Fields and views are touched only on the UI thread, through a post
                            // to the dialog's view.
                            getWindow().getDecorView().post(new Runnable() {
                                @Override
                                public void run() {
                                    productDetails = details.get(0);
                                    List<ProductDetails.PricingPhase> phases = getOffer().getPricingPhases().getPricingPhaseList();
                                    // The last pricing phase is the recurring one. Example: a free
                                    // trial phase followed by a monthly paid phase shows the paid
                                    // phase's formatted price.
                                    valueText = phases.get(phases.size() - 1).getFormattedPrice();
                                    onResume();
                                }
                            });
                        }
                    }
                });
    }

    @Override
    public void onBillingServiceDisconnected() {
    }

    protected ProductDetails.SubscriptionOfferDetails getOffer() {
        // The first offer, whose token purchase uses, so the price shown comes from the offer
        // bought.
        return productDetails.getSubscriptionOfferDetails().get(0);
    }

    /**
     * Starts the store's purchase flow; without the store's offer the purchase is refused.
     */
    protected void purchase() {
        ((VideoLibraryApp) getContext().getApplicationContext()).sendEvent(fromStartup ? "purchase_clicked_startup" : "purchase_clicked");
        Activity activity = getOwnerActivity();
        // Example: tapping before the details query answers, or after onStop, shows the
        // unavailable toast.
        if (productDetails == null || billingClient == null || activity == null) {
            Toast.makeText(getContext(), getContext().getString(R.string.purchase_unavailable, productName), Toast.LENGTH_LONG).show();
            return;
        }
        BillingFlowParams params = BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails)
                        .setOfferToken(getOffer().getOfferToken()).build())).build();
        billingClient.launchBillingFlow(activity, params);
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Cancellations and errors end here, as does a null purchase list.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            // Pending purchases are skipped and unlock nothing here.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // Recorded locally before acknowledgment; the acknowledgment's result is ignored.
                PremiumState.setPurchased(getContext());
                if (!purchase.isAcknowledged() && billingClient != null) {
                    billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                            new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(BillingResult result) {
                                }
                            });
                }
                Activity activity = getOwnerActivity();
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).onPurchaseStateChanged(false, false);
                }
                // The first PURCHASED entry ends processing. This dismissal goes through the
                // listener BaseActivity set, which clears upgradeDialog and calls
                // onUpgradeDialogDismissed.
                dismiss();
                return;
            }
        }
    }
}
