package com.ixvato.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * 화면을 닫을 때 View 트리의 ImageView에서 이미지를 떼어 메모리를 빨리 돌려준다.<br>
 *
 * Bitmap은 이미지 로더의 캐시가 함께 쓰므로 recycle()하지 않고 참조만 끊는다.
 * 닫히는 화면의 애니메이션이 끝날 때까지 보이도록 View 자체는 그대로 둔다.
 */
public class RecycleUtil {

	public static void recursiveRecycle(View root) {
		if (root == null)
			return;

		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				recursiveRecycle(group.getChildAt(i));
			}
		} else if (root instanceof ImageView) {
			((ImageView) root).setImageDrawable(null);
		}
	}
}
