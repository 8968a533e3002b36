/*
 * Shows a text push popup whose top, title and bottom images come from one of three themes, chosen
 * by the message's template code, with the message title as the body text. init() runs on the
 * first layout and inflates popupview_template_main, sizing each decorative view to its drawable's
 * pixel size and keeping the XML margins. Both buttons call the listener's two-argument onClick
 * with this view's type index, and the activity tells them apart by view id. resetData changes the
 * theme images and text in place after init().
 */
package kr.co.prilevio.push.popup;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixvato.vsns.hairbotox.R;

import kr.co.prilevio.push.PushConfClient;
import kr.co.prilevio.push.utils.Util;

public class PushCustomTemplateView extends PushCustomPopupNotiView {

	private int mnExt;
	private View mainview;
	private String strTemplate;
	private String strMsgTitle;
	
	/**
	 * Entries are matched by position to PushConfClient.arrTemplCode, so the code at index 1
	 * selects the second entry here.
	 */
	private TemplImgResource arrTempImgRes[] = {

			new TemplImgResource(	R.drawable.c_push_templ_alert_top,
					R.drawable.c_push_templ_alert_bottom,
					R.drawable.c_push_templ_alert_title,
					R.drawable.c_push_popup_ok1),
			new TemplImgResource(	R.drawable.c_push_templ_event_top,
					R.drawable.c_push_templ_event_bottom,
					R.drawable.c_push_templ_event_title,
					R.drawable.c_push_popup_ok2),
			new TemplImgResource(	R.drawable.c_push_templ_notice_top,
					R.drawable.c_push_templ_notice_bottom,
					R.drawable.c_push_templ_notice_title,
					R.drawable.c_push_popup_ok1),
	};
	
	/**
	 * Groups the drawable ids that make up one theme.
	 */
	private class TemplImgResource{
		
		public int idTopBg;
		public int idBottomBg;
		public int idTitle;
		public int idOkBtn;
	
		public TemplImgResource(int topbg, int bottombg, int title, int okBtn) {
			idTopBg = topbg;
			idBottomBg = bottombg;
			idTitle = title;
			idOkBtn = okBtn;
		}
	}
	
	public PushCustomTemplateView(Context context, int ext, String template, String msgtitle,
								  AttributeSet attrs) {
		super(context, attrs);

		mnExt = ext;
		strTemplate = template;
		strMsgTitle = msgtitle;
	}

	@Override
	protected void init() {
		LayoutInflater superinflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mainview =  superinflater.inflate(R.layout.popupview_template_main, this, true);
		
		
		// Entry 0 is the fallback, so a template code not found in arrTemplCode shows the first
		// theme.
		TemplImgResource tempImgRes = arrTempImgRes[0];
		for(int nIndex = 0 ; nIndex < PushConfClient.arrTemplCode.size() ; nIndex++){
			if(strTemplate.equals(PushConfClient.arrTemplCode.get(nIndex))){
				tempImgRes = arrTempImgRes[nIndex];
			break;
			}
		}
		
		setTemplate(R.id.popupbg, R.drawable.c_push_templ_bg, false);
	 	setTemplate(R.id.popuplogo, R.drawable.c_push_templ_logo, false);
		setTemplate(R.id.push_top_bgimage, tempImgRes.idTopBg, false);
		setTemplate(R.id.push_title_image, tempImgRes.idTitle, false);
		setTemplate(R.id.push_bottom_bgimage, tempImgRes.idBottomBg, false);
	 	// The buttons keep their XML backgrounds; only their size follows these drawables.
	 	setTemplate(R.id.push_ok, R.drawable.c_push_templ_ok2_btn2, true);
	 	setTemplate(R.id.push_cancel, R.drawable.c_push_templ_cancel_btn2, true);
	 	
 	 	TextView tv = (TextView)mainview.findViewById(R.id.push_contents);
	 	tv.setText(strMsgTitle);
	 	// Passes the XML text size, in pixels, back through Util.setTextSize once the text is set.
	 	Util.setTextSize(tv, (int)tv.getTextSize());
	 	
		Button okbtn = (Button)mainview.findViewById(R.id.push_ok);
		Button cancelbtn = (Button)mainview.findViewById(R.id.push_cancel);
		okbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mListener != null)
					mListener.onClick(mnExt, v);
			}
		});	
		cancelbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mListener != null)
					mListener.onClick(mnExt, v);
			}
		});	
	}
	
	public void resetData(String template, String msgtitle){
		
		// Before init() runs, mainview is null and this call changes nothing, including the stored
		// fields.
		if(mainview != null) {
			strTemplate = template;
			strMsgTitle = msgtitle;
			
			TemplImgResource tempImgRes = arrTempImgRes[0];
			for(int nIndex = 0 ; nIndex < PushConfClient.arrTemplCode.size() ; nIndex++){
				if(strTemplate.equals(PushConfClient.arrTemplCode.get(nIndex))){
					tempImgRes = arrTempImgRes[nIndex];
					break;
				}
			}
			
			// Only the backgrounds are swapped here; view sizes stay as init() set them from the
			// drawables it chose.
			View v = mainview.findViewById(R.id.push_top_bgimage);
			v.setBackgroundDrawable(getResources().getDrawable(tempImgRes.idTopBg));
			
			v = mainview.findViewById(R.id.push_title_image);
			v.setBackgroundDrawable(getResources().getDrawable(tempImgRes.idTitle));
			
			v = mainview.findViewById(R.id.push_bottom_bgimage);
			v.setBackgroundDrawable(getResources().getDrawable(tempImgRes.idBottomBg));
			
			TextView tv = (TextView)mainview.findViewById(R.id.push_contents);
			tv.setText(strMsgTitle);
		}
	}

	private void setTemplate(int resid, int imgresid, boolean isButton)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode reads the drawable's pixel width and height without loading its
		// pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), imgresid, options);               
		
		View v = mainview.findViewById(resid);
		
		if(!isButton)
			v.setBackgroundDrawable(getResources().getDrawable(imgresid));
		
		Util.setViewSize(v, options.outWidth, options.outHeight);
		
		// margin은 resource id별로 xml에서 지정한 값을 유지
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
		Util.setViewMargin(v, mlp.leftMargin, mlp.rightMargin, mlp.topMargin, mlp.bottomMargin);
	}
}
