/*
 * Shows an app information screen with the installed version, an update button, and rows for
 * access terms, privacy policy and licenses. Both version strings come from Preferences. The
 * update button gets a click listener only when they differ. Otherwise it is restyled with the
 * af_gray background and white text, relabelled already_latest, and made unclickable. Tapping a
 * license row opens LicenseActivity, and tapping update opens the store page for this package.
 * Taps on the terms and privacy rows are passed to the AppInfoListener the host sets through
 * setAppInfoListener, and nothing happens while none is set.
 */
package com.ixvato.vsns.hairbotox.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.activity.LicenseActivity;
import com.ixvato.vsns.hairbotox.app.Preferences;
import com.ixvato.vsns.hairbotox.fragment.base.FragmentBase;

public class AppInofoFragment extends FragmentBase implements View.OnClickListener {
    public static String TAG = AppInofoFragment.class.getSimpleName();
    private View mView;
    protected Activity mActivity;
    private View mAccessTerms;
    private View mPrivacyPolicy;

    private TextView mCurrentVersion;
    private TextView mUpdate;
    private View mLicense;

    private AppInfoListener mListener;

    public interface AppInfoListener {
        public void onClickAccessTerms();

        public void onClickPrivacyPolicy();
    }

    public static AppInofoFragment newInstance() {
        AppInofoFragment fragment = new AppInofoFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without a parent, so the root element's layout_ attributes are not resolved
        // against the container.
        mView = inflater.inflate(R.layout.fragment_appinfo, null);
        
        // initializeView looks views up in mView, so it has to run after the inflate above.
        initializeView();
        
        initializeActionBar(R.string.app_info, R.drawable.btn_ab_back_magenta_selector);
        
        return mView;
    }

    private void initializeView() {
        String currentVersion = Preferences.getCurrentVersion(getActivity());
        String latestVersion = Preferences.getLatestVersion(getActivity());

        mCurrentVersion = (TextView) mView.findViewById(R.id.tvCurrentVersion);
        mCurrentVersion.setText(currentVersion);

        mUpdate = (TextView) mView.findViewById(R.id.tvUpdate);
        
        // A plain string comparison, so any difference counts as an update: current "1.0" with
        // latest "1.1" keeps the button active, while "1.1" with "1.1" disables it. currentVersion
        // must be non-null or this call throws.
        if (currentVersion.equals(latestVersion)) {
            mUpdate.setBackgroundResource(R.color.af_gray);
            mUpdate.setTextColor(getResources().getColor(android.R.color.white));
            mUpdate.setText(R.string.already_latest);
            // No click listener is set in this branch, and with clicks off the view does not react
            // to taps at all.
            mUpdate.setClickable(false);
        } else {
            
            mUpdate.setOnClickListener(this);
        }

        mAccessTerms = mView.findViewById(R.id.layoutAccessTerms);
        mPrivacyPolicy = mView.findViewById(R.id.layoutPrivacyPolicy);
        mLicense = mView.findViewById(R.id.layoutLicense);

        mAccessTerms.setOnClickListener(this);
        mPrivacyPolicy.setOnClickListener(this);
        mLicense.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Adds one fixed string entry to outState before the superclass writes its own state.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
                "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layoutLicense:
                // intent is declared in this case and reused by the tvUpdate case below, since all
                // cases of a switch share one scope.
                Intent intent = new Intent(getActivity(), LicenseActivity.class);
                startActivity(intent);
                break;

            case R.id.tvUpdate:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id="
                        + getActivity().getPackageName()));
                startActivity(intent);
                break;

            case R.id.layoutAccessTerms:
                if (mListener != null) {
                    mListener.onClickAccessTerms();
                }
                break;

            case R.id.layoutPrivacyPolicy:
                if (mListener != null) {
                    mListener.onClickPrivacyPolicy();
                }
                break;

            default:
                break;
        }
    }

    /**
     * May be left unset; onClick checks for null before each call.
     */
    public void setAppInfoListener(AppInfoListener l) {
        mListener = l;
    }
}
