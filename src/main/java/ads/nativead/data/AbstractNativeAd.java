/*
 * Holds the text, image, rating and link values of a native ad and exposes them through the
 * NativeData getters, with setters that return the same instance so values can be chained. isValid
 * checks only that the title, description and call-to-action text are present. buildOverlayView
 * creates an overlay container only when a label or privacy sheet is set. Subclasses must
 * implement hasVideo and may override the empty lifecycle and view hooks.
 */
package ads.nativead.data;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.bidmachine.ImageData;
import io.bidmachine.LabelData;
import io.bidmachine.PrivacySheetData;
import io.bidmachine.nativead.NativeData;
import io.bidmachine.nativead.view.NativeAdOverlayContainer;
import io.bidmachine.nativead.view.NativeMediaView;

import java.util.Set;

public abstract class AbstractNativeAd implements NativeData {

    private boolean enabled = true;
    @Nullable private ImageData icon;
    @Nullable private ImageData mainImage;
    @Nullable private LabelData adLabelData;
    @Nullable private PrivacySheetData privacySheetData;
    /**
     * Defaults to -1f, and getRating returns that value until setRating assigns another.
     */
    private float rating = -1f;
    private String title;
    private String description;
    private String callToAction;
    private String videoAdm;
    private String clickUrl;
    private String videoUrl;

    /**
     * Reads through the getters, so a subclass that overrides them changes the result. It returns
     * false if any of the three strings is null or empty; for example, title "A", description "B"
     * and call to action "" gives false.
     */
    public boolean isValid() {
        return !(TextUtils.isEmpty(getTitle()) || TextUtils.isEmpty(getDescription())
                || TextUtils.isEmpty(getCallToAction()));
    }


    @CallSuper
    public void onDestroy() {
    }


    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Each setter returns this, so values can be set in one expression such as
     * setTitle(t).setDescription(d).setRating(4f).
     */
    public AbstractNativeAd setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    @Nullable @Override
    public LabelData getAdLabelData() {
        return adLabelData;
    }

    public AbstractNativeAd setAdLabelData(@Nullable LabelData adLabelData) {
        this.adLabelData = adLabelData;
        return this;
    }

    @Nullable @Override public String getCallToAction() {
        return callToAction;
    }

    public AbstractNativeAd setCallToAction(String callToAction) {
        this.callToAction = callToAction;
        return this;
    }

    @Nullable @Override public String getClickUrl() {
        return clickUrl;
    }

    public AbstractNativeAd setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
        return this;
    }

    @Nullable @Override
    public String getDescription() {
        return description;
    }

    public AbstractNativeAd setDescription(String description) {
        this.description = description;
        return this;
    }

    @Nullable @Override
    public ImageData getIcon() {
        return icon;
    }

    public AbstractNativeAd setIcon(ImageData icon) {
        this.icon = icon;
        return this;
    }

    @Nullable @Override
    public ImageData getMainImage() {
        return mainImage;
    }

    public AbstractNativeAd setMainImage(ImageData mainImage) {
        this.mainImage = mainImage;
        return this;
    }

    @Nullable @Override
    public PrivacySheetData getPrivacySheetData() {
        return privacySheetData;
    }

    public AbstractNativeAd setPrivacySheetData(@Nullable PrivacySheetData sheetData) {
        this.privacySheetData = sheetData;
        return this;
    }

    @Override
    public float getRating() {
        return rating;
    }

    public AbstractNativeAd setRating(float rating) {
        this.rating = rating;
        return this;
    }

    @Nullable @Override public String getTitle() {
        return title;
    }

    public AbstractNativeAd setTitle(String title) {
        this.title = title;
        return this;
    }


    @Nullable
    @Override public String getVideoAdm() {
        return videoAdm;
    }

    @Override
    public String getVideoUrl() {
        return videoUrl;
    }

    public AbstractNativeAd setVideoAdm(String videoAdm) {
        this.videoAdm = videoAdm;
        return this;
    }

    public AbstractNativeAd setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
        return this;
    }

    /**
     * Returns null here, so a subclass must override it to supply its own view.
     */
    @Nullable
    public View createCustomView(@NonNull Context context) {
        return null;
    }

    /**
     * Reads the label and privacy fields directly rather than through their getters. It returns
     * null when both are null, so callers must handle the case with no overlay.
     */
    @Nullable
    public View buildOverlayView(@NonNull Context context) {
        boolean displayBadge = adLabelData != null;
        boolean hasPrivacy = privacySheetData != null;
        if (displayBadge || hasPrivacy) {
            NativeAdOverlayContainer container = new NativeAdOverlayContainer(context);
            // Passes the whole ad rather than single values, so the container reads the label and
            // privacy data through this object's getters.
            container.bindNativeData(this);
            // MATCH_PARENT in both directions makes the overlay fill whatever parent it is added
            // to.
            container.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return container;
        }
        return null;
    }

    /**
     * Does nothing in this class; a subclass overrides it to attach its views and clickable set.
     */
    public void registerView(@NonNull final ViewGroup nativeAdView,
                             @Nullable final ImageView iconView,
                             @Nullable final NativeMediaView mediaView, @NonNull final Set<View> clickableViews) {

    }

    /**
     * Subclasses decide this themselves, because the videoUrl and videoAdm fields are not
     * consulted here.
     */
    @Override
    public abstract boolean hasVideo();

    public void release() {
    }
}
