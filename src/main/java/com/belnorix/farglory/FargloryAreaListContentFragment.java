/*
 * Shows one area entry, received as a Parcelable FargloryTask.AreaInfo argument, filling the
 * image, date range, phone, subject and content views through TabBaseFragment's setImage and
 * setText helpers.
 */
package com.belnorix.farglory;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.belnorix.MainActivity;
import com.belnorix.R;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.Utils;
import com.belnorix.temp.ConfigData;
import com.belnorix.webservice.FargloryTask;

public class FargloryAreaListContentFragment extends TabBaseFragment
{
    /**
     * Argument key under which FargloryAreaListParentFragment.openContent stores the AreaInfo read
     * below.
     */
    public static final String KEY_BUNDLE_INFODATA = "FargloryAreaListContentFragment.KEY_BUNDLE_INFODATA";

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        if(PerfSettingHelper.instance(getActivity()).loadTablet() == true)
            return inflater.inflate(R.layout.fragment_7_1_3_farglory_area_content_panel, container, false);
        else
		    return inflater.inflate(R.layout.fragment_7_1_3_farglory_area_content, container, false);
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Same startup guard as the other area pages: initialise ConfigData, pause, restart at
        // MainActivity, then continue.
        if(ConfigData.instance() == null)
        {
            Log.d("xyz", "start ConfigData null");
            ConfigData.init(getActivity());
            try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }
            getActivity().finish();
            getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
        }

        FargloryTask.AreaInfo info = getArguments().getParcelable(KEY_BUNDLE_INFODATA);

        setImage(R.id.imageview_areainfo, Utils.encodeUrl(info.url));
        setText(R.id.textview_beginend, info.getbeginend());
        setText(R.id.textview_phone, info.tel);

        Log.d("xyz","size:"+String.valueOf(info.subject.length()) );
        // Subjects under 11 characters are shown whole; anything longer keeps its first 11
        // characters plus "..". A 15-character subject shows 11 of them, and one of exactly 11
        // shows all 11 followed by "..".
        if (info.subject.length() < 11)
           setText(R.id.textview_subject, info.subject);
        else
            setText(R.id.textview_subject, info.subject.substring(0,11)+"..");

        setText(R.id.textview_content, info.content);
    }
}
