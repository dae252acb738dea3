/*
 * A confirmation screen with OK, cancel and close controls, using a tablet or phone layout chosen
 * from the saved setting. OK sets RESULT_OK before finishing, so a caller started for a result can
 * tell it apart from cancel or close, which finish with the default RESULT_CANCELED.
 */
package com.belnorix.common.layout;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.belnorix.R;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.Utils;


public class NotifyWithButtonMaskActivity extends Activity implements View.OnClickListener
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if( PerfSettingHelper.instance(getApplication()).loadTablet() )
            setContentView(R.layout.activity_notify_with_button_panel);
        else
            setContentView(R.layout.activity_notify_with_button);
		
		Utils.setOnClickListener(this, R.id.imageview_close, this);
		Utils.setOnClickListener(this, R.id.notify_ok, this);
		Utils.setOnClickListener(this, R.id.notify_cancel, this);
		
		
	}

	@Override
	public void onClick(View v)
	{
		int i = v.getId();
		if (i == R.id.notify_ok) {
			setResult(Activity.RESULT_OK);
			finish();
		} else if (i == R.id.imageview_close || i == R.id.notify_cancel) {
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
