package com.ixvato.vsns.hairbotox.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.view.MenuItem;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.activity.base.FragmentActivityBase;
import com.ixvato.vsns.hairbotox.fragment.base.FragmentBase;
import com.ixvato.vsns.hairbotox.util.FragmentUtil;

/**
 * 웹 페이지 화면 (공지, 도움말, 약관, 상품정보 등)<br>
 *
 * 시작 페이지(startUrl)를 기준으로 하고, 이동할 링크(moveUrl)가 있으면 그 페이지를 먼저 연다.
 * Back이나 Home은 시작 페이지가 아니면 페이지 안에서 뒤로 가고, 더 갈 곳이 없으면 시작 페이지를 연다.
 */
public class WebFragment extends FragmentBase {

	public static String TAG = WebFragment.class.getSimpleName();

	private static final String START_URL = "start_url";
	private static final String MOVE_URL = "move_url";

	protected View mView;

	private WebView mWebView;
	private String mStartUrl;

	public static WebFragment newInstance(String startUrl, String moveUrl) {
		WebFragment f = new WebFragment();

		Bundle args = new Bundle();
		args.putString(START_URL, startUrl);
		args.putString(MOVE_URL, moveUrl);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_web, null);

		mStartUrl = getArguments().getString(START_URL);
		String moveUrl = getArguments().getString(MOVE_URL);

		mWebView = (WebView) mView.findViewById(R.id.webView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// 링크는 이 화면 안에서 연다.
		mWebView.setWebViewClient(new WebViewClient());

		if (moveUrl != null)
			mWebView.loadUrl(moveUrl);
		else
			mWebView.loadUrl(mStartUrl);

		setHasOptionsMenu(true);

		return mView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
				"WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			if (!onBackPressed())
				FragmentUtil.popFragment((FragmentActivityBase) getActivity());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * @return 페이지 안에서 처리했으면 true, 시작 페이지라서 화면을 닫아야 하면 false
	 */
	public boolean onBackPressed() {
		if (!mStartUrl.equals(mWebView.getUrl())) {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				mWebView.loadUrl(mStartUrl);
			}
			return true;
		}
		return false;
	}

	public String getCurrentUrl() {
		return mWebView.getUrl();
	}

	public void reLoad() {
		mWebView.reload();
	}
}
