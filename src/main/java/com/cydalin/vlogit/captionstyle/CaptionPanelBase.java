/*
 * Base for caption style panels: it keeps the context and the clip being edited, and has each
 * subclass build its views through initView while it is being constructed.
 */
package com.cydalin.vlogit.captionstyle;

import android.content.Context;
import android.widget.FrameLayout;

import com.cydalin.vlogit.nle.NLECaptionClip;

public abstract class CaptionPanelBase extends FrameLayout {
    protected Context context;
    protected NLECaptionClip captionClip;

    public CaptionPanelBase(Context context) {
        super(context);
        this.context = context;

        // Runs before the subclass's field initializers and constructor body, so initView must not
        // rely on them.
        initView();
    }

    //初始化编辑UI
    protected abstract void initView();


    public void setCaptionClip(NLECaptionClip clip) {
        captionClip = clip;
    }
}
