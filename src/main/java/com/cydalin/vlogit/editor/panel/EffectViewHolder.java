/*
 * Binds one card in an effect list: a preview area, a name label, selection colours, overlay,
 * "new" and download markers, and a progress view that the caller updates directly. The
 * constructor looks up every child view once and the other methods only change those views. The
 * preview area shows either the sample text or the image view, and each of showTextEffect,
 * loadImage and showImageResource hides the other one. A recycled holder can therefore switch
 * between a text preview and an image preview.
 */
package com.cydalin.vlogit.editor.panel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydalin.vlogit.GlideApp;
import com.cydalin.vlogit.GlideRequestBuilder;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.editor.ItemListener;
import com.cydalin.vlogit.view.LayerProgressView;

public class EffectViewHolder extends RecyclerView.ViewHolder {
    private LinearLayout cardLayout;
    private ImageView effectImage;
    private TextView effectText;
    private TextView effectName;
    private View newFlag;
    private LayerProgressView downloadProgress;
    private ImageView effectImageOverlay;
    private ImageView downloadFlag;

    /**
     * The casts require the item layout to use these exact widget types for these ids, or
     * construction fails with a ClassCastException.
     */
    public EffectViewHolder(View itemView) {
        super(itemView);
        cardLayout = (LinearLayout) itemView.findViewById(R.id.card_effect);
        effectImage = (ImageView) itemView.findViewById(R.id.effect_image);
        effectText = (TextView) itemView.findViewById(R.id.effect_text);
        effectName = (TextView) itemView.findViewById(R.id.effect_name);
        newFlag = itemView.findViewById(R.id.flag_new);
        downloadProgress = (LayerProgressView) itemView.findViewById(R.id.download_progress);
        effectImageOverlay = (ImageView) itemView.findViewById(R.id.effect_image_overlay);
        downloadFlag = (ImageView) itemView.findViewById(R.id.download_flag);
    }

    /**
     * Previews a typeface by showing the fixed sample string text_abc in that font in place of a
     * thumbnail.
     */
    public void showTextEffect(Typeface font) {
        effectImage.setVisibility(View.GONE);
        effectText.setVisibility(View.VISIBLE);
        effectText.setText(R.string.text_abc);
        effectText.setTypeface(font);
    }

    public void setOverlayVisible(boolean isShow) {
        if (isShow) {
            effectImageOverlay.setVisibility(View.VISIBLE);
        } else {
            effectImageOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * The card and the name label get the same background colour, so the selected card reads as
     * one coloured block; only the text colour is picked separately.
     */
    public void setSelectedState(boolean isSelected) {
        Context context = cardLayout.getContext();
        int bgColor = ContextCompat.getColor(context, isSelected ? R.color.mainColorRed : R.color.filterBgColor);
        cardLayout.setBackgroundColor(bgColor);
        effectName.setBackgroundColor(bgColor);
        if (isSelected) {
            effectName.setTextColor(ContextCompat.getColor(context, R.color.layoutTextBgClick));
        } else {
            effectName.setTextColor(ContextCompat.getColor(context, R.color.clipVolumeColor));
        }
    }

    public void setDownloadFlagVisible(boolean visible) {
        downloadFlag.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Loads the path as a Glide bitmap with center crop. The image view is made visible again
     * because a recycled holder may last have shown a text preview.
     */
    public void loadImage(String path) {
        effectImage.setVisibility(View.VISIBLE);
        effectText.setVisibility(View.GONE);
        effectImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        GlideRequestBuilder<Bitmap> builder = GlideApp.with(
                cardLayout.getContext()).asBitmap().load(path);
        builder.centerCropBuilder();
        builder.into(effectImage);
    }

    /**
     * A scaleType of 0 gives CENTER_INSIDE and any other value gives CENTER_CROP. Clearing the
     * Glide request first stops an earlier path load from finishing later and replacing the
     * resource image.
     */
    public void showImageResource(int resId, int scaleType) {
        effectImage.setVisibility(View.VISIBLE);
        effectText.setVisibility(View.GONE);
        if (scaleType == 0) {
            effectImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        } else {
            effectImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        GlideApp.with(cardLayout.getContext()).clear(effectImage);
        effectImage.setImageResource(resId);
    }

    /**
     * The position is captured when the holder is bound, so a click reports that bound value even
     * if the list has changed since.
     */
    public void bindClick(final ItemListener listener, final int position) {
        cardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(v, position);
            }
        });
    }

    /**
     * Hiding uses INVISIBLE rather than GONE, so the flag keeps its space and the card layout does
     * not shift.
     */
    public void setNewFlagVisible(boolean isVisible) {
        if (isVisible) {
            newFlag.setVisibility(View.VISIBLE);
        } else {
            newFlag.setVisibility(View.INVISIBLE);
        }
    }

    public void setName(String name) {
        effectName.setText(name);
    }

    /**
     * Returned so the caller can draw download progress on this card itself.
     */
    public LayerProgressView getProgressView() {
        return downloadProgress;
    }
}
