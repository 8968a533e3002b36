/*
 * Shows an image push message as a dialog on a window with no title that keeps the screen on. The
 * title comes from extra "msgTitle", and the image bytes are Base64-decoded from extra "imgBin".
 * The activity count of the top running task tells the dialog whether other activities sit beneath
 * this one. A back press is offered to the dialog first and then handled as usual.
 */
package com.ixvato.vsns.hairbotox.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Base64;
import android.view.Window;
import android.view.WindowManager;

import com.ixvato.vsns.hairbotox.data.ImagePushNotificationData;
import com.ixvato.vsns.hairbotox.dialog.ImagePushMessageDialog;

import java.util.List;

public class ImagePushMessageActivity extends Activity {

    private ImagePushMessageDialog mImagePushMessageDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set dialog style
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // get image push data
        Bundle bundle = getIntent().getExtras();
        String title = bundle.getString("msgTitle");
        byte[] imageData = Base64.decode(bundle.getString("imgBin"), Base64.DEFAULT);

        // check if this is first activity
        ActivityManager activityMngr = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> infoList = activityMngr.getRunningTasks(1);
        // True only when the top task holds more than one activity; a task with just this activity
        // gives false.
        boolean bBack = (infoList.get(0).numActivities > 1) ? true : false;

        // show image push dialog
        ImagePushNotificationData imagePushNotificationData
                = new ImagePushNotificationData(title, imageData);
        mImagePushMessageDialog
                = new ImagePushMessageDialog(this, imagePushNotificationData, bBack);
        mImagePushMessageDialog.show();
    }

    @Override
    public void onBackPressed() {
        if (mImagePushMessageDialog != null && mImagePushMessageDialog.isShowing()) {
            mImagePushMessageDialog.onBackPressed();
        }

        // Runs after the dialog's own back handling, so the activity finishes whether or not the
        // dialog was showing.
        super.onBackPressed();
    }
}
