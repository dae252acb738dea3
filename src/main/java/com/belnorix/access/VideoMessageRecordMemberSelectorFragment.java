/*
 * Two-step picker for the sender and then the recipient of a video message, built on the
 * single-select list of MemberSelectorBaseFragment. curSetp tracks the step. setStep2 saves the
 * selected member as sender, and openRecordPage saves the recipient and opens
 * VideoMessageRecordLogFragment with both IDs. Each step change clears the selection, so every
 * Next needs a fresh pick. onStart calls setStep1, so the page restarts at the sender step
 * whenever it starts.
 */
package com.belnorix.access;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.belnorix.MainActivity;
import com.belnorix.R;
import com.belnorix.common.layout.MemberSelectorBaseFragment;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.temp.ConfigData;

public class VideoMessageRecordMemberSelectorFragment extends MemberSelectorBaseFragment
{
	public TextView mTextviewMembertype;
	public Button mButtonPrev;
	public Button mButtonNext;

	private static final int STATE_TYPE_STEP1 = 100;
	private static final int STATE_TYPE_STEP2 = 200;
	public int curSetp = STATE_TYPE_STEP1;
	/**
	 * The literal "null" marks an ID that has not been chosen yet, and openRecordPage refuses to
	 * continue while either ID still equals it.
	 */
	private static final String DEFUALT_NULL_ID = "null";

	public String mFamilyIdTo = DEFUALT_NULL_ID;
	public String mFamilyIdFrom = DEFUALT_NULL_ID;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The flag is set before inflating, so the base class works in single-selection mode.
		mIsMultiSelector = false;
		if (PerfSettingHelper.instance(getActivity()).loadTablet())
			return inflater.inflate(R.layout.fragment_1_2_3_member_selector_panel, container, false);
		else
			return inflater.inflate(R.layout.fragment_1_2_3_member_selector, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		if (ConfigData.instance() == null)
		{
			Log.d("xyz", "start ConfigData null");
			ConfigData.init(getActivity());
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			getActivity().finish();
			getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
		}

		mButtonPrev = (Button)setOnClickListener(R.id.button_prev);
		mButtonNext = (Button)setOnClickListener(R.id.button_next);
		mTextviewMembertype = (TextView) getView().findViewById(R.id.textview_membertype);
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, which also clears any earlier selection and the recipient.
		setStep1();
    }

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if (id == R.id.button_next)
			setSetpNext();
		else if (id == R.id.button_prev)
			setSetpPrev();
	}

	public void setSetpNext()
	{
		// In either step, Next only shows a prompt while no member is selected.
		if (mCurSelectItem == null)
		{
			Toast.makeText(getActivity(), R.string.record_member_selector, Toast.LENGTH_SHORT).show();
			return;
		}

		switch (curSetp)
		{
		case STATE_TYPE_STEP1:
			setStep2();
			break;
		case STATE_TYPE_STEP2:
			openRecordPage();
			break;
		}
	}

	public void setSetpPrev()
	{
		// Prev acts only in step 2; in step 1 the button is hidden by setStep1.
		switch (curSetp)
		{
		case STATE_TYPE_STEP2:
			setStep1();
			break;
		}
	}

	public void setStep1()
	{
		// Only the recipient is reset here; the old sender is kept until setStep2 overwrites it
		// with the next pick.
		mFamilyIdTo = DEFUALT_NULL_ID;

		curSetp = STATE_TYPE_STEP1;
		mTextviewMembertype.setText(R.string.member_selector_message_from);
		mButtonPrev.setVisibility(View.GONE);
		clearCurSelect();
	}

	public void setStep2()
	{
		if (mCurSelectItem == null)
			return;

		mFamilyIdFrom = mCurSelectItem.data.familyID;

		curSetp = STATE_TYPE_STEP2;
		mTextviewMembertype.setText(R.string.member_selector_message_to);
		mButtonPrev.setVisibility(View.VISIBLE);
		clearCurSelect();
	}
	
	public void openRecordPage()
	{
		if (mCurSelectItem == null)
			return;
		
		mFamilyIdTo = mCurSelectItem.data.familyID;
		// The selection is cleared before the check, so a rejected ID leaves nothing selected and
		// the step unchanged.
		clearCurSelect();
		
		// For example, a member whose familyID is the string "null" can never be used, and no page
		// opens.
		if (mFamilyIdTo.equals(DEFUALT_NULL_ID) || mFamilyIdFrom.equals(DEFUALT_NULL_ID))
			return;
		
		setCurrentPage(VideoMessageRecordLogFragment.create(mFamilyIdFrom,mFamilyIdTo));
	}
}
