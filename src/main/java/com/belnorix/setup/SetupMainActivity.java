/*
 * Builds the setup screen's tab list from ConfigData's SystemInfo submenu, then hands over to the
 * tab base activity. Outside and inside modes read different menu indices and accept items by
 * different client-id digits. Each accepted item id is mapped to a code, and only customer service
 * and function settings produce tabs. Each tab is a TabInfo subclass whose createFragment sets
 * infoKey and creates the matching fragment, and the function-settings tab picks IxdavoTalk or
 * Facetone from ConfigData.
 */
package com.belnorix.setup;

import android.os.Bundle;

import com.ixdavo.v700.IxdavoTalkSettingFragment;
import com.belnorix.R;
import com.belnorix.common.layout.TabBaseActivity;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.layout.TabInfo;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.temp.ConfigData;

import java.util.ArrayList;

public class SetupMainActivity extends TabBaseActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The tablet flag selects the _panel drawable for every tab icon.
        boolean isTablet = PerfSettingHelper.instance(getApplication()).loadTablet();

        if(ConfigData.isOutSide())
        {
            // i first holds the SystemInfo menu index. It is reused below for the tab code, which
            // is safe because getIdArray has already read it.
            int i = ConfigData.instance().getOutsideMenu("SystemInfo");
            ArrayList<ConfigData.subMenuItem> subMenuArray = ConfigData.instance().getIdArray(i);
            for(int z = 0 ; z < subMenuArray.size(); z++)
            {
                // contains is a substring test, so a client id such as "23" passes here and also
                // in the inside branch.
                if(subMenuArray.get(z).getCliendID().contains("3"))
                {
                    String id = subMenuArray.get(z).getId();
                    // Example: "FuncSetting" maps to 1 and adds the function-settings tab. "VAS",
                    // "ServiceSetting", "Theme" and "SecurityCard" map to 2 through 5 and unknown
                    // ids map to -1, and for all of these the second switch adds nothing.
                    switch (id)
                    {
                        case "VAS": i = 2; break;
                        case "FuncSetting": i = 1; break;
                        case "ServiceSetting": i = 3; break;
                        case "Theme": i = 4; break;
                        case "SecurityCard": i = 5; break;
                        case "CustomerService": i = 0; break;
                        default: i = -1; break;
                    }
                    switch (i)
                    {
                        case 0: addTabInfo(new CustomerService(isTablet ? R.drawable.drawable_6_1_btn04_panel : R.drawable.drawable_6_1_btn04, subMenuArray.get(z).getDesc())); break;
                        // The function-settings entry becomes the IxdavoTalk tab or the Facetone
                        // tab, depending on useIxdavoTalk.
                        case 1:
                            if(ConfigData.instance().useIxdavoTalk())
                                addTabInfo(new IxdavoTalk(isTablet ? R.drawable.drawable_6_1_btn06_panel : R.drawable.drawable_6_1_btn06, subMenuArray.get(z).getDesc()));
                            else
                                addTabInfo(new Facetone(isTablet ? R.drawable.drawable_6_1_btn06_panel : R.drawable.drawable_6_1_btn06, subMenuArray.get(z).getDesc()));
                            break;
                    }
                }
            }
        }
        else
        {
            // Inside mode mirrors the outside branch but uses getInsideMenu and requires the digit
            // 2 in the client id.
            int i = ConfigData.instance().getInsideMenu("SystemInfo");
            ArrayList<ConfigData.subMenuItem> subMenuArray = ConfigData.instance().getIdArray(i);
            for(int z = 0 ; z < subMenuArray.size(); z++)
            {
                if(subMenuArray.get(z).getCliendID().contains("2"))
                {
                    String id = subMenuArray.get(z).getId();
                    switch (id)
                    {
                        case "VAS": i = 2; break;
                        case "FuncSetting": i = 1; break;
                        case "ServiceSetting": i = 3; break;
                        case "Theme": i = 4; break;
                        case "SecurityCard": i = 5; break;
                        case "CustomerService": i = 0; break;
                        default: i = -1; break;
                    }
                    switch (i)
                    {
                        case 0: addTabInfo(new CustomerService(isTablet ? R.drawable.drawable_6_1_btn04_panel : R.drawable.drawable_6_1_btn04, subMenuArray.get(z).getDesc())); break;
                        case 1:
                            if(ConfigData.instance().useIxdavoTalk())
                                addTabInfo(new IxdavoTalk(isTablet ? R.drawable.drawable_6_1_btn06_panel : R.drawable.drawable_6_1_btn06, subMenuArray.get(z).getDesc()));
                            else
                                addTabInfo(new Facetone(isTablet ? R.drawable.drawable_6_1_btn06_panel : R.drawable.drawable_6_1_btn06, subMenuArray.get(z).getDesc()));
                            break;
                    }
                }
            }
        }
        // super.onCreate is called only after every tab has been added.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    };
    @Override
    public void onStop()
    {
        super.onStop();
    };
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Each createFragment call sets infoKey and returns a new fragment instance rather than
     * reusing one.
     */
    public class CustomerService extends TabInfo
    {
        public CustomerService(int drawableResId, String altText)
        {
            super(drawableResId, altText);
        }

        @Override
        public TabBaseFragment createFragment()
        {
            infoKey = "CustomerService";
            return new SetupCustomServiceFragment();
        }
    }
    /**
     * Backs the function-settings tab when useIxdavoTalk is true, using the fragment from the
     * com.ixdavo.v700 package.
     */
    public class IxdavoTalk extends TabInfo
    {
        public IxdavoTalk(int drawableResId, String altText)
        {
            super(drawableResId, altText);
        }
        @Override
        public TabBaseFragment createFragment() {
            infoKey = "IxdavoTalk";
            return new IxdavoTalkSettingFragment();
        }
    }
    /**
     * Backs the function-settings tab when useIxdavoTalk is false. That fragment starts the
     * service on SIP save only in this same case.
     */
    public class Facetone extends TabInfo
    {
        public Facetone(int drawableResId, String altText)
        {
            super(drawableResId, altText);
        }

        @Override
        public TabBaseFragment createFragment()
        {
            infoKey = "Facetone";
            return new SetupFacetoneFragment();
        }
    }
}
