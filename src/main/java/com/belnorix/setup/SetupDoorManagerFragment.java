/*
 * Inflates the door-manager setup layout as a tab fragment. Once the host activity exists, it
 * restarts the app through MainActivity if the ConfigData singleton has not been created yet.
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
import com.belnorix.temp.ConfigData;

public class SetupDoorManagerFragment extends TabBaseFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_6_3_door_manager, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		if(ConfigData.instance() == null)
		{
			// The one-second sleep runs on the thread calling onActivityCreated, between
			// ConfigData.init and the restart. If the sleep is interrupted, the exception is
			// printed and the finish and new MainActivity start still run.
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
