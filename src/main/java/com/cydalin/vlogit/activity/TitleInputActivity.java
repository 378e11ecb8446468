/*
 * Screen for editing a text with a chosen horizontal alignment, returning both to the caller.
 * initData reads the text and alignment from the launching intent. updateAlignment keeps the three
 * alignment buttons, the EditText gravity and the stored align value in step. The OK button sends
 * the trimmed text and align back as the activity result.
 */
package com.cydalin.vlogit.activity;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.cydalin.vlogit.R;

/**
 * 输入文本界面
 *
 */
public class TitleInputActivity extends BaseActivity implements View.OnClickListener {

    private ImageView closeImage;
    private ImageView keyboardStart; // 键盘 左对齐
    private ImageView keyboardCenter; // 键盘 居中对齐
    private ImageView keyboardEnd; // 键盘 右对齐

    private EditText editText;
    private ImageView editOk;
    /**
     * Stored alignment: 0 centred, 1 left, 2 right; these are the values exchanged through the
     * intentAlign extra.
     */
    private int align; // 对齐方式
    private String text; // 文本内容

    /**
     * Strips from both ends only characters whose code is at or below newline, such as tabs and
     * newlines, and leaves spaces in place; for example "\n hi \t" becomes " hi ".
     */
    private static String trimText(String text) {
        int len = text.length();
        int st = 0;

        while ((st < len) && (text.charAt(st) <= '\n')) {
            st++;
        }
        while ((st < len) && (text.charAt(len - 1) <= '\n')) {
            len--;
        }
        return ((st > 0) || (st < len)) ? text.substring(st, len) : text;
    }

    /**
     * Takes a button code (2 start, 4 centre, 3 end) and maps start and end to left or right
     * through an XOR with the right-to-left flag. For example, in a right-to-left layout code 2
     * gives true ^ true = false, so the text is right-aligned and align becomes 2.
     */
    private void updateAlignment(int alignment) {
        keyboardStart.setSelected(alignment == 2);
        keyboardCenter.setSelected(alignment == 4);
        keyboardEnd.setSelected(alignment == 3);
        if(alignment == 4){
            //当前是居中状态
            align = 0;
            editText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        } else{
            if((alignment == 2) ^ (getResources().getConfiguration()
                    .getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)){ // 当前是左对齐
                align = 1;
                editText.setGravity(Gravity.TOP | Gravity.LEFT);
            } else { // 当前是右对齐
                align = 2;
                editText.setGravity(Gravity.TOP | Gravity.RIGHT);
            }
        }
    }

    @Override
    protected void initData() {
        align = getIntent().getIntExtra("intentAlign", 0);
        text = getIntent().getStringExtra("intentText");
        editText.setText(text);
        // Requires the intentText extra; the cursor is placed after its last character.
        editText.setSelection(text.length());
        // Inverse of the mapping in updateAlignment. In a left-to-right layout align 1 gives false
        // ^ true = true, which is code 2 (start). In right-to-left it gives code 3 (end), which
        // updateAlignment turns back into left.
        int alignment = align == 0 ? 4
                : ((getResources().getConfiguration()
                .getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) ^ (align == 1))
                ? 2 : 3;
        updateAlignment(alignment);
    }

    @Override
    protected void bindListeners() {
        keyboardStart.setOnClickListener(this);
        keyboardCenter.setOnClickListener(this);
        keyboardEnd.setOnClickListener(this);
        closeImage.setOnClickListener(this);
        editOk.setOnClickListener(this);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_title_input);
        closeImage = (ImageView) findViewById(R.id.close_image);
        keyboardStart = (ImageView) findViewById(R.id.keyboard_start);
        keyboardCenter = (ImageView) findViewById(R.id.keyboard_center);
        keyboardEnd = (ImageView) findViewById(R.id.keyboard_end);
        editText = (EditText) findViewById(R.id.edit_text);
        editOk = (ImageView) findViewById(R.id.edit_ok);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.keyboard_start:
                updateAlignment(2);
                break;
            case R.id.keyboard_center:
                updateAlignment(4);
                break;
            case R.id.keyboard_end:
                updateAlignment(3);
                break;
            case R.id.edit_ok:
                Intent data = new Intent();
                data.putExtra("intentAlign", align);
                text = editText.getText().toString();
                text = trimText(text);
                data.putExtra("intentText", text);
                setResult(RESULT_OK, data);
                finish();
                break;
            // Closing sets no result, so the caller receives RESULT_CANCELED.
            case R.id.close_image:
                finish();
                break;
            default:
                break;
        }
    }
}
