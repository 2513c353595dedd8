/*
 * Inflates and caches one ad container described by a LorlevikViewBinder, then fills and clears
 * its child views for each ad shown. inflateView builds the container once and afterwards reuses
 * it, detaching it from any old parent. bindContent sets the texts; attachMedia places either the
 * holder's own ImageView or the content's video view in the media layout. clearViews resets texts,
 * images and click listeners before reuse. Child views the binder does not name stay null and are
 * skipped.
 */
package jp.lorlevik.fluctsdk.core;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import jp.lorlevik.fluctsdk.LorlevikNativeAdAdchoiceView;
import jp.lorlevik.fluctsdk.LorlevikNativeAdContent;
import jp.lorlevik.fluctsdk.LorlevikNativeAdIconView;
import jp.lorlevik.fluctsdk.LorlevikNativeAdMediaView;
import jp.lorlevik.fluctsdk.LorlevikViewBinder;

/**
 * ネイティブ広告用ViewHolder
 */
class NativeAdViewHolder {
    private final LorlevikViewBinder binder;

    @Nullable
    private View baseView;
    @Nullable
    private TextView titleView;
    @Nullable
    private TextView descriptionView;
    @Nullable
    private LorlevikNativeAdIconView iconView;
    @Nullable
    private Button ctaButton;
    @Nullable
    private TextView productNameView;
    @Nullable
    private TextView advertiserNameView;
    @Nullable
    private LorlevikNativeAdAdchoiceView adchoiceView;
    @Nullable
    private LorlevikNativeAdMediaView mediaView;
    /**
     * Created by the holder itself for image ads rather than found in the layout, and replaced on
     * every image inflate.
     */
    @Nullable
    private ImageView imageView;

    NativeAdViewHolder(LorlevikViewBinder binder) {
        this.binder = binder;
    }

    /**
     * For IMAGE ads a new ImageView is made on every call, even when the container is reused.
     * Unless the group is an AdapterView, whose removeView is unsupported, every child tagged as
     * an ad container is removed first, so the group ends up without an old container. The
     * container is built and its children looked up only once; later calls return the same view.
     */
    View inflateView(ViewGroup group, Context context, LorlevikNativeAdContent.AdType adType, LayoutInflater layoutInflater) {
        if (adType == LorlevikNativeAdContent.AdType.IMAGE) {
            createImageView(context);
        }

        if (!(group instanceof AdapterView)) {
            removeOldContainers(group);
        }

        if (baseView == null) {
            baseView = createContainerView(group, binder, layoutInflater);
            bindViews(baseView);
            return baseView;
        }

        // The caller adds the returned view to a parent, and Android rejects a child that already
        // has one, so the view is detached first.
        ViewGroup parent = (ViewGroup) baseView.getParent();
        if (parent != null) {
            // 再利用時は元の親Viewから外しておく
            parent.removeView(baseView);
        }
        return baseView;
    }

    /**
     * Looks up only the ids the binder provides. An id absent from the layout leaves its field
     * null through findViewById.
     */
    private void bindViews(View containerView) {
        if (binder.getTitleId() != null) {
            titleView = containerView.findViewById(binder.getTitleId());
        }
        if (binder.getDescriptionId() != null) {
            descriptionView = containerView.findViewById(binder.getDescriptionId());
        }
        if (binder.getIconId() != null) {
            iconView = containerView.findViewById(binder.getIconId());
        }
        if (binder.getCallToActionLabelId() != null) {
            ctaButton = containerView.findViewById(binder.getCallToActionLabelId());
        }
        if (binder.getProductNameId() != null) {
            productNameView = containerView.findViewById(binder.getProductNameId());
        }
        if (binder.getAdvertiserNameId() != null) {
            advertiserNameView = containerView.findViewById(binder.getAdvertiserNameId());
        }
        if (binder.getAdchoiceId() != null) {
            adchoiceView = containerView.findViewById(binder.getAdchoiceId());
        }
        if (binder.getMainMediaLayoutId() != null) {
            mediaView = containerView.findViewById(binder.getMainMediaLayoutId());
        }
    }

    private void createImageView(Context context) {
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAdjustViewBounds(true);
    }

    /**
     * Empties texts and images and drops click listeners, so a reused container carries nothing
     * from the previous ad. The media layout is emptied so attachMedia can add fresh media.
     */
    void clearViews() {
        if (titleView != null) {
            titleView.setText("");
            titleView.setOnClickListener(null);
        }
        if (descriptionView != null) {
            descriptionView.setText("");
        }
        if (iconView != null) {
            iconView.setImageDrawable(null);
            iconView.setOnClickListener(null);
        }
        if (ctaButton != null) {
            ctaButton.setText("");
            ctaButton.setOnClickListener(null);
        }
        if (productNameView != null) {
            productNameView.setText("");
            productNameView.setOnClickListener(null);
        }
        if (advertiserNameView != null) {
            advertiserNameView.setText("");
        }
        if (adchoiceView != null) {
            adchoiceView.setImageDrawable(null);
            adchoiceView.setOnClickListener(null);
        }

        if (mediaView != null) mediaView.removeAllViews();
    }

    /**
     * Sets only text fields. Icon, adchoice and media views are left untouched here.
     */
    void bindContent(LorlevikNativeAdContent adContent) {
        if (titleView != null) {
            titleView.setText(adContent.getTitle());
        }
        if (descriptionView != null) {
            descriptionView.setText(adContent.getDescription());
        }
        if (ctaButton != null) {
            ctaButton.setText(adContent.getCallToActionLabel());
        }
        if (productNameView != null) {
            productNameView.setText(adContent.getProductName());
        }
        if (advertiserNameView != null) {
            advertiserNameView.setText(adContent.getAdvertiserName());
        }
    }

    /**
     * Media is attached only when the binder names a media layout. Video views are centred at
     * wrap-content size, while the image view uses the defaults from createImageView. Nothing is
     * removed here, so clearViews must run first on reuse.
     */
    void attachMedia(LorlevikNativeAdContent adContent) {
        if (mediaView != null) {
            if (adContent.getAdType() == LorlevikNativeAdContent.AdType.IMAGE) {
                mediaView.addView(imageView);
            } else {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                mediaView.addView(adContent.getVideoView(), params);
            }
        }
    }

    @Nullable
    public TextView getTitleView() {
        return titleView;
    }

    @Nullable
    public LorlevikNativeAdIconView getIconView() {
        return iconView;
    }

    @Nullable
    public Button getCtaButton() {
        return ctaButton;
    }

    @Nullable
    public TextView getProductNameView() {
        return productNameView;
    }

    @Nullable
    public LorlevikNativeAdAdchoiceView getAdchoiceView() {
        return adchoiceView;
    }

    @Nullable
    public ImageView getImageView() {
        return imageView;
    }

    /**
     * Inflates without attaching, so the caller decides where the view goes, and tags it so
     * removeOldContainers can find it later.
     */
    private View createContainerView(ViewGroup parent, LorlevikViewBinder binder, LayoutInflater layoutInflater) {
        View containerView = layoutInflater.inflate(binder.getBaseLayoutId(), parent, false);
        containerView.setTag("LORLEVIK_NATIVE_AD_CONTAINER_VIEW");
        return containerView;
    }

    private void removeOldContainers(ViewGroup parent) {
        // Walks backwards so that removing a child does not shift the indexes still to be visited.
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            View view = parent.getChildAt(i);
            if ("LORLEVIK_NATIVE_AD_CONTAINER_VIEW".equals(view.getTag())) {
                parent.removeView(view);
            }
        }
    }

    /**
     * Says which image a load is for, so the image callback can choose the failure event and tell
     * when the main image is ready.
     */
    enum ImageSlot {
        ICON,
        ADCHOICE,
        MAIN_IMAGE
    }
}
