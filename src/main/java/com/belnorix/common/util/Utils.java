/*
 * Static helpers for the app's screens and services. They find views and set their text, images or
 * click listeners, mostly skipping views that are missing. They check the network and whether the
 * app is in the foreground, parse strings and dates, build server URLs from ConfigData's outside
 * and relay state, and open doors through DP3000Helper using extension IPs from ConfigData. Images
 * load asynchronously through ApiCenter, and the bitmap is set back on the activity's UI thread.
 * Mode changes send two broadcasts limited by the in-app permission, which
 * registerIntentToReceiver also uses by default.
 */
package com.belnorix.common.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.belnorix.common.layout.PdfPreviewActivity;
import com.belnorix.dp3000.DP3000Helper;
import com.belnorix.temp.ApiCenter;
import com.belnorix.temp.ConfigData;
import com.belnorix.webservice.GatewayRelay;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    private static final String TAG = "Utils";

    /**
     * Returns false for a null context or when there is no active network; otherwise returns the
     * active network's connected flag.
     */
    public static boolean isConnection(Context pContext) {
        if(pContext == null) {
            return false;
        }

        boolean isConn = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null) {
            isConn = networkInfo.isConnected();
        }

        return isConn;
    }

    /**
     * Returns the ImageView at once, and its bitmap arrives later from ApiCenter's success
     * callback. Nothing is requested when the view is not found or the url is empty, and a null
     * url throws on isEmpty. On failure the view keeps its old image, because onFailed does
     * nothing.
     */
    public static ImageView setImage(Activity activity,View view,int id,String url){
        if(view == null){
            return  null;
        }
        final ImageView iv = (ImageView)view.findViewById(id);
        final Activity context = activity;
        if(iv != null && !url.isEmpty()){

            ApiCenter api = new ApiCenter(new ApiCenter.OnResultCallBack() {
                @Override
                public void onSuccess(Object... commands) {
                    Log.d(TAG,"Get image success");
                    try{
                        // Android views must only be changed on the UI thread, so the bitmap is
                        // set inside runOnUiThread rather than directly in the callback.
                        context.runOnUiThread(new Runnable() {
                            public void run() {
                                // The first callback argument is taken as the image string; if
                                // convertImage cannot decode it, null is passed to setImageBitmap.
                                iv.setImageBitmap(convertImage((String)commands[0]));
                            }
                        });
                    }catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                }

                @Override
                public void onFailed(Object... commands) {
                }
            });
            api.getImageByUrl(url);
        }

        return iv;
    }

    /**
     * Unlike the url overload, the found view is not null-checked, so an id missing from the view
     * throws NullPointerException.
     */
    public static ImageView setImage(View view,int id,int resId){
        if(view == null){
            return  null;
        }
        ImageView iv = (ImageView)view.findViewById(id);
        iv.setImageResource(resId);

        return iv;
    }

    public static Bitmap convertImage(String str)
    {
        // The image's bytes, one per char (ApiCenter's image requests). decodeStream returns null
        // when they are not a decodable image.
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(str.getBytes(StandardCharsets.ISO_8859_1));
        return BitmapFactory.decodeStream( byteArrayInputStream );

    }

    public static TextView setText(View view,int id,String text){
        if(view == null){
            return  null;
        }
        TextView tv = (TextView)view.findViewById(id);
        if(tv != null) {
            tv.setText(text);
        }
        return tv;
    }

    /**
     * This and the following helpers do not check the view or activity argument for null; only the
     * looked-up child is checked.
     */
    public static TextView setText(View view,int id,int resId){
        TextView tv = (TextView)view.findViewById(id);
        if(tv != null){
            tv.setText(resId);
        }
        return tv;
    }

    public static TextView setTextColor(View view,int id,int resId){
        TextView tv = (TextView)view.findViewById(id);
        if(tv != null){
            // setTextColor takes the int as an ARGB color value, not as a resource id to resolve.
            tv.setTextColor(resId);
        }
        return tv;
    }

    public static void setOnClickListener(View view, View.OnClickListener l){
        if(view != null) {
            view.setOnClickListener(l);
        }
    }

    public static View setOnClickListener(View view,int id,View.OnClickListener l){
        View v = view.findViewById(id);
        if(v != null){
            v.setOnClickListener(l);
        }
        return v;
    }

    public static View setOnClickListener(Activity activity,int id,View.OnClickListener l){
        View v = activity.findViewById(id);
        if(v != null){
            v.setOnClickListener(l);
        }
        return v;
    }

    public static TextView setText(Activity activity,int id,String text){
        TextView tv =  (TextView)activity.findViewById(id);
        if(tv != null){
            tv.setText(text);
        }
        return tv;
    }

    public static String getCurrentTimeString()
    {
        // The formatter is created on each call, so none is shared between threads; the result
        // uses the default time zone and a 24-hour clock.
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sDateFormat.format(new java.util.Date());
    }

    /**
     * Removes every '[' and ']' and then splits on commas: "[1,2,3]" gives {"1","2","3"}, "[a, b]"
     * keeps the space as {"a"," b"}, and "[]" gives {""}.
     */
    public static String[] aryStringToAry(String ary){
        ary = ary.replaceAll("\\[", "");
        ary = ary.replaceAll("\\]", "");
        return ary.split(",");
    }

    public static void showDialogOK(Context pContext, String pMessage, DialogInterface.OnClickListener pListener ){
        AlertDialog.Builder dialog =new AlertDialog.Builder(pContext);
        dialog.setPositiveButton(pContext.getString(android.R.string.ok), pListener );
        dialog.setMessage(pMessage);
        dialog.create().show();
    }

    /**
     * Indoor and outdoor changes send the same two broadcasts in the same order, tab activities
     * first and then the main page. Being synchronized on Utils, two mode changes cannot
     * interleave their broadcasts.
     */
    static public synchronized void changeIndoorMode(Context context){
        Utils.notifyCloseAllTabActivity(context);
        Utils.notifyChangeMainPageMode(context);
    }
    static public String getCurActivity(Context context)
    {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top task is requested; an empty list yields "".
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        return tasks.isEmpty() ? "" : tasks.get(0).topActivity.getClassName();
    }

    static public synchronized void changeOutdoorMode(Context context){
        Utils.notifyCloseAllTabActivity(context);
        Utils.notifyChangeMainPageMode(context);
    }

    static public void notifyCloseAllTabActivity(Context context){
        Intent intent = new Intent();
        intent.setAction("TabBaseActivity.ForceFinish");
        // Only receivers holding this permission get the broadcast; it is the same permission
        // registerIntentToReceiver uses by default.
        context.sendBroadcast(intent, "com.belnorix.IN_APP_BROADCAST");
    }

    static public void notifyChangeMainPageMode(Context context){
        Intent intent = new Intent();
        intent.setAction("MainInsideActivity.CHANGE_MODE");
        context.sendBroadcast(intent, "com.belnorix.IN_APP_BROADCAST");

    }

    /**
     * Reads the whole asset into memory in 4 KB chunks and decodes it as UTF-8. On IOException it
     * returns the exception's text instead of null.
     */
    public static String loadAsset(Context context, String file) {
        AssetManager assetManager = context.getAssets();
        try {
            InputStream is = assetManager.open(file);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] temp = new byte[4096];
            int bytesRead = 0;

            // read returns -1 at end of stream, and the loop stops on any count that is not
            // positive.
            while ((bytesRead = is.read(temp)) > 0) {
                os.write(temp, 0, bytesRead);
            }

            return new String(os.toByteArray(), "UTF8");
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            return e.toString();
        }
    }

    public static InputStream convertStingToInputstream(String str){
        // getBytes() without an argument uses the platform default charset.
        return new ByteArrayInputStream(str.getBytes());
    }

    /**
     * Returns "" when main is null or when either marker is absent. The result starts right after
     * the first start marker and ends before the first end marker that follows it.
     */
    public static String getStringBetween(String main, String start, String end) {
        if(main == null) {
            return "";
        }

        int leadIndex   = main.indexOf(start);
        // This search runs before leadIndex is checked; when start is absent its result is ignored
        // by the -1 return below. Example: main "a<b>c</b>d" with "<b>" and "</b>" gives lead 1,
        // trail 5, start 4, result "c".
        int trailIndex  = main.indexOf(end, leadIndex + start.length());

        if (leadIndex == -1) {
            return "";
        }
        leadIndex = leadIndex + start.length();

        if (trailIndex == -1) {
            return "";
        }

        String result = main.substring(leadIndex, trailIndex);

        return result;
    }

    /**
     * Returns null when the package lookup throws.
     */
    public static String getDataDir(Context context) {
        String packageName = context.getPackageName();

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo.applicationInfo.dataDir;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getFullUrlPath(String urlPath) {
        if(ConfigData.isOutSide() && GatewayRelay.getUseRelay()) {
            return "https://" + GatewayRelay.getTargetRelayHost() + urlPath;
        }

        return "http://" + ConfigData.instance().getCommunityIP() + urlPath;
    }

    public static String getFullUrlVideoPath(String urlPath) {
        return getFullUrlPath(urlPath) + ".mp4";
    }

    /**
     * Geocodes with a Traditional Chinese locale and returns the admin area of the first match.
     * Returns "" when the lookup throws or finds nothing, and Address may itself give null for an
     * unknown area.
     */
    public static String getAddress(Context context, double lat, double lng) {
        Geocoder geocoder = new Geocoder(context, Locale.TRADITIONAL_CHINESE);
        List<Address> lstAddress = null;
        try {
            lstAddress = geocoder.getFromLocation(lat, lng, 1);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }

        if (lstAddress != null && !lstAddress.isEmpty()) {
            Address address = (Address) lstAddress.get(0);

            return address.getAdminArea();
        }

        return "";
    }

    /**
     * True only when a running process named exactly as the package has foreground importance. A
     * secondary process named like "pkg:remote" does not count, and a null process list gives
     * false.
     */
    public static boolean isForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> topInfo = am.getRunningAppProcesses();

        if(topInfo == null) {
            return false;
        }

        String packageName = context.getPackageName();

        for(ActivityManager.RunningAppProcessInfo p : topInfo) {
            if( p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                && p.processName.equals(packageName)
            ) {
                return true;
            }

        }

        return false;
    }

    public static String encodeUrl(String url) {
        url = url.replace("http://","");
        String serviceFullName  = "http://";

        String[] subItems = url.split("/");
        boolean firstPart   = true;

        for(String subItem : subItems) {
            if(firstPart) {
                firstPart   = false;
                serviceFullName += subItem;
                continue;
            }

            serviceFullName += "/";
            try {
                serviceFullName += URLEncoder.encode(subItem, "utf-8");
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, e.getMessage());
            }
        }

        return serviceFullName;
    }

    /**
     * Returns false if either string is null, even when both are.
     */
    public static boolean isSameString(String str1, String str2) {
        if(str1 == null) {
            return false;
        }

        if(str2 == null) {
            return false;
        }

        return str1.equals(str2);
    }

    static public String toBinaryString( int buf )
    {
        // Left-pads to at least 7 binary digits, so 5 gives "0000101"; longer values are not cut,
        // so 200 gives "11001000", and negative ints give 32 digits.
        return String.format( "%7s", Integer.toBinaryString( buf ) ).replace(' ', '0');
    }

    public static boolean isNumeric(String str)
    {
        // Matches only one or more ASCII digits, so "" is false and "-1" is false; a null str
        // throws from matcher.
        Pattern pattern = Pattern.compile("[0-9]+");
        Matcher isNum = pattern.matcher(str);
        if( !isNum.matches() )
        {
            return false;
        }
        return true;
    }

    /**
     * Returns epoch milliseconds at local midnight of the given yyyy-MM-dd date, not seconds, or
     * -1 when parsing fails.
     */
    public static long dateToSec(String str_date) {
        SimpleDateFormat formatter;
        formatter = new SimpleDateFormat("yyyy-MM-dd");

        try {
            return formatter.parse(str_date).getTime();
        } catch (ParseException e) {
            Log.e(TAG, e.getMessage());
        }

        return -1;
    }

    public static Camera openFrontFacingCamera()
    {
        Camera cam = null;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        // Every camera is checked; cam ends up holding the last front-facing camera that opened,
        // and is null when none opened.
        for(int i = 0, cameraCount = Camera.getNumberOfCameras(); i < cameraCount; i++ )
        {
            Camera.getCameraInfo(i, cameraInfo);

            if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            {
                try {
                    cam = Camera.open(i);
                } catch (RuntimeException e) {
                    // Camera failed to open
                    Log.e(TAG, e.getMessage());
                }
            }

        }

        return cam;
    }

    static final String DOOR_PHONE  = "99998";
    /**
     * Runs up to two lookups. With useIxdavoTalk on, a non-empty machine name replaces the caller
     * name first. Then a name starting with DOOR_PHONE loses that prefix, and the rest is looked
     * up again. "99998xx" yields the machine name for "xx", or "xx" itself when none is found.
     */
    static public String getDoorPhonename(String callerName) {
        if(ConfigData.instance().useIxdavoTalk()) {
            String machine = ConfigData.instance().getDoorMachineName(callerName);
            if(!machine.isEmpty()){
                callerName = machine;
            }
        }

        if(callerName.indexOf(DOOR_PHONE) == 0) {
            callerName = callerName.replaceFirst(DOOR_PHONE,"");
            String name = ConfigData.instance().getDoorMachineName(callerName);
            if(!name.isEmpty()){
                return name;
            }
        }

        return callerName;
    }

    static public void playSound(Context context,int sound){
        MediaPlayer mMediaPlayer = MediaPlayer.create(context, sound);
        mMediaPlayer.start();
    }

    public static final String MIME_TYPE_PDF = "application/pdf";

    /**
     * Opens the PDF at PdfPreviewActivity's path in an external viewer. It passes a content URI
     * from the "<package>.provider" FileProvider with read permission granted, and shows a short
     * toast and stops when no app can view PDFs.
     */
    public static void callPdfReader(Context context) {
        if (context == null){
            return;
        }
        final File file = new File(PdfPreviewActivity.getPdfPath());
        Intent target = new Intent();
        target.setAction(Intent.ACTION_VIEW);
        // NEW_TASK lets startActivity work when context is not an Activity.
        target.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Uri uriFile = FileProvider.getUriForFile(context,
                context.getPackageName() + ".provider", file);

        target.setDataAndType(uriFile, MIME_TYPE_PDF);
        // Checking for a handler first avoids ActivityNotFoundException from startActivity.
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(target, PackageManager.MATCH_DEFAULT_ONLY);
        if (resInfoList.isEmpty()) {
            Toast.makeText(context, "請安裝PDF閱讀器", Toast.LENGTH_SHORT).show();
            return;
        }

        context.startActivity(target);
    }

    /**
     * Resolves a drawable by name in this package; getIdentifier returns 0 when no such drawable
     * exists.
     */
    public static int getDrawable(Context context,String icon){
        Resources resources = context.getResources();
        final String packageName = context.getPackageName();
        return resources.getIdentifier(icon, "drawable", packageName);
    }

    public static void startTabActivity(Activity mContext, Class<?> classTo, int enterPoint, int enterIcon )
    {
        Intent intent = new Intent(mContext , classTo );
        // The two extras tell the started activity which tab and which header tab to open on.
        intent.putExtra("TabBaseActivity.MSG_ENTER_TAB_INDEX", enterPoint);
        intent.putExtra("TabBaseActivity.MSG_ENTER_HEADER_TAB_INDEX", enterIcon);
        mContext.startActivity(intent);
    }

    public static String convertToTimeMMdd(String xDate)
    {
        // Empty input is returned unchanged, and null throws on equals.
        if(xDate.equals("") || xDate.length() == 0)
        {
            return xDate;
        }
        // A yyyy-MM-dd HH:mm:ss value becomes just its month and day as MM/dd; text that does not
        // parse is returned unchanged.
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date oldDate = null;
        try {
            oldDate = parser.parse(xDate);
        } catch (ParseException e) {
            Log.e(TAG, e.getMessage());
            return xDate;
        }

        SimpleDateFormat timeFormat = new SimpleDateFormat("MM/dd");
        return timeFormat.format(oldDate);
    }

    public static void openFrontDoor(Context context)
    {
        // Takes the IP of the extension at key 11 in ConfigData.
        String devIP = ConfigData.instance().getExtenstion(11).ip;
        DP3000Helper.instance(context).openFrontDoor(devIP);
    }

    /**
     *
     * @param intentPushMessage: JSON string to read from
     * @param action: key of the int value to read
     * @return the int value, or -1 if the string is null or the value cannot be read
     */
    public static int getJSONInt(String intentPushMessage, String action)
    {
        try {
            if (intentPushMessage != null) {
                JSONObject jsnObj = new JSONObject(intentPushMessage);
                // Android's getInt also accepts a number stored as a string, so "5" reads as 5. A
                // missing key or non-numeric value throws JSONException and falls through to -1.
                return jsnObj.getInt(action);
            }
        }catch(JSONException e){
            Log.e(TAG, e.getMessage());
        }
        return -1;
    }

    /** Opens the door of a door row's setting, whose value is that door's cid: the cid's device doorNum. */
    public static void openDoor(Context context, ConfigData.UrlSetting urlSetting, int doorNum) {
        ConfigData.DeviceState device;
        ConfigData.Extenstion ext;

        if(urlSetting == null) {
            return;
        }

        // parseInt throws NumberFormatException, uncaught here, when the setting's value is not an
        // integer.
        int tid = Integer.parseInt(urlSetting.value);
        // Chain: setting, then setting id, then the row's device, then extension IP. Any missing
        // link returns without opening anything.
        List<ConfigData.DeviceState> devices = ConfigData.instance().getAllDeviceFromCID(tid);
        // doorNum is a zero-based index into the cid's device list; with two devices, doorNum 2
        // gives null and returns. A negative doorNum throws.
        device = doorNum < devices.size() ? devices.get(doorNum) : null;

        if(device == null) {
            return;
        }

        ext = ConfigData.instance().getExtenstion(device.ext);

        if(ext == null) {
            return;
        }

        DP3000Helper.instance(context).openFrontDoor(ext.ip);
    }

    /**
     * Uses only the usage-stats lookup; any exception it lets through becomes "".
     */
    private static String getProcess(Context context) {
        try {
            return getProcessNew(context);
        }catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        return "";
    }

    private static String getProcessNew(Context context) {
        try {
            UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            // Queries daily usage buckets covering the last 10 seconds (1000 * 10 ms). The
            // TreeMap's last key picks the package used most recently, and entries sharing a
            // lastTimeUsed overwrite each other. Returns null when no stats come back and "" when
            // the list is null or a call throws. Stats come back empty unless usage access is
            // granted.
            List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,  time - 1000 * 10,  time);
            if (appList != null) {
                SortedMap<Long, UsageStats> mySortedMap = new TreeMap<>();
                for (UsageStats usageStats : appList) {
                    mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                }

                if (mySortedMap.isEmpty()) {
                    return null;
                }

                return mySortedMap.get(mySortedMap.lastKey()).getPackageName();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        return "";
    }

    private static String getProcessOld(Context context) throws  Exception {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> runningTaskInfoList = activityManager.getRunningTasks(1);
            if (runningTaskInfoList != null) {
                // An empty task list throws at get(0), which the catch turns into "".
                ActivityManager.RunningTaskInfo runningTaskInfo = (ActivityManager.RunningTaskInfo) runningTaskInfoList.get(0);
                return runningTaskInfo.topActivity.getPackageName();
            }
        }catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        return "";
    }

    public static void registerIntentToReceiver(BroadcastReceiver receiver, Activity rootActivity, IntentFilter filter, String... args) {
        // The first extra argument, when given, replaces the default in-app permission that
        // senders must hold.
        String permission = (args != null && args.length >= 1) ? args[0] : "com.belnorix.IN_APP_BROADCAST";

        // Apps targeting Android 14 or later on Android 14 or later must pass an export flag when
        // registering a receiver, or registration throws. Senders are still limited by the
        // permission.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && rootActivity.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            rootActivity.registerReceiver(receiver, filter, permission, null, Context.RECEIVER_EXPORTED);
        } else {
            rootActivity.registerReceiver(receiver, filter, permission, null);
        }
    }

}
