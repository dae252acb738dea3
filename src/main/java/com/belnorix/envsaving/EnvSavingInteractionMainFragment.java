/*
 * Builds the link-interaction header tabs from ConfigData, one tab per link number from 1 up to
 * the number of entries, in ascending order. For each number it scans the entries under keys 1
 * through size, takes the first whose lno matches, and picks the tab type from cid / 100. Each
 * inner TabInfo class's createFragment returns the matching fragment built with the lno it
 * receives.
 */
package com.belnorix.envsaving;

import android.os.Bundle;
import android.util.Log;

import com.belnorix.common.layout.HeaderTabTabBaseFragment;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.layout.TabInfo;
import com.belnorix.temp.ConfigData;

//連動設定
public class EnvSavingInteractionMainFragment extends
        HeaderTabTabBaseFragment {
    private static final String TAG = "EnvSavingInteractionMainFragment";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.d(TAG, "onActivityCreated");
        try {
            // With no entry collection, no tabs are added.
            if (ConfigData.instance().getLinkInteraction() != null) {
                // The outer loop sets the tab order: with entries holding lno 2 and 1, the tab for
                // 1 comes first. An entry whose lno is 0 or above the entry count never matches.
                for (int i = 1; i < ConfigData.instance().getLinkInteraction().size()+1; i++) {
                    Log.d(TAG, "num: " + String.valueOf(i));
                    Log.d(TAG, "size: " + String.valueOf(ConfigData.instance().getLinkInteraction().size()));
                    for (int j = 1; j < ConfigData.instance().getLinkInteraction().size()+1; j++) {
                        // Entries are fetched under keys 1 through size, the same range the outer
                        // loop uses.
                        ConfigData.LinkInteraction interctiondt = ConfigData.instance().getLinkInteraction().get(j);
                        if (i == interctiondt.lno) {
                            Log.d(TAG, "lno: " + String.valueOf(interctiondt.lno));
                            // Integer division drops the last two digits: cid 40201 gives 402, so
                            // a humidity tab is added. Any other prefix adds no tab.
                            if (interctiondt.cid / 100 == 401) {//溫度控制表頭
                                addTemperature(interctiondt.desc, interctiondt.lno);
                            }else if (interctiondt.cid / 100 == 402) {//濕度控制表頭
                                addHumidity(interctiondt.desc, interctiondt.lno);
                            }else if (interctiondt.cid / 100 == 403) {//二氧化碳控制表頭
                                addHeat(interctiondt.desc, interctiondt.lno);
                            }
                            // Stops at the first match, so a duplicated lno adds only one tab.
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception ends the scan, and tabs added before it stay.
            Log.e(TAG, e.getMessage());
        }
    }

    private void addHumidity(String name, int lno) {
        addTabInfo(new HumidityInfo(name, lno));
    }

    private void addHeat(String name, int lno) {
        // Adds the CO2 tab, used for cid prefix 403.
        addTabInfo(new CO2Info(name, lno));
    }

    private void addTemperature(String name, int lno) {
        addTabInfo(new TemperatureInfo(name, lno));
    }

    //增加溫度控制表頭
    public class TemperatureInfo extends TabInfo {
        public TemperatureInfo(String name, int lno) {
            super(name, lno);
        }

        @Override
        public TabBaseFragment createFragment(int lno) {

            // The fragment keeps this lno and saves it under "lno" for recreation.
            return new EnvSavingInteractionTemperatureFragment(lno);
        }
    }

    //增加溼度控制表頭
    public class HumidityInfo extends TabInfo {
        public HumidityInfo(String name, int lno) {
            super(name, lno);
        }

        @Override
        public TabBaseFragment createFragment(int lno) {
            return new EnvSavingInteractionHumidityFragment(lno);
        }
    }

    //增加二氧化碳控制表頭
    public class CO2Info extends TabInfo {
        public CO2Info(String name, int lno) {
            super(name, lno);
        }

        @Override
        public TabBaseFragment createFragment(int lno) {
            return new EnvSavingInteractionCO2Fragment(lno);
        }
    }
}
