/*
 * Lists Address records as rows showing each address's post value and address text, recycling row
 * views through a ViewHolder stored in each view's tag. The list given to the constructor is the
 * one read by every count, item and view call.
 */
package com.ixvato.vsns.hairbotox.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.fragment.HairShopFindAddressFragment.Address;

import java.util.ArrayList;
import java.util.List;

public class SearchAddressListAdapter extends BaseAdapter {

    private String TAG = "SearchAddressListAdapter";

    private Activity mActivity;
    // list contains address records
    private List<Address> mAddress = new ArrayList<Address>();

    public SearchAddressListAdapter(Activity activity, List<Address> addresses) {
        super();
        // Must be an ArrayList or null, or the cast throws ClassCastException; null gives zero
        // rows.
        mAddress = (ArrayList<Address>) addresses;
        mActivity = activity;
    }

    @Override
    public int getCount() {
        return mAddress == null ? 0 : mAddress.size();
    }

    @Override
    public Address getItem(int position) {
        return mAddress == null ? null : mAddress.get(position);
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
                v = li.inflate(R.layout.item_address_list, parent, false);

                holder = new ViewHolder();

                holder.mTvPost = (TextView) v.findViewById(R.id.tvItemPost);
                holder.mTvAddress = (TextView) v.findViewById(R.id.tvItemAddress);

                v.setTag(holder);
            } else {
                // Recycled rows reuse the holder attached when they were inflated.
                holder = (ViewHolder) convertView.getTag();
            }

            Address address = mAddress.get(position);

            holder.mTvPost.setText(address.getPost());
            holder.mTvAddress.setText(address.getAddress());
        } catch (Exception e) {
            // Errors in binding are only logged; the row, possibly half filled, is still returned.
            Log.e(TAG, "error on inflating address");
        }
        return v;
    }

    /**
     * Caches the two text views so recycled rows are rebound without new lookups.
     */
    class ViewHolder {
        public TextView mTvPost;
        public TextView mTvAddress;
    }
}
