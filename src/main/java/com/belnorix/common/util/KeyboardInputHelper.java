/*
 * Builds a text entry from keypad presses, capped at a maximum length; append, backspace and clear
 * each return the current text.
 */
package com.belnorix.common.util;

public class KeyboardInputHelper {
	public static int MAXNUM = -1;
	
	private int mMaxNum;
	private String mInput = "";
	
	public KeyboardInputHelper(int maxNum) {
		mMaxNum = maxNum;
	}
	
	public String addNum(String n) {
		// The cap is checked before appending, so a multi-character n can push the text past it;
		// with MAXNUM (-1) nothing is ever added.
		if (mInput.length() >= mMaxNum) {
			return mInput;
		}

		mInput += n;
		// Trimming drops leading or trailing whitespace, so an appended space disappears.
		mInput = mInput.trim();
		
		return mInput;
	}
	
	public String removeNum() {
		if (mInput.length() <= 0) {
			return mInput;
		}
		
		mInput = mInput.substring(0, mInput.length() - 1).toString();
		return mInput;
	}
	
	public String clear() {
		mInput = "";
		return mInput;
	}
	
	public String getInput() {
		return mInput;
	}
}
