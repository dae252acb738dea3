/*
 * Shows a paged list of community announcements fetched from the home gateway or a relay, and
 * opens or deletes single announcements. onActivityCreated requests the list. The ApiCenter
 * callback then parses the JSON into items on the UI thread and passes them to
 * AnnouncementListCallBack, which builds a new ListAdapter and may open the announcement named by
 * the "msgID" argument. Row clicks fetch details through GatewayPostHelper or RelayPostHelper, and
 * DetailCallBack stores the filled item in the static sSelectItem before switching pages; delete
 * clicks go through AnnouncementInfoTask and DeleteCallBack. mPage grows after each multi-page
 * response and sets how many items the next "more" request asks for.
 */
package com.belnorix.infoservice;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belnorix.MainActivity;
import com.belnorix.R;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.Utils;
import com.belnorix.data.Announcement;
import com.belnorix.temp.ApiCenter;
import com.belnorix.temp.ConfigData;
import com.belnorix.webservice.AnnouncementInfoTask;
import com.belnorix.webservice.Gateway;
import com.belnorix.webservice.GatewayPostHelper;
import com.belnorix.webservice.GatewayRelay;
import com.belnorix.webservice.RelayPostHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoServiceCommunityInfoListFragment extends TabBaseFragment {


/**
 * Page size unit; each request asks for this times mPage items, always starting at page 1.
 */
public static final int DEFAULT_NUMBER_PER_PAGE = 20;
private static final String TAG = "InfoServiceCommunityInfoListFragment";
/**
 * Starts at 1 and is raised by onCatch whenever the server reports more than one page; it
 * multiplies DEFAULT_NUMBER_PER_PAGE for the next request.
 */
private int mPage = 1;
private View mProgressbarLoading;
private TextView mLayoutinfo;
private ListView mListviewItems;
/**
 * Static, so it outlives a fragment instance and is the adapter the static DeleteCallBack edits;
 * onCatch replaces it on every load.
 */
private static ListAdapter mListAdapter;
/**
 * Decoded only in tablet mode and used by genAnnouncementItem to size tablet rows.
 */
private Bitmap bitmap;
/**
 * Holds the announcement whose details were last loaded; DetailCallBack assigns it before the
 * detail page is shown.
 */
public static Announcement.AnnouncementItem sSelectItem;
private AnnouncementInfoTask mAnnouncementInfoTask;

/**
 * Filled from the "msgID" fragment argument in onCatch.
 */
public String msgID = null;

public static Announcement.AnnouncementItem getSelectItem() {
        return sSelectItem;
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean useTablet = PerfSettingHelper.instance(getActivity()).loadTablet();

        if (useTablet) {
                return inflater.inflate(R.layout.fragment_5_1_1_commounty_info_list_panel, container, false);
        } else {
                return inflater.inflate(R.layout.fragment_5_1_1_commounty_info_list, container, false);
        }
}

@Override
public void onStart() {
        super.onStart();
}

@Override
public void onDestroy() {
        super.onDestroy();
        mAnnouncementInfoTask.cancel();
}

@Override
public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When ConfigData has not been set up, it is initialised, the thread waits one second, and
        // the activity is finished and MainActivity started; execution then still continues into
        // the code below.
        if (ConfigData.instance() == null) {
                Log.d(TAG, "ConfigData is null");
                ConfigData.init(getActivity());
                try {
                        Thread.sleep(1000);
                } catch (InterruptedException e) {
                        Log.e(TAG, e.getMessage());
                }
                requireActivity().finish();
                requireActivity().startActivity(new Intent(getActivity(), MainActivity.class));
        }
    try {
            mAnnouncementInfoTask = new AnnouncementInfoTask(getActivity());

            // The first load asks for DEFAULT_NUMBER_PER_PAGE × mPage items, which is 20 while
            // mPage is still 1.
            int lastNumberOfPage = DEFAULT_NUMBER_PER_PAGE * mPage;
            getAnnouncementList(lastNumberOfPage);

            mLayoutinfo = (TextView) getView().findViewById(R.id.layout_noinfo);
            mListviewItems = (ListView) getView().findViewById(R.id.listview_item);
            mProgressbarLoading = getView().findViewById(R.id.progressbar_loading);
            // Attaches the static adapter as it stands now, which can be one from an earlier load
            // or null; onCatch attaches a fresh one later.
            mListviewItems.setAdapter(mListAdapter);

            boolean useTablet = PerfSettingHelper.instance(getActivity()).loadTablet();
            // genAnnouncementItem reads this bitmap's size in tablet mode, so the bitmap is
            // decoded here under the same condition.
            if (useTablet) {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bar_style_d01_panel);
            }
    } catch (Exception e) {
            Log.e(TAG, e.getMessage());
    }
}

/**
 * Receives parsed list results from getAnnouncementList, already on the UI thread.
 */
public class AnnouncementListCallBack implements Announcement.onAnnouncementListCatch {

        public AnnouncementListCallBack() {

        }

        @Override
        public void onCatch(int page, int total, List<Announcement.AnnouncementItem> items) {
                FragmentActivity activity = getActivity();
                if (items != null && activity != null) {
                        if (total > 1) {
                                items.add(Announcement.AnnouncementItem.sButtonMore);
                                mPage += 1;
                        }

                        FragmentActivity activity1 = getActivity();
                        mListAdapter = new ListAdapter(activity1, items);
                        mListAdapter.notifyDataSetChanged();
                        mListviewItems.setAdapter(mListAdapter);
                        // With a "msgID" argument, the first item whose announcementID matches has
                        // its detail opened directly; no match opens nothing.
                        if (getArguments() != null) {
                                Bundle bundle = getArguments();
                                msgID = bundle.getString("msgID");

                                for (int j = 0; j < items.size(); j++) {
                                        if (items.get(j).announcementID.equals(msgID)) {
                                                getAnnouncementDetail(items.get(j).announcementID, new DetailCallBack(items.get(j)));
                                                break;
                                        }
                                }
                        }

                }
                // The empty-state text shows only for an empty list; because the sentinel is added
                // when total > 1, a multi-page response never shows it.
                mProgressbarLoading.setVisibility(View.GONE);
                if (items.isEmpty()) {
                        mLayoutinfo.setVisibility(View.VISIBLE);
                        mListviewItems.setAdapter(null);
                } else {
                        mLayoutinfo.setVisibility(View.GONE);
                }
        }
}

/**
 * Builds the request parameters and sends them via ApiCenter, choosing the relay URL when
 * GatewayRelay says to use the relay.
 */
private void getAnnouncementList(int numberPerPage) {

        String path = GatewayRelay.getUseRelay() ? getRelayService() : getService();

        final AnnouncementListCallBack announcementListCallBack;
        announcementListCallBack = new AnnouncementListCallBack();
        ApiCenter mAPI = new ApiCenter(new ApiCenter.OnResultCallBack() {
                @Override
                public void onSuccess(Object... result) {
                        // Results arriving after the fragment is detached are dropped, and
                        // handling is posted to the UI thread because onCatch touches views.
                        FragmentActivity activity = getActivity();
                        if (activity == null) return;
                        activity.runOnUiThread(() -> {

                                ArrayList<Announcement.AnnouncementItem> ArrayListItem = new ArrayList<>();
                                try {
                                        String json = (String) result[0];
                                        if (json != null) {
                                                // A null body leaves the list empty.
                                                ArrayListItem = convertToAnnouncementList(json);
                                        }
                                        int page = Utils.getJSONInt(json, "page");
                                        int totalPage = Utils.getJSONInt(json, "totalPage");
                                        announcementListCallBack.onCatch(page, totalPage, ArrayListItem);
                                } catch (Exception e) {
                                        Log.e(TAG, "getAnnouncementList - with null response");
                                }
                        });
                }

                @Override
                public void onFailed(Object... result) {
                        FragmentActivity activity = getActivity();
                        if (activity == null) return;
                        // On failure only a short toast appears, and only when the show-dialog
                        // preference is on; the list and progress bar are left unchanged.
                        activity.runOnUiThread(() -> {
                                // Show prompt if configured to do so.
                                if (PerfSettingHelper.instance(activity).loadShowDialog()) {
                                        Toast.makeText(activity, "網路服務異常", Toast.LENGTH_SHORT).show();
                                }
                        });
                }
        });
        List<Pair<String, String>> parameters = getAnnouncementListByPage(numberPerPage);
        String params = createParameters(parameters);
        mAPI.GetAnnouncementList(path, params, GatewayRelay.getUseRelay());

}

/**
 * Posts a getAnnouncement request carrying the home UID and announcement ID, and the given
 * callback receives the reply. The relay helper is used only when the client is outside and relay
 * use is on; in every other case the request goes to getService() through GatewayPostHelper.
 */
public void getAnnouncementDetail(String announcementId, AjaxCallback<String> callback) {
        List<Pair<String, String>> args = new ArrayList<>();
        addPairs(args, "command", "getAnnouncement");
        addPairs(args, "homeID", ConfigData.getUID());
        addPairs(args, "announcementID", announcementId);

        Log.d(TAG, "getService: " + getService() + "/" + args.toString());
        Log.d(TAG, "getRelayService: " + getRelayService() + "/" + args.toString());

        GatewayPostHelper loginHelper = new GatewayPostHelper(requireActivity());
        RelayPostHelper loginHelperRemote = new RelayPostHelper(requireActivity());

        if (ConfigData.isOutSide()) {
                if (GatewayRelay.getUseRelay()) {
                        loginHelperRemote.execute(getRelayService(), args, callback);
                } else {
                        loginHelper.execute(getService(), args, callback);
                }
        } else {
                loginHelper.execute(getService(), args, callback);
        }
}

/**
 * Joins pairs as key=value separated by &, appending values as they are without encoding, then
 * trims the final &. Example: [(command, getAnnouncementListByPage), (page, 1)] becomes
 * command=getAnnouncementListByPage&page=1. A null list gives an empty string.
 */
private String createParameters(List<Pair<String, String>> args) {

        if (args == null) {
                return "";
        }

        StringBuilder stringBuilder = new StringBuilder();
        for (Pair<String, String> arg : args) {
                stringBuilder.append(arg.first).append("=");
                stringBuilder.append(arg.second);
                stringBuilder.append("&");
        }

        return stringBuilder.toString().substring(0, stringBuilder.length() - 1);
}

/**
 * Page is fixed at 1, so a larger numberPerPage reloads the list from the start with more rows
 * instead of fetching the next page; homeID is left out when the UID is null or empty.
 */
private List<Pair<String, String>> getAnnouncementListByPage(int numberPerPage) {
        List<Pair<String, String>> args;
        args = new ArrayList<>();

        addPairs(args, "command", "getAnnouncementListByPage");
        addPairs(args, "page", "1");
        addPairs(args, "numberPerPage", String.valueOf(numberPerPage));
        addPairs(args, "homeID", ConfigData.getUID());
        return args;
}

/**
 * Skips null or empty values, so those keys are never sent.
 */
private void addPairs(List<Pair<String, String>> args,
                      String key,
                      String value) {
        if (value != null && !value.isEmpty())
                args.add(new Pair<>(key, value));
}

/**
 * Initialises the outdoor URL from the trimmed outdoor IP, then returns the outdoor or indoor
 * service URL depending on ConfigData.isOutSide().
 */
private String getService() {
        Gateway.initOutdoorAnnouncement(ConfigData.getOutdoorip().trim());

        if (ConfigData.isOutSide()) {
                return Gateway.OUTDOOR_ANNOUNCEMENT_SERVICE;
        } else {
                return Gateway.ANNOUNCEMENT_SERVICE;
        }
}

private String getRelayService() {
        Gateway.initOutdoorAnnouncement(ConfigData.getOutdoorip().trim());

        if (ConfigData.isOutSide()) {
                return Gateway.OUTDOOR_ANNOUNCEMENT_SERVICE.replace(ConfigData.getOutdoorip().trim(), GatewayRelay.getTargetRelayHost()).replace("http://", "https://").replace(":80/", "/");
        } else {
                return Gateway.ANNOUNCEMENT_SERVICE;
        }
}

/**
 * Reads the announcementList array; a JSON error stops the loop and returns the items parsed up to
 * that point, possibly none.
 */
private ArrayList<Announcement.AnnouncementItem> convertToAnnouncementList(String tempresult) {
        ArrayList<Announcement.AnnouncementItem> items = new ArrayList<>();

        try {
                JSONObject jsonObj = new JSONObject(tempresult);
                JSONArray announcementList = jsonObj.getJSONArray("announcementList");
                for (int i = 0; i < announcementList.length(); i++) {
                        JSONObject obj = announcementList.getJSONObject(i);
                        Announcement.AnnouncementItem item = convertToAnnouncementItem(obj);
                        if (item != null) items.add(item);
                }
        } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
        }

        return items;
}

/**
 * Fields are read in order; a missing or wrong-typed field is logged and the item comes back
 * holding only the fields read before it. Spaces in dateTime become line breaks, so date and time
 * sit on separate lines.
 */
private static Announcement.AnnouncementItem convertToAnnouncementItem(JSONObject jObject) {
        Announcement.AnnouncementItem item = null;
        try {
                item = new Announcement.AnnouncementItem();

                item.announcementID = jObject.getString("announcementID");
                item.type = jObject.getString("type");
                item.subject = jObject.getString("subject");
                item.dateTime = jObject.getString("dateTime").replace(" ", "\n");
                item.isUnread = jObject.getBoolean("isUnread");
        } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
        }
        return item;
}

/**
 * Renders the sButtonMore sentinel as a more button and every other item as an announcement row;
 * each call inflates a new view and never reuses convertView.
 */
protected class ListAdapter extends ArrayAdapter<Announcement.AnnouncementItem> {
        private LayoutInflater mInflater;

        public ListAdapter(Context context, List<Announcement.AnnouncementItem> items) {
                super(context, 0, items);
                mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                Announcement.AnnouncementItem item = getItem(position);
                View view;
                if (item.isButtonMore()) {
                        view = genBottomMore();
                } else {
                        view = genAnnouncementItem(item);
                }
                return view;
        }

        private View genBottomMore() {
                View bottom_more_view;
                boolean useTablet = PerfSettingHelper.instance(getActivity()).loadTablet();
                if (useTablet) {
                        bottom_more_view = mInflater.inflate(R.layout.item_list_1_2_1_bottom_btn_panel, null);
                } else {
                        bottom_more_view = mInflater.inflate(R.layout.item_list_1_2_1_bottom_btn, null);
                }

                View mButtonMore = bottom_more_view.findViewById(R.id.button_more);
                mButtonMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                // Re-requests with the current mPage; after the first multi-page
                                // load mPage is 2, so this asks for 40 items starting from page 1.
                                int lastNumberOfPage = DEFAULT_NUMBER_PER_PAGE * mPage;
                                getAnnouncementList(lastNumberOfPage);
                        }
                });
                return bottom_more_view;
        }

        private View genAnnouncementItem(final Announcement.AnnouncementItem data) {
                View view;

                boolean useTablet = PerfSettingHelper.instance(getActivity()).loadTablet();

                if (useTablet) {

                        view = mInflater.inflate(R.layout.item_list_5_1_1_panel, null);

                        int mWidthPixels = dm.heightPixels;
                        float densityDpi = dm.density;
                        // The scale factor is 0.15 × dm.heightPixels divided by dm.density × 120
                        // truncated to int. Example: 1200 and 2.0 give 0.15 × 1200 / 240 = 0.75,
                        // so a 100 × 80 bitmap yields a 75 × 60 delete area and a 60-high detail
                        // area that takes the remaining width by weight.
                        float mBottomSY = (float) 0.15 * mWidthPixels / ((int) (densityDpi * 120));

                        LinearLayout ll_delete = (LinearLayout) view.findViewById(R.id.ll_delete);

                        LinearLayout.LayoutParams params_btnMenu = new LinearLayout.LayoutParams((int) (bitmap.getWidth() * mBottomSY), (int) (bitmap.getHeight() * mBottomSY));
                        ll_delete.setLayoutParams(params_btnMenu);

                        LinearLayout ll_showdetial = (LinearLayout) view.findViewById(R.id.layout_showdetial);
                        LinearLayout.LayoutParams params_btnHeader = new LinearLayout.LayoutParams(0, (int) (bitmap.getHeight() * mBottomSY), 1);
                        ll_showdetial.setLayoutParams(params_btnHeader);
                } else {
                        view = mInflater.inflate(R.layout.item_list_5_1_1, null);
                }

                Utils.setText(view, R.id.textview_title, data.subject);
                Utils.setText(view, R.id.textview_date, data.dateTime);
                Utils.setText(view, R.id.textview_type, data.type);
                // Both the detail area and the delete button get a selected state equal to
                // isUnread.
                Utils.setOnClickListener(view, R.id.layout_showdetial,
                        new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                        Log.d(TAG, "Show detail by announcementID: " + data.announcementID);
                                        getAnnouncementDetail(data.announcementID, new DetailCallBack(data));
                                }
                        }).setSelected(data.isUnread);

                Utils.setOnClickListener(view, R.id.button_delete,
                        new ClickItemDelete(data)).setSelected(data.isUnread);

                return view;
        }
}

/**
 * Handles the detail reply for one list item. It does nothing once the fragment is detached and
 * shows a toast when the body is null. Otherwise it fills the item in place, stores it in
 * sSelectItem and switches to the detail fragment.
 */
public class DetailCallBack extends AjaxCallback<String> {
        private final Announcement.AnnouncementItem data;

        public DetailCallBack(Announcement.AnnouncementItem data) {
                this.data = data;
        }

        @Override
        public void callback(String url, String responseJSON, AjaxStatus status) {
                if (!isAdded()) return;

                if (responseJSON == null) {
                        Toast.makeText(requireActivity(), "無此資料", Toast.LENGTH_SHORT).show();
                } else {
                        sSelectItem = convertToAnnouncementDetail(data, responseJSON);
                        InfoServiceCommunityInfoDetialFragment f = new InfoServiceCommunityInfoDetialFragment();
                        setCurrentPage(f);
                }
        }

        /**
         * Mutates and returns the same item object, so the list entry also gains the detail
         * fields; a JSON error leaves every field after the failing key unchanged.
         */
        private Announcement.AnnouncementItem convertToAnnouncementDetail(Announcement.AnnouncementItem item, String json) {
                try {
                        JSONObject jsonObj = new JSONObject(json);
                        item.content = jsonObj.getString("content");
                        item.startDate = jsonObj.getString("startDate");
                        item.endDate = jsonObj.getString("endDate");
                        item.target = jsonObj.getString("target");
                        item.attachmentList = getAttachmentList(jsonObj.getJSONArray("attachmentList"));
                        item.isFirst = jsonObj.getBoolean("isFirst");
                        item.deleted = jsonObj.getBoolean("isLast");
                        item.deleted = jsonObj.getBoolean("deleted");
                } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                }
                return item;
        }

        /**
         * Each element is parsed on its own, so one bad entry is logged and skipped while the rest
         * are kept; the URL comes from the "Url" key.
         */
        private ArrayList<Announcement.AttachmentItem> getAttachmentList(JSONArray jArray) {
                ArrayList<Announcement.AttachmentItem> items = new ArrayList<>();
                for (int i = 0; i < jArray.length(); i++) {
                        try {
                                JSONObject obj = jArray.getJSONObject(i);
                                Announcement.AttachmentItem item = new Announcement.AttachmentItem();
                                item.fileID = obj.getString("fileID");
                                item.url = obj.getString("Url");
                                item.fileDesc = obj.getString("fileDesc");
                                item.announcementID = obj.getString("announcementID");
                                items.add(item);
                        } catch (JSONException e) {
                                Log.e(TAG, e.getMessage());
                        }
                }
                return items;
        }
}

protected class ClickItemDelete implements View.OnClickListener {
        private Announcement.AnnouncementItem data;

        public ClickItemDelete(final Announcement.AnnouncementItem data) {
                this.data = data;
        }

        @Override
        public void onClick(View v) {
                // Deletion goes through the AnnouncementInfoTask created in onActivityCreated.
                mAnnouncementInfoTask.deleteAnnouncement(data.announcementID, new DeleteCallBack(data));
        }
}

/**
 * Static, so it reaches the list only through the static mListAdapter.
 */
public static class DeleteCallBack extends AjaxCallback<String> {
        private final Announcement.AnnouncementItem data;

        public DeleteCallBack(Announcement.AnnouncementItem data) {
                this.data = data;
        }

        @Override
        public void callback(String url, String responseJSON, AjaxStatus status) {
                // Removes the item whatever the response or status, then refreshes the list.
                mListAdapter.remove(data);
                mListAdapter.notifyDataSetChanged();
        }
}
}
