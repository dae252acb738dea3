/*
 * Hosts the area list and the area detail pages in one child container, switching between them
 * with child-fragment replace transactions. It starts on the list for the key from its arguments.
 * openContent is called from the list's item clicks. The back button returns from detail to a
 * fresh list for the same key, or from the list to the area grid.
 */
package com.belnorix.farglory;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belnorix.MainActivity;
import com.belnorix.R;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.temp.ConfigData;
import com.belnorix.webservice.FargloryTask;

import java.util.ArrayList;

public class FargloryAreaListParentFragment extends TabBaseFragment implements View.OnClickListener
{
    /**
     * Set by openList and openContent to the child last committed; the back button checks its type
     * to decide where to go.
     */
    private Fragment mCurFragment;
    public String mKey;

    @Nullable
	@Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        if(PerfSettingHelper.instance(getActivity()).loadTablet() == true)
            return inflater.inflate(R.layout.fragment_7_1_1_farglory_area_main_panel, container, false);
        else
            return inflater.inflate(R.layout.fragment_7_1_1_farglory_area_main, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if(ConfigData.instance() == null)
        {
            Log.d("xyz", "start ConfigData null");
            ConfigData.init(getActivity());
            try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }
            getActivity().finish();
            getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
        }

		// Key given by FargloryAreaFragment's ClickAreaBtn; it is kept so back navigation can
		// reopen the same list.
		mKey = getArguments().getString(FargloryAreaListFragment.KEY_BUNDLE_ID_KEY);

        openList(mKey);

		// Looked up in this fragment's own view, which exists by the time onActivityCreated runs.
		getView().findViewById(R.id.button_back).setOnClickListener(this);
    }

	public ArrayList<FargloryTask.AreaInfo> loadKeyData()
    {
		return new ArrayList<FargloryTask.AreaInfo>();
	}

	@Override
	public void onClick(View v)
    {
		switch (v.getId())
        {
            case R.id.button_back:
                // From the detail page, back rebuilds the list for mKey. From the list, back
                // replaces this whole page with a new area grid through setCurrentPage.
                if(mCurFragment instanceof FargloryAreaListContentFragment)
                    openList(mKey);
                else
                    FargloryAreaListParentFragment.this.setCurrentPage(new FargloryAreaFragment());
                break;
		}
	}

    /**
     * Creates a new list fragment each time, so returning from detail requests the list again
     * instead of restoring the previous one.
     */
    public void openList(String key)
    {
        mCurFragment = new FargloryAreaListFragment();
        Bundle b = new Bundle();
        b.putString(FargloryAreaListFragment.KEY_BUNDLE_ID_KEY, key);
        mCurFragment.setArguments(b);
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.container_farglory_area, mCurFragment);
        ft.commit();
    }

    public void openContent(FargloryTask.AreaInfo info)
    {
        mCurFragment = new FargloryAreaListContentFragment();
        Bundle b = new Bundle();
        // AreaInfo travels as a Parcelable, which FargloryAreaListContentFragment reads back with
        // getParcelable under the same key.
        b.putParcelable(FargloryAreaListContentFragment.KEY_BUNDLE_INFODATA, info);
        mCurFragment.setArguments(b);
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.container_farglory_area, mCurFragment);
        ft.commit();
    }
}
