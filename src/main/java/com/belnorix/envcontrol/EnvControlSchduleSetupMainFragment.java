/*
 * Screen for creating or amending a scenario schedule: a record with a scno, a scenario cno, a
 * begtime written "H:M" and a seven-character smtwtfs day mask whose index 0 is Sunday. Stored
 * schedules come in pairs keyed "scno:begtime:1" and "scno:begtime:0", and the day masks of a
 * pair's two entries are kept from sharing a day. The weekday, time and mode sub-screens edit the
 * schedule and receive the same bundle flags. publish() validates the schedule and tests it for
 * day overlap with other schedules at the same time. With no overlap it merges, adds or amends
 * straight away; with an overlap it opens a confirmation activity, and on RESULT_OK
 * onClickNotifyOK() merges the schedule in and strips its days from the clashing pair, sending
 * every change through MQTTScenarioScheduleSet.
 */
package com.belnorix.envcontrol;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belnorix.MainActivity;
import com.belnorix.R;
import com.belnorix.common.layout.NotifyWithButtonMaskActivity;
import com.belnorix.common.util.PerfSettingHelper;
import com.belnorix.common.util.TimeFormateHelper;
import com.belnorix.mqtt.MQTTScenarioScheduleList;
import com.belnorix.mqtt.MQTTScenarioScheduleSet;
import com.belnorix.temp.ConfigData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EnvControlSchduleSetupMainFragment extends EnvControlSchduleSetBaseFragment {
    private static String selectedKey;
    /**
     * Request code passed to startActivityForResult for the overlap prompt; onActivityResult acts
     * only on results carrying this code.
     */
    private static final int EDIT = 1;
    /**
     * Read from the arguments; when true the add button is relabelled, the original values are
     * kept for cancel, and publish() takes the amend path.
     */
    private boolean isAmend;
    /**
     * When false in amend mode, both the shown and the published day mask are the union of the
     * amended pair from getCombineSmtwtfs().
     */
    private boolean isConfrim;
    private boolean fromDetail;
    private boolean isTimeScenario=false;
    /**
     * Captured from the arguments in amend mode, written back into mScenarioSchedule on cancel,
     * and forwarded to each sub-screen so they survive the round trip.
     */
    private String originalSmtwtfs;
    private String originalBegtime;
    private String originalCno;

    /**
     * Set only at the start of publish(); amendScenarioSchedule, combineSchedule, addNewSchedule,
     * separateSchedule and onClickNotifyOK all read it, so publish() must have run first,
     * including before the confirmation result arrives.
     */
    private ConfigData.ScenarioSchedule publishSchedule;
    private static ConfigData.ScenarioSchedule mOldScenarioSchedule;

    /**
     * Name of the screen that opened this one; onBackPress() picks its return target from it, and
     * it is forwarded to every sub-screen.
     */
    private String entry;

    /**
     * Shared by all instances; index 0 plus ":1" and index 1 plus ":0" give the two map keys of
     * the pair being amended, so it needs at least two entries before getCombineSmtwtfs or
     * amendScenarioSchedule runs.
     */
    public static List<String> keyList = new ArrayList<String>();

    /**
     * Wraps an existing schedule, keeping its own scno, mask and time.
     */
    public static EnvControlSchduleSetupMainFragment create(ConfigData.ScenarioSchedule scenarioSchedule){
        EnvControlSchduleSetupMainFragment frag = new EnvControlSchduleSetupMainFragment();
        frag.setScenarioSchedule(scenarioSchedule);
        return frag;
    }

    /**
     * Starts a blank schedule that takes the next free scno from ConfigData and is enabled (enable
     * = 1).
     */
    public static EnvControlSchduleSetupMainFragment create(){
        EnvControlSchduleSetupMainFragment frag = new EnvControlSchduleSetupMainFragment();
        ConfigData.ScenarioSchedule scenarioSchedule = new ConfigData.ScenarioSchedule();
        int scno = ConfigData.instance().getNextScno();
        scenarioSchedule.scno = String.valueOf(scno);  //set new scno
        scenarioSchedule.enable = 1;
        frag.setScenarioSchedule(scenarioSchedule);
        return frag;
    }

    public static EnvControlSchduleSetupMainFragment create(
            ConfigData.ScenarioSchedule scenarioSchedule,
            WeekdayScenario weekdayScenario){
        EnvControlSchduleSetupMainFragment frag = new EnvControlSchduleSetupMainFragment();
        frag.setScenarioSchedule(scenarioSchedule);
        frag.setWeekdayScenario(weekdayScenario);
        return frag;
    }

    /**
     * Like the blank factory but presets the day mask; the weekday scenario is attached only when
     * it is non-null.
     */
    public static EnvControlSchduleSetupMainFragment create(String week,
            WeekdayScenario weekdayScenario){
        EnvControlSchduleSetupMainFragment frag = new EnvControlSchduleSetupMainFragment();
        ConfigData.ScenarioSchedule scenarioSchedule = new ConfigData.ScenarioSchedule();
        int scno = ConfigData.instance().getNextScno();
        scenarioSchedule.scno = String.valueOf(scno);  //set new scno
        scenarioSchedule.enable = 1;
        scenarioSchedule.smtwtfs = week;
        frag.setScenarioSchedule(scenarioSchedule);
        if(weekdayScenario != null){
            frag.setWeekdayScenario(weekdayScenario);
        }
        return frag;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View view = null;
        // The tablet flag in the stored settings picks the panel layout; both layouts must contain
        // the view ids used below.
        if (PerfSettingHelper.instance(getActivity()).loadTablet()){
            view = inflater.inflate(R.layout.fragment_3_3_2_schedule_item_setup_panel, container, false);
        }else{
            view = inflater.inflate(R.layout.fragment_3_3_2_schedule_item_setup, container, false);

        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When the ConfigData singleton is missing, it is re-initialised, the thread waits a
        // second, and the activity is replaced by a fresh MainActivity.
        if (ConfigData.instance()==null){
            Log.d("xyz", "start ConfigData null");
            ConfigData.init(getActivity());
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            getActivity().finish();
            getActivity().startActivity(new Intent(getActivity(), MainActivity.class));

        }
        // Any exception while reading the arguments or filling the texts is caught and dropped, so
        // the screen keeps whatever was set before the failure.
        try {
            Log.d("xyz", "setup111");
            if(getArguments() != null)
            {
                Bundle bundle = getArguments();
                isAmend = bundle.getBoolean("isAmend", false); //进入修改模式
                isConfrim = bundle.getBoolean("isConfrim", false); //是否修改原来时间点的情景
                isTimeScenario = bundle.getBoolean("isTimeScenario", false);
                fromDetail = bundle.getBoolean("fromDetail",false);
                if(isAmend){
                    // The add button keeps its id and still calls publish(); only its label
                    // changes.
                    Button button=(Button)getView().findViewById(R.id.button_add);
                    button.setText("修改");
                    originalBegtime=bundle.getString("begtime");
                    originalCno=bundle.getString("cno");
                    originalSmtwtfs=bundle.getString("smtwtfs");
                }
                entry = bundle.getString("entry");
                Log.d("xyz", "entry:" + entry);
                Log.d("xyz", "isAmed:"+String.valueOf(isAmend));
                Log.d("xyz","isConfrim:"+String.valueOf(isConfrim));
            }

            // Every registered id is routed to onClick() below.
            setOnClickListener(R.id.button_add);
            setOnClickListener(R.id.button_cancel);
            setOnClickListener(R.id.layout_weekday);
            setOnClickListener(R.id.layout_time);
            setOnClickListener(R.id.layout_mode);

            setWeekDayText();
            setTimeText();
            setScenarioText();
        }catch(Exception e){

        }
    }

    /**
     * ORs the two masks of the amended pair day by day, e.g. "1000001" with "0110000" gives
     * "1110001". Both keys must be in the map and both masks must be at least seven characters
     * long.
     */
    public String getCombineSmtwtfs(){
        Map<String,ConfigData.ScenarioSchedule> schedules = ConfigData.instance().getmScenarioSchedules();
        ConfigData.ScenarioSchedule oldSchedule = schedules.get(keyList.get(0)+":"+"1");
        ConfigData.ScenarioSchedule newSchedule = schedules.get(keyList.get(1)+":"+"0");
        String oldWeek = oldSchedule.smtwtfs;
        String newWeek = newSchedule.smtwtfs;
        StringBuffer combineWeek = new StringBuffer();
        for(int i = 0;i < 7;i++){
            if(oldWeek.substring(i,i+1).equals("1") || newWeek.substring(i,i+1).equals("1")){
                combineWeek.append("1");
            }
            else{
                combineWeek.append("0");
            }
        }
        return combineWeek.toString();
    }

    /**
     * Builds the day label Monday first and Sunday last, e.g. "0100011" gives "一五六"; "1111111"
     * gives "每日" and an empty mask gives an empty label.
     */
    private void setWeekDayText(){
        String weekString = "";
        String str;
        // In amend mode without isConfrim, the label shows the union of the pair instead of the
        // edited schedule's own mask.
        if(isAmend && !isConfrim){
            str = getCombineSmtwtfs();
        }else{
            str = getScenarioSchedule().smtwtfs;
        }

        if(!str.isEmpty()){
            if(str.equals("1111111")){
                weekString = "每日";
            }
            else{
                // Index 0 is Sunday, so it is checked last to put "日" at the end of the label.
                if(str.charAt(1)!='0'){
                    weekString=weekString+"一";
                }
                if(str.charAt(2)!='0'){
                    weekString=weekString+"二";
                }
                if(str.charAt(3)!='0'){
                    weekString=weekString+"三";
                }
                if(str.charAt(4)!='0'){
                    weekString=weekString+"四";
                }
                if(str.charAt(5)!='0'){
                    weekString=weekString+"五";
                }
                if(str.charAt(6)!='0'){
                    weekString=weekString+"六";
                }
                if(str.charAt(0)!='0'){
                    weekString=weekString+"日";
                }
            }
        }
        setText(R.id.textwiew_weekday, weekString);
    }

    /**
     * "7:05" splits to h = 7 and m = 5, which TimeFormateHelper turns into the shown text. Any
     * begtime without exactly one colon leaves the text unchanged.
     */
    private void setTimeText(){
        String str = getScenarioSchedule().begtime;
        String[] items = str.split(":");
        if(items.length != 2){
            return;
        }
        int h = Integer.valueOf(items[0]);
        int m = Integer.valueOf(items[1]);
        String hmStr = TimeFormateHelper.instance().getTimeText(h, m);
        setText(R.id.textview_time, hmStr);
    }

    /**
     * Shows the description of the scenario whose cno the schedule points to; an unknown cno
     * leaves the text unchanged.
     */
    private void setScenarioText(){
        ConfigData.ScenarioInfo scenarioInfo = ConfigData.instance().getScenarioInfo(getScenarioSchedule().cno);
        if(scenarioInfo == null){
            return;
        }
        setText(R.id.textview_mode, scenarioInfo.description);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(final View view) {
        int id = view.getId();
        if (id == R.id.button_add) {
            publish();
        } else if (id == R.id.button_cancel) {
            // Cancel in amend mode puts back the begtime, cno and smtwtfs taken from the
            // arguments, undoing in-place edits to mScenarioSchedule before leaving.
            if(isAmend){
                mScenarioSchedule.begtime = originalBegtime;
                mScenarioSchedule.cno = originalCno;
                mScenarioSchedule.smtwtfs = originalSmtwtfs;
            }
            onBackPress();
        } else if (id == R.id.layout_weekday) {
            openWeekSetup();
        } else if (id == R.id.layout_time) {
            openTimeSetup();
        } else if (id == R.id.layout_mode) {
            openModeSetup();
        }
    }

    /**
     * Returns s with the character at pos replaced by letter, assuming s is seven long;
     * ("0000000", 3, "1") gives "0001000". Positions 0 and 6 take their own branches but give the
     * same result as the general formula.
     */
    public String replaceString(String s,int pos,String letter){
        String newString = null;
        if(pos == 0 || pos == 6){
            if(pos == 0){
                newString = letter+s.substring(1,7);
            }else{
                newString = s.substring(0,6)+letter;
            }
        }
        else {
            newString = s.substring(0,pos) + letter + s.substring(pos+1,7);
        }
        return newString;
    }

    public void publish() {

        // publishSchedule is the very object getScenarioSchedule() returns, so setting the
        // combined mask below also changes the edited schedule.
        publishSchedule = getScenarioSchedule();
        if(isAmend && !isConfrim){
            publishSchedule.smtwtfs = getCombineSmtwtfs();
        }

        // A schedule without a scenario, a time or any day is dropped silently and the screen
        // stays open.
        if(TextUtils.isEmpty(publishSchedule.cno)|| TextUtils.isEmpty(publishSchedule.begtime)||
                TextUtils.isEmpty(publishSchedule.smtwtfs)||publishSchedule.smtwtfs.equals("0000000")){

            return;
        }

        Map<String,ConfigData.ScenarioSchedule> schedules = ConfigData.instance().getmScenarioSchedules();
        // In amend mode the pair's own entries are skipped, so only other schedules at the same
        // time count as an overlap.
        if(isAmend){
            List<String> scnoKeyList = getScnoKeyListBySchedule(publishSchedule);
            boolean isOVER = false;
            for(String key:schedules.keySet()){
                // Wrapping the time in colons matches only the key's time field: ":7:00:" does not
                // match the key "4:17:00:1".
                String time = ":"+publishSchedule.begtime+":";
                // Compares the key's scno part with the two entries of the amended pair, so that
                // pair is left out of its own overlap test.
                if(key.contains(time)&&!key.split(":")[0].equals(scnoKeyList.get(0))
                        &&!key.split(":")[0].equals(scnoKeyList.get(1))){
                    ConfigData.ScenarioSchedule tempScenarioSchedule =
                            schedules.get(key);
                    ConfigData.ScenarioSchedule scenarioSchedule1 = tempScenarioSchedule;
                    for(int i = 0;i<7;i++){
                        String pubWeek = publishSchedule.smtwtfs;
                        // Two masks overlap if they both have "1" on any one day, e.g. "0100000"
                        // and "0110000" share index 1. The break leaves only the day loop; isOVER
                        // stays true for the rest of the key scan.
                        if( pubWeek.substring(i, i+1).equals("1") && scenarioSchedule1.smtwtfs.substring(i, i+1).equals("1")){
                            isOVER = true;
                            break;
                        }
                    }
                }
            }
            // The outcome of the overlap prompt is handled in onActivityResult, which calls
            // onClickNotifyOK only on RESULT_OK.
            if(isOVER){
                Intent intent = new Intent(getActivity(), NotifyWithButtonMaskActivity.class);
                startActivityForResult(intent, EDIT);
            }else{
                amendScenarioSchedule();
            }
        }else{
            // A new schedule is tested against every key at the same time, since it has no pair of
            // its own to skip.
            boolean isOVER = false;
            for(String key:schedules.keySet()){
                String time = ":"+publishSchedule.begtime+":";
                if(key.contains(time)){
                    ConfigData.ScenarioSchedule tempScenarioSchedule =
                            schedules.get(key);
                    ConfigData.ScenarioSchedule scenarioSchedule1 = tempScenarioSchedule;
                    for(int i = 0;i<7;i++){
                        String pubWeek = publishSchedule.smtwtfs;
                        if( pubWeek.substring(i, i+1).equals("1") && scenarioSchedule1.smtwtfs.substring(i, i+1).equals("1")){
                            isOVER = true;
                            break;
                        }
                    }
                }
            }
            if(isOVER){
                Intent intent = new Intent(getActivity(), NotifyWithButtonMaskActivity.class);
                startActivityForResult(intent, EDIT);
            }else{
                // With no overlap, the first pair at this time with the same cno takes the new
                // days through combineSchedule; otherwise a new pair is added.
                List<String> scnoKeyList = new ArrayList<String>();
                for(String key:schedules.keySet()){
                    String time = ":"+publishSchedule.begtime+":";
                    if(key.contains(time)){
                        if(schedules.get(key).cno.equals(publishSchedule.cno)){
                            scnoKeyList = getScnoKeyListByKey(key);
                            break;
                        }
                    }
                }
                if(scnoKeyList.size() > 1){
                    combineSchedule(scnoKeyList);
                }else{
                    addNewSchedule();

                }
                // Both branches leave the screen right after sending; the amend branch leaves from
                // inside amendScenarioSchedule.
                onBackPress();
            }
        }
    }

    /**
     * Gives "1" only when scheduleConfig is "0" and oldConfig is "1", and "0" in every other case.
     */
    public String correctConfig(String scheduleConfig,String oldConfig){
        String newConfig = "0";
        if(scheduleConfig.equals("0") && oldConfig.equals("1")){
            newConfig = "1";
        }
        return newConfig;
    }

    /**
     * Logical OR of two "0"/"1" flags: "1" if either is "1".
     */
    public String compareAndGenerate(String scheduleConfig,String oldConfig){
        String newConfig = "0";
        if(scheduleConfig.equals("1") || oldConfig.equals("1")){
            newConfig = "1";
        }
        return newConfig;
    }

    @Override
    public boolean onBackPress() {
        if(entry.equals("EnvControlSchduleMainFragment")){
            setCurrentPageToBackFragment();
        }else if(entry.equals("EnvControlSchduleMainItemDetialFragment")){
            EnvControlSchduleMainItemDetialFragment detail = EnvControlSchduleMainItemDetialFragment.create(getWeekdayScenario());
            setCurrentPage(detail);
        }
        return true;
    }

    /**
     * The sub-screen edits the same schedule object; the amend flag, entry and originals go with
     * it so cancel can still restore them after coming back. openTimeSetup and openModeSetup below
     * build their bundles the same way.
     */
    public void openWeekSetup() {
        EnvControlSchduleSetBaseFragment newFragment = EnvControlSchduleSetWeekDaysFragment
                .create(getScenarioSchedule(), getWeekdayScenario());
        Bundle bundle = new Bundle();
        bundle.putBoolean("isAmend", isAmend);
        bundle.putString("entry",entry);
        if(isAmend){
            bundle.putString("begtime", originalBegtime);
            bundle.putString("cno",originalCno);
            bundle.putString("smtwtfs",originalSmtwtfs);
        }
        newFragment.setArguments(bundle);
        setCurrentPage(newFragment);
    }

    public void openTimeSetup() {
        EnvControlSchduleSetBaseFragment newFragment = EnvControlSchduleSetTimeFragment.create(
                getScenarioSchedule(), getWeekdayScenario());
        Bundle bundle = new Bundle();
        bundle.putBoolean("isAmend", isAmend);
        bundle.putString("entry",entry);
        if(isAmend){
            bundle.putString("begtime", originalBegtime);
            bundle.putString("cno",originalCno);
            bundle.putString("smtwtfs",originalSmtwtfs);
        }
        newFragment.setArguments(bundle);
        setCurrentPage(newFragment);
    }

    public void openModeSetup() {
        EnvControlSchduleSetBaseFragment newFragment = EnvControlSchduleSetSceneControlFragment.create(
                getScenarioSchedule(), getWeekdayScenario());
        Bundle bundle = new Bundle();
        bundle.putBoolean("isAmend", isAmend);
        bundle.putString("entry",entry);
        if(isAmend){
            bundle.putString("begtime", originalBegtime);
            bundle.putString("cno",originalCno);
            bundle.putString("smtwtfs",originalSmtwtfs);
        }
        newFragment.setArguments(bundle);
        setCurrentPage(newFragment);
    }

    /**
     * Splits the published days over the amended pair. The ":0" entry keeps only days it already
     * had that are still published; every other published day goes to the ":1" entry. Example:
     * published "0111110" and old ":0" mask "0100001" give ":0" = "0100000" and ":1" = "0011110".
     */
    public void amendScenarioSchedule(){
        Map<String,ConfigData.ScenarioSchedule> schedules = ConfigData.instance().getmScenarioSchedules();
        ConfigData.ScenarioSchedule scenarioSchedule1 = schedules.get(keyList.get(0)+":"+"1");
        ConfigData.ScenarioSchedule scenarioSchedule2 = schedules.get(keyList.get(1)+":"+"0");
        
        StringBuffer scenarioSchedule1Buffer = new StringBuffer();
        StringBuffer scenarioSchedule2Buffer = new StringBuffer();
        for(int i = 0;i < 7;i++){
            if(scenarioSchedule2.smtwtfs.substring(i,i+1).equals("1") && publishSchedule.smtwtfs.substring(i, i+1).equals("1")){
                scenarioSchedule2Buffer.append("1");
            }else{
                scenarioSchedule2Buffer.append("0");
            }
            // The ":1" day is read from the ":0" buffer just filled at index i, so the two new
            // masks never both hold the same day.
            if(scenarioSchedule2Buffer.substring(i,i+1).equals("0") && publishSchedule.smtwtfs.substring(i, i+1).equals("1")){
                scenarioSchedule1Buffer.append("1");
            }else{
                scenarioSchedule1Buffer.append("0");
            }   
        }
        
        String begtime = publishSchedule.begtime;
        String desc = publishSchedule.desc;
        String publishCno = publishSchedule.cno;
        scenarioSchedule1.smtwtfs = scenarioSchedule1Buffer.toString();
        scenarioSchedule2.smtwtfs = scenarioSchedule2Buffer.toString();
        
        // Gathers the scno of every schedule whose begtime and enable match the published
        // schedule, counting the amended pair itself if it already has that time.
        List<String> scnoList = new ArrayList<String>();
        for(String key:schedules.keySet()){
            ConfigData.ScenarioSchedule tempSchedule = schedules.get(key);
            if(publishSchedule.begtime.equals(tempSchedule.begtime) && publishSchedule.enable == tempSchedule.enable){
                scnoList.add(schedules.get(key).scno);
            }

        }
        // When another scno shares the time, days free in both amended masks take the masks of the
        // first such pair, whose entries are then removed. Example: amended "0011110"/"0100000"
        // with other "1000001"/"0000000" become "1011111"/"0100000".
        if(scnoList.size()>1){
            for(int i=0;i<scnoList.size();i++){
                if(!scnoList.get(i).equals(scenarioSchedule1.scno)){
                    List<String> scnoKeyList = getScnoKeyListByNumber(scnoList.get(i));
                    // These keys use scenarioSchedule1.begtime, which still holds the earlier time
                    // because the new one is assigned only further down.
                    ConfigData.ScenarioSchedule oldSchedule1 = schedules.get(scnoKeyList.get(0)+":"+scenarioSchedule1.begtime+":"+"1");
                    ConfigData.ScenarioSchedule oldSchedule2 = schedules.get(scnoKeyList.get(1)+":"+scenarioSchedule1.begtime+":"+"0");

                    scenarioSchedule1Buffer = new StringBuffer();
                    scenarioSchedule2Buffer = new StringBuffer();
                    //修改情景未占用的日期沿用已存在情景的排表
                    for(int j=0;j<7;j++){
                        if(scenarioSchedule1.smtwtfs.substring(j,j+1).equals("0") && scenarioSchedule2.smtwtfs.substring(j, j+1).equals("0")){
                            scenarioSchedule1Buffer.append(oldSchedule1.smtwtfs.substring(j,j+1));
                            scenarioSchedule2Buffer.append(oldSchedule2.smtwtfs.substring(j,j+1));
                        }else{
                            scenarioSchedule1Buffer.append(scenarioSchedule1.smtwtfs.substring(j,j+1));
                            scenarioSchedule2Buffer.append(scenarioSchedule2.smtwtfs.substring(j,j+1));
                        }
                    }
                    MQTTScenarioScheduleSet.publishRemove(oldSchedule1, oldSchedule1.smtwtfs);
                    MQTTScenarioScheduleSet.publishRemove(oldSchedule2, oldSchedule2.smtwtfs);
                    break;
                }else{
                    continue;
                }
            }
        }

        // When no other pair was merged, the buffers still hold the masks from the first loop;
        // both entries get the new time, description and scenario before sending, and the list is
        // then refreshed.
        scenarioSchedule1.begtime = begtime;
        scenarioSchedule1.desc = desc;
        scenarioSchedule1.cno = publishCno;
        scenarioSchedule1.smtwtfs = scenarioSchedule1Buffer.toString();
        MQTTScenarioScheduleSet.publish(scenarioSchedule1);
        scenarioSchedule2.begtime = begtime;
        scenarioSchedule2.desc = desc;
        scenarioSchedule2.cno = publishCno;
        scenarioSchedule2.smtwtfs = scenarioSchedule2Buffer.toString();
        MQTTScenarioScheduleSet.publish(scenarioSchedule2);
        MQTTScenarioScheduleList.publish();
        onBackPress();
    }

    /**
     * Clears the published days from another scenario's pair at the same time. Example: "0110000"
     * and "0000001" minus published "0100001" give "0010000" and "0000000"; if any day is left
     * both entries are sent, otherwise both are removed using the masks captured on entry.
     */
    public void separateSchedule(ConfigData.ScenarioSchedule oldSchedule,ConfigData.ScenarioSchedule oldScheduleOnce){
        String oldWeek = oldSchedule.smtwtfs;
        String oldWeekOnce = oldScheduleOnce.smtwtfs;

        for(int i = 0;i < 7;i++){
            if(publishSchedule.smtwtfs.substring(i,i+1).equals("1")){
                oldSchedule.smtwtfs = oldSchedule.smtwtfs.substring(0, i)+"0"+oldSchedule.smtwtfs.substring(i+1,oldSchedule.smtwtfs.length());
                oldScheduleOnce.smtwtfs = oldScheduleOnce.smtwtfs.substring(0, i)+"0"+oldScheduleOnce.smtwtfs.substring(i+1,oldScheduleOnce.smtwtfs.length());
            }
        }
        
        for(int i = 0;i < oldSchedule.smtwtfs.length();i++){
            if(oldSchedule.smtwtfs.substring(i,i+1).equals("1") || oldScheduleOnce.smtwtfs.substring(i,i+1).equals("1")){
                MQTTScenarioScheduleSet.publish(oldSchedule);
                MQTTScenarioScheduleSet.publish(oldScheduleOnce);
                return;
            }
        }
        MQTTScenarioScheduleSet.publishRemove(oldSchedule, oldWeek);
        MQTTScenarioScheduleSet.publishRemove(oldScheduleOnce, oldWeekOnce);
    }

    /**
     * Adds the published days into the ":1" entry of an existing pair with the same cno, and the
     * ":0" entry keeps only its days that are not now in ":1". Example: ":1" "0100000", published
     * "0010000", ":0" "0011000" give "0110000" and "0001000".
     */
    public void combineSchedule(List<String> scenarioList){
        String key1 = scenarioList.get(0)+":"+publishSchedule.begtime+":"+"1";
        String key2 = scenarioList.get(1)+":"+publishSchedule.begtime+":"+"0";
        Map<String,ConfigData.ScenarioSchedule> schedules = ConfigData.instance().getmScenarioSchedules();
        ConfigData.ScenarioSchedule oldSchedule1 = schedules.get(key1);
        ConfigData.ScenarioSchedule oldSchedule2 = schedules.get(key2);
        
        StringBuffer newSchedule1Buffer = new StringBuffer();
        StringBuffer newSchedule2Buffer = new StringBuffer();
        
        for(int i = 0;i < 7;i++){
            if(oldSchedule1.smtwtfs.substring(i,i+1).equals("1") || publishSchedule.smtwtfs.substring(i, i+1).equals("1")){
                newSchedule1Buffer.append("1");
            }else{
                newSchedule1Buffer.append("0");
            }
            if(newSchedule1Buffer.substring(i,i+1).equals("0") && oldSchedule2.smtwtfs.substring(i, i+1).equals("1")){
                newSchedule2Buffer.append("1");
            }else{
                newSchedule2Buffer.append("0");
            }
        }
        oldSchedule1.smtwtfs = newSchedule1Buffer.toString();
        oldSchedule1.cno = publishSchedule.cno;
        oldSchedule1.desc = publishSchedule.desc;
        oldSchedule2.smtwtfs = newSchedule2Buffer.toString();
        oldSchedule2.cno = publishSchedule.cno;
        oldSchedule2.desc = publishSchedule.desc;
        //广播
        MQTTScenarioScheduleSet.publish(oldSchedule1);
        MQTTScenarioScheduleSet.publish(oldSchedule2);
    }

    /**
     * Sends the schedule with its scno replaced by "0", overriding the value from create(),
     * together with a companion entry of the same scenario, time and description whose mask is
     * "0000000".
     */
    public void addNewSchedule(){
        ConfigData.ScenarioSchedule newSchedule2 = new ConfigData.ScenarioSchedule();
        publishSchedule.scno = String.valueOf(0);
        newSchedule2.cno = publishSchedule.cno;
        newSchedule2.begtime = publishSchedule.begtime;
        newSchedule2.desc = publishSchedule.desc;
        newSchedule2.scno = String.valueOf(0);
        newSchedule2.smtwtfs = "0000000";
        //广播
        MQTTScenarioScheduleSet.publish(publishSchedule);
        MQTTScenarioScheduleSet.publish(newSchedule2);
    }

    /**
     * Runs after the user confirms the overlap prompt. For a new schedule it first merges into or
     * adds the matching pair, then strips its days from the first pair at that time with a
     * different cno; only that one pair is changed.
     */
    public void onClickNotifyOK() {
        if(isAmend){
            amendScenarioSchedule();
        }else{
            List<String> scnoKeyList =new ArrayList<String>();
            List<String> sameScenarioList = new ArrayList<String>();
            Map<String,ConfigData.ScenarioSchedule> schedules = ConfigData.instance().getmScenarioSchedules();
            for(String key:schedules.keySet()){
                String time = ":"+publishSchedule.begtime+":";
                if(key.contains(time) && scnoKeyList.size() == 0){
                    if(schedules.get(key).cno.equals(publishSchedule.cno)){
                        scnoKeyList = getScnoKeyListByKey(key);
                        break;
                    }
                }
            }
            if(!scnoKeyList.isEmpty()){
                combineSchedule(scnoKeyList);
            }else{
                addNewSchedule();
            }
            for(String key:schedules.keySet()){
                String time = ":"+publishSchedule.begtime+":";
                if(key.contains(time)){
                    if(!schedules.get(key).cno.equals(publishSchedule.cno)) {
                        sameScenarioList = getScnoKeyListByKey(key);
                        break;
                    }
                }
            }
            if(!sameScenarioList.isEmpty()){
                String oldKey = sameScenarioList.get(0)+":"+publishSchedule.begtime+":"+"1";
                String oldKeyOnce = sameScenarioList.get(1)+":"+publishSchedule.begtime+":"+"0";
                ConfigData.ScenarioSchedule oldSchedule = schedules.get(oldKey);
                ConfigData.ScenarioSchedule oldScheduleOnce = schedules.get(oldKeyOnce);
                separateSchedule(oldSchedule, oldScheduleOnce);
            }
            onBackPress();
        }
    }
    
    /**
     * Any other request code, or a result other than RESULT_OK, leaves the data unchanged and the
     * screen open.
     */
    @Override
    public void onActivityResult(int reqestCode, int resultCode,Intent data){
        super.onActivityResult(reqestCode, resultCode, data);
        if(reqestCode == EDIT){
            if(Activity.RESULT_OK == resultCode){
                onClickNotifyOK();
            }
        }
    }
    
    /**
     * Stores the value in a static field, so every instance of this screen sees the same old
     * schedule.
     */
    public void setOldScenarioSchedule( ConfigData.ScenarioSchedule oldScheduel){
        EnvControlSchduleSetupMainFragment.mOldScenarioSchedule=oldScheduel;
    }
    public  ConfigData.ScenarioSchedule getOldScenarioSchedule( ){
        return  mOldScenarioSchedule;
    }

}
