/*
 * Shows a list of account names in a dialog and reports the tapped name to a registered listener.
 * The constructor inflates the layout, and showAccounts then stores the list, attaches the inner
 * adapter and installs the click handler that maps a row position back into that same list. The
 * adapter reads the outer items field directly, so the rows always reflect the list last passed to
 * showAccounts. When the window gains focus it is resized to the measured size of the root layout.
 */
package com.cydalin.vlogit.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydalin.vlogit.R;

import java.util.List;

public class AccountDialog extends Dialog{

    private RelativeLayout rootLayout;
    private ListView listView;
    /**
     * Kept so the adapter can inflate row layouts.
     */
    private Context context;

    private List<String> items;

    private AccountAdapter adapter;
    private AccountSelectListener selectListener;

    public AccountDialog(Context context) {
        this(context, R.style.DialogStyle);
    }

    public AccountDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        setCanceledOnTouchOutside(true);
        initViews();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            resizeWindow();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Copies the root layout's measured width and height onto the window so it wraps its content;
     * this runs only on focus gain, after layout has run and those sizes are known.
     */
    private void resizeWindow(){
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width =  rootLayout.getWidth();
        lp.height = rootLayout.getHeight();
        dialogWindow.setAttributes(lp);
    }
    

    public void setSelectListener(AccountSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    private void initViews(){
        setContentView(R.layout.dialog_account);
        rootLayout = findViewById(R.id.dialog_layout);
        listView = rootLayout.findViewById(R.id.account_list);
        TextView title = rootLayout.findViewById(R.id.dialog_title);
    }

    /**
     * Stores the list by reference and builds a fresh adapter on each call; tapping a row does not
     * dismiss the dialog, so the listener has to close it if needed.
     */
    public void showAccounts(List<String> items){
        this.items = items;
        adapter = new AccountAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (selectListener != null){
                    // The position indexes the same list the adapter reads, so the tap yields
                    // exactly the string shown in that row.
                    selectListener.onAccountSelected(AccountDialog.this.items.get(position));
                }
            }
        });
    }

    public interface AccountSelectListener{

        public void onAccountSelected(String account);

    }

    class AccountAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            // A null list shows as an empty list instead of failing.
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return items != null && items.size() > position ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Unlike getItem this neither checks bounds nor null; the list view only asks for
            // positions below getCount.
            String item = items.get(position);
            AccountViewHolder holder;
            View view;
            if(convertView == null){
                holder = new AccountViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.list_dialog_account, null);
                view.setTag(holder);

            } else {
                view = convertView;
                holder = (AccountViewHolder) convertView.getTag();
            }
            // The lookups run on every bind, for new and recycled rows alike, so the holder always
            // points at the current row's views.
            holder.title = (TextView) view.findViewById(R.id.list_text);
            holder.split = view.findViewById(R.id.dialog_split_view);

            holder.title.setText(item);
            // hide the divider below the last entry
            if(position ==  items.size() - 1){
                holder.split.setVisibility(View.INVISIBLE);
            }else {
                // The else branch is needed because a recycled view that was the last row stays
                // INVISIBLE otherwise; with 3 items only position 2 hides its divider and
                // positions 0 and 1 show it.
                holder.split.setVisibility(View.VISIBLE);
            }
            return view;
        }

        class AccountViewHolder{

            TextView title;
            View split;
        }

    }
}
