/*
 * Maps a scene name to a drawable resource id by substring keyword. getIcon returns the plain icon
 * and getIconPanel returns the panel variant. Both methods keep the same keyword order and
 * numbering, so entry n in one matches entry n in the other.
 */
package com.belnorix.temp;

import com.belnorix.R;

public class ScenarioIconInfo {
	public final static String KEY_AWAYSCENARIOID = "AwayScenarioID";
	/**
	 * Every if runs, so when a name holds several keywords the last match in this list wins. For
	 * example, a name containing both the first and second keyword gets scene_02. A name with no
	 * keyword keeps the scene_01 default, and a null name throws NullPointerException.
	 */
	public static int getIcon(String name){
		int id = R.drawable.drawable_ic_scene_01;
		if(name.contains("回家"))
			id = R.drawable.drawable_ic_scene_01;
		if(name.contains("外出"))
			id = R.drawable.drawable_ic_scene_02;
		if(name.contains("起床"))
			id = R.drawable.drawable_ic_scene_03;
		if(name.contains("睡眠"))
			id = R.drawable.drawable_ic_scene_04;
		if(name.contains("用餐"))
			id = R.drawable.drawable_ic_scene_05;
		
		if(name.contains("劇院"))
			id = R.drawable.drawable_ic_scene_06;
		
		if(name.contains("閱讀"))
			id = R.drawable.drawable_ic_scene_07;
		
		if(name.contains("居家"))
			id = R.drawable.drawable_ic_scene_08;
		if(name.contains("明亮"))
			id = R.drawable.drawable_ic_scene_09;
		if(name.contains("浪漫"))
			id = R.drawable.drawable_ic_scene_10;
		if(name.contains("迎賓"))
			id = R.drawable.drawable_ic_scene_11;
		
		// contains is a substring test, so a name such as 自訂10 also matches 自訂1 and gets scene_12.
		if(name.contains("自訂1"))
			id = R.drawable.drawable_ic_scene_12;
		if(name.contains("自訂2"))
			id = R.drawable.drawable_ic_scene_13;
		if(name.contains("自訂3"))
			id = R.drawable.drawable_ic_scene_14;
		if(name.contains("自訂4"))
			id = R.drawable.drawable_ic_scene_15;
		if(name.contains("自訂5"))
			id =  R.drawable.drawable_ic_scene_16;
		
		return id;
		
	}
	/**
	 * Uses the same keyword order and last-match-wins rule as getIcon, returning the _panel
	 * drawable for the same scene number.
	 */
	public static int getIconPanel(String name){
		int id = R.drawable.drawable_ic_scene_01_panel;
		if(name.contains("回家"))
			id = R.drawable.drawable_ic_scene_01_panel;
		if(name.contains("外出"))
			id = R.drawable.drawable_ic_scene_02_panel;
		if(name.contains("起床"))
			id = R.drawable.drawable_ic_scene_03_panel;
		if(name.contains("睡眠"))
			id = R.drawable.drawable_ic_scene_04_panel;
		if(name.contains("用餐"))
			id = R.drawable.drawable_ic_scene_05_panel;
		
		if(name.contains("劇院"))
			id = R.drawable.drawable_ic_scene_06_panel;
		
		if(name.contains("閱讀"))
			id = R.drawable.drawable_ic_scene_07_panel;
		
		if(name.contains("居家"))
			id = R.drawable.drawable_ic_scene_08_panel;
		if(name.contains("明亮"))
			id = R.drawable.drawable_ic_scene_09_panel;
		if(name.contains("浪漫"))
			id = R.drawable.drawable_ic_scene_10_panel;
		if(name.contains("迎賓"))
			id = R.drawable.drawable_ic_scene_11_panel;
		
		if(name.contains("自訂1"))
			id = R.drawable.drawable_ic_scene_12_panel;
		if(name.contains("自訂2"))
			id = R.drawable.drawable_ic_scene_13_panel;
		if(name.contains("自訂3"))
			id = R.drawable.drawable_ic_scene_14_panel;
		if(name.contains("自訂4"))
			id = R.drawable.drawable_ic_scene_15_panel;
		if(name.contains("自訂5"))
			id =  R.drawable.drawable_ic_scene_16_panel;
		
		return id;
		
	}
	
	
}
