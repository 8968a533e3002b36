package com.ixvato.vsns.hairbotox.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallador.spika.utils.Utils;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.couchdb.model.ChatRoom;
import com.ixvato.vsns.hairbotox.fragment.ChatListFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{

	private String TAG = ChatListAdapter.class.getSimpleName();
	
	private Activity mActivity;
	private List<ChatRoom> mRooms = new ArrayList<ChatRoom>();
	private ChatListFragment.ChatListListener mListener;
	
	public ChatListAdapter(Activity activity, List<ChatRoom> rooms, ChatListFragment.ChatListListener listener) {
		mActivity = activity;
		mRooms = (ArrayList<ChatRoom>) rooms;
		mListener = listener;
	}
	
	public void setItems(List<ChatRoom> rooms){
		this.mRooms = (ArrayList<ChatRoom>) rooms;
		notifyDataSetChanged();
	}

	public void setChatListListener(ChatListFragment.ChatListListener listener) {
		mListener = listener;
	}

    @Override
	public int getCount() {
		return mRooms == null ? 0 : mRooms.size();
	}

	@Override
	public ChatRoom getItem(int position) {
		return mRooms == null ? null : mRooms.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		mListener.onChatSelected(mRooms.get(position));
		
	}
	
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		
		final View rowView = v;
        ViewHolder viewHolder = null;
	    
	    final ChatRoom obj = mRooms.get(position);
	    
	    try{

	    	if (rowView == null) {
	            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            viewHolder = new ViewHolder();

	            v = inflater.inflate(R.layout.item_chat_list, parent, false);
	    		viewHolder.mIvThumbIcon = (ImageView)v.findViewById(R.id.ivThumbIcon);
	    		viewHolder.mTvTitle = (TextView)v.findViewById(R.id.tvChatTitle);
	    		viewHolder.mRlCount = (RelativeLayout)v.findViewById(R.id.rlCount);
	    		viewHolder.mTvCount = (TextView)v.findViewById(R.id.tvCount);
	    		viewHolder.mIvChatIcon = (ImageView)v.findViewById(R.id.ivChatIcon);
	    		viewHolder.tvChatMessage = (TextView)v.findViewById(R.id.tvChatMessage);
	    		viewHolder.mTvChatDate = (TextView)v.findViewById(R.id.tvChatDate);
	    		viewHolder.mRlNewTag = (RelativeLayout)v.findViewById(R.id.rlNewTag);
	    		viewHolder.mTvNewCount = (TextView)v.findViewById(R.id.tvNewCount);
	    		v.setTag(viewHolder);
	    	} else {
	    		viewHolder = (ViewHolder) v.getTag();
	        }

	    	v.setBackgroundResource(obj.getId().equals("1") ? R.drawable.bg_public_chat_selector : R.drawable.white_lightviolet_selector);
	    	viewHolder.mTvTitle.setText(obj.getId().equals("1") ? mActivity.getResources().getString(R.string.public_chat) : obj.getGroupName().length() > 0 ? obj.getGroupName() : obj.getUserName());
	    	viewHolder.mTvTitle.setTextColor(mActivity.getResources().getColor(obj.getId().equals("1") ? R.color.hb_violet : R.color.hb_black));
	    	viewHolder.mRlCount.setVisibility((!obj.getId().equals("1") && obj.getCount() != 2) ? View.VISIBLE : View.GONE);
            viewHolder.mRlNewTag.setVisibility(obj.getNewCount() > 0 ? View.VISIBLE : View.GONE);

            // Image display
            if (obj.getId().equals("1")) {
            	viewHolder.mIvThumbIcon.setImageResource(R.drawable.icon_chat_hairbotox);
            } else {
	            if (obj.getCount() == 2) {
	            	Utils.displayImage(obj.getAvatarFileId(), viewHolder.mIvThumbIcon, "_small", R.drawable.icon_member_noprofile, false);
	            } else {
	            	viewHolder.mIvThumbIcon.setImageResource(R.drawable.icon_chat_group);
	            	viewHolder.mTvCount.setText(Long.toString(obj.getCount()));
	            }
            }
            if (obj.getNewCount() > 0)
            	viewHolder.mTvNewCount.setText(Integer.toString(obj.getNewCount()));
	    		    		  
		  	if (!obj.getMessageType().equals("text") && obj.getMessageType().length() != 0) {
		  		if (viewHolder.mIvChatIcon.getVisibility() == View.GONE)
		  			viewHolder.mIvChatIcon.setVisibility(View.VISIBLE);
		  		viewHolder.mIvChatIcon.setImageResource(obj.getMessageType().equals("image") ? R.drawable.btn_chat_room_input_photo_n : R.drawable.btn_chat_emoticon_n);
		  		viewHolder.tvChatMessage.setText(obj.getMessageType().equals("image") ? mActivity.getResources().getString(R.string.chat_list_image) : obj.getMessageBody());
		  	} else {
		  		if (viewHolder.mIvChatIcon.getVisibility() == View.VISIBLE)
		  			viewHolder.mIvChatIcon.setVisibility(View.GONE);
		  		viewHolder.tvChatMessage.setText(obj.getMessageBody());
		  	}

            if (obj.getMessageDate().length() == 0) {
            	viewHolder.mTvChatDate.setText("");
            } else {
            	SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		  		Date messageTime =fmt.parse(obj.getMessageDate() + " " + obj.getMessageTime());
		  		SimpleDateFormat formatter = new SimpleDateFormat(mActivity.getString(obj.getMessageDate().equals(new SimpleDateFormat("yyyy-MM-dd").format(new Date())) ? R.string.time_format : R.string.chat_list_date_format), mActivity.getResources().getConfiguration().locale);
		  		viewHolder.mTvChatDate.setText(formatter.format(messageTime));
            }
		  	
		}catch(Exception ex){
			ex.printStackTrace();
		}

	    return v;
	}
	
	class ViewHolder {
		public ImageView mIvThumbIcon;
		public TextView mTvTitle;
		public RelativeLayout mRlCount;
		public TextView mTvCount;
		public ImageView mIvChatIcon;
		public TextView tvChatMessage;
		public TextView mTvChatDate;
		public RelativeLayout mRlNewTag;
		public TextView mTvNewCount;
	}
	
}
