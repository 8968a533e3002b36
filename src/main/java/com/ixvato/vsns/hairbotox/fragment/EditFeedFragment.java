/*
 * Runs the screen for writing a new feed post or editing an existing one, with text and attached
 * images. The static fields carry the post id, shared text and shared image URIs from the
 * getInstance factories into onCreateView. That method then either loads the existing post through
 * GetFeedAsyncTask and GetImagesAsyncTask, or restores an unsent draft from the local database.
 * Attached images live in GalleryManager's selection, which the thumbnail grid and both counters
 * read. postFeed uses UploadFileAsyncTask, followed by postFeedAsync for a new post or
 * EditFeedAsyncTask for an edit, and mInPosting blocks repeat submissions until a result arrives.
 */
package com.ixvato.vsns.hairbotox.fragment;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixvato.util.FileUtil;
import com.ixvato.util.RecycleUtil;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.adapter.ThumbnailListAdapter;
import com.ixvato.vsns.hairbotox.adapter.ThumbnailListAdapter.ThumbnailListListener;
import com.ixvato.vsns.hairbotox.app.Const;
import com.ixvato.vsns.hairbotox.app.VsnsApp;
import com.ixvato.vsns.hairbotox.couchdb.CouchDB;
import com.ixvato.vsns.hairbotox.couchdb.ResultListener;
import com.ixvato.vsns.hairbotox.data.ImageData;
import com.ixvato.vsns.hairbotox.database.DatabaseManager;
import com.ixvato.vsns.hairbotox.database.TypedTextData;
import com.ixvato.vsns.hairbotox.dialog.ProgressDialog;
import com.ixvato.vsns.hairbotox.manager.GalleryManager;
import com.ixvato.vsns.hairbotox.util.VsnsUtils;
import com.ixvato.vsns.hairbotox.util.WordpressUtils;
import com.ixvato.vsns.hairbotox.util.WordpressUtils.MediaItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class EditFeedFragment extends SherlockFragment {
    public static String TAG = "EditFeedFragment";

    // ---[ variables
    // ---[ Static & Const
    
    private static ArrayList<Uri> mImageUris;
    /**
     * A non-null value puts the fragment in edit mode. Because the field is static it outlives the
     * instance and is shared by every task below.
     */
    private static String mPostId; 
    /**
     * Both factories return this one cached instance. onDestroyView clears it, so the next factory
     * call builds a fresh fragment.
     */
    private static EditFeedFragment mInstance = null;
    /**
     * Set by the second factory (both factories clear it first) and copied into the text field by initializeView.
     */
    private static String mSharedText = null;
    
    // ---[ UI
    private EditText mEtFeed;
    private View mContainerImages;
    private GridView mGvThumbnails;
    private ThumbnailListAdapter mAdapter;
    private TextView mTvImageCounter;
    private TextView mTvTextCounter;
    
    // ---[ parser
    private ArrayList<MediaItem> mMediaItems;
    
    // ---[ Tmp
    private boolean mInPosting = false;
    /**
     * Set by postFeed so that onDestroyView does not store the text as a draft. Reset on every
     * onCreateView.
     */
    private boolean mIsSaved   = false;
    // ---[ method

    public static EditFeedFragment getInstance(String postId) {
        // The id is overwritten even when null, and a null id switches the cached fragment back to
        // new-post mode.
        if (mInstance == null)  mInstance = new EditFeedFragment();
        
        mPostId = postId;
        mSharedText = null;
        
        return mInstance;
    }
    
    public static EditFeedFragment getInstance(String sharedText, ArrayList<Uri> imageUris) {
        if (mInstance == null)  mInstance = new EditFeedFragment();
        
        // A share always writes a new post, with only what this share brings.
        mPostId = null;
        mSharedText = null;
        // Shared text takes priority: when both arguments are given, the image URIs are ignored.
        if (sharedText != null)     mSharedText = sharedText;
        else if (imageUris != null)    mImageUris = imageUris;

        return mInstance;
    }
    
    public EditFeedFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_feed, null);
        initializeView(view);
        
        // Edit mode fetches the post from the server. Otherwise the draft stored under the key
        // "feed" is restored, and it replaces any shared text that initializeView already placed.
        if (mPostId != null) new GetFeedAsyncTask().execute();
        else{
        	String prevText = DatabaseManager.getInstance().getTypedText("feed");
        	if (prevText != null && prevText.length() > 0){
        		mEtFeed.setText(prevText);
        		// Moves the caret to the end of the restored text.
        		mEtFeed.setSelection(mEtFeed.length());
        	}
        }
        
        // The task converts the URIs in the background and adds them to the selection in
        // onPostExecute. That runs on the main thread after this method returns, so it comes after
        // initSelection below.
        if (mImageUris != null) new setImageAsyncTask().execute();
        GalleryManager.initSelection();
        
        updateTextCounter();
        // Both counters are drawn once here. After that, the text watcher and the adapter listener
        // keep them current.
        updateImageCounter();
        
        // Re-arms draft saving for this view, since postFeed may have set the flag on an earlier
        // view of the cached instance.
        mIsSaved = false;
        
        return view;
    }
    
    private void initializeView(View view) {
        mContainerImages = view.findViewById(R.id.containerImages);
        mTvTextCounter = (TextView) view.findViewById(R.id.tvTextCounter);
        mTvImageCounter = (TextView) view.findViewById(R.id.tvImageCounter);
        
        // The adapter reports removals so that the image counter follows the shrinking selection.
        mAdapter = new ThumbnailListAdapter(getActivity(), new ThumbnailListListener() {

            @Override
            public void onRemovedThumbnail() {
                updateImageCounter();
            }
        });
                
        mGvThumbnails = (GridView) view.findViewById(R.id.gvThumbnails);
        mGvThumbnails.setAdapter(mAdapter);
        // The adapter serves as both the data source and the click handler for the grid.
        mGvThumbnails.setOnItemClickListener(mAdapter);
        
        mEtFeed = (EditText) view.findViewById(R.id.etFeed);
        mEtFeed.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateTextCounter();
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override
            public void afterTextChanged(Editable s) {}
        });
        
        if (mSharedText != null){        
        	mEtFeed.setText(mSharedText);
        	mEtFeed.setSelection(mSharedText.length());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // NOTE: workaround for Android issue 19917
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
    	
        // Drafts are kept only for new posts. Edits are never stored locally.
        if (mPostId == null){
        	
        	String prevText = DatabaseManager.getInstance().getTypedText("feed");
        	
        	// Non-empty text that was not posted is saved: the existing draft row is updated if
        	// one existed, otherwise a new row is inserted.
        	if (mEtFeed.length() > 0 && !mIsSaved){
        		
	        	SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
	
	        	TypedTextData data = new TypedTextData("feed", mEtFeed.getText().toString());
	        	
	        	if (prevText != null && prevText.length() > 0) data.updateInDb(db);
	        	else data.insertIntoDb(db);
	        	DatabaseManager.getInstance().closeDatabase();
	        } else if (prevText != null && prevText.length() > 0){
	    		
	        	// The text is empty or was posted, so the old draft row under "feed" is deleted.
	        	SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
	
	        	TypedTextData data = new TypedTextData("feed", "");
	        	data.deleteInDb(db);
	        	DatabaseManager.getInstance().closeDatabase();
	        }        
        }
        
        // Releases the view hierarchy and drops the cached instance so a stale fragment is not
        // handed out again.
        if (mInstance != null) {
            RecycleUtil.recursiveRecycle(mInstance.getView());
            mInstance = null;
        }
        
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    private void updateTextCounter() {
        // Formats the current character count with the shared counter string.
        CharSequence counter = getString(R.string.counter, mEtFeed.length());
        mTvTextCounter.setText(counter);
    }
    
    private void updateImageCounter() {
        int size = GalleryManager.getSelection().size();
        
        // An empty selection hides the whole image container and leaves the counter text
        // unchanged. Only updateThumbnails makes the container visible again.
        if (size == 0) {
            mContainerImages.setVisibility(View.GONE);
            return;
        } 
        
        CharSequence counter = getString(R.string.counter, size);
        mTvImageCounter.setText(counter);
        mTvImageCounter.setVisibility(View.VISIBLE);
    }
    
    public void updateThumbnails() {
        mAdapter.refreshList();
        updateImageCounter();
        
        // Makes the container visible whenever at least one image is selected, which
        // updateImageCounter never does by itself.
        boolean visible = (GalleryManager.getSelection().size() > 0);
        mContainerImages.setVisibility(visible ? View.VISIBLE : View.GONE);
        
    }
    
    public void postFeed() {
        // Ignores taps while a submission is in flight. Each result path clears the flag.
        if (mInPosting) return;
        mInPosting = true;
        
        // Marked before the outcome is known, so the draft is discarded even if posting later
        // fails.
        mIsSaved = true;
        
        if (mPostId != null){
        	
            ArrayList<ImageData> imageData = GalleryManager.getSelection();
            ArrayList<ImageData> addedImages = new ArrayList<ImageData>();
            
            for (ImageData image : imageData){
            	// A negative id marks a local image not yet uploaded (setImageAsyncTask uses -1).
            	// Images loaded from the server carry their server id, which is zero or more.
            	if (image.getId() < 0) addedImages.add(image);
            }
            
            // Only the new images are uploaded. With none, the edit goes straight to the server
            // with no new ids.
            if (addedImages.size() > 0)  new UploadFileAsyncTask(addedImages).execute();
            else new EditFeedAsyncTask(null).execute();
            
            return;
        }
        
        // A new post with images uploads all of them first and posts once their ids are known.
        // Without images, only the text is posted.
        if (GalleryManager.getSelection().size() > 0) { 
            new UploadFileAsyncTask().execute();
            return;
        }
        
        postFeedAsync(mEtFeed.getText().toString(), null);
    }
    
    private void postFeedAsync(String content, String image) {
        // The true flag converts tags for sending. GetFeedAsyncTask applies the reverse with false
        // when loading.
        content = VsnsUtils.replaceTag(content, true);
        CouchDB.postFeedAsync(content, image, new PostFeedListener(), getActivity(), true);        
    }
    
    /**
     * Turns shared image URIs into local ImageData entries and adds them to the selection.
     */
    private class setImageAsyncTask extends AsyncTask<Void, Void, ArrayList<ImageData>>{
        @Override
        protected ArrayList<ImageData> doInBackground(Void... params) {
        	
        	ArrayList<ImageData> result = new ArrayList<ImageData>();
        	
        	// Stops after 10 images, or as soon as the fragment is detached, since getActivity is
        	// needed to resolve each path.
        	for (int i = 0; i < mImageUris.size() && i != Const.MAX_NUM_OF_ATTACHED_IMAGE && getActivity() != null; i++){
        		
	        	Uri imageUri = mImageUris.get(i);
	        	
	        	File file = new File(FileUtil.getFilePathFromUri(getActivity(), imageUri));
	        	
	        	// The id -1 marks the image as local, so postFeed and EditFeedAsyncTask treat it
	        	// as one that still needs uploading.
	        	ImageData image = new ImageData(-1, file.getPath(), Long.toString(file.lastModified()), null, null);
	        	//add one      	
	        	result.add(image);
        	}
        	
        	return result;
        }
        
        @Override
        protected void onPostExecute(ArrayList<ImageData> result) {
        	
        	for (int i = 0; i < result.size(); i++) GalleryManager.addSelection(result.get(i), false);
        	
        	if (getActivity() != null && !getActivity().isFinishing()){
        		
        		// onPostExecute already runs on the main thread, so runOnUiThread executes the
        		// Runnable at once.
        		getActivity().runOnUiThread(new Runnable() {

					public void run() {
		                updateThumbnails();
		                
	        			GalleryManager.handleTemporary(false);
					}
				});        		
        	}

        	
        	// Cleared so that a later onCreateView of the cached instance does not add the same
        	// images again.
        	mImageUris = null;
            super.onPostExecute(result);
        }
        
    }
    

    
    /**
     * Handles the server reply for a new post and re-enables posting in every branch.
     */
    private class PostFeedListener implements ResultListener<String> {
        @Override public void onResultsSucceded(String result) {
            mInPosting = false;
            
            Activity activity = getActivity();
            // When the fragment is detached, the failure toast goes through the app-wide activity
            // instead.
            if (activity == null || activity.isFinishing()) {
                Toast.makeText(VsnsApp.getActivity(), R.string.fail_to_post_feed, Toast.LENGTH_LONG).show();
                return;
            }
            
            // Success is judged only by the "Success" prefix of the reply. The host activity then
            // returns RESULT_OK and closes.
            if (result.startsWith("Success")){
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            } else Toast.makeText(activity, R.string.fail_to_post_feed, Toast.LENGTH_LONG).show();
        }
        
        @Override public void onResultsFail() {
            mInPosting = false;
            // As on success, a detached fragment shows the toast through the app-wide activity.
            Activity activity = getActivity();
            Toast.makeText(activity == null ? VsnsApp.getActivity() : activity, R.string.fail_to_post_feed, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Uploads each image's file and collects the server ids in upload order.
     */
    private class UploadFileAsyncTask extends AsyncTask<Void, Void, ArrayList<String>> {
        
        private ProgressDialog progressDialog;
        private ArrayList<ImageData> imageData;

        public UploadFileAsyncTask() {
            // New-post path: uploads the whole current selection.
            imageData = GalleryManager.getSelection();
        }
        
        /**
         * Edit path: uploads only the images postFeed found with negative ids.
         */
        public UploadFileAsyncTask(ArrayList<ImageData> images){
        	imageData = images;
        }

        @Override protected void onPreExecute() {
            super.onPreExecute();
            
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.show();
        }
        
        @Override
        protected ArrayList<String> doInBackground(Void... params) {
            ArrayList<String> imageIds = new ArrayList<String>();
            
            for (final ImageData image : imageData) {
                HashMap<String, Object> results = WordpressUtils.uploadFile(image.getSrcLocation());
                // A failed upload is skipped with a toast, so the result can hold fewer ids than
                // there were images.
                if (results != null) {
                    imageIds.add((String)results.get("id"));
                    continue;
                }
                                
                    // doInBackground runs off the main thread, so the toast has to be posted to
                    // it. A detached fragment has no screen left to show it on.
                    final Activity activity = getActivity();
                    if (activity != null) activity.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            Toast.makeText(activity, 
                                    activity.getString(R.string.fail_to_upload_file, image.getSrcLocation()), Toast.LENGTH_LONG).show();
                        }
                    });
            }
            
            return imageIds;
        }
        
        @Override
        protected void onPostExecute(ArrayList<String> result) {
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                Toast.makeText(VsnsApp.getActivity(), R.string.fail_to_post_feed, Toast.LENGTH_LONG).show();
                return;
            }
        
            progressDialog.dismiss();
            
            // When no upload succeeded, nothing is posted and the guard is cleared so the user can
            // retry.
            if (result == null || result.size() == 0){
                mInPosting = false;
                return;
            }
            
            if (mPostId == null){
                String images = result.get(0);
                // New posts join the ids with "|". For example, ids "12" and "15" become "12|15".
                for (int i = 1; i < result.size(); i++) images += "|" + result.get(i);
                
                postFeedAsync(mEtFeed.getText().toString(), images);
            } else new EditFeedAsyncTask(result).execute();
            
            super.onPostExecute(result);
        }
    }
    
    /**
     * Sends the edited text together with the full list of image ids for the post in mPostId.
     */
    private class EditFeedAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private ArrayList<String> imageIds;

        public EditFeedAsyncTask(ArrayList<String> images){
        	imageIds = images;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
        	// A null list means postFeed found no new images to upload.
        	if (imageIds == null) imageIds = new ArrayList<String>();
        	String galleryIds = "";
        	
        	ArrayList<ImageData> imageData = GalleryManager.getSelection();
        	
        	if (imageData.size() > 0){
        		
            	int i = 0;
        		
        		for (ImageData image : imageData){
        			// Existing server ids are inserted at the front, in selection order, ahead of
        			// the newly uploaded ones. For example, new ids ["30"] plus existing images 5
        			// and 7 give ["5","7","30"].
        			if (image.getId() >= 0) imageIds.add(i++, image.getId() + "");
        		}
        		
        		galleryIds = imageIds.get(0);
        		
        		// Edits join the ids with commas, unlike the "|" used for new posts. The example
        		// above becomes "5,7,30".
        		for (i = 1; i < imageIds.size(); i++) galleryIds += "," + imageIds.get(i);
        	}
        	
            String content = VsnsUtils.replaceTag(mEtFeed.getText().toString(), true);
            
            // When both the text and the id list are empty the server is not called, and the
            // result counts as a failure.
            return (content.length() != 0 || galleryIds.length() != 0) ? 
            		WordpressUtils.editPost(mPostId, content, galleryIds) : false;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
        	mInPosting = false;
        	
        	Activity activity = getActivity();
        	if (activity != null && !activity.isFinishing()){
        		
	        	// On success the host activity returns RESULT_OK and closes. Otherwise a failure
	        	// toast is shown.
	        	if (result) {
	        		getActivity().setResult(Activity.RESULT_OK);
	        		getActivity().finish();
		        } else Toast.makeText(getActivity(), R.string.fail_to_post_feed, Toast.LENGTH_LONG).show();
	            
	            super.onPostExecute(result);
        	} else Toast.makeText(VsnsApp.getActivity(), R.string.fail_to_post_feed, Toast.LENGTH_LONG).show();
        }
    }
    
    
    /**
     * Loads the post being edited and fills the text field, then starts loading its images.
     */
    private class GetFeedAsyncTask extends AsyncTask<Void, Void, HashMap<String, Object>> {
        @Override
        protected HashMap<String, Object> doInBackground(Void... params) {
            return WordpressUtils.getPost(mPostId);
        }

        @Override
        protected void onPostExecute(final HashMap<String, Object> result) {
            if (result != null && getActivity() != null && !getActivity().isFinishing()){
            	
            	getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
		                // parseContent splits the stored body into the text part and the image
		                // ids.
		                HashMap<String, String> data = WordpressUtils.parseContent((String) result.get("post_content"));
		                
		                String content = data.get("post_text");
		                // The false flag reverses the tag conversion that is applied when sending.
		                content = VsnsUtils.replaceTag(content, false);
		                mEtFeed.setText(content);
		                mEtFeed.setSelection(mEtFeed.length());
		                		                
		                // post_images holds the comma-separated ids that GetImagesAsyncTask
		                // splits.
		                if (data.containsKey("post_images")) new GetImagesAsyncTask(data.get("post_images")).execute();
					}
				});
            }            
            
            super.onPostExecute(result);
        }
    }

    /**
     * Looks up each gallery id on the server and adds the found images to the selection.
     */
    private class GetImagesAsyncTask extends AsyncTask<Void, Void, ArrayList<MediaItem>>{
        private String galleryIds;
        
        public GetImagesAsyncTask(String ids){
        	galleryIds = ids;
        }
        
        @Override
        protected ArrayList<MediaItem> doInBackground(Void... params) {
            String[] ids = galleryIds.split(",");
            
            ArrayList<MediaItem> result = new ArrayList<MediaItem>();
            
            for (int i = 0; i < ids.length; i++){
                HashMap<String, Object> hash = WordpressUtils.getMediaItem(ids[i]);
                // Ids whose lookup returns null are dropped without notice.
                if (hash != null){
                    MediaItem item = new MediaItem();
                    item.setId(ids[i]);
                    item.setUrl((String) hash.get("link"));
                    item.setThumbUrl((String) hash.get("thumbnail"));
                    result.add(item);
                }
            }
            
            return result;
        }
        
        @Override
        protected void onPostExecute(ArrayList<MediaItem> result) {
        	mMediaItems = result;
        	
	        for (int i = 0; i < mMediaItems.size(); i++){
	            MediaItem item = mMediaItems.get(i);
	
	            // The server id becomes the image id, which is zero or more, so EditFeedAsyncTask
	            // keeps it instead of uploading it again. The thumbnail URL is stored as the image
	            // location.
	            ImageData data = new ImageData(Integer.parseInt(item.getId()), item.getThumbUrl(), null, null, null);
	            GalleryManager.addSelection(data, false);  
	        }
        	
        	if (getActivity() != null && !getActivity().isFinishing()){
        		
        		getActivity().runOnUiThread(new Runnable() {

					public void run() {
						
						updateThumbnails();

					}
				});
        	}

            super.onPostExecute(result);
        }
        
    }
}
