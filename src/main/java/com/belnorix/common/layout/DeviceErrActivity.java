/*
 * Lists the security detection entries whose device state does not match the expected value, one
 * inflated row per entry, in a screen closed by its close image. onCreate sets up the layout and
 * picks a title from the saved language, and onResume rebuilds the list each time the screen comes
 * back. An optional tag id extra narrows the check to that one entry; without it, every entry with
 * detection turned on is checked. The rows come from two passes over ConfigData's detect list: the
 * first counts mismatches to size mStrings and the second fills it, so both passes must use the
 * same filter.
 */
package com.belnorix.common.layout;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belnorix.R;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.Utils;
import com.belnorix.temp.ConfigData;

/**************************************************
 * 安全防護佈建中顯示狀態
 **************************************************/
public class DeviceErrActivity extends Activity implements View.OnClickListener {

	TextView textviewName;
	ListView list;
	private LayoutInflater mInflater;
	private LinearLayout mLayoutRoot;
    private static String[] mStrings ;
    private TextView  mtitle ;
	/**
	 * Intent extra key holding a tag id; a non-empty value limits the screen to the entry with
	 * that tag.
	 */
	public final static String device_Err_tagid = "DeviceErrActivity.device_Err_tagid";
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_err);
        Utils.setOnClickListener(this, R.id.imageview_close, this);
        mLayoutRoot = (LinearLayout) findViewById(R.id.layout_root);
        //初始化容器
        mInflater = LayoutInflater.from(this);
        mtitle = (TextView) findViewById(R.id.textView1);

        // For any language code other than these three, the title keeps the text given by the
        // layout.
        if(PerfSettingHelper.instance(this).loadMultiLang().equals("zhTW")){
            mtitle.setText("請檢查下列設備狀態");
        }else if(PerfSettingHelper.instance(this).loadMultiLang().equals("zhCN")){
            mtitle.setText("请检查下列设备状态");
        }else if(PerfSettingHelper.instance(this).loadMultiLang().equals("enUS")){
            mtitle.setText("Please check the following device status");
        }

    }

    public class Info {
        TextView textviewName;

    }



    @Override
    public void onResume()
    {
        super.onResume();
        // Clears the rows from the previous resume so that returning to the screen does not add
        // them twice.
        mLayoutRoot.removeAllViews();
        ConfigData.SecurityData mSecurityData = ConfigData.instance().getSecurityData();
        // Number of mismatching entries; it sizes mStrings, and when it stays 0 no rows are added.
        int  cot =0;
        Intent intent = getIntent();
        String  device_Err_tagid_temp = "";
        if (null != intent &&  null != intent.getExtras()
                ) {
            // getString with a default returns "" when the key is absent, so a missing extra and
            // an empty tag both lead to the all-entries branch.
            device_Err_tagid_temp = intent.getExtras().getString(device_Err_tagid,"");
        }
        if(!device_Err_tagid_temp.equals(""))//顯示單一事件
        {
            // Single-tag counting ignores the detect flag, so the named entry is checked even when
            // detection is off for it.
            for(int i  =0; i<mSecurityData.detectList.size();i++)
            {

                ConfigData.SecurityDetectData  mSecurityDetectData =  mSecurityData.detectList.get(i);
                if (!mSecurityDetectData.tagId.equals(device_Err_tagid_temp)) {
                    continue;
                }

                // An entry whose device ConfigData does not know is skipped without breaking, so a
                // later entry with the same tag can still be checked.
                if (ConfigData.instance().getDevice(mSecurityDetectData.tagId) != null)
                {
                    ConfigData.DeviceState device = ConfigData.instance().getDevice(mSecurityDetectData.tagId);

                    // a device is listed when its NSTATUS does not match the expected value
                    if (mSecurityDetectData.value == 0)

                    {
                        // With an expected value of 0, NSTATUS "1" or a null NSTATUS is a
                        // mismatch; value 0 with NSTATUS "0" counts nothing.
                        if (!"0".equals(device.NSTATUS))
                        {
                            cot++;
                        }
                        // The first matching entry with a known device ends the search, so cot is
                        // at most 1 in this branch.
                        break ;
                    }
                    else
                    {
                        // Any non-zero expected value needs NSTATUS other than "0"; for example,
                        // value 1 with NSTATUS "0" is counted.
                        if ("0".equals(device.NSTATUS)) {
                            cot++;
                        }
                        break ;
                    }
                }

            }

        }
        else {

            for (int i = 0; i < mSecurityData.detectList.size(); i++) {
                ConfigData.SecurityDetectData mSecurityDetectData = mSecurityData.detectList.get(i);
                // Entries with detection turned off never appear in the all-entries view.
                if (!mSecurityDetectData.detect)
                    continue;

                if (ConfigData.instance().getDevice(mSecurityDetectData.tagId) != null) {
                    ConfigData.DeviceState device = ConfigData.instance().getDevice(mSecurityDetectData.tagId);

                    // Same rule as the single-tag branch: value 0 with NSTATUS other than "0", or
                    // a non-zero value with NSTATUS "0", counts one mismatch.
                    if (mSecurityDetectData.value == 0)
                    {
                        if ("0".equals(device.NSTATUS))
                        {
                            continue;
                        }
                        cot++;
                    } else
                    {
                        if (!"0".equals(device.NSTATUS)) {
                            continue;
                        }
                        cot++;
                    }

                }
            }
        }
        // mStrings is static and is replaced only when something mismatches; the block below uses
        // the same test, so an array from an earlier resume is never drawn.
        if(cot>0)
            mStrings = new String[cot];
        if(cot>0)
        {
            // This pass must repeat the counting filter exactly, or s can run past the array or
            // leave null slots.
            if(!device_Err_tagid_temp.equals("")) {
                for (int i = 0; i < mSecurityData.detectList.size(); i++) {

                    ConfigData.SecurityDetectData mSecurityDetectData = mSecurityData.detectList.get(i);
                    if (!mSecurityDetectData.tagId.equals(device_Err_tagid_temp)) {
                        continue;
                    }

                    if (ConfigData.instance().getDevice(mSecurityDetectData.tagId) != null) {
                        ConfigData.DeviceState device = ConfigData.instance().getDevice(mSecurityDetectData.tagId);

                        if (mSecurityDetectData.value == 0)

                        {
                            if (!"0".equals(device.NSTATUS))
                            {
                                // Only one entry can match in this branch, so its description
                                // always goes in slot 0.
                                mStrings[0] = mSecurityDetectData.desc ;
                            }
                            break ;
                        } else
                        {
                            if ("0".equals(device.NSTATUS)) {
                                mStrings[0] = mSecurityDetectData.desc ;
                            }
                            break ;
                        }
                    }

                }
            }
            else
            {
                // Next free slot; it advances only after a description is stored, so the
                // descriptions fill the array in list order without gaps.
                int s = 0 ;
                for(int i  =0; i<mSecurityData.detectList.size();i++)
                {
                    ConfigData.SecurityDetectData  mSecurityDetectData =  mSecurityData.detectList.get(i);
                    if (!mSecurityDetectData.detect)
                        continue;

                    if (ConfigData.instance().getDevice(mSecurityDetectData.tagId) != null)
                    {
                        ConfigData.DeviceState device = ConfigData.instance().getDevice(mSecurityDetectData.tagId);

                        if (mSecurityDetectData.value == 0)
                        {
                            if ("0".equals(device.NSTATUS))
                            {
                                continue;
                            }
                            mStrings[s] = mSecurityDetectData.desc ;
                        }
                        else
                        {
                            if(!"0".equals(device.NSTATUS)) {
                                continue;
                            }
                            mStrings[s] = mSecurityDetectData.desc ;
                        }
                        s++ ;
                    }
                }

            }
            // One row per stored description, inflated without a parent and then appended to the
            // root layout.
            for (int i = 0; i < mStrings.length; i++) {
                //将布局文件转换成view对象
                View item = mInflater.inflate(R.layout.activity_device_err_context, null);
                //寻找布局文件中的子组件
                textviewName = (TextView) item.findViewById(R.id.textview_name);
                textviewName.setText(mStrings[i]);
                mLayoutRoot.addView(item);
            }
        }
    }


    @Override
    public void onClick(View v) {


        if(v.getId() == R.id.imageview_close) {
            // The close image dismisses the screen by finishing the activity.
            finish();

        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
