/*
 * Lists the area entries for one class key, received as an argument, and lets a tap open an
 * entry's details. onActivityCreated requests the list asynchronously. onDataCatch parses the
 * reply, builds an AreaInfoAdapter and wires the ListView, and only then registers this fragment
 * as the item-click listener. A tap hands the chosen AreaInfo to the enclosing
 * FargloryAreaListParentFragment, which swaps in the content page.
 */
package com.belnorix.farglory;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belnorix.MainActivity;
import com.belnorix.R;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.temp.ConfigData;
import com.belnorix.webservice.FargloryTask;

import java.util.List;

public class FargloryAreaListFragment extends TabBaseFragment implements AdapterView.OnItemClickListener
{
    /**
     * Shared by FargloryAreaFragment, FargloryAreaListParentFragment and this class to pass the
     * class key; only the put and get sides have to use the same constant.
     */
    public static final String KEY_BUNDLE_ID_KEY = "FarBearAreaListFragment.KEY_BUNDLE_ID_KEY";

	private ListView mListviewAreaInfos;
	private AreaInfoAdapter mAreaInfoAdapter;

	private FargloryTask mFargloryTask;

    @Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        if(PerfSettingHelper.instance(getActivity()).loadTablet() == true)
		    return inflater.inflate(R.layout.fragment_7_1_2_farglory_area_list_panel, container, false);
        else
            return inflater.inflate(R.layout.fragment_7_1_2_farglory_area_list, container, false);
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

        // Set by FargloryAreaListParentFragment.openList, so every list instance carries the key
        // it was opened with.
        final String key = getArguments().getString(KEY_BUNDLE_ID_KEY);

        mFargloryTask = new FargloryTask(getActivity());
		mFargloryTask.getList(key, new onDataCatch());
	}

    /**
     * The adapter and ListView fields are assigned only here, after a non-null reply while the
     * fragment is still added. Because the click listener is set in the same step, onItemClick
     * never sees a null adapter.
     */
    private class onDataCatch extends AjaxCallback<String> {
        @Override
        public void callback(String url, String json, AjaxStatus status) {
            if(isAdded() == false) return;
            if(json == null) return;

            FragmentActivity activity = getActivity();

            if(activity == null) return;

            List<FargloryTask.AreaInfo> infos = FargloryTask.convertToAreaInfoList(json);
            mAreaInfoAdapter = new AreaInfoAdapter(activity, infos);
            mListviewAreaInfos = (ListView) getView().findViewById(R.id.listview_area_infos);
            mListviewAreaInfos.setAdapter(mAreaInfoAdapter);
            mListviewAreaInfos.setOnItemClickListener(FargloryAreaListFragment.this);
        }
    }

    /**
     * Delegates to the parent fragment so that it can replace this list inside its child
     * container. If the parent is any other type, the tap does nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        FargloryTask.AreaInfo info = mAreaInfoAdapter.getItem(position);
        Fragment f = getParentFragment();
        if(f instanceof FargloryAreaListParentFragment)
            ((FargloryAreaListParentFragment)f).openContent(info);
    }

	/**
	 * Passes 0 as the layout resource because getView inflates its own phone or tablet row layout.
	 */
	protected class AreaInfoAdapter extends ArrayAdapter<FargloryTask.AreaInfo>
    {
		private LayoutInflater mInflater;

		public AreaInfoAdapter(Context context, List<FargloryTask.AreaInfo> object)
        {
			super(context, 0, object);

			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@SuppressLint("InflateParams")
        @Override
		public View getView(int position, View convertView, ViewGroup parent)
        {
			FargloryTask.AreaInfo item = getItem(position);
			// Recycled rows are reused as they are. Only textview_info is rewritten, so each row
			// shows just the item's subject.
			if(convertView == null)
            {
                if(PerfSettingHelper.instance(getActivity()).loadTablet() == true)
                    convertView = mInflater.inflate(R.layout.item_list_7_1_panel, null);
                else
                    convertView = mInflater.inflate(R.layout.item_list_7_1, null);
			}

			setText(convertView, R.id.textview_info, item.subject);
			return convertView;
		}

		/**
		 * Assumes the row layout contains a TextView with this id; the cast fails otherwise.
		 */
		private void setText(View view, int resId, String text)
        {
			((TextView) view.findViewById(resId)).setText(text);
		}
	}
}
