/*
 * Wires the five bottom tab buttons of the hosting activity to navigation and shows the new-item
 * badges for three of them. The constructor finds the buttons and badges in the activity's layout,
 * so the activity must already have set its content view, and then selects one button based on the
 * activity's class. A click on another tab starts the target activity with no transition animation
 * and then finishes the current activity, unless the current tab is the feed, which stays
 * underneath. The update methods let the owner refresh the badges from NewTagManager at any time.
 */
package com.ixvato.vsns.hairbotox.manager;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.activity.ChatActivity;
import com.ixvato.vsns.hairbotox.activity.MainActivity;
import com.ixvato.vsns.hairbotox.activity.MembersActivity;
import com.ixvato.vsns.hairbotox.activity.MoreActivity;
import com.ixvato.vsns.hairbotox.activity.ReferenceActivity;
import com.ixvato.vsns.hairbotox.app.Const;
import com.ixvato.vsns.hairbotox.data.Tab;
import com.ixvato.vsns.hairbotox.dialog.BaseDialog;

import java.util.List;

/**
 * One listener instance serves every tab button; onClick tells them apart by view id.
 */
public class TabManager implements View.OnClickListener {
    private Activity mActivity;

    /**
     * The tab this activity stands for, as passed by the caller; onClick compares against it to
     * ignore taps on the own tab and to decide whether to finish, independently of the button
     * highlighted in the constructor.
     */
    private Tab mCurrentTab;

    private ImageButton mBtnTabFeed;
    private ImageButton mBtnTabChat;
    private ImageButton mBtnTabMember;
    private ImageButton mBtnTabReference;
    private ImageButton mBtnTabMore;
    private ImageView mIvNewChat;
    private ImageView mIvNewReference;
    private ImageView mIvNewMore;

    public TabManager(Activity activity, Tab currentTab) {
        mActivity = activity;
        mCurrentTab = currentTab;
        mBtnTabFeed = (ImageButton) mActivity
                .findViewById(R.id.btnTabFeed);
        mBtnTabFeed.setOnClickListener(this);
        mBtnTabChat = (ImageButton) mActivity
                .findViewById(R.id.btnTabChat);
        mBtnTabChat.setOnClickListener(this);
        mBtnTabMember = (ImageButton) mActivity
                .findViewById(R.id.btnTabMember);
        mBtnTabMember.setOnClickListener(this);
        mBtnTabReference = (ImageButton) mActivity
                .findViewById(R.id.btnTabReference);
        mBtnTabReference.setOnClickListener(this);
        mBtnTabMore = (ImageButton) mActivity
                .findViewById(R.id.btnTabMore);
        mBtnTabMore.setOnClickListener(this);

        mIvNewChat = (ImageView) mActivity
                .findViewById(R.id.ivNewChat);
        mIvNewReference = (ImageView) mActivity
                .findViewById(R.id.ivNewReference);
        mIvNewMore = (ImageView) mActivity
                .findViewById(R.id.ivNewMore);

        // Highlights the button matching the activity's class; any activity not listed falls back
        // to the feed button.
        if (activity instanceof ChatActivity) {
            mBtnTabChat.setSelected(true);
        } else if (activity instanceof MembersActivity) {
            mBtnTabMember.setSelected(true);
        } else if (activity instanceof MembersActivity) {
            mBtnTabReference.setSelected(true);
        } else if (activity instanceof ReferenceActivity) {
            mBtnTabReference.setSelected(true);
        } else if (activity instanceof MoreActivity) {
            mBtnTabMore.setSelected(true);
        } else {
            mBtnTabFeed.setSelected(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btnTabFeed:

                // Tapping the tab already shown does nothing, and returning here also skips the
                // transition override and finish below.
                if (mCurrentTab == Tab.FEED)
                    return;

                // Bring MainActivity to front unless this app's task is already based on it.
                final ActivityManager am = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
                // Checks at most 100 running tasks; both branches below break, so only the first
                // task whose top activity belongs to this package is examined, and if there is
                // none, nothing is started.
                final List<ActivityManager.RunningTaskInfo> tasklist = am.getRunningTasks(100);
                final String myProgram = mActivity.getApplicationContext().getPackageName();
                fle:
                for(ActivityManager.RunningTaskInfo ti : tasklist)
                {
                    if(!ti.topActivity.getPackageName().equals(myProgram))
                        continue;
                    final String className = ti.baseActivity.getClassName();
                    // When the task is rooted at MainActivity, finishing the current activity
                    // below is enough to reveal it.
                    if(className.equals(MainActivity.class.getName()))
                    {
                        break fle;
                    }
                    else
                    {
                        final Intent myIntent = new Intent(mActivity, MainActivity.class);
                        // CLEAR_TOP removes activities above an existing MainActivity in the task,
                        // and SINGLE_TOP reuses that instance instead of creating another.
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        mActivity.startActivity(myIntent);
                        break fle;
                    }
                }

                break;

            case R.id.btnTabChat:
                if (mCurrentTab == Tab.CHAT)
                    return;
                // Users above USER_LEVEL_3 get a dialog instead, and the early return keeps the
                // current activity open without any transition change.
                if (UsersManager.getLoginUser().getLevel() > Const.USER_LEVEL_3) {
                    final BaseDialog dialog = new BaseDialog(mActivity, R.string.enable_above_pink, new int[] { R.string.ok });
                    dialog.show();
                    return;
                } else {
                    Intent i = new Intent(mActivity, ChatActivity.class);
                    mActivity.startActivity(i);
                }
                break;

            case R.id.btnTabMember:
                if (mCurrentTab == Tab.MEMBER)
                    return;
                if (UsersManager.getLoginUser().getLevel() > Const.USER_LEVEL_3) {
                    final BaseDialog dialog = new BaseDialog(mActivity, R.string.enable_above_pink, new int[] { R.string.ok });
                    dialog.show();
                    return;
                } else {
                    Intent i = new Intent(mActivity, MembersActivity.class);
                    mActivity.startActivity(i);
                }
                break;

            case R.id.btnTabReference:
                if (mCurrentTab == Tab.REFERENCE)
                    return;

                Intent i = new Intent(mActivity, ReferenceActivity.class);
                mActivity.startActivity(i);
                break;

            case R.id.btnTabMore:
                if (mCurrentTab == Tab.MORE)
                    return;

                Intent intent = new Intent(mActivity, MoreActivity.class);
                mActivity.startActivity(intent);
                break;
        }

        // Zero for both animations makes the tab switch instant.
        mActivity.overridePendingTransition(0, 0);

        // The feed activity is left alive here; every other tab activity closes after launching
        // the next one, so going to the feed from another tab ends on the feed.
        if (mCurrentTab != Tab.FEED)
            mActivity.finish();
    }

    /**
     * Reads the chat flag from NewTagManager; the overload below takes a flag the caller already
     * has.
     */
    public void updateChat() {
        updateChat(NewTagManager.hasNewChat());
    }

    public void updateChat(boolean hasNew) {
        // GONE rather than INVISIBLE, so a hidden badge takes no layout space.
        mIvNewChat.setVisibility(hasNew ? View.VISIBLE : View.GONE);
    }

    public void updateReference() {
        mIvNewReference.setVisibility(NewTagManager.hasNewReference(mActivity) ? View.VISIBLE : View.GONE);
    }

    public void updateMore() {
        mIvNewMore.setVisibility(NewTagManager.hasNewMore(mActivity) ? View.VISIBLE : View.GONE);
    }

}
