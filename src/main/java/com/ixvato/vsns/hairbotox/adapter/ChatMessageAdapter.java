/*
 * Binds a list of chat messages to rows of one reusable layout. Each row holds three sections: a
 * notification banner, an incoming balloon and an outgoing balloon. getView shows only one of
 * them, chosen by message type and by comparing the sender with the logged-in user. The show
 * methods then fill that section and attach click handlers built for the specific message. Image
 * thumbnails come from a local cache file when it exists; otherwise a background task downloads
 * the file while the row shows the remote image, and mDownloadList records in-flight ids so
 * rebinding the same row starts no duplicate download. Taps on avatars, images, text and the
 * resend button open dialogs or go to the ChatMessageListener set through setChatMessageListener.
 */
package com.ixvato.vsns.hairbotox.adapter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zallador.spika.utils.Utils;
import com.ixvato.util.MLog;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.app.VsnsApp;
import com.ixvato.vsns.hairbotox.couchdb.ConnectionHandler;
import com.ixvato.vsns.hairbotox.couchdb.CouchDB;
import com.ixvato.vsns.hairbotox.couchdb.ResultListener;
import com.ixvato.vsns.hairbotox.couchdb.SpikaException;
import com.ixvato.vsns.hairbotox.couchdb.model.Message;
import com.ixvato.vsns.hairbotox.couchdb.model.User;
import com.ixvato.vsns.hairbotox.data.ImageData;
import com.ixvato.vsns.hairbotox.database.DatabaseManager;
import com.ixvato.vsns.hairbotox.database.MessageData;
import com.ixvato.vsns.hairbotox.dialog.BaseDialog;
import com.ixvato.vsns.hairbotox.dialog.PopupDialog;
import com.ixvato.vsns.hairbotox.dialog.ProfileDialog;
import com.ixvato.vsns.hairbotox.fragment.ChatMessageFragment;
import com.ixvato.vsns.hairbotox.manager.FileManager;
import com.ixvato.vsns.hairbotox.manager.UsersManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * List adapter that reads messages from a list it holds by reference and recycles row views
 * through a ViewHolder stored as each view's tag.
 */
public class ChatMessageAdapter extends BaseAdapter {

	/**
	 * Used for inflating rows, reading resources, getting system services and as the owner of
	 * every dialog the adapter opens.
	 */
	private Activity mActivity;
	/**
	 * Backing list; getCount, getItem and getView read it directly, and the photo handler scans it
	 * for image messages.
	 */
	private ArrayList<Message> mMessages;
	/**
	 * Built once in the constructor and reused for every time label in the list.
	 */
	private SimpleDateFormat mTimeFormat;
	/**
	 * Receives image, resend and delete events; stays null until setChatMessageListener is called,
	 * and photo taps are dropped while it is null.
	 */
	private ChatMessageFragment.ChatMessageListener mListener;

	/**
	 * Thumbnail file ids whose download task has started and not yet finished. Entries are added
	 * during binding and removed in onPostExecute, both on the UI thread.
	 */
	private ArrayList<String> mDownloadList = new ArrayList<String>();

	public ChatMessageAdapter(Activity activity, ArrayList<Message> list) {

		mActivity = activity;
		mMessages = list;

		// The pattern comes from the time_format string resource and the locale of the current
		// configuration.
		mTimeFormat = new SimpleDateFormat(
				mActivity.getString(R.string.time_format), mActivity
						.getResources().getConfiguration().locale);
	}

	@Override
	public int getCount() {
		return mMessages.size();
	}

	@Override
	public Message getItem(int position) {
		return mMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position itself serves as id, so ids change whenever the list contents shift.
		return position;
	}

	public void setItems(ArrayList<Message> messages) {
		// Only swaps the reference; the list view redraws with the new items after
		// notifyDataSetChanged is called on this adapter.
		mMessages = messages;
	}

	public void setChatMessageListener(ChatMessageFragment.ChatMessageListener listener) {
		mListener = listener;
	}

	/**
	 * Looks up the sender's user record asynchronously by fromUserId and shows a ProfileDialog
	 * with it; a failed lookup does nothing.
	 */
	private View.OnClickListener onClickProfileListener(final Message message) {

		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CouchDB.getUserInfoByIdAsync(message.getFromUserId(),
						new ResultListener<User>() {

							@Override
							public void onResultsSucceded(User user) {

								// Skips the dialog when no user came back or the activity
								// reference is gone.
								if (user == null || mActivity == null)
									return;

								ProfileDialog dialog = new ProfileDialog(
										mActivity, user);
								dialog.show();

							}

							@Override
							public void onResultsFail() {
							}
						}, mActivity, false);
			}
		};
	}

	/**
	 * Long press on a text balloon switches the view to arrow-key movement so links don't react
	 * while the copy popup is open, offers a copy action, and restores link movement when the
	 * popup closes.
	 */
	private View.OnLongClickListener onLongClickTextListener(final Message message) {

		return new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				final TextView tv = (TextView) v;
				((TextView) v).setMovementMethod(ArrowKeyMovementMethod
						.getInstance());

				PopupDialog dialog = new PopupDialog(mActivity, R.string.copy);

				dialog.setOnDialogClickListener(new BaseDialog.OnDialogClickListener() {

					@Override
					public void onClickButton(int viewId, Object... results) {

						switch (viewId) {
						case R.string.copy:
							String text = message.getBody();
							try {
								// Below Honeycomb the clipboard takes plain text through setText;
								// from Honeycomb on, a labeled ClipData is set as the primary
								// clip.
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
									ClipboardManager clipboard;
									clipboard = (ClipboardManager) mActivity
											.getSystemService(Context.CLIPBOARD_SERVICE);
									clipboard.setText(text);

								} else {
									
									ClipboardManager clipboard;
									clipboard = (ClipboardManager) mActivity
											.getSystemService(Context.CLIPBOARD_SERVICE);
									ClipData clip = ClipData.newPlainText(
											mActivity.getResources().getString(
													R.string.clipboard_message),
											text);
									clipboard.setPrimaryClip(clip);

								}

								// The toast reuses the clipboard_message string that also serves
								// as the clip label.
								Toast.makeText(mActivity,
										R.string.clipboard_message,
										Toast.LENGTH_SHORT).show();

							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						}
					}
				});

				// Cancel and dismiss both restore link movement, so the text is clickable again
				// however the popup closes.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						tv.setMovementMethod(LinkMovementMethod.getInstance());
					}
				});

				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						tv.setMovementMethod(LinkMovementMethod.getInstance());
					}
				});

				dialog.show();

				// Returning true consumes the long press, so no ordinary click fires after it.
				return true;
			}
		};
	}

	/**
	 * Builds the list handed to the image viewer. Stored image messages come first, then loaded
	 * images newer than the last stored one, and the result is opened at the clicked image.
	 */
	private View.OnClickListener onClickPhotoListener(final Message message) {

		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// 글로벌 디비에 저장된 사진 메세지를 얻는다.
				ArrayList<MessageData> dbList = DatabaseManager.getInstance()
						.getImageMessageDataList();

				ArrayList<ImageData> datas = new ArrayList<ImageData>();
				ArrayList<Message> messages = new ArrayList<Message>();

				// Stays 0 when the clicked image's file id matches no entry, so the viewer then
				// opens at the first image.
				int startIndex = 0;

				// 현재 로딩된 메세지에서 사진 메세지를 추출한다.
				for (Message msg : mMessages)
					if (msg.getMessageType().equals("image"))
						messages.add(msg);

				// Nothing opens when the stored list or the loaded image list is empty.
				if (dbList.size() == 0 || messages.size() == 0)
					return;

				// 글로벌 디비에 저장된 리스트를 포함한다.
				for (MessageData data : dbList)
					datas.add(new ImageData(-1, data.getImageFileId(), null,
							data.getFromUserName(), data.getAvatarFileId()));

				// 대화방 디비와 로딩된 메세지를 비교해서
				// 겹치는 부분이 아닌 마지막 대화 내용만 ArrayList에 포함한다.
				String lastId = dbList.get(dbList.size() - 1).getImageFileId();
				String lastMsg = messages.get(messages.size() - 1)
						.getImageFileId();

				// When the newest stored image and the newest loaded image share a file id, the
				// loaded images add nothing.
				if (!lastId.equals(lastMsg)) {

					int startMsgIndex = -1;
					// Appending starts after the loaded image that matches the stored last id; with
					// no match, every loaded image is appended. Example: 5 loaded images with the
					// stored last id at index 2 append indices 3 and 4.
					for (int i = messages.size() - 1; i >= 0; i--) {

						if (lastId.equals(messages.get(i).getImageFileId())) {

							startMsgIndex = i;
							break;
						}
					}

					for (int i = startMsgIndex + 1; i < messages.size(); i++) {

						final Message msg = messages.get(i);

						// The logged-in user's own images use that user's avatar thumb id; other
						// senders use the avatar id carried by the message.
						datas.add(new ImageData(-1, msg.getImageFileId(), null,
								msg.getFromUserName(), msg.getFromUserId()
										.equals(UsersManager.getLoginUser()
												.getId()) ? UsersManager
										.getLoginUser().getAvatarThumbFileId()
										: msg.getAvatarFileId()));
					}
				}

				// 클릭한 이미지와 리스트를 전달한다.
				for (int i = 0; i < datas.size(); i++)
					if (datas.get(i).getSrcLocation()
							.equals(message.getImageFileId())) {
						startIndex = i;
						break;
					}

				// The tap is dropped when no listener has been set.
				if (mListener != null)
					mListener.onClickImage(datas, startIndex);
			}
		};
	}

	/**
	 * Listener for resend button from me in failed message chat view.
	 * 
	 * @param message
	 *            Message will be resent.
	 */
	private View.OnClickListener onClickResendListener(final Message message) {

		// Tap on the resend button of a failed message offers resend or delete; either choice goes
		// to the listener, and the popup is then closed.
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				final PopupDialog dialog = new PopupDialog(mActivity, R.string.resend,
						R.string.delete_);

				dialog.setOnDialogClickListener(new BaseDialog.OnDialogClickListener() {

					@Override
					public void onClickButton(int viewId, Object... results) {

						switch (viewId) {
						case R.string.resend:
							mListener.onClickResend(message);
							break;
						case R.string.delete_:
							mListener.onClickDeleteFailedMessage(message);
							break;
						}

						// Dismisses after either button so the popup never stays open once an
						// action has been chosen.
						dialog.dismiss();
					}
				});

				dialog.show();
			}
		};
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A recycled convertView keeps its ViewHolder in its tag; a new row is inflated and its
		// child views looked up only when convertView is null.
		View v = convertView;

		Message message = mMessages.get(position);

		try {

			ViewHolder holder;

			if (v == null) {

				holder = new ViewHolder();

				LayoutInflater vi = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated without a parent, so the list view attaches the row itself.
				v = vi.inflate(R.layout.item_message, null);

				holder.mMessageNoti = (RelativeLayout) v.findViewById(R.id.layoutNoti);
				holder.mTvNoti = (TextView) v.findViewById(R.id.tvNoti);

				holder.mMessageToMe = (RelativeLayout) v
						.findViewById(R.id.layoutToMe);
				holder.mMessageBalloonToMe = (RelativeLayout) v
						.findViewById(R.id.containerToMeMessage);
				holder.mIvProfile = (ImageView) v
						.findViewById(R.id.ivProfileThumb);
				holder.mTvUserName = (TextView) v.findViewById(R.id.tvUserName);

				holder.mTvToMeTextMessage = (TextView) v
						.findViewById(R.id.tvToMeTextMessage);
				holder.mIvToMeImageMessage = (ImageView) v
						.findViewById(R.id.ivToMeImageMessage);
				holder.mToMeImageMessage = (RelativeLayout) v
						.findViewById(R.id.containerToMeImageMessage);

				holder.mTvToMeRead = (TextView) v.findViewById(R.id.tvToMeRead);
				holder.mTvToMeTime = (TextView) v.findViewById(R.id.tvToMeTime);

				holder.mPbLoadingProfile = (ProgressBar) v
						.findViewById(R.id.pbLoadingProfile);
				holder.mPbLoadingToMeImage = (ProgressBar) v
						.findViewById(R.id.pbLoadingToMeImage);

				holder.mMessageFromMe = (RelativeLayout) v.findViewById(R.id.layoutFromMe);
				holder.mMessageBalloonFromMe = (RelativeLayout) v.findViewById(R.id.containerFromMeMessage);
				holder.mTvFromMeTextMessage = (TextView) v.findViewById(R.id.tvFromMeTextMessage);
				holder.mIvFromMeImageMessage = (ImageView) v.findViewById(R.id.ivFromMeImageMessage);
				holder.mFromMeImageMessage = (RelativeLayout) v.findViewById(R.id.containerFromMeImageMessage);
				holder.mFromMeInfo = (LinearLayout) v.findViewById(R.id.containerFromMeInfo);
				holder.mTvFromMeRead = (TextView) v.findViewById(R.id.tvFromMeRead);
				holder.mTvFromMeTime = (TextView) v.findViewById(R.id.tvFromMeTime);
				holder.mBtnResend = (ImageButton) v.findViewById(R.id.btnResend);
				holder.mPbLoadingFromMeImage = (ProgressBar)v.findViewById(R.id.pbLoadingFromMeImage);

				v.setTag(holder);

			} else
				holder = (ViewHolder) convertView.getTag();

			// All three sections are hidden first because a recycled row may still show the
			// section of the message it displayed before.
			holder.mMessageNoti.setVisibility(View.GONE);
			holder.mMessageToMe.setVisibility(View.GONE);
			holder.mMessageFromMe.setVisibility(View.GONE);

			// Notification types are checked first whatever the sender; otherwise a sender id
			// different from the logged-in user's id means an incoming message.
			if (isNotiMessage(message))
				showNotiMessage(holder, message);
			else if (!message.getFromUserId().equals(
					UsersManager.getLoginUser().getId())) {

				showMessageToMe(holder, message);

			} else
				showMessageFromMe(holder, message);

		} catch (Exception e) {

			// Any binding error is printed and logged, and the view as it stands is still returned
			// to the list.
			e.printStackTrace();

			MLog.e("ChatMessageAdapter Error on inflating messages!");
		}

		return v;
	}

	/**
	 * Returns if a message is notification message.
	 * 
	 * @param message
	 *            Message object.
	 * @return true when a message is notification message. otherwise, return
	 *         false.
	 */
	private boolean isNotiMessage(Message message) {
		String type = message.getMessageType();
		// The literal is the receiver of equals, so a null type yields false and the message is
		// treated as a chat message.
		return "date".equals(type) || "invite".equals(type)
				|| "exit".equals(type);
	}

	/**
	 * Show a notification message on chat list view.
	 * 
	 * @param holder
	 *            ViewHolder on listView.
	 * @param message
	 *            Notification message.
	 */
	private void showNotiMessage(ViewHolder holder, Message message) {
		// Notification message.

		
		holder.mMessageNoti.setVisibility(View.VISIBLE);

		// For date notifications the body is parsed as yyyy-MM-dd, reformatted with
		// chat_date_format and followed by the weekday name in parentheses.
		if (message.getMessageType().equals("date")) {
			// print day of week
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			
			Date date = null;
			
			try {
				date = sdf.parse(message.getBody());
			} catch (Exception e) {
				e.printStackTrace();
			}

			SimpleDateFormat sdf1 = new SimpleDateFormat(
					mActivity.getString(R.string.chat_date_format), Locale.US);

			String dateString = sdf1.format(date);

			Calendar cal = Calendar.getInstance();

			cal.setTime(date);

			String[] weekArray = mActivity.getResources().getStringArray(
					R.array.day_of_week);

			// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes a
			// Sunday-first array; a Wednesday gives 4 and reads index 3.
			String dayOfWeek = weekArray[cal.get(Calendar.DAY_OF_WEEK) - 1];

			holder.mTvNoti.setText(dateString + " (" + dayOfWeek + ")");
		} else
			holder.mTvNoti.setText(message.getBody());

	}

	/**
	 * Show a message to me on chat list view.
	 * 
	 * @param holder
	 *            ViewHolder on list view.
	 * @param message
	 *            Message to be shown.
	 */
	private void showMessageToMe(ViewHolder holder, Message message) {

		// Text and image containers are both made visible first and the unused one hidden below,
		// since a recycled row may have hidden either.
		holder.mMessageToMe.setVisibility(View.VISIBLE);
		holder.mTvToMeTextMessage.setVisibility(View.VISIBLE);
		holder.mToMeImageMessage.setVisibility(View.VISIBLE);

		// The balloon background is reset every time because the emoticon branch replaces it with
		// transparent.
		holder.mMessageBalloonToMe
				.setBackgroundResource(R.drawable.bg_chat_receive);

		// Avatar is loaded with the "_small" suffix and the no-profile icon as the fallback image.
		Utils.displayImage(message.getAvatarFileId(), holder.mIvProfile,
				holder.mPbLoadingProfile, "_small",
				R.drawable.icon_member_noprofile, false);

		holder.mIvProfile.setOnClickListener(onClickProfileListener(message));

		holder.mTvUserName.setText(message.getFromUserName());

		if (message.getMessageType().equals("image")) {

			// A usable thumb id must be non-null, not the literal text "null" and not empty;
			// otherwise the default icon is shown.
			if (message.getImageThumbFileId() != null
					&& !message.getImageThumbFileId().equals("null")
					&& !message.getImageThumbFileId().equals("")) {

				File thumbFile = FileManager.getThumbFile(message
						.getImageThumbFileId());

				// When the cached file is missing, a download starts once per id, and meanwhile
				// the row shows the image through Utils.displayImage.
				if (!thumbFile.exists()) {

					// A download is also not started when the message id equals its modified time
					// written as text.
					if (!mDownloadList.contains(message.getImageThumbFileId())
							&& !message.getId().equals(
									message.getModified() + "")) {

						mDownloadList.add(message.getImageThumbFileId());
						new ThumbImageAsyncTask(mActivity, message)
								.execute();
					}

					Utils.displayImage(message.getImageThumbFileId(),
							holder.mIvToMeImageMessage,
							holder.mPbLoadingToMeImage, "_small",
							R.drawable.icon_image_default, false);

				} else {
					// A cached thumbnail is shown straight from disk through a file URI, with the
					// app-wide display options.
					ImageLoader.getInstance().displayImage(
							"file://" + thumbFile.getPath(),
							holder.mIvToMeImageMessage,
							VsnsApp.getDisplayImageOptions());

					holder.mPbLoadingToMeImage.setVisibility(View.GONE);
				}
			} else {

				// Cancels any load still pending on this recycled image view so an older message's
				// picture cannot replace the default icon.
				ImageLoader.getInstance().cancelDisplayTask(
						holder.mIvToMeImageMessage);

				holder.mIvToMeImageMessage
						.setImageResource(R.drawable.icon_image_default);

				holder.mPbLoadingToMeImage.setVisibility(View.GONE);
			}

			holder.mTvToMeTextMessage.setVisibility(View.GONE);
			holder.mIvToMeImageMessage
					.setOnClickListener(onClickPhotoListener(message));

		} else if (message.getMessageType().equals("emoticon")) {

			// Emoticons are loaded from their URL, and the balloon turns transparent so only the
			// image shows.
			ImageLoader.getInstance().displayImage(
					message.getEmoticonImageUrl(),
					holder.mIvToMeImageMessage,
					VsnsApp.getDisplayImageOptions());

			holder.mPbLoadingToMeImage.setVisibility(View.GONE);

			holder.mTvToMeTextMessage.setVisibility(View.GONE);

			holder.mMessageBalloonToMe
					.setBackgroundResource(android.R.color.transparent);

		} else {

			// Plain text messages get their body and the long-press copy handler, and the image
			// container is hidden.
			holder.mTvToMeTextMessage.setText(message.getBody());

			holder.mTvToMeTextMessage
					.setOnLongClickListener(onLongClickTextListener(message));

			holder.mToMeImageMessage.setVisibility(View.GONE);
		}

		// The read label is built from a format string with the read count inserted.
		String read = mActivity.getString(R.string.read,
				message.getReadCount());
		holder.mTvToMeRead.setText(read);

		// Modified time is in seconds and the formatter expects milliseconds; 60 seconds becomes
		// 60000 ms.
		holder.mTvToMeTime.setText(mTimeFormat.format(message.getModified()
				* 1000L));
	}

	/**
	 * Mirrors showMessageToMe without avatar and name. It adds a failed state that swaps the read
	 * and time info for a resend button.
	 */
	private void showMessageFromMe(ViewHolder holder, Message message) {

		holder.mMessageFromMe.setVisibility(View.VISIBLE);
		holder.mTvFromMeTextMessage.setVisibility(View.VISIBLE);
		holder.mFromMeImageMessage.setVisibility(View.VISIBLE);

		holder.mMessageBalloonFromMe
				.setBackgroundResource(R.drawable.bg_chat_send);

		if (message.getMessageType().equals("image")) {

			if (message.getImageThumbFileId() != null
					&& !message.getImageThumbFileId().equals("null")
					&& !message.getImageThumbFileId().equals("")) {

				File thumbFile = FileManager.getThumbFile(message
						.getImageThumbFileId());

				if (!thumbFile.exists()) {

					if (!mDownloadList.contains(message.getImageThumbFileId())
							&& !message.getId().equals(
									message.getModified() + "")) {

						mDownloadList.add(message.getImageThumbFileId());
						new ThumbImageAsyncTask(mActivity, message)
								.execute();
					}

					Utils.displayImage(message.getImageThumbFileId(),
							holder.mIvFromMeImageMessage,
							holder.mPbLoadingFromMeImage, "_small",
							R.drawable.icon_image_default, false);

				} else {
					ImageLoader.getInstance().displayImage(
							"file://" + thumbFile.getPath(),
							holder.mIvFromMeImageMessage,
							VsnsApp.getDisplayImageOptions());

					holder.mPbLoadingFromMeImage.setVisibility(View.GONE);
				}
			} else {

				ImageLoader.getInstance().cancelDisplayTask(
						holder.mIvFromMeImageMessage);

				holder.mIvFromMeImageMessage
						.setImageResource(R.drawable.icon_image_default);

				holder.mPbLoadingFromMeImage.setVisibility(View.GONE);
			}

			holder.mTvFromMeTextMessage.setVisibility(View.GONE);
			holder.mIvFromMeImageMessage
					.setOnClickListener(onClickPhotoListener(message));

		} else if (message.getMessageType().equals("emoticon")) {

			ImageLoader.getInstance().displayImage(
					message.getEmoticonImageUrl(),
					holder.mIvFromMeImageMessage,
					VsnsApp.getDisplayImageOptions());

			holder.mPbLoadingFromMeImage.setVisibility(View.GONE);

			holder.mTvFromMeTextMessage.setVisibility(View.GONE);

			holder.mMessageBalloonFromMe
					.setBackgroundResource(android.R.color.transparent);

		} else {

			holder.mTvFromMeTextMessage.setText(message.getBody());
			holder.mTvFromMeTextMessage
					.setOnLongClickListener(onLongClickTextListener(message));

			holder.mFromMeImageMessage.setVisibility(View.GONE);
		}

		// An id starting with "failed" marks an unsent message. Its resend button is shown and the
		// info block is made INVISIBLE, which keeps its space in the layout.
		if (message.getId().startsWith("failed")) {
			// This message is resendable.
			holder.mBtnResend.setVisibility(View.VISIBLE);
			holder.mFromMeInfo.setVisibility(View.INVISIBLE);
			holder.mBtnResend.setOnClickListener(onClickResendListener(message));
		} else {
			// Sent messages hide the resend button and show read count and time, undoing what a
			// recycled failed row may have set.
			holder.mBtnResend.setVisibility(View.INVISIBLE);
			holder.mFromMeInfo.setVisibility(View.VISIBLE);
			
			String read = mActivity.getString(R.string.read,
					message.getReadCount());
			holder.mTvFromMeRead.setText(read);

			holder.mTvFromMeTime.setText(mTimeFormat.format(message
					.getModified() * 1000L));
		}
	}

	/**
	 * Downloads one thumbnail into its cache file on a background thread. Errors are only printed,
	 * and the id leaves mDownloadList when the task ends whatever the outcome. A row whose file is
	 * still missing can therefore start a new download when it is bound again.
	 */
	private class ThumbImageAsyncTask extends AsyncTask<Void, Void, Void> {

		private Activity activity;
		private Message message;

		public ThumbImageAsyncTask(Activity activity, Message message) {
			this.activity = activity;
			this.message = message;
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				File thumbFile = FileManager.getThumbFile(message
						.getImageThumbFileId());

				// Creates only the immediate parent directory when it is missing.
				if (!thumbFile.getParentFile().exists())
					thumbFile.getParentFile().mkdir();

				// The request carries the logged-in user's id and token, and the response is
				// written into the cache file.
				ConnectionHandler.getFile(
						"http://files.example/spika/wwwroot/api/filedownloader?file="
								+ message.getImageThumbFileId(), thumbFile,
						UsersManager.getLoginUser().getId(), UsersManager
								.getLoginUser().getToken());

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SpikaException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the UI thread, the same thread that added the id during binding.
			mDownloadList.remove(message.getImageThumbFileId());
		}
	}

	/**
	 * Holds the child views of one inflated row so rebinding avoids repeated findViewById lookups.
	 */
	class ViewHolder {

		RelativeLayout mMessageNoti;
		TextView mTvNoti;

		RelativeLayout mMessageToMe;
		RelativeLayout mMessageBalloonToMe;
		ImageView mIvProfile;
		TextView mTvUserName;

		TextView mTvToMeTextMessage;
		RelativeLayout mToMeImageMessage;
		ImageView mIvToMeImageMessage;

		TextView mTvToMeRead;
		TextView mTvToMeTime;

		ProgressBar mPbLoadingProfile;
		ProgressBar mPbLoadingToMeImage;

		RelativeLayout mMessageFromMe;
		RelativeLayout mMessageBalloonFromMe;

		TextView mTvFromMeTextMessage;
		RelativeLayout mFromMeImageMessage;
		ImageView mIvFromMeImageMessage;

		LinearLayout mFromMeInfo;
		TextView mTvFromMeRead;
		TextView mTvFromMeTime;
		ImageButton mBtnResend;

		ProgressBar mPbLoadingFromMeImage;
	}
}
