/*
 * Builds and sends the video-message requests (list, fetch, upload, delete, count) and parses
 * their replies into plain data objects. Each request method first picks a direct gateway URL by
 * ConfigData.isOutSide(). When outside with the relay enabled, it sends a rewritten relay URL
 * instead. The JSON replies are turned into VideoMsgTalkData, VideoData or an unread count by the
 * static converters. cancel() stops and nulls every helper, which ends the task's use.
 */
package com.belnorix.webservice;

import android.content.Context;
import android.util.Pair;

import com.androidquery.callback.AjaxCallback;
import com.belnorix.temp.ConfigData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoMessageTask extends GatewayTask {

    /**
     * Direct helper, used inside and also outside when the relay is off. The Relay* helpers serve
     * the relay path.
     */
    protected GatewayPostHelper mHttpsHelper = new GatewayPostHelper(mContext);

    protected FilePostHelper mFilePostHelper = new FilePostHelper();

    protected FileDownloadHelper mFileDownloadHelper = new FileDownloadHelper();
    protected RelayPostHelper mRelayHttpsHelper = new RelayPostHelper(mContext);
    protected RelayFilePostHelper mRelayFilePostHelper = new RelayFilePostHelper();
    protected RelayFileDownloadHelper mRelayFileDownloadHelper = new RelayFileDownloadHelper();

    public VideoMessageTask(Context context) {
        super(context);
    }

    /**
     * One entry of the message list. sBottomMore is a shared marker with only type set, so check
     * isBottomMore() before reading an entry's other fields.
     */
    public static class VideoMsgTalkData {
        public String messageID;
        public String type;
        public String from;
        public String to;
        public String dateTime;
        public boolean isUnread;
        public String url;

        /**
         * Requires type to be non-null; entries from convertToMsgTalkData always have it set.
         */
        public boolean isBottomMore() {
            return type.equals(BOTTOM_MORE);
        }

        private final static String BOTTOM_MORE = "BOTTOM_MORE";
        public final static VideoMsgTalkData sBottomMore;

        public VideoMsgTalkData() {
            super();
        }

        static {
            sBottomMore = new VideoMsgTalkData();
            sBottomMore.type = BOTTOM_MORE;
        }

    }

    /**
     * All seven keys must be present. A single missing key makes the whole entry null rather than
     * partly filled.
     */
    public static VideoMsgTalkData convertToMsgTalkData(JSONObject json) {
        VideoMsgTalkData data = new VideoMsgTalkData();
        try {
            data.messageID = json.getString("messageID");
            data.type = json.getString("type");
            data.from = json.getString("from");
            data.to = json.getString("to");
            data.dateTime = json.getString("dateTime");
            data.isUnread = json.getBoolean("isUnread");
            data.url = json.getString("url");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return data;
    }

    /**
     * Never returns null; null content gives an empty list. Entries that fail conversion are added
     * as null. A parse error partway keeps the items already read, so a broken third element gives
     * a list of two.
     */
    public static List<VideoMsgTalkData> convertToMsgTalkList(String content) {
        List<VideoMsgTalkData> list = new ArrayList<VideoMsgTalkData>();
        if (content != null) {
            try {
                JSONObject json = new JSONObject(content);
                JSONArray jsonArray = json.getJSONArray("messageList");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    list.add(convertToMsgTalkData(obj));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public static class VideoData {
        public String messageID;
        public String type;
        public String url;
        public String dateTime;
        public boolean isFirst;
        public boolean isLast;
    }

    /**
     * Returns null for null input, malformed JSON or any missing field.
     */
    public static VideoData convertToVideoData(String content) {
        if (content == null)
            return null;
        try {
            VideoData data = new VideoData();
            JSONObject json = new JSONObject(content);
            data.messageID = json.getString("messageID");
            data.type = json.getString("type");
            data.url = json.getString("url");
            data.dateTime = json.getString("dateTime");
            data.isFirst = json.getBoolean("isFirst");
            data.isLast = json.getBoolean("isLast");
            return data;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * The reply is XML whose text content is itself JSON. For example, "<r>{\"content\":5}</r>"
     * yields the text {"content":5} and then 5. If the XML fails to parse, count stays "" and the
     * JSON step fails, giving 0. Null input also gives 0, so an error can't be told apart from no
     * unread messages.
     */
    public static int convertToUnreadCount(String xml) {
        String count = "";
        if (xml == null)
            return 0;
        try {
            Document doc = DocumentHelper.parseText(xml);
            if (doc != null)
                count = doc.getStringValue();
        } catch (DocumentException e) {
            e.printStackTrace();
        }
        try {
            JSONObject json = new JSONObject(count);
            return json.getInt("content");
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public void getList(int page, int size, AjaxCallback<String> cb) {

        String t = Gateway.OUTDOOR_VIDEO_MESSAGE_GET_LIST;
        if (!ConfigData.isOutSide()) {
            t = Gateway.VIDEO_MESSAGE_GET_LIST;
        }
        String tmp = Gateway.OUTDOOR_VIDEO_MESSAGE_GET_LIST;
        tmp = tmp.replace(ConfigData.getOutdoorip(), GatewayRelay.getTargetRelayHost());
        tmp = tmp.replace("http://", "https://");
        tmp = tmp.replace(":80/", "/");
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        addPairs(params, "uid", ConfigData.getUID());
        addPairs(params, "page", String.valueOf(page));
        addPairs(params, "numberPerPage", String.valueOf(size));
        addPairs(params, "typeID", null);
        addPairs(params, "familyID", null);
        // Only outside with the relay on uses tmp. The relay helper keys requests by URL, so a
        // second getList sent there before the first replies cancels the first.
        if (ConfigData.isOutSide()) {
            if (GatewayRelay.getUseRelay()) {
                mRelayHttpsHelper.execute(tmp, params, cb);
            } else {
                mHttpsHelper.execute(t, params, cb);
            }
        } else {
            mHttpsHelper.execute(t, params, cb);
        }
    }

    /**
     * Same URL choice and routing as getList, with uid and messageID as the only parameters.
     */
    public void get(String messageID, AjaxCallback<String> cb) {

        String t = Gateway.OUTDOOR_VIDEO_MESSAGE_GET;
        if (!ConfigData.isOutSide()) {
            t = Gateway.VIDEO_MESSAGE_GET;
        }
        String tmp = Gateway.OUTDOOR_VIDEO_MESSAGE_GET;
        tmp = tmp.replace(ConfigData.getOutdoorip(), GatewayRelay.getTargetRelayHost());
        tmp = tmp.replace("http://", "https://");
        tmp = tmp.replace(":80/", "/");
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        addPairs(params, "uid", ConfigData.getUID());
        addPairs(params, "messageID", messageID);
        if (ConfigData.isOutSide()) {
            if (GatewayRelay.getUseRelay()) {
                mRelayHttpsHelper.execute(tmp, params, cb);
            } else {
                mHttpsHelper.execute(t, params, cb);
            }
        } else {
            mHttpsHelper.execute(t, params, cb);
        }
    }

    /**
     * Always uploads through the direct file-post helper to VIDEO_MESSAGE_ADD, with no outside or
     * relay branch. The ConfigData uid fills both fromTarget and toTarget, while from and to fill
     * the family IDs.
     */
    public void add(String from, String to, File file, AjaxCallback<String> cb, int transpose) {
        String t = Gateway.VIDEO_MESSAGE_ADD;
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        addPairs(params, "messageType", "Householder");
        addPairs(params, "fromTarget", ConfigData.getUID());
        addPairs(params, "fromFamilyID", from);
        addPairs(params, "toTarget", ConfigData.getUID());
        addPairs(params, "toFamilyID", to);
        addPairs(params, "fileExtension", ".mp4");
        addPairs(params, "fileType", "Media");
        addPairs(params, "transpose", Integer.toString(transpose));
        mFilePostHelper.execute(t, params, file, cb);
    }

    /**
     * Routed like getList. On the relay path, a new delete cancels a delete to the same URL that
     * is still pending.
     */
    public void del(String messageID, AjaxCallback<String> cb) {
        String t = Gateway.OUTDOOR_VIDEO_MESSAGE_DEL;
        if (!ConfigData.isOutSide()) {
            t = Gateway.VIDEO_MESSAGE_DEL;
        }
        String tmp = Gateway.OUTDOOR_VIDEO_MESSAGE_DEL;
        tmp = tmp.replace(ConfigData.getOutdoorip(), GatewayRelay.getTargetRelayHost());
        tmp = tmp.replace("http://", "https://");
        tmp = tmp.replace(":80/", "/");

        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        addPairs(params, "uid", ConfigData.getUID());
        addPairs(params, "messageID", messageID);
        if (ConfigData.isOutSide()) {
            if (GatewayRelay.getUseRelay()) {
                mRelayHttpsHelper.execute(tmp, params, cb);
            } else {
                mHttpsHelper.execute(t, params, cb);
            }
        } else {
            mHttpsHelper.execute(t, params, cb);
        }
    }

    /**
     * Sends homeID rather than uid. It alone checks its helpers for null, so after cancel() it
     * silently does nothing and cb is never called.
     */
    public void getCount(AjaxCallback<String> cb) {

        String t = Gateway.OUTDOOR_VIDEO_MESSAGE_COUNT;
        if (!ConfigData.isOutSide()) {
            t = Gateway.VIDEO_MESSAGE_COUNT;
        }
        String tmp = Gateway.OUTDOOR_VIDEO_MESSAGE_COUNT;
        tmp = tmp.replace(ConfigData.getOutdoorip(), GatewayRelay.getTargetRelayHost());
        tmp = tmp.replace("http://", "https://");
        tmp = tmp.replace(":80/", "/");
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        addPairs(params, "homeID", ConfigData.getUID());
        if (ConfigData.isOutSide()) {
            if (GatewayRelay.getUseRelay()) {
                if (mRelayHttpsHelper != null) {
                    mRelayHttpsHelper.execute(tmp, params, cb);
                }
            } else {
                if (mHttpsHelper != null) {
                    mHttpsHelper.execute(t, params, cb);
                }
            }
        } else {
            if (mHttpsHelper != null) {
                mHttpsHelper.execute(t, params, cb);
            }
        }
    }

    /**
     * The null checks make repeat calls harmless. Afterwards the other request methods find their
     * helpers null, so treat the task as finished.
     */
    @Override
    public void cancel() {
        if (mHttpsHelper != null) {
            mHttpsHelper.cancel();
            mHttpsHelper = null;
        }

        if (mFilePostHelper != null) {
            mFilePostHelper.cancel();
            mFilePostHelper = null;
        }

        if (mFileDownloadHelper != null) {
            mFileDownloadHelper.cancel();
            mFileDownloadHelper = null;
        }
        if (mRelayHttpsHelper != null) {
            mRelayHttpsHelper.cancel();
            mRelayHttpsHelper = null;
        }

        if (mRelayFilePostHelper != null) {
            mRelayFilePostHelper.cancel();
            mRelayFilePostHelper = null;
        }

        if (mRelayFileDownloadHelper != null) {
            mRelayFileDownloadHelper.cancel();
            mRelayFileDownloadHelper = null;
        }
    }
}
