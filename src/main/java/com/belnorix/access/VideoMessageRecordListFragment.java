/*
 * Shows the video message log as a list that grows by pages of DEFAULT_NUMBER_PER_PAGE. Every
 * request asks for all rows from offset zero up to the current page count, and each reply replaces
 * the adapter's contents. While more pages exist, a sentinel row is appended that renders as a
 * more button, and tapping it requests a larger window. Each row loads the sender and receiver
 * pictures in the background, opens the detail player when tapped, and can delete its message,
 * after which the list is requested again at its present size. A msgID argument opens that
 * message's detail page once it appears in a reply.
 */
package com.belnorix.access;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belnorix.MainActivity;
import com.belnorix.R;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.Utils;
import com.belnorix.temp.ApiCenter;
import com.belnorix.temp.ConfigData;
import com.belnorix.webservice.GatewayTask;
import com.belnorix.webservice.VideoMessageTask;

import java.util.ArrayList;
import java.util.List;

public class VideoMessageRecordListFragment extends TabBaseFragment {

	private static final String TAG = "VideoMessageRecordListFragment";
	
	public static VideoMessageTask.VideoMsgTalkData sCurSelectMsgLog;
	public static final int DEFAULT_NUMBER_PER_PAGE = 20;
	
	private TextView mLayoutNomsglog;
	private ListView mListviewRecord;
	
	private List<VideoMessageTask.VideoMsgTalkData> mVideoMsgTalkDataList;
	private MessageAdapter mMessageAdapter;
	private VideoMessageTask mVideoMessageTask;
	
	/**
	 * Counts the extra pages already loaded. It only grows, by one for each reply to loadNextPage
	 * that reports more than one total page.
	 */
	private int mPage = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int layout_id = R.layout.fragment_1_2_1_msg_log_list;
		
		return inflater.inflate(layout_id, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// When config data is missing, the app is reinitialised and MainActivity restarted; the
		// code below still runs afterwards.
		if (ConfigData.instance() == null) {
			
			Log.d(TAG, "start ConfigData null");
			ConfigData.init(getActivity());
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e2) {
				Log.e(TAG, e2.getMessage());
			}
			
			
			getActivity().finish();
			getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
		}
		// Any failure while wiring the list is only logged, which can leave mVideoMessageTask
		// null; that is why onDestroy checks it.
		try{
		mLayoutNomsglog = (TextView) getView().findViewById(R.id.layout_nomsglog);
		mListviewRecord = (ListView) getView().findViewById(R.id.listview_record);
		mMessageAdapter = new MessageAdapter();
		mListviewRecord.setAdapter(mMessageAdapter);
		mVideoMessageTask = new VideoMessageTask(getActivity());
		
		loadNextPage();
		} catch(Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	public void openDetialPage(String msgID) {
		setCurrentPage(VideoMessageRecordPlayerFragment.create(msgID));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mVideoMessageTask!=null) {
			mVideoMessageTask.cancel();
		}
	}

	public class OnGetList extends AjaxCallback<String> {
		
		/**
		 * True for replies to loadNextPage. refreshPage passes false, so a refresh neither appends
		 * the more row nor advances mPage.
		 */
		private boolean needNextPage; 
		public OnGetList(boolean hasNext) {
			this.needNextPage = hasNext; 
		}
		
		@Override
		public void callback(String url, String json, AjaxStatus status) {
			if (!VideoMessageRecordListFragment.this.isAdded() || json==null) {
				return;
			}
			if(VideoMessageRecordListFragment.this.getActivity() == null) {
				return;
			}
			Utils.getJSONInt(json, "page");
			int totalPage = Utils.getJSONInt(json, "totalPage");
			
			List<VideoMessageTask.VideoMsgTalkData> list = VideoMessageTask.convertToMsgTalkList(json);
			Log.d("VideoMsgLength", ""+list.size());
			
			// An empty reply shows the no-message text in place of the list and returns before the
			// adapter is touched, so the adapter keeps its old rows.
			if(list.isEmpty()) {
				mLayoutNomsglog.setVisibility(View.VISIBLE);
				mListviewRecord.setVisibility(View.INVISIBLE);
				return;
			}
			mLayoutNomsglog.setVisibility(View.GONE);
			
			// Append the "more" button while further pages exist
			if(needNextPage && !list.isEmpty() && totalPage > 1) {
				// For example, with totalPage 3 and mPage 0, the 20 rows get a more row and mPage
				// becomes 1, so the next tap asks for 40 rows.
				list.add(VideoMessageTask.VideoMsgTalkData.sBottomMore);
				mPage ++ ;
			}
			
			// Each reply holds every row from offset zero, so the adapter is cleared and refilled
			// instead of appended to.
			mMessageAdapter.clear();
			mMessageAdapter.addAll(list);
			mMessageAdapter.notifyDataSetChanged();
			try {
				// Open the detail page of the message passed in the arguments, if listed
				if (getArguments()!=null) {
				// A null or unmatched msgID opens nothing. A match removes the argument first, so
				// later reloads do not reopen the same message.
				String messageID = getArguments().getString("msgID");
				Log.d(TAG,"ID of List:" + messageID);
				
					for(int i=0;i<list.size();i++) {
						if(list.get(i).messageID.equals(messageID)) {
							getArguments().remove("msgID");
							openDetialPage(list.get(i).messageID);
							
							break;
						}
					}
				
				}
					
			} catch (Exception e) {
				Log.e(TAG, "ID of List failed: " + e.getMessage());
			}
			
		}
		
		
	}
	
	private void loadNextPage() {
		// Asks for (mPage + 1) pages of rows starting at zero, so 20 rows when mPage is 0 and 60
		// when it is 2.
		int nextSize = (mPage + 1 ) * DEFAULT_NUMBER_PER_PAGE;
		mVideoMessageTask.getList(0, nextSize, new OnGetList(true));
	}
	
	private void refreshPage() {
		// Re-requests the window already shown, without advancing to the next page.
		int nextSize = (mPage + 1) * DEFAULT_NUMBER_PER_PAGE;
		mVideoMessageTask.getList(0 , nextSize , new OnGetList(false));
	}
	
	protected class MessageAdapter extends ArrayAdapter<VideoMessageTask.VideoMsgTalkData> {

		private LayoutInflater mInflater;

		public MessageAdapter() {
			super(VideoMessageRecordListFragment.this.getActivity(), 0, new ArrayList<VideoMessageTask.VideoMsgTalkData>());
			mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			VideoMessageTask.VideoMsgTalkData data = getItem(position);
			// The sentinel row appended in OnGetList is drawn as the more button instead of a
			// message.
			if (data.isBottomMore()) {
				return getBottmMoreBtn();
			}
			return getTalkItem(data);
		}
		
		private View getBottmMoreBtn() {
			View item_view = null;
			if(PerfSettingHelper.instance(getActivity()).loadTablet()) {
				item_view = mInflater.inflate(R.layout.item_list_1_2_1_bottom_btn_panel, null);
			} else {
				item_view = mInflater.inflate(R.layout.item_list_1_2_1_bottom_btn, null);
			}
			item_view.findViewById(R.id.button_more).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// This does not change mPage itself; the reply's OnGetList(true) advances it.
					loadNextPage();
				}
			});
			return item_view;
		}
		
		private View getTalkItem(VideoMessageTask.VideoMsgTalkData data) {
			View item_view = null;
			if(PerfSettingHelper.instance(getActivity()).loadTablet()) {
				item_view = mInflater.inflate(R.layout.item_list_1_2_1_panel, null);
			} else {
				item_view = mInflater.inflate(R.layout.item_list_1_2_1, null);
			}

			item_view.setSelected(data.isUnread);
			
			final ImageView imageFrom = (ImageView) item_view.findViewById(R.id.imageview_picfrom);
			final ImageView imageTo = (ImageView) item_view.findViewById(R.id.imageview_picto);
			

			// Two independent fetches fill the from and to pictures. Each result is decoded on the
			// UI thread and skipped if the fragment has lost its activity.
			new ApiCenter(new ApiCenter.OnResultCallBack() {
				
				@Override
				public void onSuccess(final Object... commands) {
					Log.d(TAG, "Get image success");
					
					Activity activity = VideoMessageRecordListFragment.this.getActivity();
					if (activity != null) {
						activity.runOnUiThread(() -> imageFrom.setImageBitmap(Utils.convertImage((String) commands[0])));
					}
				}
				
				@Override
				public void onFailed(Object... commands) {
				}
			}).getTalkImage(Utils.getFullUrlPath(data.from));

			new ApiCenter(new ApiCenter.OnResultCallBack() {
				
				@Override
				public void onSuccess(final Object... commands) {
					Log.d(TAG, "Get image success");
					
					Activity activity = VideoMessageRecordListFragment.this.getActivity();
					if (activity != null) {
						activity.runOnUiThread(() -> imageTo.setImageBitmap(Utils.convertImage((String) commands[0])));
					}
				}
				
				@Override
				public void onFailed(Object... commands) {
				}
			}).getTalkImage(Utils.getFullUrlPath(data.to));
			
			// Every space becomes a line break, so a date and a time separated by a space show on
			// two lines.
			String time = data.dateTime.replace(" ", "\n");
			
			Utils.setText(item_view, R.id.textview_time, time);
			View v00 =Utils.setOnClickListener(item_view, R.id.imageview_delete, new ClickDelete(data));
			View v01 =Utils.setOnClickListener(item_view, R.id.layout_detial, new ClickDetial(data));
			
			// The delete and detail areas get paired backgrounds chosen by tablet mode and unread
			// state, matching the selected state set on the row above.
			if(PerfSettingHelper.instance(getActivity()).loadTablet()) {
				if(data.isUnread){
					v00.setBackgroundResource(R.drawable.drawable_1_2_1_msglog_list_item_1_new_panel);
					v01.setBackgroundResource(R.drawable.drawable_1_2_1_msglog_list_item_r_new_panel);
				} else {
					v00.setBackgroundResource(R.drawable.drawable_1_2_1_msglog_list_item_1_panel);
					v01.setBackgroundResource(R.drawable.drawable_1_2_1_msglog_list_item_r_panel);
				}
			} else {
				if(data.isUnread){
					v00.setBackgroundResource(R.drawable.drawable_1_2_1_msglog_list_item_1_new);
					v01.setBackgroundResource(R.drawable.drawable_1_2_1_msglog_list_item_r_new);
				} else {
					v00.setBackgroundResource(R.drawable.drawable_1_2_1_msglog_list_item_1);
					v01.setBackgroundResource(R.drawable.drawable_1_2_1_msglog_list_item_r);
				}
			}

			return item_view;
		}
	}
	
	public class ClickDelete implements View.OnClickListener {
		VideoMessageTask.VideoMsgTalkData data;
		public ClickDelete(VideoMessageTask.VideoMsgTalkData data) {
			this.data = data;
		}
		
		@Override
		public void onClick(View v) {
			// Deletes on the server by message ID; the list changes only after OnDeleted refreshes
			// it.
			mVideoMessageTask.del(data.messageID, new OnDeleted());
		}
	}
	
	public class ClickDetial implements View.OnClickListener {
		VideoMessageTask.VideoMsgTalkData data;
		public ClickDetial(VideoMessageTask.VideoMsgTalkData data) {
			this.data = data;
		}
		
		@Override
		public void onClick(View v) {
			Log.d(TAG, "msgID:" + data.messageID);
			openDetialPage(data.messageID);
		}
	}
	
	public class OnDeleted extends AjaxCallback<String> {
		
		@Override
		public void callback(String url, String json, AjaxStatus status) {
			if (!VideoMessageRecordListFragment.this.isAdded() || json==null) {
				return;
			}
			
			GatewayTask.CallbackInfo info = GatewayTask.getCallbackInfo(json);
			// On failure, the server's description is shown as a toast and the list is left as it
			// is; on success, the list is refreshed at its current size.
			if(!info.isSuccess()) {
				Toast.makeText(VideoMessageRecordListFragment.this.getActivity(), info.desc, Toast.LENGTH_SHORT).show();
				return;
			}
			refreshPage();
			
			
		}
	}
	
}
