package kr.co.prilevio.push.utils;

import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Util {

	/**
	 * Applies the scaled width and height to the view.
	 * @param _view		target View
	 * @param _width	width on the standard screen
	 * @param _height	height on the standard screen
	 */
	public static void setViewSize(View _view, int _width, int _height) {
		int nWidth = _width;
		int nHeight = _height;
		
		// Zero and negative values such as MATCH_PARENT (-1) and WRAP_CONTENT (-2) pass through
		// unscaled.
		if (0 < _width) {
			nWidth = DisplaySizeUtil.convertWidth(_width);
		}

		if (0 < _height) {
			nHeight = DisplaySizeUtil.convertHeight(_height);
		}
		
		// The LayoutParams cast must match the parent type; a view without a parent or with a
		// mismatched params class throws ClassCastException or NullPointerException.
		if (_view.getParent() instanceof FrameLayout) {
			FrameLayout.LayoutParams mParam = (FrameLayout.LayoutParams)_view.getLayoutParams();
			mParam.width = nWidth;
			mParam.height = nHeight;
			// setLayoutParams is called again so the change triggers a relayout; editing the
			// params object alone does not.
			_view.setLayoutParams(mParam);
		} else if (_view.getParent() instanceof RelativeLayout) {
			RelativeLayout.LayoutParams mParam = (RelativeLayout.LayoutParams)_view.getLayoutParams();
			mParam.width = nWidth;
			mParam.height = nHeight;
			_view.setLayoutParams(mParam);
		} else if (_view.getParent() instanceof LinearLayout) {
			LinearLayout.LayoutParams mParam = (LinearLayout.LayoutParams)_view.getLayoutParams();
			mParam.width = nWidth;
			mParam.height = nHeight;
			_view.setLayoutParams(mParam);
		} else {
			LinearLayout.LayoutParams mParam = (LinearLayout.LayoutParams)_view.getLayoutParams();
			mParam.width = nWidth;
			mParam.height = nHeight;
			_view.setLayoutParams(mParam);
		}
	}
	
	/**
	 * Applies the scaled width to the view.
	 * @param _v		target View
	 * @param _width	width on the standard screen
	 */
	public static void setViewWidth(View _v, int _width) {
		int nWidth = _width;
		
		if (0 < _width) {
			nWidth = 	DisplaySizeUtil.convertWidth(_width);
		}
		
		if (_v.getParent() instanceof FrameLayout) {
			FrameLayout.LayoutParams mParam = (FrameLayout.LayoutParams)_v.getLayoutParams();
			mParam.width = nWidth;
			_v.setLayoutParams(mParam);
		} else if (_v.getParent() instanceof RelativeLayout) {
			RelativeLayout.LayoutParams mParam = (RelativeLayout.LayoutParams)_v.getLayoutParams();
			mParam.width = nWidth;
			_v.setLayoutParams(mParam);
		} else if (_v.getParent() instanceof LinearLayout) {
			LinearLayout.LayoutParams mParam = (LinearLayout.LayoutParams)_v.getLayoutParams();
			mParam.width = nWidth;
			_v.setLayoutParams(mParam);
		}
	}

	/**
	 * Applies the scaled height to the view.
	 * @param _v		target View
	 * @param _height	height on the standard screen
	 */
	public static void setViewHeight(View _v, int _height) {
		int nHeight = _height;

		if (0 < _height) {
			nHeight = DisplaySizeUtil.convertHeight(_height);
		}
		
		if (_v.getParent() instanceof FrameLayout) {
			FrameLayout.LayoutParams mParam = (FrameLayout.LayoutParams)_v.getLayoutParams();
			mParam.height = nHeight;
			_v.setLayoutParams(mParam);
		} else if (_v.getParent() instanceof RelativeLayout) {
			RelativeLayout.LayoutParams mParam = (RelativeLayout.LayoutParams)_v.getLayoutParams();
			mParam.height = nHeight;
			_v.setLayoutParams(mParam);
		} else if (_v.getParent() instanceof LinearLayout) {
			LinearLayout.LayoutParams mParam = (LinearLayout.LayoutParams)_v.getLayoutParams();
			mParam.height = nHeight;
			_v.setLayoutParams(mParam);
		}
	}
	
	/**
	 * Sets the scaled text size in pixels.
	 * @param _view		target TextView
	 * @param _size		size on the standard screen
	 */
	public static void setTextSize(TextView _view, int _size) {
		// The size is applied in raw pixels, so the system font scale setting does not change it
		// further.
		_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplaySizeUtil.convertEtcSize(_size));
	}
	
	/**
	 * Sets the scaled margins of the view.
	 * 
	 * @param _view
	 * @param _left
	 * @param _right
	 * @param _top
	 * @param _bottom
	 */
	public static void setViewMargin(View _view, int _left, int _right, int _top, int _bottom) {
		if (_view.getParent() instanceof FrameLayout) {
			FrameLayout.LayoutParams mParam = (FrameLayout.LayoutParams)_view.getLayoutParams();
			mParam.leftMargin = DisplaySizeUtil.convertWidth(_left);
			mParam.rightMargin = DisplaySizeUtil.convertWidth(_right);
			mParam.topMargin  = DisplaySizeUtil.convertHeight(_top);
			mParam.bottomMargin  = DisplaySizeUtil.convertHeight(_bottom);
			_view.setLayoutParams(mParam);
		} else if (_view.getParent() instanceof RelativeLayout) {
			RelativeLayout.LayoutParams mParam = (RelativeLayout.LayoutParams)_view.getLayoutParams();
			mParam.leftMargin = DisplaySizeUtil.convertWidth(_left);
			mParam.rightMargin = DisplaySizeUtil.convertWidth(_right);
			mParam.topMargin  = DisplaySizeUtil.convertHeight(_top);
			mParam.bottomMargin  = DisplaySizeUtil.convertHeight(_bottom);
			_view.setLayoutParams(mParam);
		} else if (_view.getParent() instanceof LinearLayout) {
			LinearLayout.LayoutParams mParam = (LinearLayout.LayoutParams)_view.getLayoutParams();
			mParam.leftMargin = DisplaySizeUtil.convertWidth(_left);
			mParam.rightMargin = DisplaySizeUtil.convertWidth(_right);
			mParam.topMargin  = DisplaySizeUtil.convertHeight(_top);
			mParam.bottomMargin  = DisplaySizeUtil.convertHeight(_bottom);
			_view.setLayoutParams(mParam);
		}
	}
}
