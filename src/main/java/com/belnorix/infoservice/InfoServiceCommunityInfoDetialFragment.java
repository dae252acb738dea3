/*
 * Shows one community announcement, the one picked in the list fragment, with its attachments, and
 * lets the user delete it or go back. The view callbacks choose a tablet or phone layout, then
 * setDetail fills the text fields and adds one preview row per attachment. A row's preview button
 * runs ClickPreview, which may rewrite the URL onto the gateway relay and then either opens a web
 * preview or downloads a PDF through callPdf. The FileDownloaded callback opens the reader and
 * closes the shared progress dialog, and onDestroy cancels any pending task.
 */
package com.belnorix.infoservice;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belnorix.MainActivity;
import com.belnorix.R;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.layout.WebPreviewActivity;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.Utils;
import com.belnorix.data.Announcement;
import com.belnorix.data.Announcement.AnnouncementItem;
import com.belnorix.data.Announcement.AttachmentItem;
import com.belnorix.temp.ConfigData;
import com.belnorix.webservice.AnnouncementInfoTask;
import com.belnorix.webservice.FileDownloadHelper;
import com.belnorix.webservice.GatewayRelay;
import com.belnorix.webservice.RelayFileDownloadHelper;

import java.net.URI;
import java.net.URISyntaxException;

public class InfoServiceCommunityInfoDetialFragment extends TabBaseFragment {
	public static final String KEY_ANNOUNCEMENT_ID = "InfoServiceCommunityInfoDetialFragment.KEY_ANNOUNCEMENT_ID";
	private AnnouncementInfoTask mAnnouncementInfoTask;
	private LayoutInflater mInflater;
	private ViewGroup mRoot;
	private FileDownloadHelper mFileDownloadHelper;
	private RelayFileDownloadHelper mRelayFileDownloadHelper;
	private ProgressDialog mProgressDialog;
    private Bitmap bitmap;

	/**
	 * The spinner cannot be cancelled by the user; only FileDownloaded or onDestroy dismisses it
	 * through mProgressDialog.
	 */
	public ProgressDialog newProgressDialog() {
	    ProgressDialog p = ProgressDialog.show(getActivity(), "讀取中...", "", true);
        p.setCancelable(false);//不可取消
        p.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        return p;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
	    // Tablet mode picks the panel layout, and addPreview and onActivityCreated test the same
	    // setting so the rows and sizing match what was inflated here.
	    if(PerfSettingHelper.instance(getActivity()).loadTablet()){
            return inflater.inflate(R.layout.fragment_5_1_2_commounty_info_detial_panel, container,false);
        }
		return inflater.inflate(R.layout.fragment_5_1_2_commounty_info_detial, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // If ConfigData is not set up, it is initialized, the thread waits one second, and the app
        // restarts from MainActivity; without a return, the setup below still runs afterwards.
        if(ConfigData.instance() == null){
            Log.d("xyz", "start ConfigData null");
            ConfigData.init(getActivity());
            try {
                Thread.sleep(1000);
            }catch (InterruptedException e){
                Log.e("", e.getMessage());
            }
            getActivity().finish();
            getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
        }
		mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Utils.setOnClickListener(getView(), R.id.layout_back, this);
		Utils.setOnClickListener(getView(), R.id.button_delete, this);

		// addPreview appends attachment rows to this container, so it must be assigned before
		// setDetail runs.
		mRoot = (ViewGroup) getView().findViewById(R.id.layout_root);

		mAnnouncementInfoTask = new AnnouncementInfoTask(getActivity());
        // initView runs only in tablet mode, where it sizes the delete and back bars from a
        // drawable.
        if(PerfSettingHelper.instance(getActivity()).loadTablet()){
            initView();
        }
		setDetail();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Each helper is created only when first needed, so any of them may still be null here.
		if (mAnnouncementInfoTask != null) {
			mAnnouncementInfoTask.cancel();
		}
		if (mFileDownloadHelper != null) {
			mFileDownloadHelper.cancel();
		}

		if (mRelayFileDownloadHelper != null) {
			mRelayFileDownloadHelper.cancel();
		}

		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}


	public void setDetail(){
		// The item is read from the list fragment's shared static selection, not from this
		// fragment's arguments.
		AnnouncementItem item = InfoServiceCommunityInfoListFragment.getSelectItem();
		Utils.setText(getView(), R.id.textview_title, item.subject);
		Utils.setText(getView(), R.id.textview_date, item.dateTime);
		Utils.setText(getView(), R.id.textview_type, item.type);
		Utils.setText(getView(), R.id.textview_content, item.content);
		getView().setSelected(item.isUnread);

		// One row is added per attachment, in list order; an empty list adds no rows.
		for(AttachmentItem attItem : item.attachmentList){
			addPreview(attItem);
		}
	}

	public void addPreview(AttachmentItem attItem){
	    View root;
	    if(PerfSettingHelper.instance(getActivity()).loadTablet()){
            root = mInflater.inflate(R.layout.item_list_5_1_2_panel, null);
        }else{
            root = mInflater.inflate(R.layout.item_list_5_1_2, null);
        }

		Utils.setText(root, R.id.textview_filedesc, attItem.fileDesc);

		// Each row gets its own listener that holds its attachment.
		Utils.setOnClickListener(root, R.id.button_preview, new ClickPreview(attItem));

		mRoot.addView(root);
	}

	public class ClickPreview implements View.OnClickListener{
		Announcement.AttachmentItem attItem;
		public ClickPreview(AttachmentItem attItem){
			super();
			this.attItem = attItem;
		}

		//點下後顯示pdf或開啟瀏覽器
		@Override
		public void onClick(View v) {
			FragmentActivity activity = getActivity();
			// Any URL with ".pdf" anywhere in it, even in a query string, goes down the download
			// path; all others open in WebPreviewActivity.
			boolean isFile = -1 != attItem.url.indexOf(".pdf");

			String url = "";
            try {
                URI u2 = new URI(attItem.url);
                String host = u2.getHost();
                String path = u2.getPath();
                if (ConfigData.isOutSide()) {
                    if(host.trim().equals(ConfigData.getOutdoorip().trim())) {
                        url = "https://" + GatewayRelay.getTargetRelayHost() + path;
                    }else if(host.trim().equals("10.1.1.242")){
						url = "https://" + GatewayRelay.getTargetRelayHost() + path;
					}else{
                        url = attItem.url;
                    }

                } else {
                    url = attItem.url;
                }

            }catch (URISyntaxException e) {
                Log.e("", e.getMessage());
            }

			if(isFile){
				// The dialog is created before the download starts so that FileDownloaded has
				// something to dismiss.
				mProgressDialog = newProgressDialog();

				callPdf(url);
			}else{
				WebPreviewActivity.start(activity, url);
			}

		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		int id = v.getId();
		if (id == R.id.layout_back) {
			backList();
		} else if (id == R.id.button_delete) {
			deleteItem();
		}
	}

	public void backList(){
		setCurrentPage(new InfoServiceCommunityInfoListFragment());
	}

	public void deleteItem(){
		AnnouncementItem item = InfoServiceCommunityInfoListFragment.getSelectItem();
		DeleteCallBack data = new DeleteCallBack(item);
		mAnnouncementInfoTask.deleteAnnouncement(item.announcementID, data);
	}

	public class DeleteCallBack extends AjaxCallback<String>{
		private AnnouncementItem data;
		public DeleteCallBack(AnnouncementItem data){
			this.data = data;
		}

		@Override
		public void callback(String url, String object, AjaxStatus status) {
			// It returns to the list whatever the status.
			backList();
		}

	}

	@Override
	public boolean onBackPress() {

		// Replaces this page with a new list fragment and returns true to report the back press as
		// handled.
		setCurrentPage(new InfoServiceCommunityInfoListFragment());

		return true;
	}


	private void callPdf(String url){
		if(ConfigData.isOutSide()){
			// The relay helper is used only when outside and the URL starts with the relay prefix,
			// which covers URLs rewritten in ClickPreview; every other case uses the plain helper.
			if(url.startsWith("https://" + GatewayRelay.getTargetRelayHost())){
				mRelayFileDownloadHelper = new RelayFileDownloadHelper();
				mRelayFileDownloadHelper.execute(url, getPdfPath(),new FileDownloaded());
			}else{
				mFileDownloadHelper = new FileDownloadHelper();
				mFileDownloadHelper.execute(url, getPdfPath(), new FileDownloaded());
			}
		}else{
			mFileDownloadHelper = new FileDownloadHelper();
			mFileDownloadHelper.execute(url, getPdfPath(), new FileDownloaded());
		}

	}

	public class FileDownloaded extends AjaxCallback<String>{
		@Override
		public void callback(String url, String object, AjaxStatus status) {

			// "success" opens the PDF reader; any other non-null result shows a failure toast if
			// the fragment is still attached; a null result does neither and leaves the dialog
			// open.
			if(object!= null){
				if(object.equals("success")){
					Utils.callPdfReader(getActivity());
				}else{
					FragmentActivity act = getActivity();
					if(act != null){
						Toast.makeText(act, "PDF下載失敗", Toast.LENGTH_SHORT).show();
					}
				}
				if(mProgressDialog != null){
					mProgressDialog.dismiss();
				}
			}

		}
	}

	/**
	 * Every download writes to this one file name in the app data directory, so each new PDF
	 * overwrites the previous one.
	 */
	public static String getPdfPath(){
		return Utils.getDataDir(MainActivity.instance().getApplicationContext()) + "/" + getPdfFileName();
	}

	public static String getPdfFileName(){
		return "TempPdf.pdf";
	}

    private void initView() {
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bar_style_d01_panel);
        // The (int) cast truncates before dividing: with heightPixels 1920 and density 3.0, 288 /
        // 360 gives 0.8, so a 200x100 bitmap sizes the delete bar to 160x80.
        float scale = dm.heightPixels * 0.15F / (int) (dm.density * 120.0F);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams((int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale));
        LinearLayout llpanel = (LinearLayout)getActivity().findViewById(R.id.ll_delete);
        llpanel.setLayoutParams(llp);
        // Width 0 with weight 1 lets the back bar take the space left beside the delete bar, at
        // the same scaled height.
        llp = new LinearLayout.LayoutParams(0, (int) (bitmap.getHeight() * scale) , 1);
        llpanel = (LinearLayout)getActivity().findViewById(R.id.layout_back);
        llpanel.setLayoutParams(llp);
    }

}
