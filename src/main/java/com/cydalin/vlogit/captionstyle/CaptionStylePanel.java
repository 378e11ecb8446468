package com.cydalin.vlogit.captionstyle;

import android.app.Activity;
import android.content.Context;

import com.cydalin.business.clipresource.api.ResourceType;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.data.TextStyle;
import com.cydalin.vlogit.effect.EffectPresenter;
import com.cydalin.vlogit.effect.EffectView;
import com.cydalin.vlogit.mall.main.MallActivity;
import com.cydalin.vlogit.nle.NLECaptionClip;

import java.util.ArrayList;
import java.util.List;

/**
 * The caption style tab: the "none" item, the built-in and downloaded styles from
 * EffectRepository.loadStyles, and "more", which opens the style mall. A style item carries its
 * XML in subtitle and its preview in path; choosing it sets the style on the caption clip.
 */
public class CaptionStylePanel extends PagedPanel implements EffectView {

    public interface StyleClickListener {
        void onStyleChosen(NLECaptionClip clip);
    }

    private StyleClickListener styleListener;

    public CaptionStylePanel(Context context) {
        super(context);
    }

    @Override
    protected void loadStyleItems() {
        styleItems = new ArrayList<>();
        // The presenter delivers the groups on the main looper, after the adapter exists.
        new EffectPresenter(context, this, ResourceType.TextResource.label).onStart();
    }

    @Override
    public void showTabs(List<String> names) {
    }

    @Override
    public void showEffects(List<TextStyle> effects) {
        styleItems.clear();
        styleItems.addAll(effects);
        adapter.notifyDataSetChanged();
        setCaptionClip(captionClip);
    }

    @Override
    protected void onStyleItemSelected(int position, int page, TextStyle style) {
        // Both "none" and "more" have no XML; only "more" is told apart by its name.
        if (style.getSubtitle() == null && context.getString(R.string.more).equals(style.getName())) {
            MallActivity.start((Activity) context, ResourceType.TextResource);
            return;
        }
        if (captionClip == null) {
            return;
        }
        if (style.getSubtitle() == null) {
            captionClip.setStyle("", "");
        } else {
            captionClip.setStyle(style.getName(), style.getSubtitle());
        }
        adapter.selectItem(position, page);
        if (styleListener != null) {
            styleListener.onStyleChosen(captionClip);
        }
    }

    @Override
    public void setCaptionClip(NLECaptionClip clip) {
        captionClip = clip;
        if (captionClip == null) {
            return;
        }
        String current = captionClip.getStyle();
        int index = 0;
        for (int i = 0; i < styleItems.size(); i++) {
            TextStyle style = styleItems.get(i);
            // An empty style selects the "none" item, which comes first.
            boolean selected = style.getSubtitle() != null ? style.getName().equals(current) : i == 0 && "".equals(current);
            style.setItalic(selected);
            if (selected) {
                index = i;
            }
        }
        adapter.setCurrentPage(index / adapter.getPageSize());
    }

    public void setOnTitleStyleItemClickListener(StyleClickListener listener) {
        styleListener = listener;
    }
}
