/*
 * Base for the popup content views. It defers subclass setup until the first layout pass, when the
 * view's window position and size are known, and it holds the listener that forwards button taps
 * to the hosting activity.
 */
package kr.co.prilevio.push.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import kr.co.prilevio.push.utils.DisplaySizeUtil;

public class PushCustomPopupNotiView extends LinearLayout {

	private boolean mBInitSize = false;
	protected OnBtnClickListener mListener;
	
	public PushCustomPopupNotiView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	protected void init(){
		
	}
	protected void setOnBtnClickListener(OnBtnClickListener listener){		
		mListener = listener;
	}
	
	protected interface OnBtnClickListener{
		public abstract void onClick(int nIndex, View v);
		public abstract void onClick(int nIndex, View v, String data);
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		// Runs only on the first layout of each instance, handing the window position and size to
		// DisplaySizeUtil before init() inflates the subclass layout.
		if(mBInitSize == false){
			mBInitSize = true;
			
			int[] loc = new int[2];
			getLocationInWindow(loc);
			DisplaySizeUtil.initDisplaySettings(loc[0], loc[1], (r-l), (b-t));
			
			init();
		}
	}
}
