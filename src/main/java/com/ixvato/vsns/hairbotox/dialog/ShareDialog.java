/*
 * Lists installed apps that can receive a PNG share and, when one is picked, fetches a share link
 * for the post before handing text, images and link to ShareManager for that app. The adapter
 * builds its app list once in its constructor and lays it out two apps per row. A tap starts an
 * asynchronous CouchDB request. GetLinkToShareListener receives the link, picks a ShareManager
 * call by package name, may first ask for confirmation when several image URLs are present, and
 * then cancels this dialog. If the link request fails nothing happens and the dialog stays open.
 */
package com.ixvato.vsns.hairbotox.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.couchdb.CouchDB;
import com.ixvato.vsns.hairbotox.couchdb.ResultListener;
import com.ixvato.vsns.hairbotox.data.ShareData;
import com.ixvato.vsns.hairbotox.manager.ShareManager;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog extends Dialog {

    /**
     * Package names that get their own share paths in GetLinkToShareListener; every other package
     * uses the generic path.
     */
    private static final String KAKAOTALK = "com.kakao.talk";
    private static final String FACEBOOK = "com.facebook.katana";

	private ShareListAdapter mListAdapter;
	private ListView mList;
	
	private Activity mActivity;
	
	private String mTitle;
	private String mText;
	private String mImageUrl;
	private String mImageFile;
	/**
	 * Only its size is tested here, to decide whether a confirmation is needed; the list itself is
	 * passed on to ShareManager.
	 */
	private ArrayList<String> mImageUrls;
	
	/**
	 * Supplies the post id used to request the share link, and is also passed to the KAKAOTALK
	 * share call.
	 */
	private ShareData mShareData;
	
    public ShareDialog(Activity activity, String text, String imageFile, String imageUrl, ArrayList<String> imageUrls, ShareData shareData) {
        // Uses the string resource R.string.share as the title.
        this(activity, activity.getString(R.string.share), text, imageFile, imageUrl, imageUrls, shareData);
    }

    public ShareDialog(Activity activity, String title, String text, String imageFile, String imageUrl, ArrayList<String> imageUrls, ShareData shareData) {
    	super(activity);
    	
        mActivity = activity;
        mTitle = title;
        mText = text;
        mImageFile = imageFile;
        mImageUrl = imageUrl;
        mImageUrls = imageUrls;
        mShareData = shareData;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initailizeView();
    }
    
	private void initailizeView() {
		LayoutInflater inflater = getLayoutInflater();

		View v = inflater.inflate(R.layout.dialog_share, null);

		// Must come before setContentView, because Android accepts window features only before
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		this.setContentView(v);
		
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(this.getWindow().getAttributes());
        params.windowAnimations = R.style.BaseDialogAnimation;
        this.getWindow().setAttributes(params);
        
        TextView title = (TextView) v.findViewById(R.id.tvDialogTitle);
        title.setText(mTitle);
		
		mList = (ListView) v.findViewById(android.R.id.list);
		// Constructing the adapter queries the package manager, so the app list is fixed when the
		// dialog is created.
		mListAdapter = new ShareListAdapter(mActivity);
        mList.setAdapter(mListAdapter);
	}

    public class ShareListAdapter extends BaseAdapter {

        protected ArrayList<ResolveInfo> mItems;
        protected LayoutInflater mInflater;

        public ShareListAdapter(Context context) {

            mItems = new ArrayList<ResolveInfo>();
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
            sendIntent.setType("image/png");
            // Finds every activity that declares it handles ACTION_SEND with type image/png.
            List<ResolveInfo> activities = mActivity.getPackageManager().queryIntentActivities(sendIntent, 0);

            for (ResolveInfo resolveInfo : activities) {

                PackageInfo packageInfo = null;
				try {
					// GET_PERMISSIONS is what makes requestedPermissions available for the filter
					// below.
					packageInfo = mActivity.getPackageManager().getPackageInfo(resolveInfo.activityInfo.packageName, PackageManager.GET_PERMISSIONS);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

                String[] requestedPermissions = packageInfo.requestedPermissions;

                if (requestedPermissions != null) {
                    for (int i = 0; i < requestedPermissions.length; i++) {
                        // Keeps apps that request INTERNET, compared case-insensitively, and
                        // leaves out this app's own package.
                        if (requestedPermissions[i].equalsIgnoreCase("android.permission.INTERNET")){
                            if(!mActivity.getPackageName().equals(resolveInfo.activityInfo.packageName)){
                            	mItems.add(resolveInfo);
                            }
                        }
                    }
                }
            }

            this.notifyDataSetChanged();
        }

        // 한 행에 두 개씩 표시
        @Override
        public int getCount() {
            // Rounds up so an odd count still gets a row: 5 apps give (5+1)/2 = 3 rows, the last
            // with only a left app.
            return (mItems.size()+1) /2;
        }

        @Override
        public ResolveInfo getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are recycled, so both branches below set every field of the right half.
            View retval = convertView;

            if (retval == null) {
                retval = mInflater.inflate(R.layout.item_share, null);
            }
            // The row itself only takes focus; sharing starts from the left and right halves.
            retval.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.requestFocus();
                }
            });
            
            RelativeLayout leftLayout = (RelativeLayout)retval.findViewById(R.id.left_layout);
            TextView leftLable = (TextView)retval.findViewById(R.id.left_label);
            ImageView leftIcon = (ImageView)retval.findViewById(R.id.left_icon);
            
            RelativeLayout rightLayout = (RelativeLayout)retval.findViewById(R.id.right_layout);
            TextView rightLable = (TextView)retval.findViewById(R.id.right_label);
            ImageView rightIcon = (ImageView)retval.findViewById(R.id.right_icon);
            
            // Row position p shows item 2p on the left and 2p+1 on the right, so for p = 2 these
            // are items 4 and 5.
            leftIcon.setImageDrawable(mItems.get(position*2).loadIcon(mActivity.getPackageManager()));
            leftLable.setText(mItems.get(position*2).loadLabel(mActivity.getPackageManager()));
            final String leftPackageName = mItems.get(position*2).activityInfo.packageName;
            leftLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startShare(leftPackageName);
                }
            });
            
            // The right half is filled only when an item follows the left one; with 5 apps, row 2
            // has none.
            if(mItems.size() > position*2+1){
	            rightLayout.setBackgroundResource(R.drawable.white_lightviolet_selector);
	            rightLable.setText(mItems.get(position*2+1).loadLabel(mActivity.getPackageManager()));
	            rightIcon.setImageDrawable(mItems.get(position*2+1).loadIcon(mActivity.getPackageManager()));
	            
	            final String rightPackageName = mItems.get(position*2+1).activityInfo.packageName;
	            rightLayout.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    startShare(rightPackageName);
	                }
	            });
	        }else{
	        	// Resets a recycled right half to a white background with no click handler, empty
	        	// label and no icon, so it cannot share a stale app.
	        	rightLayout.setBackgroundColor(mActivity.getResources().getColor(android.R.color.white));
	        	rightLayout.setOnClickListener(null);
	        	rightLable.setText("");
	            rightIcon.setImageDrawable(null);
	        }

            return retval;
        }

        private void startShare(String packageName) {

			// The package name travels inside the listener so the result can be routed once the
			// link arrives.
			CouchDB.getLinkToShareAsync(mShareData.getPostId(), new GetLinkToShareListener(packageName), mActivity, true);

        }
    }

    private class GetLinkToShareListener implements ResultListener<String>{

    	String packageName;
    	
		public GetLinkToShareListener(String packageName) {
			this.packageName = packageName;
		}

		@Override
		public void onResultsSucceded(final String result) {
			// A null link or activity ends here without sharing and without closing the dialog.
			if(result!=null && mActivity!=null){
                if(packageName.equals(KAKAOTALK)){
                    // With two or more image URLs the user confirms first; with none or one the
                    // share starts at once.
                    if(mImageUrls!=null && mImageUrls.size() > 1 && mImageUrls.size() != 1) {
                        final BaseDialog dialog = new BaseDialog(getContext(), R.string.share_confirm_message, new int[] {
                                R.string.cancel,
                                R.string.ok
                        });

                        dialog.setOnDialogClickListener(new BaseDialog.OnDialogClickListener() {
                            @Override
                            public void onClickButton(int resId, Object... results) {
                                switch (resId) {
                                    case R.string.ok:
                                        // Only this path also passes mImageUrl and mShareData to
                                        // ShareManager.
                                        ShareManager.shareKakaoTalk(mActivity, packageName, mText, result, mImageFile, mImageUrl, mImageUrls, mShareData);
                                        dialog.dismiss();
                                        break;
                                    case R.string.cancel:
                                        dialog.dismiss();
                                        break;
                                }
                            }
                        });

                        dialog.show();
                    } else {
                        ShareManager.shareKakaoTalk(mActivity, packageName, mText, result, mImageFile, mImageUrl, mImageUrls, mShareData);
                    }
                } else if(packageName.equals(FACEBOOK)){
                    // The FACEBOOK package never gets a confirmation, whatever the number of image
                    // URLs.
                    ShareManager.startShare(mActivity, packageName, mText, result, mImageFile, mImageUrls);
                } else {

                    // Any other package follows the same confirmation rule as KAKAOTALK but goes
                    // through ShareManager.startShare.
                    if(mImageUrls!=null && mImageUrls.size() > 1 && mImageUrls.size() != 1) {
                        final BaseDialog dialog = new BaseDialog(getContext(), R.string.share_confirm_message, new int[] {
                                R.string.cancel,
                                R.string.ok
                        });

                        dialog.setOnDialogClickListener(new BaseDialog.OnDialogClickListener() {
                            @Override
                            public void onClickButton(int resId, Object... results) {
                                switch (resId) {
                                    case R.string.ok:
                                        ShareManager.startShare(mActivity, packageName, mText, result, mImageFile, mImageUrls);
                                        dialog.dismiss();
                                        break;
                                    case R.string.cancel:
                                        dialog.dismiss();
                                        break;
                                }
                            }
                        });

                        dialog.show();
                    } else {
                        ShareManager.startShare(mActivity, packageName, mText, result, mImageFile, mImageUrls);
                    }
                }
                // Closes the share list right away, even when a confirmation has just been shown;
                // that dialog is separate and stays up to run the share.
                cancel();
			}
		}

		@Override
		public void onResultsFail() {
		}
    }
}
