/*
 * A ListView that adds no behaviour of its own; its three constructors pass straight through so it
 * can be created in code or inflated from layout XML.
 */
package com.ixvato.vsns.hairbotox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 채팅 메시지 목록
 */
public class ScrollListView extends ListView {

	public ScrollListView(Context context) {
		super(context);
	}

	public ScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
