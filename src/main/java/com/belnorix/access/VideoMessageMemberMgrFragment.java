/*
 * Provides the member management screen, whose list and selection come from
 * MemberSelectorBaseFragment. Its buttons add a member, open the exchange page for one selected
 * member, or delete every selected member and then reload the list. The layout switches to the
 * panel variant when the tablet setting is on.
 */
package com.belnorix.access;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belnorix.MainActivity;
import com.belnorix.R;
import com.belnorix.common.layout.MemberSelectorBaseFragment;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.temp.ConfigData;
import com.belnorix.webservice.FamilyTask;

import java.util.List;

public class VideoMessageMemberMgrFragment extends MemberSelectorBaseFragment {

	private FamilyTask mFamilyTask;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int layout_id = R.layout.fragment_1_2_2_member_mgr;
		if(PerfSettingHelper.instance(getActivity()).loadTablet()) {
			layout_id = R.layout.fragment_1_2_2_member_mgr_panel;
		}
		return inflater.inflate(layout_id, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Without config data, the app is reinitialised and the activity restarted at
		// MainActivity; the rest of this method still runs on the finishing activity.
		if (ConfigData.instance() == null) {
			
			Log.d("xyz", "start ConfigData null");
			ConfigData.init(getActivity());
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
			
			
			getActivity().finish();
			getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
		}
		
		setOnClickListener(R.id.button_add);
		setOnClickListener(R.id.button_exchange);
		setOnClickListener(R.id.button_delete);
		
		mFamilyTask = new FamilyTask(getActivity());
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.button_add) {
			openAddPage();
			return;
		}
		if (id == R.id.button_exchange) {
			openExchangePage();
			return;
		}
		if (id == R.id.button_delete) {
			deleteSelectItems();
		}
	}
	
	public void openAddPage() {
		setCurrentPage(new VideoMessageMemberMgrAddFragment());
	}
	
	public void openExchangePage() {
		List<FamilyTask.FamilyData> tmpList = getItemSelected();
		// Exchange edits exactly one member, so zero or several selections only show a toast.
		if (tmpList.size() != 1) {
			Toast.makeText(getActivity(), "只可變更一位成員", Toast.LENGTH_SHORT).show();
			return;
		}
		
		FamilyTask.FamilyData data = tmpList.get(0);
		// Passes the member's full picture path and ID; the exchange page parses the date and time
		// from that path's file name.
		TabBaseFragment fragment = VideoMessageMemberMgrExchangeFragment.create(data.getFullPicPath(), data.familyID);
		setCurrentPage(fragment);
	}

	private void deleteSelectItems() {
		List<FamilyTask.FamilyData> list = getItemSelected();
		// An empty selection sends no request.
		if (list.isEmpty()) return;
		mFamilyTask.del(list, new OnDeleted());
	}
	
	public class OnDeleted extends AjaxCallback<String> {
		
		@Override
		public void callback(String url, String json, AjaxStatus status) {
			if (!VideoMessageMemberMgrFragment.this.isAdded()) {
				return;
			}
			
			// Reloads the list whatever the delete reply held, so the screen shows the server's
			// state after either success or failure.
			mFamilyTask.getList(new OnGetList());
		}
	}
}
