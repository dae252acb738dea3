/*
 * A numeric keypad screen that collects a code and checks it. The digit, back and clear keys go
 * through KeyboardInputHelper, which holds the typed text and returns the string to display. OK
 * checks that input with PasswordHelper. On a match, it sends a broadcast whose action is the
 * string passed in the launching intent under BROADCAST_PARAM, then finishes. On a mismatch, it
 * opens WrongPasswordMaskActivity and stays open.
 */
package com.belnorix.common.layout;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belnorix.R;
import com.belnorix.common.util.KeyboardInputHelper;
import com.belnorix.common.util.PasswordHelper;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.Utils;

public class PasswordInputActivity extends Activity implements View.OnClickListener
{
	public static final String BROADCAST_PARAM = "PasswordInputActivity.PASSWORD_CHECK_PARAM";
	public String mBoardCastParam;
	private TextView mTextviewInput;
	private KeyboardInputHelper mInputHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if( PerfSettingHelper.instance(getApplication()).loadTablet() )
			setContentView(R.layout.activity_2_1_1_password_input_panel);
		else
			setContentView(R.layout.activity_2_1_1_password_input);

		Utils.setOnClickListener(this, R.id.button_num1, this);
		Utils.setOnClickListener(this, R.id.button_num2, this);
		Utils.setOnClickListener(this, R.id.button_num3, this);
		Utils.setOnClickListener(this, R.id.button_num4, this);
		Utils.setOnClickListener(this, R.id.button_num5, this);
		Utils.setOnClickListener(this, R.id.button_num6, this);
		Utils.setOnClickListener(this, R.id.button_num7, this);
		Utils.setOnClickListener(this, R.id.button_num8, this);
		Utils.setOnClickListener(this, R.id.button_num9, this);
		Utils.setOnClickListener(this, R.id.button_num0, this);

		Utils.setOnClickListener(this, R.id.button_numback, this);
		Utils.setOnClickListener(this, R.id.button_numok, this);

		Utils.setOnClickListener(this, R.id.imageview_close, this);

		Utils.setOnClickListener(this, R.id.button_clear, this);

		mInputHelper = new KeyboardInputHelper( 10 );
		
        mTextviewInput = Utils.setText(this, R.id.textview_input, "");

		// The launching intent must carry extras; when it has none, getExtras() returns null and
		// this line throws. A missing BROADCAST_PARAM leaves the action null.
		mBoardCastParam = getIntent().getExtras().getString(BROADCAST_PARAM);
	}

	@Override
	public void onClick(View v)
	{
		int i = v.getId();
		if (i == R.id.button_num1) {
			addNum("1");
		} else if (i == R.id.button_num2) {
			addNum("2");
		} else if (i == R.id.button_num3) {
			addNum("3");
		} else if (i == R.id.button_num4) {
			addNum("4");
		} else if (i == R.id.button_num5) {
			addNum("5");
		} else if (i == R.id.button_num6) {
			addNum("6");
		} else if (i == R.id.button_num7) {
			addNum("7");
		} else if (i == R.id.button_num8) {
			addNum("8");
		} else if (i == R.id.button_num9) {
			addNum("9");
		} else if (i == R.id.button_num0) {
			addNum("0");
		} else if (i == R.id.button_numback) {
			removeNum();

		} else if (i == R.id.button_clear) {
			clear();
		} else if (i == R.id.button_numok) {
			doOK();
		} else if (i == R.id.imageview_close) {
			finish();
			return;
		}


	}

	private void addNum(String num)
	{
		// Each key returns the helper's full current text, and that text replaces what the field
		// shows.
		String ret = mInputHelper.addNum(num);
		mTextviewInput.setText( ret );
	}
	
	public void removeNum()
	{
		String ret =  mInputHelper.removeNum();
		mTextviewInput.setText( ret );
	}

	public void clear()
	{
		String ret = mInputHelper.clear();
		mTextviewInput.setText( ret );
	}

    private void broadcastIntent()
    {
        Intent intent = new Intent();
        // Receivers registered for the string the caller supplied get this broadcast. The
        // permission argument limits delivery to receivers that hold that permission.
        intent.setAction( mBoardCastParam );
        sendBroadcast( intent, "com.belnorix.IN_APP_BROADCAST");
    }
	
	private void doOK()
	{
		// On a mismatch the wrong-password screen opens on top, and the typed digits remain in the
		// helper.
		if( isPasswordOk() )
		{
			broadcastIntent();

			finish();
		}
		else
			startActivity( WrongPasswordMaskActivity.class );
	}
	
	
	public boolean isPasswordOk()
	{
			return PasswordHelper.checkPassword(mInputHelper.getInput());
	}

	/**
	 * An overload that starts the given activity class with a plain explicit intent and no extras.
	 */
	public void startActivity(Class<?> cls)
	{
		startActivity( new Intent(this, cls) );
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
