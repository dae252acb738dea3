/*
 * Shows the customer-service setup panel as a tab fragment. The layout is tablet or phone, chosen
 * from a stored preference. Once the host activity exists, the fragment checks the shared
 * ConfigData singleton. If it is missing, the fragment creates it and relaunches MainActivity
 * instead of carrying on.
 */
package com.belnorix.setup;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belnorix.MainActivity;
import com.belnorix.R;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.temp.ConfigData;

public class SetupCustomServiceFragment extends TabBaseFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // loadTablet picks between the panel layout and the plain one. Both are inflated with
        // attachToRoot false, leaving the fragment framework to add the view to container.
        PerfSettingHelper perfHelper = PerfSettingHelper.instance(getActivity());
        boolean isTablet = perfHelper.loadTablet();

        View view = null;
        if(isTablet)
        {
            view = inflater.inflate(R.layout.fragment_6_2_custom_service_panel, container, false);
        }
        else
        {
            view = inflater.inflate(R.layout.fragment_6_2_custom_service, container, false);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        if(ConfigData.instance() == null)
        {
            // With no ConfigData, it is initialised and the calling thread sleeps one second. The
            // activity is then finished and replaced by a new MainActivity, and the return skips
            // anything after this point. An interrupted sleep is only printed, and the restart
            // still happens.
            Log.d("xyz", "start ConfigData null");
            ConfigData.init(getActivity());
            try
            {
                Thread.sleep(1000);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            getActivity().finish();
            getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
            return;
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

}
