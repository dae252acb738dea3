/*
 * Shows a wrong-password panel, choosing a tablet or phone layout from saved settings, and closes
 * when its close image is tapped. When started with entry "ConfrimPassWord", it replaces the
 * message with one saying the new passwords do not match.
 */
package com.belnorix.common.layout;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.belnorix.R;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.Utils;

public class WrongPasswordMaskActivity extends Activity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(PerfSettingHelper.instance(this).loadTablet())
			setContentView(R.layout.activity_wrong_password_panel);
		else
			setContentView(R.layout.activity_wrong_password);

		Utils.setOnClickListener(this, R.id.imageview_close, this);

		String entry = getIntent().getStringExtra("entry");

		// equals is called on the constant, so a missing extra just keeps the layout's default
		// text.
		if ("ConfrimPassWord".equals(entry)) {
			Utils.setText(this, R.id.textView1, "新密碼不一致,請重新輸入");
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.imageview_close) {
			finish();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
