/*
 * Fragment for the community video tab; all of its behaviour comes from HeaderTabTabBaseFragment.
 */
package com.belnorix.access;

import android.os.Bundle;

import com.belnorix.common.layout.HeaderTabTabBaseFragment;

public class CommunityVideoMainFragment extends HeaderTabTabBaseFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

}
