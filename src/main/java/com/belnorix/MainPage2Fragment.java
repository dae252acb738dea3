/*
 * Reuses the first page's wiring, receiver and lights, with its own layout and the tail of the
 * listed sections.
 */
package com.belnorix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Second home page on phones: the sections listed after the first page's PAGE_SIZE.
 */
public class MainPage2Fragment extends MainPage1Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_main2, container, false);
	}

	@Override
	protected List<Section> getPageSections(List<Section> listed) {
		// With 9 listed this is subList(6, 9); with 5 listed, subList(5, 5) is empty. The range is
		// the same on tablets, since isTablet is not consulted here.
		return listed.subList(Math.min(PAGE_SIZE, listed.size()), listed.size());
	}
}
