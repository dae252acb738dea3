/*
 * Inflates the phone warning-settings layout and adds no behaviour beyond what TabBaseFragment
 * provides.
 */
package com.belnorix.security;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belnorix.R;
import com.belnorix.common.layout.TabBaseFragment;

public class WarningSet2 extends TabBaseFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_2_1_4_warning_set, container, false);
	}
}
