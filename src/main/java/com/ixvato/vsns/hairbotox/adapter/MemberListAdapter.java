/*
 * Binds a list of User records to member rows and handles row taps in one of two modes, chosen by
 * mMode. In Const.MEMBER_SELECT mode, each tap toggles the row's checkbox and adds or removes the
 * user's id in mCheckedItems. getView then redraws every checkbox from that list, so recycled rows
 * keep the right state. In any other mode, a tap opens MyProfileDialog for the logged-in user's
 * own row and ProfileDialog for anyone else. The device contact map is read once in the
 * constructor and used to show a contact name under users whose phone number is open and known.
 */
package com.ixvato.vsns.hairbotox.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zallador.spika.utils.Utils;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.app.Const;
import com.ixvato.vsns.hairbotox.couchdb.model.User;
import com.ixvato.vsns.hairbotox.dialog.MyProfileDialog;
import com.ixvato.vsns.hairbotox.dialog.ProfileDialog;
import com.ixvato.vsns.hairbotox.manager.UsersManager;
import com.ixvato.vsns.hairbotox.util.VsnsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MemberListAdapter extends BaseAdapter implements OnItemClickListener{

    private static String TAG = "MemberListAdapter";
    /**
     * Value of getPhoneNumberOpen that allows the contact name to be shown; any other value hides
     * it.
     */
    private static int PHONE_NUMBER_OPEN = 1;

    private Activity mActivity;
    // list contains member records
    private List<User> mMembers = new ArrayList<User>();
    /**
     * Keyed by phone number, with the contact's name as the value; it is loaded once, so contacts
     * added later are not seen until a new adapter is made.
     */
    private HashMap<String, String> mContactList;
    private int mMode;
    /**
     * Ids of checked users, kept apart from the views because rows are recycled and a checkbox
     * alone would lose its state on scroll.
     */
    private ArrayList<String> mCheckedItems;

    public MemberListAdapter(Activity activity, List<User> members, int mode) {
        super();
        // The list must be an ArrayList or null, or this cast throws ClassCastException; null is
        // allowed and gives zero rows through getCount.
        mMembers = (ArrayList<User>) members;
        mMode = mode;
        mActivity = activity;
        mCheckedItems = new ArrayList<String>();
        mContactList = VsnsUtils.getContactList(activity);
    }

    /**
     * Replaces the data and mode but keeps mCheckedItems, so ids checked before stay checked if
     * the same users come back.
     */
    public void setItems(List<User> members, int mode) {
        mMembers = (ArrayList<User>) members;
        mMode = mode;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mMembers == null ? 0 : mMembers.size();
    }

    @Override
    public User getItem(int position) {
        return mMembers == null ? null : mMembers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String userId = mMembers.get(position).getId();
        if (mMode == Const.MEMBER_SELECT) {
            ViewHolder holder = (ViewHolder) view.getTag();
            // Flips the row's current state: a checked row becomes unchecked, and an unchecked row
            // becomes checked.
            boolean isChecked = holder.mCbSelect.isChecked() ? false : true;
            holder.mCbSelect.setChecked(isChecked);
            // set checked member list
            if (isChecked) {
                // An id is added only on the unchecked-to-checked flip and removed on the reverse,
                // so while taps alone drive the state, each id appears at most once.
                mCheckedItems.add(userId);
            } else {
                mCheckedItems.remove(userId);
            }
        } else {
            User user = UsersManager.getLoginUser();
            // The user's own row is found by comparing ids with the logged-in user from
            // UsersManager.
            if (userId.equals(user.getId())) {
                // show my profile dialog
                MyProfileDialog myProfileDialog = new MyProfileDialog(mActivity, user);
                myProfileDialog.show();
            } else {
                ProfileDialog profileDialog = new ProfileDialog(mActivity, mMembers.get(position));
                profileDialog.show();
            }
        }
    }

    /**
     * Returns the checked user ids as the live list, so caller changes affect row state.
     */
    public ArrayList<String> getCheckedUserIds() {
        return mCheckedItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        try {
            ViewHolder holder;

            if (v == null) {
                LayoutInflater li = (LayoutInflater) mActivity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = li.inflate(R.layout.item_member_list, parent, false);

                holder = new ViewHolder();

                holder.mIvProfileThumb = (ImageView) v.findViewById(R.id.ivProfileThumb);
                holder.mTvUserName = (TextView) v.findViewById(R.id.tvUserName);
                holder.mTvDisplayName = (TextView) v.findViewById(R.id.tvDisplayName);
                holder.mCbSelect = (CheckBox) v.findViewById(R.id.cbSelect);
                holder.mPbLoading = (ProgressBar) v.findViewById(R.id.pbLoading);

                v.setTag(holder);
            } else {
                // A recycled row already carries the ViewHolder set when it was first inflated.
                holder = (ViewHolder) convertView.getTag();
            }

            User user = mMembers.get(position);

            // display image
            Utils.displayImage(user.getAvatarThumbFileId(), holder.mIvProfileThumb, holder.mPbLoading,
                    "_small", R.drawable.icon_member_noprofile, false);
            holder.mTvUserName.setText(user.getName());
            // For example, with phoneNumberOpen 1 and a phone number that is a key in the contact
            // map, the second line shows that contact's name. With 0, or a number not in the map,
            // the line is hidden and cleared, so a recycled row shows no stale name.
            if (user.getPhoneNumberOpen() == PHONE_NUMBER_OPEN && mContactList.containsKey(user.getPhoneNumber())) {
                holder.mTvDisplayName.setVisibility(View.VISIBLE);
                holder.mTvDisplayName.setText(mContactList.get(user.getPhoneNumber()));
            } else {
                holder.mTvDisplayName.setVisibility(View.GONE);
                holder.mTvDisplayName.setText("");
            }

            // checkbox
            if (mMode == Const.MEMBER_SELECT) {
                holder.mCbSelect.setVisibility(View.VISIBLE);
                boolean isChecked = false;
                // Linear scan of the checked ids, so each row costs one pass over mCheckedItems.
                for (String id : mCheckedItems) {
                    if (id.equals(user.getId())) {
                        isChecked = true;
                        break;
                    }
                }
                holder.mCbSelect.setChecked(isChecked);
            } else {
                // Outside select mode the checkbox is hidden, but mCheckedItems is left as it is.
                holder.mCbSelect.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // A failure while binding is only logged; the row is still returned as far as binding
            // got, or null if inflating failed.
            Log.e(TAG, "error on inflating users");
        }
        return v;
    }

    /**
     * Caches the row's child views in the view tag so recycled rows skip findViewById.
     */
    class ViewHolder {
        public ImageView mIvProfileThumb;
        public TextView mTvUserName;
        public TextView mTvDisplayName;
        public CheckBox mCbSelect;
        public ProgressBar mPbLoading;
    }
}
