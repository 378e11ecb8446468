/*
 * Shows a consent text built as one styled, partly clickable string, and reports acceptance or
 * refusal through a listener. The constructor sets the layout and calls initText, which assembles
 * a bold title at 1.5x size, two body paragraphs with the second one colored, and two colored
 * links that open web pages in an external viewer. The OK and cancel buttons only call the
 * listener with true or false; neither closes the dialog, so the caller decides what happens next.
 */
package com.cydalin.vlogit.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.cydalin.vlogit.R;

public class AgreementDialog extends Dialog implements View.OnClickListener{

    private AgreementListener listener;

    public AgreementDialog(Context context) {
        this(context, R.style.DialogStyle_FadeInFadeOut);
    }

    public AgreementDialog(Context context, int themeResId) {
        super(context, themeResId);

        setContentView(R.layout.agreement);
        // Touching outside does not close it, so the user answers through the two buttons.
        setCanceledOnTouchOutside(false);
        initText();


    }

    public void initText(){
        Resources resources = getContext().getResources();
        TextView textView = findViewById(R.id.agreement);

        
        String notice = resources.getString(R.string.notice);
        SpannableStringBuilder ssb = new SpannableStringBuilder(notice);
        // The span covers 0 to notice.length() because the builder holds only the title at this
        // point.
        ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, notice.length(), 0);
        ssb.setSpan(new RelativeSizeSpan(1.5f), 0, notice.length(), 0);
        ssb.append('\n');
        ssb.append('\n');

        //paragraph 1
        String agreement = resources.getString(R.string.agreement_p1);
        ssb.append(agreement);
        ssb.append('\n');
        ssb.append('\n');

        //paragraph 2
        String disagree = resources.getString(R.string.agreement_p2);
        ssb.append(disagree);
        // The start is the current length minus the appended text's length, which is correct only
        // when taken right after the append and before the next newline is added.
        ssb.setSpan(new ForegroundColorSpan(resources.getColor(R.color.agreement)), ssb.length() - disagree.length(), ssb.length(),
                0);

        ssb.append('\n');

        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openUrl("https://www.vendor.example/privacy.html");
            }
        };

        String privacy = resources.getString(R.string.privacy_policy);
        ssb.append('\n');
        // append returns the builder itself, so this setSpan marks exactly the link text just
        // appended as clickable.
        ssb.append(privacy).setSpan(privacySpan, ssb.length() - privacy.length(), ssb.length(), 0);
   
        ssb.setSpan(new ForegroundColorSpan(resources.getColor(R.color.agreement)), ssb.length() - privacy.length(), ssb.length(),
                0);

        ssb.append('\n');

        ClickableSpan eulaSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openUrl("https://www.vendor.example/company/end-user-license-agreement.html");
            }
        };

        String eula = resources.getString(R.string.end_user_license_agreement);
        ssb.append(eula).setSpan(eulaSpan, ssb.length() - eula.length(), ssb.length(), 0);
        
        ssb.setSpan(new ForegroundColorSpan(resources.getColor(R.color.agreement)), ssb.length() - eula.length(), ssb.length(),
                0);

        ssb.append('\n');
        // LinkMovementMethod is what lets ClickableSpan regions receive taps; without it the links
        // render but do nothing.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(ssb, TextView.BufferType.SPANNABLE);

        findViewById(R.id.agreement_ok).setOnClickListener(this);
        findViewById(R.id.agreement_cancel).setOnClickListener(this);

    }

    /**
     * resolveActivity returns null when no installed app can view the link, and skipping
     * startActivity then avoids the ActivityNotFoundException it would throw.
     */
    private void openUrl(String url){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        Context context = getContext();
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks from views with other ids are ignored, and a null listener makes both buttons do
        // nothing.
        switch (v.getId()){
            case R.id.agreement_ok:
                if (listener != null){
                    listener.onResult(true);
                }
                break;
            case R.id.agreement_cancel:
                if (listener != null){
                    listener.onResult(false);
                }
                break;
        }
    }

    public void setListener(AgreementListener listener){
        this.listener = listener;
    }

    /**
     * Agreement callback interface
     */
    public interface AgreementListener{
        /**
         * Result back
         * @param ok whether the user accepted the agreement
         */
        public void onResult(boolean ok);
    }
}
