/*
 * RecyclerView holder that carries one arbitrary data object. DragCallback.bindItem reads it and
 * requires the object to implement DragItemData.
 */
package com.cydalin.vlogit.drag;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ItemHolder extends RecyclerView.ViewHolder{

    private Object data;

    public ItemHolder(View itemView) {
        super(itemView);
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
