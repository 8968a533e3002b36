/*
 * Shares text and images to another app. The Facebook package is handled through the Facebook SDK,
 * KakaoTalk through its link SDK via shareKakaoTalk, and every other package through an
 * ACTION_SEND intent aimed at that package. The number of uploaded image URLs picks the mode: none
 * means text only, exactly one means a single image with text, and several means text only, using
 * the text variant. Shared text gets the share_title prefix, and each literal backslash-n pair is
 * turned into a real newline. For a single KakaoTalk image, a background task scales the width
 * into the 70 to 172 range. It then either checks the size of the existing remote image or resizes
 * the local file and uploads it, and passes the resulting URL and size to sendKakaoTalkLink.
 */
package com.ixvato.vsns.hairbotox.manager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.kakao.AppActionBuilder;
import com.kakao.AppActionInfoBuilder;
import com.kakao.KakaoLink;
import com.kakao.KakaoParameterException;
import com.kakao.KakaoTalkLinkMessageBuilder;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.data.ShareData;
import com.ixvato.vsns.hairbotox.util.VsnsUtils;
import com.ixvato.vsns.hairbotox.util.WordpressUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

public class ShareManager {
	
	/**
	 * Reset at the start of each Facebook share so that the publish permission is requested at
	 * most once. A second failing callback then shows the disable message instead of asking again.
	 */
	static boolean mAlreadyCalledNewPermissions = false;;
    private static final String PERMISSION = "publish_actions";
    private static final String FACEBOOK = "com.facebook.katana";
    /**
     * Byte limit, compared with the remote image's Content-Length.
     */
    private static final int KAKAOTALK_IMAGE_MAX_SIZE = 512000;
    /**
     * Pixel bounds for the image width in a KakaoTalk message; the height scales by the same
     * factor.
     */
    private static final int KAKAOTALK_IMAGE_MIN_WIDTH = 70;
	private static final int KAKAOTALK_IMAGE_MAX_WIDTH = 172;
	
    public static void startShare(Activity activity, String pName, String content, String text, String imagePath, ArrayList<String> uploadedImageUrl) {
        // The regex matches a backslash followed by n and replaces the pair with a real newline.
        // Facebook receives only the text variant, while other apps receive both content and text.
        if (pName.equals(FACEBOOK)) {
        	shareFacebook(activity, activity.getString(R.string.share_title) + text.replaceAll("\\\\n", "\n"), imagePath);
    	} 
        else {
            shareApp(activity, pName, activity.getString(R.string.share_title) + content.replaceAll("\\\\n", "\n"), activity.getString(R.string.share_title) + text.replaceAll("\\\\n", "\n"), imagePath, uploadedImageUrl);
        }
    }
    
    public static void shareKakaoTalk(Activity activity, String pName, String content, String text, String imagePath, String mainImageUrl, ArrayList<String> uploadedImageUrl, ShareData shareData) {
       	// Both an empty list and several URLs send a link without an image. Only exactly one URL
       	// triggers the background image processing.
       	if(uploadedImageUrl == null || uploadedImageUrl.size() == 0) {
       		sendKakaoTalkLink(activity, content, text, null, uploadedImageUrl, 0, 0, shareData);
       	}
       	else if (uploadedImageUrl.size() == 1) {
       		new KakaoLinkAsyncTask(activity, content, text, imagePath, mainImageUrl, uploadedImageUrl, shareData).execute();
        } else {
    		sendKakaoTalkLink(activity, content, text, null, uploadedImageUrl, 0, 0, shareData);
    	}
    }
  
    private static void shareApp(Activity activity, String packageName, String content, String text, String imagePath, ArrayList<String> uploadedImagesUrl) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // A null list sends the content as text. Exactly one URL attaches the local file at
        // imagePath and adds the content. Any other list, including an empty one, sends the text
        // variant.
        if(uploadedImagesUrl == null) {
        	intent.setType("text/plain");
        	intent.putExtra(Intent.EXTRA_TEXT, content);
        }
        else if(uploadedImagesUrl.size() == 1) {
    		intent.setType("image/png");
        	intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
            if(text != null)
            	intent.putExtra(Intent.EXTRA_TEXT, content);
        } 
        else {
        	intent.setType("text/plain");
        	intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        // Restricts the intent to the given package, so no chooser is shown.
        intent.setPackage(packageName);
        activity.startActivity(intent);
    }

    private static void shareFacebook(final Activity activity, final String text, final String imagePath) {
    	mAlreadyCalledNewPermissions = false;
		Session.openActiveSession(activity, true, new Session.StatusCallback() {
			@Override
			public void call(final Session session, SessionState state, Exception exception) {
				// The SDK can call this callback several times, once when the session opens and
				// again after a permission request completes.
				if(session.isOpened()) {
					if(session != null && session.getPermissions().contains(PERMISSION)) {
						// Without an image, a feed post is made with the message and the other
						// fields left blank.
						if(imagePath == null) {
							Bundle postParams = new Bundle();
						    postParams.putString("message", text);
						    postParams.putString("name", "");
						    postParams.putString("description", "");
						    postParams.putString("link", "");
						    postParams.putString("picture", "");
						    Request request = new Request(session, "me/feed", postParams, HttpMethod.POST);
						   RequestAsyncTask task = new RequestAsyncTask(request);
						   task.execute();
						   Toast.makeText(activity, R.string.post_to_facebook, Toast.LENGTH_SHORT).show();
						}
						else {
						
							AsyncTask<Void, Void, Response> task = new AsyncTask<Void, Void, Response>() {
								@Override
								protected Response doInBackground(Void... arg0) {
									Request request = null;
									Bundle param = new Bundle();
				        			File outputfile = new File(imagePath);
				        			try {
				            			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(outputfile, ParcelFileDescriptor.MODE_READ_ONLY);
				            			// Passing the file descriptor as a parcelable parameter
				            			// makes the SDK upload the file as the photo.
				            			param.putParcelable(outputfile.getName(), pfd);
				            			param.putString("message", text);
				            			request = new Request(session, "me/photos", param, HttpMethod.POST);
				            		} catch (java.io.FileNotFoundException e) {
				            			e.printStackTrace();
				            		}
									// the request is missing when the image file could not be opened
									return request != null ? request.executeAndWait() : null;

								}

								@Override 
								protected void onPostExecute(Response response) {
						        	Toast.makeText(activity, R.string.post_to_facebook, Toast.LENGTH_SHORT).show();
				                }
							};
							
							task.execute();
						}
					} else if(mAlreadyCalledNewPermissions) {
						Toast.makeText(activity, R.string.disable_facebook, Toast.LENGTH_LONG).show();
					} else {
						mAlreadyCalledNewPermissions = true;
						// When the request completes, the same callback runs again with the
						// updated permissions.
						session.requestNewPublishPermissions(new Session.NewPermissionsRequest(activity, PERMISSION));
					}
				} else if(mAlreadyCalledNewPermissions) {
					Toast.makeText(activity, R.string.disable_facebook, Toast.LENGTH_LONG).show();
				} else {
					// The first callback with an unopened session only sets the flag. A later
					// unopened callback shows the message.
					mAlreadyCalledNewPermissions = true;
				}
			}
		});
    }
    
    private static class KakaoLinkAsyncTask extends AsyncTask<Void, Void, Boolean> {

		private Activity activity;
		private String content;
		private String text;
		private String imagePath;
    	private String imageUrl;
		private ArrayList<String> imageUrls;
		private ShareData shareData;
		
		public KakaoLinkAsyncTask(Activity activity, String content, String text, String imagePath, String imageUrl, ArrayList<String> imageUrls, ShareData shareData) {
			this.activity = activity;
			this.content = content;
			this.text = text;
			this.imagePath = imagePath;
			this.imageUrl = imageUrl;
			this.imageUrls = imageUrls;
			this.shareData = shareData;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {

			BitmapFactory.Options options = new BitmapFactory.Options();
			// A bounds-only decode reads the image size without allocating its pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imagePath, options);
			int oldWidth = options.outWidth;
			int oldHeight = options.outHeight;
			
			Float scaleFactor = 1.0f;
			// The width is clamped into the 70 to 172 range with the aspect ratio kept. For
			// example, 50x40 scales by 1.4 to 70x56, and 200x100 scales by 0.86 to 172x86.
			if(oldWidth < KAKAOTALK_IMAGE_MIN_WIDTH) {
				scaleFactor = (float) KAKAOTALK_IMAGE_MIN_WIDTH / oldWidth;
			} 
			else if(oldWidth > KAKAOTALK_IMAGE_MAX_WIDTH) {
				scaleFactor = (float) KAKAOTALK_IMAGE_MAX_WIDTH / oldWidth;
			}

			int newWidth = (int) (oldWidth * scaleFactor);
			int newHeight = (int) (oldHeight * scaleFactor);
	
			// A user id of "0" reuses the already uploaded image URL. Any other user resizes the
			// local file and uploads it again.
			if(UsersManager.getLoginUser().getId().equals("0")) {
				String url = imageUrl;
		        try {
		            URL imageurl = new URL(url);
		            URLConnection ucon = imageurl.openConnection();
		            ucon.connect();
		            // getContentLength returns -1 when the length is unknown, and -1 passes the
		            // size check below.
		            int file_size = ucon.getContentLength();
		            if(file_size < KAKAOTALK_IMAGE_MAX_SIZE) {
		            	sendKakaoTalkLink(activity, content, text, url, imageUrls, newWidth, newHeight, shareData);
		            } else {	
						sendKakaoTalkLink(activity, content, text, null, imageUrls, 0, 0, shareData);
		        	}
		        } catch (MalformedURLException e) {
		        	e.printStackTrace();
		        } catch (IOException e) {
		        	e.printStackTrace();
		        }
			}
			else {
				try {
					// Decodes with integer subsampling, so the bitmap is only near the computed
					// size. The exact newWidth and newHeight are sent to KakaoTalk.
					Bitmap resizeBitmap = lessResolution(imagePath, newWidth, newHeight);
					String path = activity.getExternalCacheDir().toString();
					String fileName = VsnsUtils.getNewImageFileName();
					File resizeFile = new File(path, fileName);
					Uri uri = Uri.fromFile(resizeFile);
					OutputStream outputStream = activity.getContentResolver().openOutputStream(uri);
					if (outputStream != null) {
						// PNG is lossless, so the quality value 100 has no effect.
						resizeBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
					}
						
					// Uploads the resized file, then looks up the media item by the returned id
					// and uses its "link" as the message image URL.
					HashMap<String, Object> results = WordpressUtils.uploadFile(resizeFile.getAbsolutePath());
					HashMap<String, Object> mediaItem = WordpressUtils.getMediaItem((String)results.get("id"));
					String link = (String)mediaItem.get("link");
					sendKakaoTalkLink(activity, content, text, link, imageUrls, newWidth, newHeight, shareData);
					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}

			// The result is not used, because onPostExecute does nothing.
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
		}
	}
    
    /**
     * Builds a single KakaoTalk message from text, an optional image and an app button that
     * carries the shareData parameter, then sends it.
     */
    private static void sendKakaoTalkLink(Activity activity, String content, String text, String imageUrl, ArrayList<String> imageUrls, int width, int height, ShareData shareData) {
    	try {
    		final KakaoLink kakaoLink = KakaoLink.getKakaoLink(activity);
    		final KakaoTalkLinkMessageBuilder kakaoTalkLinkMessageBuilder = kakaoLink.createKakaoTalkLinkMessageBuilder();

    		// A null image list or a single image uses the content, and more than one image uses
    		// the text variant. For example, with empty content and two URLs, the text is used.
    		if(content.length()>0 && (imageUrls == null)){
    			kakaoTalkLinkMessageBuilder.addText(activity.getString(R.string.share_title) + content.replaceAll("\\\\n", "\n"));
    		}
    		else if(content.length()>0 && imageUrls.size()>1){
    			kakaoTalkLinkMessageBuilder.addText(activity.getString(R.string.share_title) + text.replaceAll("\\\\n", "\n"));
    		}
    		else if(content.length()==0 && imageUrls != null && imageUrls.size()>1){
    			kakaoTalkLinkMessageBuilder.addText(activity.getString(R.string.share_title) + text.replaceAll("\\\\n", "\n"));
    		}
    		else{
    			kakaoTalkLinkMessageBuilder.addText(activity.getString(R.string.share_title) +content.replaceAll("\\\\n", "\n"));
    		}
    		// Callers that send no image pass null with 0 by 0, so no image is added for them.
    		if(imageUrl !=null && width > 0 || height > 0){
    			kakaoTalkLinkMessageBuilder.addImage(imageUrl, width, height);
    		}
    		
     		// The button opens the app with the shareData parameter as the execute parameter on
     		// Android and iOS, and as the store parameter on Android.
     		kakaoTalkLinkMessageBuilder.addAppButton(activity.getResources().getString(R.string.app_open),
     				new AppActionBuilder()
     				.addActionInfo(AppActionInfoBuilder.createAndroidActionInfoBuilder()
     						.setExecuteParam(shareData.getParameter())
     						.setMarketParam(shareData.getParameter())
     						.build())
     						.addActionInfo(AppActionInfoBuilder.createiOSActionInfoBuilder()
     								.setExecuteParam(shareData.getParameter())
     								.build())
     								.build());
 
    		final String linkContents = kakaoTalkLinkMessageBuilder.build();
    		
    		// Hands the message to KakaoTalk. A KakaoParameterException from building the message
    		// is only printed.
    		kakaoLink.sendMessage(linkContents, activity);
    	
    	} catch (KakaoParameterException e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Decodes the file downsampled toward the given size, and the result can stay larger than
     * requested.
     */
    private static Bitmap lessResolution (String filePath,int width, int height) {
		int reqHeight = height;
		int reqWidth = width;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		
		return BitmapFactory.decodeFile(filePath, options);
	}
    
    /**
     * Rounds each ratio and keeps the smaller one, so neither side drops far below the request.
     * For example, 1000x800 toward 172x138 gives round(5.81) and round(5.80), so both ratios are 6
     * and the sample size is 6. An image already within both bounds keeps 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) {

	        final int heightRatio = Math.round((float) height / (float) reqHeight);
	        final int widthRatio = Math.round((float) width / (float) reqWidth);
	        inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
	    }
	    return inSampleSize;
	}
}
