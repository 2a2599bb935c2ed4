/*
 * Declares callbacks for a tap and a long press, each given the ViewHolder involved.
 */
package com.fenvelin.libs.ui;

import androidx.recyclerview.widget.RecyclerView;

public interface OnRecyclerViewItemClickListener {

    abstract void onItemClicked(RecyclerView.ViewHolder holder);

    abstract void onItemLongClicked(RecyclerView.ViewHolder holder);

}
