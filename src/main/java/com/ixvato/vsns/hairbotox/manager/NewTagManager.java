/*
 * Tracks whether several content sections have unseen items by comparing counters the server
 * reports, held in static fields, with the last-seen counters stored in Preferences. updateNewTag
 * is throttled to one call per two seconds. It first refreshes the tab badges from the cached
 * counters, then starts a background query whose listener overwrites the counters and refreshes
 * the tabs again. Each open* method copies the current server counter into Preferences, so the
 * matching hasNew* check returns false until a later query reports a different value. A separate
 * AsyncTask reads the installed version name and scrapes the store's latest version for
 * hasNewAppVersion, and only one such task is tracked at a time.
 */
package com.ixvato.vsns.hairbotox.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;

import com.ixvato.vsns.hairbotox.app.Preferences;
import com.ixvato.vsns.hairbotox.couchdb.Command;
import com.ixvato.vsns.hairbotox.couchdb.CouchDB;
import com.ixvato.vsns.hairbotox.couchdb.ResultListener;
import com.ixvato.vsns.hairbotox.couchdb.SpikaException;
import com.ixvato.vsns.hairbotox.couchdb.VsnsAsyncTask;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.jsoup.Jsoup;

public class NewTagManager {

	/**
	 * Set from the "chat" entry of the last successful query and cleared only by openChat; it is
	 * never persisted.
	 */
	private static boolean mNewChat = false;
	/**
	 * These server counters stay 0 until the first successful query, so any non-zero stored index
	 * reads as new before then.
	 */
	private static int mProductIndex = 0;
	private static int mProcedureIndex = 0;
	private static int mNoticeIndex = 0;
	private static int mHelpIndex = 0;
	private static int mPromotionIndex = 0;
	/**
	 * Time of the last call to updateNewTag that was not throttled, in milliseconds.
	 */
	private static long mLastCheckingTime = 0;
	
	public static void updateNewTag(Context context, TabManager tab) {
		long now = System.currentTimeMillis();
		// Calls within 2000 ms of the last accepted call are dropped entirely, including the tab
		// refresh. For example, with calls at 10000 and 11500 the second one returns here.
		if(now - mLastCheckingTime < 2000)
			return;
		mLastCheckingTime = now;
		if(tab != null) {
			// Refreshing before the query lets badges reflect recent open* calls without waiting
			// for the network.
			tab.updateChat();
			tab.updateReference();
			tab.updateMore();
		}
		VsnsAsyncTask<HashMap<String, Integer>> task = new VsnsAsyncTask<HashMap<String, Integer>>
		(new CheckNew(), new CheckNewListener(tab), context, false);
		task.execute();
	}
	
	public static boolean hasNewChat() {
		return mNewChat;
	}
	
	/**
	 * Groups the product, procedure and promotion counters; notice, help and version updates go to
	 * hasNewMore instead.
	 */
	public static boolean hasNewReference(Context context) {
		return hasNewProduct(context) || hasNewProcedure(context) || hasNewPromotion(context);
	}
	
	public static boolean hasNewProduct(Context context) {
		// Any difference counts as new, not only an increase.
		return mProductIndex != Preferences.getProductIndex(context);
	}
	
	public static boolean hasNewProcedure(Context context) {
		return mProcedureIndex != Preferences.getProcedureIndex(context);
	}
	
	public static boolean hasNewMore(Context context) {
		return hasNewNotice(context) || hasNewHelp(context) || hasNewAppVersion(context);
	}

	public static boolean hasNewNotice(Context context) {
		return mNoticeIndex != Preferences.getNoticeIndex(context);
	}

	public static boolean hasNewHelp(Context context) {
		return mHelpIndex != Preferences.getHelpIndex(context);
	}
	
	public static boolean hasNewPromotion(Context context) {
		return mPromotionIndex != Preferences.getPromotionIndex(context);
	}
	
	public static boolean hasNewAppVersion(Context context) {
		// Compares the two strings that CheckVersionAsyncTask stores.
		return !Preferences.getCurrentVersion(context).equals(Preferences.getLatestVersion(context));
	}

	public static void openChat() {
		mNewChat = false;
	}
	
	public static void openProduct(Context context) {
		// If called before any query has succeeded, this stores 0.
		Preferences.setProductIndex(context, mProductIndex);
	}
	
	public static void openProcedure(Context context) {
		Preferences.setProcedureIndex(context, mProcedureIndex);
	}
	
	public static void openNotice(Context context) {
		Preferences.setNoticeIndex(context, mNoticeIndex);
	}

	public static void openHelp(Context context) {
		Preferences.setHelpIndex(context, mHelpIndex);
	}
	
	public static void openPromotion(Context context) {
		Preferences.setPromotionIndex(context, mPromotionIndex);
	}
	
	/**
	 * Query command that VsnsAsyncTask runs in the background.
	 */
	private static class CheckNew implements Command<HashMap<String, Integer>> {

		public HashMap<String, Integer> execute() 
				throws JSONException, IOException, SpikaException {
			return CouchDB.checkNew();
		}
	}
	
	private static class CheckNewListener implements ResultListener<HashMap<String, Integer>> {

		private TabManager tab;
		
		public CheckNewListener(TabManager tab) {
			this.tab = tab;
		}
		
		public void onResultsFail() {
		}

		public void onResultsSucceded(HashMap<String, Integer> result) {
			// A null result leaves every counter and flag unchanged.
			if(result != null) {
				// Chat counts as new only when the server value is exactly 1.
				mNewChat = result.get("chat") == 1; 
				mProductIndex = result.get("hbproduct"); 
				mProcedureIndex = result.get("hbknowhow");
				mNoticeIndex = result.get("hbnotice");
				mHelpIndex = result.get("hbhelp");
				mPromotionIndex = result.get("hbpromotion");
				if(tab != null) {
					tab.updateChat();
					tab.updateReference();
					tab.updateMore();
				}
			}
		}
	}
	

	/**
	 * The one version check in flight, cleared when it finishes or is cancelled.
	 */
	private static CheckVersionAsyncTask mVersionChecker = null;

	public interface OnCheckVersionListener {
		public void onCheckFinished();
	}

	public static void checkAppVersion(Context context, OnCheckVersionListener l) {
		// Starting a new check cancels the previous one. A cancelled AsyncTask gets onCancelled
		// instead of onPostExecute, so the earlier listener is not notified.
		if(mVersionChecker != null) {
			mVersionChecker.cancel(true);
			mVersionChecker = null;
		}
		mVersionChecker = new CheckVersionAsyncTask(context, l);
		mVersionChecker.execute();
	}
	
	public static void cancelCheckAppVersion() {
		if(mVersionChecker != null) {
			mVersionChecker.cancel(true);
			mVersionChecker = null;
		}
	}

	
	public static class CheckVersionAsyncTask extends AsyncTask<Void, Integer, Void> {

	    private Context context;
	    private OnCheckVersionListener listener;
	    private String currentVersion;
	    private String latestVersion;
	     
	    public CheckVersionAsyncTask(Context context, OnCheckVersionListener l) {
	        this.context = context;
	        this.listener = l;
	    }
	     
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }
	     
	    @Override
	    protected Void doInBackground(Void... params) {
	    	try { 
	    		PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	    		currentVersion = pi.versionName;
	    		String url = "https://play.google.com/store/apps/details?id=" + pi.packageName;
	    		org.jsoup.nodes.Document document = Jsoup.connect(url).get();
	    		// Takes the text of the first element whose itemprop is softwareVersion. If no
	    		// such element exists, get(0) throws, the catch below handles it, and
	    		// latestVersion stays null.
	    		latestVersion = document.getElementsByAttributeValue("itemprop", "softwareVersion").get(0).text();
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	        return null;
	    }
	     
	    @Override
	    protected void onProgressUpdate(Integer... values) {
	    }
	     
	    @Override
	    protected void onPostExecute(Void result) {
	    	// Each value is saved only if it was obtained, so a failed lookup keeps the previously
	    	// stored version.
	    	if(latestVersion != null) {
	    		Preferences.setLatestVersion(context, latestVersion);
	    	}
	    	if(currentVersion != null) {
	    		Preferences.setCurrentVersion(context, currentVersion);
	    	}
	        // The tracking field is cleared before the listener runs, so the listener can start a
	        // new check.
	        mVersionChecker = null;
	        listener.onCheckFinished();
	        super.onPostExecute(result);
	    }
	     
	    @Override
	    protected void onCancelled() {
	        super.onCancelled();
	    }

	   
	}    
}
