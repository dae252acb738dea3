/*
 * Registers the section's three tabs, each with a tablet or phone icon and a localized title,
 * before the base activity sets itself up. Each TabInfo subclass builds its fragment only when
 * createFragment is called and assigns infoKey at that moment.
 */
package com.belnorix.envcontrol;

import android.os.Bundle;

import com.belnorix.R;
import com.belnorix.common.layout.TabBaseActivity;
import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.common.layout.TabInfo;
import com.belnorix.common.util.PerfSettingHelper;

/**
 * Tab host for the environment-control section: scenarios (0), single device control (1) and
 * scenario schedules (2).
 */
public class EnvControlMainActivity extends TabBaseActivity {

    /**
     * Static nested, so instances hold no reference to the activity.
     */
    public static class EnvControl extends TabInfo {
        public EnvControl(int iconDrawableId, String title) {
            super(iconDrawableId, title);
        }

        @Override
        public TabBaseFragment createFragment() {
            // infoKey is assigned only here, when the fragment is built, not in the constructor.
            infoKey = "EnvControl";
            return new EnvControlMainFragment();
        }
    }

    public static class SignalControl extends TabInfo {
        public SignalControl(int iconDrawableId, String title) {
            super(iconDrawableId, title);
        }

        @Override
        public TabBaseFragment createFragment() {
            infoKey = "SignalControl";
            return new EnvControlSignalControlFragment();
        }
    }

    public static class EnvSchedule extends TabInfo {
        public EnvSchedule(int iconDrawableId, String title) {
            super(iconDrawableId, title);
        }

        @Override
        public TabBaseFragment createFragment() {
            infoKey = "EnvSchedule";
            return new EnvControlSchduleMainFragment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The tablet flag is read once, so all three tab icons come from the same set; the
        // application object serves as the context.
        boolean t = PerfSettingHelper.instance(getApplication()).loadTablet();
        addTabInfo(new EnvControl(t ? R.drawable.drawable_3_1_btn01_panel : R.drawable.drawable_3_1_btn01,
                getString(R.string.envcontrol_tab_environment_control)));
        addTabInfo(new SignalControl(t ? R.drawable.drawable_3_1_btn02_panel : R.drawable.drawable_3_1_btn02,
                getString(R.string.envcontrol_tab_single_control)));
        addTabInfo(new EnvSchedule(t ? R.drawable.drawable_3_1_btn03_panel : R.drawable.drawable_3_1_btn03,
                getString(R.string.envcontrol_tab_environment_schedule)));
        // super.onCreate runs after all three tabs are added; moving it earlier would let the base
        // class set up before any tab exists.
        super.onCreate(savedInstanceState);
    }
}
