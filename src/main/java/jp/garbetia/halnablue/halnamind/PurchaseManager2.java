/*
 * Routes in-app purchase work to Google Play billing or the Amazon in-app purchasing service,
 * depending on which store installed the app as reported by getInstallerType: 0 for none or other,
 * 1 for Google Play, 2 for Amazon. For Google, initialize and startPurchase each build a
 * PurchaseManager for the product id in resources and turn its listener events into
 * PurchaseCallback calls on the activity. For Amazon they create an AmazonObserver, wrap it in an
 * AmazonPurchasingListener and register that with PurchasingService, which then delivers results
 * to it. The Google branches of onActivityResult, onResume and dispose use billingHelper, so
 * initialize or startPurchase must run first when the type is 1.
 */
package jp.garbetia.halnablue.halnamind;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.amazon.device.iap.PurchasingService;

import java.util.HashSet;
import java.util.Set;

import jp.garbetia.halnablue.halnamind.amazon.AmazonObserver;
import jp.garbetia.halnablue.halnamind.amazon.AmazonPurchasingListener;
import jp.garbetia.halnablue.halnamind.amazon.ProductSku;

public class PurchaseManager2 {
    public interface PurchaseCallback {
        /**
         * 購入の状態を受け取ります。
         * @param isPremium 購入している場合に真
         */
        void onPurchaseChanged(boolean isPremium);

        /**
         * 購入サービスに接続しました。
         */
        void onConnected();

        /**
         * 購入サービスに接続できませんでした。
         */
        void onDisconnected();
    }

    /**
     * The constructor casts to MainActivity, so any other Activity makes construction throw
     * ClassCastException.
     */
    private final MainActivity activity;
    private final int installerType;
    private final PurchaseCallback callback;

    /** Google Play課金用オブジェクト。 */
    private PurchaseManager billingHelper;

    /** Amazon課金用オブザーバ。 */
    private AmazonObserver amazonObserver;

    /**
     * コンストラクタ
     *
     * @param activity アクティビティ
     */
    public PurchaseManager2(Activity activity) {
        this.activity = (MainActivity) activity;
        this.installerType = getInstallerType(this.activity);
        // Null when the activity does not implement PurchaseCallback; every callback call below
        // checks for null first.
        this.callback = activity instanceof PurchaseCallback
            ? (PurchaseCallback) activity : null;
    }

    /**
     * インストーラ種別を取得します。
     *
     * @param context コンテキスト
     * @return インストーラ種別
     */
    public static int getInstallerType(Context context) {
        String installerPackageName = context.getPackageManager()
                .getInstallerPackageName(context.getPackageName());

        // Amazon is matched by prefix, so any installer package starting with com.amazon counts,
        // while Google Play needs the exact package name.
        if (installerPackageName == null) {
            // adb等提供元無し
            return 0;
        } else if (installerPackageName.startsWith("com.amazon")) {
            // Amazon Appstore
            return 2;
        } else if ("com.android.vending".equals(installerPackageName)) {
            // Google Play Store
            return 1;
        } else {
            // その他
            return 0;
        }
    }

    /**
     * 購入処理を開始します。
     */
    public void startPurchase() {
        // Installer type 0 falls through both checks, so startPurchase does nothing for it.
        if (this.installerType != 1 /*google*/) {
            if (this.installerType == 2 /*amazon*/) {
                // observer
                amazonObserver = new AmazonObserver(activity);

                // listener
                AmazonPurchasingListener amazonPurchaseListener = new AmazonPurchasingListener(
                        amazonObserver);

                // listener登録
                PurchasingService.registerListener(
                        activity.getApplicationContext(),
                        amazonPurchaseListener);

                // 購入処理
                PurchasingService.purchase(ProductSku.PREMIUM.getSku());
            }
        } else {
            String productId = activity.getResources().getString(
                    R.string.purchase_google_productid);

            // Unlike initialize, this listener starts the purchase flow as soon as the item is
            // found not purchased, and ignores an item already owned.
            billingHelper = new PurchaseManager(activity, productId,
                    new PurchaseManager.PurchaseListener() {
                        @Override
                        public void onPurchaseSucceeded() {
                            if (callback != null) {
                                callback.onConnected();
                            }
                        }

                        @Override
                        public void onPurchaseFailed() {
                            if (callback != null) {
                                callback.onDisconnected();
                            }
                        }

                        @Override
                        public void onNotPurchased() {
                            billingHelper.purchase();
                        }

                        @Override
                        public void onAlreadyPurchased() {
                            // ignored
                        }
                    });
        }
    }

    /**
     * アクティビティからの結果を受け取ります。
     *
     * @param requestCode 要求コード
     * @param resultCode 結果コード
     * @param data 結果データ
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (this.installerType == 1 /* google */) {
            // Passes the billing flow's result through to the Google helper; other installer types
            // ignore it.
            billingHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * アクティビティ状態通知
     */
    public void onPause() {
        /* ignored */
    }

    /**
     * アクティビティ状態通知
     */
    public void onResume() {
        if (this.installerType == 1 /* google */) {
            billingHelper.dispose();
        }
    }

    /**
     * 購入処理の初期化
     */
    public void initialize() {
        if (this.installerType != 1 /*google*/) {
            if (this.installerType == 2 /*amazon*/) {
                // Registers the listener only; restorePurchases and loadProductData issue the
                // actual Amazon queries.
                amazonObserver = new AmazonObserver(activity);
                AmazonPurchasingListener amazonPurchaseListener
                    = new AmazonPurchasingListener(amazonObserver);
                PurchasingService.registerListener(
                        activity.getApplicationContext(),
                        amazonPurchaseListener);
            } else {
                // Installs from neither store report not premium straight to MainActivity, without
                // going through the callback field.
                activity.onPurchaseChanged(false);
            }
        } else {
            String productId = activity.getResources().getString(
                    R.string.purchase_google_productid);

            billingHelper = new PurchaseManager(activity, productId,
                    new PurchaseManager.PurchaseListener() {
                        @Override
                        public void onPurchaseSucceeded() {
                            if (callback != null) {
                                callback.onConnected();
                            }
                        }

                        @Override
                        public void onPurchaseFailed() {
                            if (callback != null) {
                                callback.onDisconnected();
                            }
                        }

                        @Override
                        public void onNotPurchased() {
                            // Not purchased and already purchased map to onPurchaseChanged(false)
                            // and onPurchaseChanged(true).
                            if (callback != null) {
                                callback.onPurchaseChanged(false);
                            }
                        }

                        @Override
                        public void onAlreadyPurchased() {
                            if (callback != null) {
                                callback.onPurchaseChanged(true);
                            }
                        }
                    });
        }
    }

    /**
     * 終了処理
     */
    public void dispose() {
        if (this.installerType == 1 /* google */) {
            billingHelper.dispose();
        }
    }

    /**
     * 購入済みアイテムの再獲得を行います。
     */
    public void restorePurchases() {
        if (this.installerType != 1 /*google*/) {
            if (this.installerType == 2 /*amazon*/) {
                // Requests user data and then purchase updates with reset true, which asks Amazon
                // for the full purchase history rather than only changes since the last call.
                PurchasingService.getUserData();
                PurchasingService.getPurchaseUpdates(true);
            }
        }
    }

    public void loadProductData() {
        if (this.installerType != 1 /*google*/) {
            if (this.installerType == 2 /*amazon*/) {
                final Set<String> productSkus
                    = new HashSet<String>();

                // Collects the SKU of every ProductSku constant into one product data request.
                for (final ProductSku sku : ProductSku.values()) {
                    productSkus.add(sku.getSku());
                }
                PurchasingService.getProductData(productSkus);
            }
        }
    }
}
