/*
 * Numeric keypad screen that collects digits and reports the result by broadcast. Keypad buttons
 * edit the value through KeyboardInputHelper, and the text view shows the string each helper call
 * returns. OK either broadcasts right away or, for type "old", checks the password first. The
 * broadcast action and the type come from the launching intent. That intent must carry extras, or
 * onCreate fails with NullPointerException, and it must set "type", or doOK fails.
 */
package com.belnorix.common.layout;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import com.belnorix.R;
import com.belnorix.common.util.KeyboardInputHelper;
import com.belnorix.common.util.PasswordHelper;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.Utils;

public class InputActivity extends Activity implements View.OnClickListener{

	private KeyboardInputHelper mInputHelper;
	
	private TextView mTextviewInput;
	 public  String type;
	public String mBoardCastParam;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (PerfSettingHelper.instance(this).loadTablet()) {
			setContentView(R.layout.activity_2_1_1_password_input_panel);
		} else {
			setContentView(R.layout.activity_2_1_1_password_input);
		}
		
		
		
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
        
		// The helper keeps the entered value; the text view only mirrors what the helper returns.
		mInputHelper = new KeyboardInputHelper(10);
		mTextviewInput = Utils.setText(this, R.id.textview_input, "");
		Bundle extras = getIntent().getExtras();
		
		mBoardCastParam = extras.getString("InputActivity");
		 type = extras.getString("type");
		
		 // isNeedPassWordMode defaults to true; only an explicit false sets TYPE_NULL on the text
		 // view.
		 if(!extras.getBoolean("isNeedPassWordMode",true)){
			 mTextviewInput.setInputType(InputType.TYPE_NULL);
		 }
        
      
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.button_num1) {
			addNum("1");
		} else if (id == R.id.button_num2) {
			addNum("2");
		} else if (id == R.id.button_num3) {
			addNum("3");
		} else if (id == R.id.button_num4) {
			addNum("4");
		} else if (id == R.id.button_num5) {
			addNum("5");
		} else if (id == R.id.button_num6) {
			addNum("6");
		} else if (id == R.id.button_num7) {
			addNum("7");
		} else if (id == R.id.button_num8) {
			addNum("8");
		} else if (id == R.id.button_num9) {
			addNum("9");
		} else if (id == R.id.button_num0) {
			addNum("0");
		} else if (id == R.id.button_numback) {
			removeNum();
		} else if (id == R.id.button_clear) {
			clear();
		} else if (id == R.id.button_numok) {
			doOK();
		} else if (id == R.id.imageview_close) {
			this.finish();
		}
	}
	
	private void addNum(String num) {
		String text = mInputHelper.addNum(num);
		mTextviewInput.setText(text);
	}
	
	public void removeNum() {
		String text = mInputHelper.removeNum();
		mTextviewInput.setText(text);
	}
	
	public void clear() {
		String text = mInputHelper.clear();
		mTextviewInput.setText(text);
	}
	
	private void broadcastIntent() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// Sends the displayed text under the key spelled "inputSrting", which receivers must match
		// exactly. The receiver permission limits delivery to receivers holding
		// com.belnorix.IN_APP_BROADCAST.
		String strinput = mTextviewInput.getText() == null ? "" : mTextviewInput.getText().toString();
        bundle.putString("inputSrting", strinput);
        bundle.putString("type",type);
		intent.putExtras(bundle);
		intent.setAction(mBoardCastParam);
		this.sendBroadcast(intent, "com.belnorix.IN_APP_BROADCAST");
	}
	
	private void doOK() {
		// For "old", a wrong password opens WrongPasswordMaskActivity and leaves this screen open
		// with its input intact; any other type is broadcast without a check.
		if(type.equals("old")) {
			if(isPasswordOk()) {
				broadcastIntent();
				this.finish();
			} else {
				startActivity(WrongPasswordMaskActivity.class);
			}
		}else {
			broadcastIntent();
			this.finish();
		}
	}
	
	public boolean isPasswordOk() {
		// Checks the helper's stored input against PasswordHelper, not the text shown in the view.
		String input = mInputHelper.getInput();
		return PasswordHelper.checkPassword(input);
	}
	
	/**
	 * Overload that starts an activity from its class with an explicit intent.
	 */
	public void startActivity(Class<?> cls) {
		Intent intent = new Intent(this, cls);
		startActivity(intent);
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
