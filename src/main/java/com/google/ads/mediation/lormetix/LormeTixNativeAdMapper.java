/*
 * Adapts a loaded LormeTix native ad to the GMA NativeAdMapper. The constructor copies headline,
 * body, call to action, icon, media view, video flag and AdChoices into the mapper. trackViews()
 * then makes sure a LormeTix NativeAdView sits inside the GMA view, binding the asset views to it
 * and registering the clickable views with LormeTix. It records the wrapper, its parent and
 * whether this class inserted it. untrackView() uses that state to move children back and remove
 * an inserted wrapper, so it must follow trackViews() to undo its changes.
 */
package com.google.ads.mediation.lormetix;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.lormetix.adn.ads.nativead.Image;
import com.lormetix.adn.ads.nativead.MediaView;
import com.lormetix.adn.ads.nativead.NativeAd;
import com.lormetix.adn.ads.nativead.NativeAdView;
import com.google.android.gms.ads.mediation.NativeAdMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * LormeTix 原生广告的映射器。
 *
 * <p>实现 {@link NativeAdMapper}。在 {@link #trackViews(View, Map, Map)} 中，若 GMA 提供的视图里没有
 * LormeTix 的 NativeAdView，则新建一个，将原有子视图移入其中，再将其添加回 GMA 视图。</p>
 */
public class LormeTixNativeAdMapper extends NativeAdMapper {
    
    /** LormeTix 原生广告实例。 */
    private final NativeAd nativeAd;
    
    /** 图片缩放比例。 */
    public static final double IMAGE_SCALE = 1.0;
    
    /** LormeTix 原生广告视图容器。 */
    private NativeAdView nativeAdView;
    
    /** GMA 提供的广告视图。 */
    private ViewGroup parentGroup;
    
    /** 是否由本类新建并添加了 NativeAdView。 */
    private boolean adViewAdded = false;

    /** 原生广告内容的视图。 */
    private MediaView mediaView;

    /**
     * 构造函数。
     *
     * @param context Context，用于构建 MediaView 和 FrameLayout。
     * @param nativeAd LormeTix 原生广告实例。
     */
    public LormeTixNativeAdMapper(@NonNull Context context, @NonNull NativeAd nativeAd) {
        this.nativeAd = nativeAd;

        setHeadline(nativeAd.getHeadline());
        setBody(nativeAd.getBody());
        setCallToAction(nativeAd.getCallToAction());

        Image icon = nativeAd.getIcon();
        // The icon is set only when a URL exists, because LormeTixNativeMappedImage requires a
        // non-null URL.
        if (icon != null && icon.getUrl() != null) {
            setIcon(new LormeTixNativeMappedImage(icon.getUrl(), IMAGE_SCALE));
        }

        // The image list is set to an empty list because the main content is shown through the
        // media view instead.
        setImages(new ArrayList<>());
        // The MediaView is created once here and kept in a field, so that trackViews() can attach
        // the same instance to the NativeAdView.
        mediaView = new MediaView(context);
        setMediaView(mediaView);
        // This checks for null first, so an ad without media content is marked as having no video
        // instead of throwing.
        setHasVideoContent(
                nativeAd.getMediaContent() != null && nativeAd.getMediaContent().hasVideoContent());

        // The AdChoices view is wrapped in a FrameLayout and set only when LormeTix supplies one.
        if (nativeAd.getAdChoicesView() != null) {
            FrameLayout adChoicesFrameLayout = new FrameLayout(context);
            adChoicesFrameLayout.addView(nativeAd.getAdChoicesView());
            setAdChoicesContent(adChoicesFrameLayout);
        }

        // 点击和曝光由 LormeTix SDK 处理。
        setOverrideClickHandling(true);
        setOverrideImpressionRecording(true);
    }

    /**
     * 返回 LormeTix 原生广告实例。
     */
    @NonNull
    public NativeAd getNativeAd() {
        return nativeAd;
    }

    /**
     * 将原生广告视图追踪到给定视图中，以接收展示和点击回调。
     *
     * @param view 原生广告内容视图。
     * @param clickableAssetViews 可点击的视图，键为视图标识。
     * @param nonClickableAssetViews 不可点击的视图，键为视图标识。
     */
    @Override
    public void trackViews(@NonNull View view, @NonNull Map<String, View> clickableAssetViews,
            @NonNull Map<String, View> nonClickableAssetViews) {
        // Clickable and non-clickable views are merged into one map so that assets can be looked
        // up by ID whatever their clickability; if a key appears in both, the non-clickable entry
        // wins.
        Map<String, View> mappedAssetViews = new HashMap<>(clickableAssetViews);
        mappedAssetViews.putAll(nonClickableAssetViews);

        // The GMA view must be a ViewGroup, otherwise this cast throws a ClassCastException.
        ViewGroup gmaParentView = (ViewGroup) view;

        // 查找已存在的 NativeAdView 子视图。
        NativeAdView adapterNativeAdView = null;
        // Only direct children are searched, and the first NativeAdView found is used.
        for (int i = 0; i < gmaParentView.getChildCount(); ++i) {
            View child = gmaParentView.getChildAt(i);
            if (child instanceof NativeAdView) {
                adapterNativeAdView = (NativeAdView) child;
                break;
            }
        }

        // 未找到时新建 NativeAdView，并将原有子视图移入其中。
        if (adapterNativeAdView == null) {
            adapterNativeAdView = new NativeAdView(gmaParentView.getContext());
            // This flag tells untrackView() that the wrapper was inserted here and must be taken
            // out again.
            adViewAdded = true;

            // The children are copied into a list first, because removing them while iterating by
            // index would skip every other child.
            List<View> views = new ArrayList<>();
            for (int i = 0; i < gmaParentView.getChildCount(); i++) {
                views.add(gmaParentView.getChildAt(i));
            }

            for (View childToMove : views) {
                gmaParentView.removeView(childToMove);
                // A child is added to the wrapper only when removal actually detached it, because
                // adding a view that still has a parent throws.
                if (childToMove.getParent() == null) {
                    adapterNativeAdView.addView(childToMove);
                }
            }
        }

        // 按 GMA 素材 ID 绑定素材视图。
        View headlineView = mappedAssetViews.get("3001");
        // The keys are GMA asset IDs, used here as "3001" headline, "3004" body, "3003" icon and
        // "3002" call to action. A missing key leaves that slot unbound.
        if (headlineView != null) {
            adapterNativeAdView.setHeadLineView(headlineView);
        }

        View bodyView = mappedAssetViews.get("3004");
        if (bodyView != null) {
            adapterNativeAdView.setBodyView(bodyView);
        }

        View iconView = mappedAssetViews.get("3003");
        if (iconView != null) {
            adapterNativeAdView.setIconView(iconView);
        }

        View callToActionView = mappedAssetViews.get("3002");
        if (callToActionView != null) {
            adapterNativeAdView.setCallToActionView(callToActionView);
        }

        adapterNativeAdView.setMediaView(mediaView);

        List<View> clickableViews = new ArrayList<>(clickableAssetViews.values());
        // Only the clickable views are registered, and the LormeTix SDK handles clicks and
        // impressions on them.
        nativeAd.registerViewForInteraction(adapterNativeAdView, clickableViews);

        // The wrapper is attached only if it was newly created and is not already in a parent, and
        // it fills the GMA view.
        if (adViewAdded && adapterNativeAdView.getParent() == null) {
            gmaParentView.addView(adapterNativeAdView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        nativeAdView = adapterNativeAdView;
        parentGroup = gmaParentView;
    }

    /**
     * 取消原生广告视图的追踪。
     *
     * @param view 原生广告内容视图。
     */
    @Override
    public void untrackView(@NonNull View view) {
        if (adViewAdded && nativeAdView != null && parentGroup != null) {
            // Taking index 0 repeatedly moves the children back to the parent in their original
            // order.
            while (nativeAdView.getChildCount() > 0) {
                View child = nativeAdView.getChildAt(0);
                nativeAdView.removeViewAt(0);
                parentGroup.addView(child);
            }

            parentGroup.removeView(nativeAdView);
        }

        // References and the flag are always cleared, even when nothing was moved because the
        // wrapper was not inserted by this class.
        nativeAdView = null;
        parentGroup = null;
        adViewAdded = false;
    }
}
