/*
 * Builds the tabs of this platform screen from the "FargloryPlatform" entry of ConfigData's menu
 * before the base activity is created. Each submenu id is mapped first to a number and then to a
 * TabInfo subclass, with the icon chosen by the tablet flag and the tab text taken from the menu
 * description. Each TabInfo subclass sets its infoKey and returns a new page fragment whenever
 * createFragment is called.
 */
package com.belnorix.farglory;

import android.os.Bundle;

import com.belnorix.R;
import com.belnorix.common.layout.TabBaseActivity;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.layout.TabInfo;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.temp.ConfigData;

import java.util.ArrayList;

public class FargloryMainActivity extends TabBaseActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Read once here and used for every tab to pick the panel or phone icon drawable.
        boolean t = PerfSettingHelper.instance(getApplication()).loadTablet();
        int idMenuIdx = ConfigData.instance().getInsideMenu("FargloryPlatform");
        ArrayList<ConfigData.subMenuItem> pubMenuIdx = ConfigData.instance().getIdArray(idMenuIdx);
        // Tabs are added in the order the submenu items come from ConfigData.
        for (int i=0; i < pubMenuIdx.size(); i++)
        {   int n = -1;
            switch (pubMenuIdx.get(i).getId())
            {
                case "FargloryZone" : n=0;
                    break;
                case "PeripheralBusiness" : n=1;
                    break;
                case "QuestionnaireVoting" : n=2;
                    break;
                case "GasRecord" : n=3;
                    break;
                case "RewardPoint" : n=4;
                    break;
                // "Ntpc" maps to 5 and "CommunityBus" to 6, but neither number adds a tab in the
                // second switch.
                case "Ntpc" : n=5;
                    break;
                case "CommunityBus" : n=6;
                    break;
            }
            switch (n)
            {
                case 0:
                    addTabInfo(new FrabearArea((t)?R.drawable.drawable_7_1_btn01_panel:R.drawable.drawable_7_1_btn01, pubMenuIdx.get(i).getDesc()));
                    break;
                case 1:
                    addTabInfo(new ShopSurround((t)?R.drawable.drawable_7_1_btn02_panel:R.drawable.drawable_7_1_btn02, pubMenuIdx.get(i).getDesc()));
                    break;
                case 2:
                    addTabInfo(new Survey((t)?R.drawable.drawable_7_1_btn05_panel:R.drawable.drawable_7_1_btn05, pubMenuIdx.get(i).getDesc()));
                    break;
                case 3:
                    addTabInfo(new GasClock((t)?R.drawable.drawable_7_1_btn03_panel:R.drawable.drawable_7_1_btn03, pubMenuIdx.get(i).getDesc()));
                    break;
                case 4:
                    addTabInfo(new QueryPoint((t)?R.drawable.drawable_7_1_btn04_panel:R.drawable.drawable_7_1_btn04, pubMenuIdx.get(i).getDesc()));
                    break;
                case 5:
                    break;
            }
        }

        // Every addTabInfo call runs first, so the tab list is complete when the base onCreate
        // runs.
        super.onCreate(savedInstanceState);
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
    ///////////////////////////////////////////////////////////////////////////
    // farbear area

    public class FrabearArea extends TabInfo
    {
        /**
         * Tab for the area grid; each createFragment call records its infoKey and returns a new
         * FargloryAreaFragment.
         */
        public FrabearArea(int tapIcon, String tapString) { super(tapIcon, tapString); }

        @Override
        public TabBaseFragment createFragment()
        {
            infoKey = "FrabearArea";
            return new FargloryAreaFragment();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // shop surround

    public class ShopSurround extends TabInfo
    {
        /**
         * Tab whose page is a new ShopSurroundFragment on each createFragment call.
         */
        public ShopSurround(int tapIcon, String tapString) {
            super(tapIcon, tapString);
        }

        @Override
        public TabBaseFragment createFragment()
        {
            infoKey = "ShopSurround";
            return new ShopSurroundFragment();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////

    public class Survey extends TabInfo
    {
        /**
         * Tab whose page is the survey web view, FarglorySurveyFragment.
         */
        public Survey(int tapIcon, String tapString) {
            super(tapIcon, tapString);
        }

        @Override
        public TabBaseFragment createFragment() {
            infoKey = "Survey";
            return new FarglorySurveyFragment();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // gas clock

    public class GasClock extends TabInfo
    {
        /**
         * Tab whose page is a GasClockFragment built with true.
         */
        public GasClock(int tapIcon, String tapString) {
            super(tapIcon, tapString);
        }

        @Override
        public TabBaseFragment createFragment() {
            infoKey = "GasClock";
            return new GasClockFragment(true);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // reward point

    public class QueryPoint extends TabInfo
    {
        /**
         * Tab whose page is a new QueryPointFragment on each createFragment call.
         */
        public QueryPoint(int tapIcon, String tapString) {
            super(tapIcon, tapString);
        }

        @Override
        public TabBaseFragment createFragment() {
            infoKey = "QueryPoint";
            return new QueryPointFragment();
        }
    }
}
