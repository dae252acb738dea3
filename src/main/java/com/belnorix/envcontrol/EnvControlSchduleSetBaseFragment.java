/*
 * Base for the schedule setup screens. It holds the ScenarioSchedule being edited and the
 * WeekdayScenario it came from, so screens can pass both along. create sets only the schedule; the
 * weekday stays null until setWeekdayScenario is called.
 */
package com.belnorix.envcontrol;

import com.belnorix.common.layout.TabBaseFragment;
import com.belnorix.temp.ConfigData.ScenarioSchedule;

public class EnvControlSchduleSetBaseFragment extends TabBaseFragment {
    protected ScenarioSchedule mScenarioSchedule;
    protected WeekdayScenario mWeekdayScenario;

    public static EnvControlSchduleSetBaseFragment create(ScenarioSchedule schedule) {

        EnvControlSchduleSetBaseFragment schSetupFragment = new EnvControlSchduleSetBaseFragment();
        schSetupFragment.setScenarioSchedule(schedule);
        return schSetupFragment;
    }

    public void setScenarioSchedule(ScenarioSchedule info) {
        mScenarioSchedule = info;
    }

    public ScenarioSchedule getScenarioSchedule() {
        return mScenarioSchedule;
    }

    public WeekdayScenario getWeekdayScenario() {
        return mWeekdayScenario;
    }

    public void setWeekdayScenario(WeekdayScenario scenario) {
        mWeekdayScenario = scenario;
    }

}
