/*
 * Shows Order records as numbered rows of name and count, reusing recycled row views through a
 * ViewHolder kept in each view's tag. The list passed to the constructor is kept by reference and
 * read on each getCount, getItem and getView call.
 */
package com.ixvato.vsns.hairbotox.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.fragment.OrderFragment.Order;

import java.util.ArrayList;
import java.util.List;

public class OrderItemListAdapter extends BaseAdapter {

    private String TAG = "OrderItemList";

    private Activity mActivity;
    // list contains order records
    private List<Order> mOrders = new ArrayList<Order>();

    public OrderItemListAdapter(Activity activity, List<Order> orders) {
        super();
        // The list must be an ArrayList or null, or this cast throws ClassCastException; null
        // yields zero rows.
        mOrders = (ArrayList<Order>) orders;
        mActivity = activity;
    }

    @Override
    public int getCount() {
        return mOrders == null ? 0 : mOrders.size();
    }

    @Override
    public Order getItem(int position) {
        return mOrders == null ? null : mOrders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        try {
            ViewHolder holder;

            if (v == null) {
                LayoutInflater li = (LayoutInflater) mActivity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = li.inflate(R.layout.item_order_list, parent, false);

                holder = new ViewHolder();

                holder.mTvNum = (TextView) v.findViewById(R.id.tvItemNum);
                holder.mTvName = (TextView) v.findViewById(R.id.tvItemName);
                holder.mTvCount = (TextView) v.findViewById(R.id.tvItemCount);
                holder.mBtnDelete = (Button) v.findViewById(R.id.btnDelete);

                v.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Order order = mOrders.get(position);

            // Row numbers are 1-based from the position, so the first order shows 1 and the tenth
            // shows 10; they follow list order, not anything stored in the Order.
            holder.mTvNum.setText(Integer.toString(position + 1));
            holder.mTvName.setText(order.getName());
            holder.mTvCount.setText(order.getNumber());
        } catch (Exception e) {
            // Binding errors are only logged; the row view is returned anyway, filled as far as
            // binding got.
            Log.e(TAG, "error on inflating orders");
        }
        return v;
    }

    /**
     * Holds the row's child views so a recycled row is rebound without new lookups.
     */
    class ViewHolder {
        public TextView mTvNum;
        public TextView mTvName;
        public TextView mTvCount;
        public Button mBtnDelete;
    }
}
