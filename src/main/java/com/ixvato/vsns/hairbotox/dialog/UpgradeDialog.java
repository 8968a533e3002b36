package com.ixvato.vsns.hairbotox.dialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ixvato.vsns.hairbotox.R;

/**
 * 새 버전이 있을 때 업데이트를 묻는 Dialog<br>
 *
 * 확인을 누르면 마켓의 앱 화면을 연다. 누른 버튼은 그 다음 listener에 전달된다.
 */
public class UpgradeDialog extends BaseDialog {

	public UpgradeDialog(final Activity activity, final OnDialogClickListener listener) {
		super(activity, R.string.upgrade_message, R.string.cancel, R.string.ok);

		setOnDialogClickListener(new OnDialogClickListener() {
			@Override
			public void onClickButton(int buttonId, Object... object) {
				if (buttonId == R.string.ok) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
					activity.startActivity(intent);
				}
				listener.onClickButton(buttonId, object);
			}
		});
	}
}
