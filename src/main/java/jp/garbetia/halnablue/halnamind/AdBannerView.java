/*
 * Wraps an AdMob AdView in a FrameLayout that starts hidden and appears only while an ad is shown.
 * showAd builds a fresh AdView, sizes it as an anchored adaptive banner from the screen width in
 * dp, loads a consent-aware request and fades the container in. createAdRequest decides for each
 * request whether to ask for non-personalized ads, based on the consent SDK's location and consent
 * status. reloadLastAd repeats the request on the most recently created AdView, reached through a
 * static weak reference, and destroyAd tears the AdView down and hides the container again.
 */
package jp.garbetia.halnablue.halnamind;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;

/**
 * AdMobの広告ビューを内包するクラスです。
 * ユーザーの属性またはコンセントの結果に応じ、パーソナライズされたものもされないものも表示します。
 */
public class AdBannerView extends FrameLayout {
    /** 最後に生成した広告ビューへのリファレンス */
    static WeakReference<AdView> lastAdView;

    /** テストデバイス */
    private static String[] testDeviceIds
        = new String[] {
                "YOUR_TEST_DEVICE_ID"
        };

    /** 広告ビュー */
    private AdView adView = null;

    /**
     * Read once from R.string.admob_id in the constructor and applied to every AdView that showAd
     * creates.
     */
    private final String adUnitId;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public AdBannerView(Context context) {
        this(context, null);
    }

    /**
     * レイアウトインフレータ用コンストラクタ
     *
     * @param context コンテキスト
     * @param attrs 属性
     */
    public AdBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.adUnitId = getContext().getResources().getString(R.string.admob_id);

        // GONE rather than INVISIBLE, so the banner takes no layout space until showAd makes it
        // visible.
        setVisibility(View.GONE);
    }

    /**
     * 広告リクエスト生成
     *
     * @param context コンテキスト
     * @return 広告リクエスト用オブジェクト
     */
    public static AdRequest createAdRequest(Context context) {
        AdRequest.Builder builder = new AdRequest.Builder();
        // Every id in testDeviceIds is registered as a test device on each request built here.
        for (String deviceId : testDeviceIds) {
            builder.addTestDevice(deviceId);
        }

        ConsentInformation consentInformation
            = ConsentInformation.getInstance(context);

        // eea(european) or unknown(default)
        boolean isEea = consentInformation.isRequestLocationInEeaOrUnknown();

        // unknownあるいはnon_personalizedの場合は非パーソナライズド広告とする。
        boolean isNonPersonalized = false;
        // When the location is known to be outside the EEA, the consent status is never read and
        // the request stays personalized.
        if (isEea) {
            ConsentStatus status = consentInformation.getConsentStatus();
            switch (status) {
            case UNKNOWN: /* fall through */
            case NON_PERSONALIZED:
                isNonPersonalized = true;
                break;
            case PERSONALIZED: /* fall through */
            default:
                break;
            }
        }

        AdRequest adRequest = null;

        if (isNonPersonalized) {
            Bundle extras = new Bundle();
            // The AdMob adapter extra "npa" set to "1" is how the request asks for
            // non-personalized ads; the personalized branch adds no extras.
            extras.putString("npa", "1");
            adRequest = builder.addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
            System.out.println("admob_no_personalized");
        } else {
            adRequest = builder.build();
            System.out.println("admob_personalized");
        }

        return adRequest;
    }

    /**
     * 広告表示処理を開始します。
     */
    private void loadAd() {
        // A new request is built on every load, so a consent change between loads takes effect on
        // the next one.
        AdRequest adRequest = createAdRequest(getContext());

        // The size must be set before loadAd, and adView must already exist, so this is only
        // reached from showAd after the view is created.
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
    }

    /**
     * 最後に生成した広告ビューに対し、
     * 改めて広告リクエストだけを行います。
     */
    public static void reloadLastAd() {
        // Returns quietly when no ad was ever shown, or when the last AdView has been
        // garbage-collected and the weak reference is empty.
        if (lastAdView == null) {
            return;
        }

        AdView adView = lastAdView.get();
        if (adView == null) {
            return;
        }

        // Uses the AdView's own context, which showAd set to the application context.
        AdRequest adRequest = createAdRequest(adView.getContext());
        adView.loadAd(adRequest);
    }

    private AdSize getAdSize() {
      // 表示可能な広告の幅の計算
      Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
          .getDefaultDisplay();

      DisplayMetrics outMetrics = new DisplayMetrics();
      display.getMetrics(outMetrics);

      float widthPixels = outMetrics.widthPixels;
      float density = outMetrics.density;

      // dpに変換
      int adWidth = (int) (widthPixels / density);

      // 実際のサイズを返す
      return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getContext(), adWidth);
    }

    /**
     * 広告表示が終わったら必ず呼び出してください。
     */
    public void destroyAd() {
        if (adView != null) {
            // The AdView is destroyed first and then detached, so no later load can run on a view
            // still in the hierarchy.
            adView.destroy();
            removeView(adView);
        }

        // Stops the fade-in, whose fillAfter would otherwise keep the container's alpha state.
        clearAnimation();

        setVisibility(View.GONE);

        // Clearing the field makes a second destroyAd skip the AdView steps.
        adView = null;
    }

    /**
     * 広告表示を開始します。
     */
    public void showAd() {
        // The AdView is created on the application context rather than on the view's own context.
        Context context = getContext().getApplicationContext();

        // Clears any child left from an earlier showAd before the new AdView is added.
        removeAllViews();

        adView = new AdView(context);
        adView.setAdUnitId(this.adUnitId);
        addView(adView);

        loadAd();
        // Recorded after loadAd so that reloadLastAd targets this newest view.
        lastAdView = new WeakReference<AdView>(adView);

        setVisibility(View.VISIBLE);

        // Fades from transparent to opaque over 5000 ms; fillAfter keeps the final opaque state
        // once the animation ends.
        AlphaAnimation animation = new AlphaAnimation(0, 1);
        animation.setDuration(5000);
        animation.setFillAfter(true);

        startAnimation(animation);
    }
}
