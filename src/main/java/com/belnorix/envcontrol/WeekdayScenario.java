/*
 * Holds one weekday's bit mask with the schedules shown for it, and can strip that day from them.
 */
package com.belnorix.envcontrol;

import com.belnorix.common.util.Utils;
import com.belnorix.temp.ConfigData;

import java.util.ArrayList;
import java.util.List;

public class WeekdayScenario {
	public List<ConfigData.ScenarioSchedule> schedules = new ArrayList<ConfigData.ScenarioSchedule>();
	public int dayType = -1;
	
	public WeekdayScenario(int dayType){
		this.dayType = dayType;
	}
	
	public void remove(){
		for (ConfigData.ScenarioSchedule scenarioSchedule : schedules) {
			int flag = Integer.parseInt(scenarioSchedule.smtwtfs,2);
			// For a single-bit dayType, 127 minus it clears that bit: mask 127 with dayType 4
			// gives 123.
			int newSmtwtfs = 127 - dayType;
			flag = flag & newSmtwtfs;
			scenarioSchedule.smtwtfs = Utils.toBinaryString(flag);
		}
	}
}
