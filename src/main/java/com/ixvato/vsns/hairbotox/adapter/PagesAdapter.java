/*
 * Draws one page indicator per emoticon page, highlighting the index held in mSelected, and
 * forwards each tap to the PageListener with the tapped position. setSelected records the current
 * page and saves it in Preferences, so the chosen page can be read back later.
 */
package com.ixvato.vsns.hairbotox.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.app.Preferences;
import com.ixvato.vsns.hairbotox.fragment.ChatMessageFragment;

public class PagesAdapter extends BaseAdapter implements OnItemClickListener{

    public static String TAG = "PagesAdapter";

    private Activity mActivity;
    /**
     * Fixed at construction, so the number of indicators never changes for this adapter.
     */
    private int mCount;
    /**
     * Starts at 0, so the first indicator is highlighted until setSelected is called.
     */
    private int mSelected;
    private ChatMessageFragment.PageListener mListener;

    public PagesAdapter(Activity activity, int count, ChatMessageFragment.PageListener listener) {
        super();
        mActivity = activity;
        mCount = count;
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public Object getItem(int position) {
        // Items carry no data; the position itself stands for the page.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mListener.onClick(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        try {
            ViewHolder holder;

            if (v == null) {
                LayoutInflater li = (LayoutInflater) mActivity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = li.inflate(R.layout.item_page, parent, false);

                holder = new ViewHolder();

                holder.mIvPage = (ImageView) v.findViewById(R.id.ivPage);

                v.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // For example, with mSelected 2, only the third indicator gets the selected drawable
            // and all others get the plain one.
            holder.mIvPage.setImageResource(mSelected == position ?
                    R.drawable.emoticon_page_select : R.drawable.emoticon_page);
        } catch (Exception e) {
            // Errors are only printed; the view is returned as far as it was set up.
            e.printStackTrace();
        }
        return v;
    }

    /**
     * Only stores the index; drawn indicators change when getView runs again, such as after
     * notifyDataSetChanged.
     */
    public void setSelected(int position) {
        mSelected = position;

        // save to pref
        if (Preferences.getEmoticonPage(mActivity) != position) {
            Preferences.setEmoticonPage(mActivity, position);
        }
    }

    class ViewHolder {
        public ImageView mIvPage;
    }
}
