/*
 * Shows a title-less, transparent-backed dialog whose WebView loads the URL passed to the
 * constructor, with JavaScript enabled.
 */
package com.ixvato.vsns.hairbotox.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixvato.vsns.hairbotox.R;

public class WebDialog extends Dialog {
    private Context mContext;
    private String mUrl;
    
    public WebDialog(Context context, String url) {
        super(context);
        mContext = context;
        mUrl = url;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view is built before super.onCreate; within it the no-title request precedes
        // setContentView, as Android requires.
        initailizeView();
        super.onCreate(savedInstanceState);
    }
    
    @SuppressLint("SetJavaScriptEnabled")
    private void initailizeView() {
        View v = getLayoutInflater().inflate(R.layout.dialog_web, null);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        setContentView(v);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        lp.windowAnimations = R.style.BaseDialogAnimation;
        getWindow().setAttributes(lp);
        WebView webView = (WebView) v.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Setting even an empty WebViewClient makes the WebView load followed links itself instead
        // of handing them to a browser app.
        webView.setWebViewClient(new WebViewClient() {
            
            
        });
        
        // Runs from onCreate, so the URL is loaded once when the dialog is first created, not on
        // each later show().
        webView.loadUrl(mUrl);
        
    }
}
