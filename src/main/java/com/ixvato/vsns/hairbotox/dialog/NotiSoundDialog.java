/*
 * Lets the user pick one of three notification modes (sound, vibrate or silent), preselected from
 * the logged-in user's sound type, and hands the chosen Const sound value to a listener on OK.
 * Each button's change listener unchecks the other two when it becomes checked, which keeps at
 * most one selected. Cancel only dismisses without calling the listener. The listener must be set
 * before OK is tapped.
 */
package com.ixvato.vsns.hairbotox.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.app.Const;
import com.ixvato.vsns.hairbotox.manager.UsersManager;

public class NotiSoundDialog extends Dialog implements View.OnClickListener {

	private RadioButton rBtnSound;
	private RadioButton rBtnVibrate;
	private RadioButton rBtnNoSound;
	private View btnOk;
	private View btnCancel;
	private BaseDialog.OnDialogClickListener mListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initailizeView();
		super.onCreate(savedInstanceState);
	}

	public NotiSoundDialog(Context context) {
		super(context);
	}

	private void initailizeView() {

		View view = getLayoutInflater().inflate(R.layout.dialog_noti_sound, null);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		setContentView(view);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());
		lp.windowAnimations = R.style.BaseDialogAnimation;
		getWindow().setAttributes(lp);
		rBtnSound = (RadioButton) findViewById(R.id.cbSound);
		// Each button is unchecked before its listener is attached, so no callback fires here. The
		// listeners refer to buttons that are looked up later, and they only run on later changes,
		// by which time all three fields are set.
		rBtnSound.setChecked(false);
		rBtnSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					rBtnVibrate.setChecked(false);
					rBtnNoSound.setChecked(false);
				}
			}
		});
		rBtnVibrate = (RadioButton) findViewById(R.id.cbVibrate);
		rBtnVibrate.setChecked(false);
		rBtnVibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					rBtnSound.setChecked(false);
					rBtnNoSound.setChecked(false);
				}
			}
		});
		rBtnNoSound = (RadioButton) findViewById(R.id.cbNoSound);
		rBtnNoSound.setChecked(false);
		rBtnNoSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					rBtnSound.setChecked(false);
					rBtnVibrate.setChecked(false);
				}
			}
		});
		btnOk = findViewById(R.id.tvOk);
		btnOk.setOnClickListener(this);
		btnCancel = findViewById(R.id.tvCancel);
		btnCancel.setOnClickListener(this);
		
		// 0: no sound, 1: vibrate, otherwise sound
		int soundType = UsersManager.getLoginUser().getSoundType();
		// This runs after all three listeners exist, so checking one button here also clears the
		// others. Any value other than the mute and vibration constants selects sound.
		switch(soundType) {
		case Const.SET_SOUND_MUTE:
			rBtnNoSound.setChecked(true);
			break;
		case Const.SET_SOUND_VIBRATION:
			rBtnVibrate.setChecked(true);
			break;
		default:
			rBtnSound.setChecked(true);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvOk:
			// Mute is tested first, then vibrate. If neither is checked, the ringtone value is
			// sent.
			if (rBtnNoSound.isChecked()) {
				mListener.onClickButton(v.getId(), Const.SET_SOUND_MUTE);
			} else if (rBtnVibrate.isChecked()) {
				mListener.onClickButton(v.getId(), Const.SET_SOUND_VIBRATION);
			} else {
				mListener.onClickButton(v.getId(), Const.SET_SOUND_RINGTONE);
			}
		}
		// This is reached for OK and Cancel alike. Cancel has no case above, so it only closes the
		// dialog.
		dismiss();
	}

	public void setOnDialogClickListener(BaseDialog.OnDialogClickListener l) {
		mListener = l;
	}
}
