/*
 * Places an outgoing intercom call in two phases driven by a 200 ms Timer: it posts
 * /talk/sip/query for the target id and waits for talk.queryResult.sip.url, then posts
 * /talk/sip/call and watches talk.sipResult. parseSipNumber or setId must set the target before
 * callUser; callCenter instead walks the ids 10001 to 10005 in turn. Mode, target id, talk phase
 * and timer are static, so all instances share one call attempt, and outcomes reach the caller
 * only as Handler messages: 0 on failure, 3 with the center number being tried, 4 on a 486 reply
 * in building mode.
 */
package com.ixdavo.v700;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belnorix.R;

import java.util.Timer;
import java.util.TimerTask;

public class IxdavoCallManager {
    
	private Context mContext;
	private Handler mHandler;
	private SharedPreferences pref;
	// 0: building call, 1: center call
	private static int m_mode;
	/**
	 * Public and static, so tStart from any instance cancels a timer started by another instance.
	 */
	public static Timer	mTimer              = null;
	
	/**
	 * Static like m_mode, so all instances share the timer, the target id and the talk state.
	 */
	private static String  mId           = null;
	private static int 		mIsTalking   = 0;
	
	public IxdavoCallManager(Context context, Handler handler, SharedPreferences sp){
		mContext     = context;
    	mHandler     = handler;
    	pref         = sp;
	}
	
	/**
	 * Returns the parts from checkInput and sets mId as a side effect: one part is used as is,
	 * three are packed with %d%02d%04d, so "12-3-45" gives "12030045". Non-numeric parts make
	 * Integer.parseInt throw here; other part counts return without touching mId.
	 */
	public String[] parseSipNumber(String uri) {
        String []out = null;
        if(uri != null && uri.length()>0) {
            out = checkInput(uri);
        } else {
            return null;
        }
        
        if(out == null || out.length == 0) {
            return null;
        }
        if(out.length == 1) {
            setId(out[0]);
        } else if(out.length == 3) {
            setId(String.format("%d%02d%04d", Integer.parseInt(out[0]), 
                                              Integer.parseInt(out[1]), 
                                              Integer.parseInt(out[2])));

        }
        return out;
    }
	
	/*
	 * 格式检查取出楼栋、单元、GE终端的编号
	 */
	private String[] checkInput(String temp){
		String s[];

		String[] out = null;
		
		if(temp == null || temp.length() == 0) {
			return out;
		}
		
		// A string with exactly one dash and no "-0-" gets that dash replaced, so "12-34" becomes "12-0-34".
		if(temp.contains("-") && (!temp.contains("-0-")) && temp.indexOf('-') == temp.lastIndexOf('-')) {
			temp = temp.replace("-", "-0-");
		}

		s = temp.split("-");//根据"-"取出三个字符串：A， B，C

		// Two parts come only from input such as "12-", which becomes "12-0-" and loses its
		// trailing empty piece in split; it is rejected.
		if(s.length == 2) {
			return out;
		} else if(s.length == 3) {
			// Caps part lengths at 4, 2 and 4 characters; a bare id with no dash comes back as one
			// unchecked part.
			if(s[0].length() > 4 || s[1].length() > 2 || s[2].length() > 4)
				return out;
		}

		return s;
	}
	
	/**
	 * Clears the previous query result first so the timer cannot act on a stale url, then queries
	 * mId in building mode; any exception is only logged, and one thrown before tStart leaves no
	 * timer running.
	 */
	public void callUser() {
        try{
            talk.queryResult.sip.url = null;
            talk.queryResult.d600.name = null;
            talk.queryResult.d600.ip = null;
            
		    dxml xml = new dxml();
		    xml.setText("/params/id", mId);
            talk.request("/talk/sip/query", xml.toString());	
            m_mode = 0;
            
            tStart();
        } catch(Exception e) {
            Log.e(getClass().getSimpleName(), "[callUser] " + e.getMessage(),e);
        }
	}
	
    /**
     * Tells the handler center 1 is being tried, then queries the first center id with proxy 0;
     * nothing here is caught, so a failing request reaches the caller.
     */
    public void callCenter(){

        if(mHandler != null){
            Message dubMsg = new Message();
            dubMsg.what          = 3;
            dubMsg.obj           = 1;
           
            mHandler.sendMessage(dubMsg);
        }
        
        talk.queryResult.sip.url = null;
        talk.queryResult.d600.name = null;
        talk.queryResult.d600.ip = null;
        
        mId =  "10001";
        
        dxml xml = new dxml();
        xml.setText("/params/id", mId);
        xml.setInt("/params/proxy", 0);
        talk.request("/talk/sip/query", xml.toString());
        m_mode = 1;
        
        tStart();
    }
    
	public void setId(String id) {
        mId = id;
    }
	
	public void setMode(int mode) {
        m_mode = mode;
    }
	
    /**
     * Cancels any running attempt so only one MonitorTimer polls; each new task starts at tick 0
     * and center 1.
     */
    public void tStart() {
        tStop();
        mIsTalking = 0;
        mTimer = new Timer();
        // First tick after 200 ms, then every 200 ms, so 10 ticks take about 2 s and 50 ticks
        // about 10 s.
        mTimer.schedule(new MonitorTimer(), 200, 200);
    }
    
    public void tStop() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }
    
    /**
     * Runs on the Timer thread, not the Handler's, and reads the shared talk state each tick;
     * mTimerIdx counts ticks since the last phase change and mCenterIdx the center being tried.
     */
    public class MonitorTimer extends TimerTask {
        private int mTimerIdx = 0;
        private static final int MAX_TALK_TRY = 50;
        private static final int MAX_QUERY_TRY = 10;
        private static final int MAX_CENTER_NUM = 5;

        private int mCenterIdx = 1;
        @Override
        public void run() {
            mTimerIdx++;
            if(m_mode == 0) {
                if (mIsTalking == 0) { 
                    // After 11 ticks (about 2.2 s) with no query answer, calls straight through
                    // the configured proxy if the switch preference is 1 and SIP is connected;
                    // otherwise reports failure with message 0.
                    if (mTimerIdx > MAX_QUERY_TRY) {
                        int select = Integer.parseInt(pref.getString(Constant.KEY_SIP_SWITCH, mContext.getString(R.string.default_sip_switch)));
                        if (select == 1 && AppContextHelper.isSipConnection()) {
                            talk.sipResult = 0;
                            dxml xml = new dxml();
                            // The proxy preference must contain "sip:" so str[1] exists:
                            // "sip:host" splits into "" and "host", giving the url sip:<mId>@host.
                            String [] str = pref.getString(Constant.KEY_SIP_PROXY_IP, mContext.getString(R.string.default_sip_proxy)).split(Constant.SIP_PREFIX);
                            xml.setText("/params/url", Constant.SIP_PREFIX + mId + "@" + str[1]);
                            talk.request("/talk/sip/call",   xml.toString());  
                            
                            mIsTalking = 1;
                            mTimerIdx = 0;
                        }
                        else{
                            tStop();
                            mIsTalking = 0;                         
                            if(mHandler != null){
                                mHandler.sendEmptyMessage(0);
                            }
                        }
                    } else if (talk.queryResult.sip.url != null) {
                        talk.sipResult = 0;
                        dxml xml = new dxml();
                        xml.setText("/params/url", talk.queryResult.sip.url);
                        xml.setInt("/params/mode", talk.queryResult.sip.mode);
                        talk.request("/talk/sip/call",   xml.toString());  
                        
                        mIsTalking = 1;
                        mTimerIdx = 0;
                    }
                } else if (mIsTalking == 1) {
                    // Gives up after 51 ticks (about 10 s) or on any SIP final code of 400 or
                    // more; 486 (Busy Here) is reported as message 4, every other case as 0.
                    if (mTimerIdx > MAX_TALK_TRY || talk.sipResult >= 400 ) {
                        if(talk.sipResult == 486){
                            if(mHandler != null){
                                mHandler.sendEmptyMessage(4);
                            }
                        }else{ 
                            if(mHandler != null){
                                mHandler.sendEmptyMessage(0);
                            }
                        }
                        tStop();
                    }
                    // 180 (Ringing) or 200 (OK) means the call is progressing, so polling stops.
                    if(talk.sipResult == 180 || talk.sipResult == 200) {
                        tStop();
                    }
                }
            } else if(m_mode == 1) {
                if (mIsTalking == 0) { 
                    if (mTimerIdx > MAX_QUERY_TRY) {
                        // mCenterIdx counts centers already tried; at 5 all ids are used and
                        // failure is reported. Otherwise the next id is "1000" + (mCenterIdx + 1),
                        // so 1 gives 10002, and the handler gets message 3 with that center number
                        // before mCenterIdx advances.
                        if(mCenterIdx >= MAX_CENTER_NUM) {
                            tStop();                           
                            if(mHandler != null){
                                mHandler.sendEmptyMessage(0);
                            }
                        } else if(mCenterIdx < MAX_CENTER_NUM) {
                            talk.queryResult.sip.url = null;
                            talk.queryResult.d600.name = null;
                            talk.queryResult.d600.ip = null;
                            
                            dxml xml = new dxml();
                            xml.setText("/params/id", "1000" + (mCenterIdx +1));
                            xml.setInt("/params/proxy", 0);
                            mTimerIdx = 0;
                            mIsTalking = 0;
                            talk.request("/talk/sip/query", xml.toString());
                            
                            Message dubMsg  = new Message();
                            dubMsg.what     = 3;
                            dubMsg.obj      = mCenterIdx +1;
                           
                            if(mHandler != null){
                                mHandler.sendMessage(dubMsg);
                            }
                            
                            mCenterIdx++;
                        }
                    } else if (talk.queryResult.sip.url != null) {
                        talk.sipResult = 0;  
                        mTimerIdx = 0;
                        mIsTalking = 1;    
                        
                        dxml xml = new dxml();
                        xml.setText("/params/url", talk.queryResult.sip.url);
                        xml.setInt("/params/mode", talk.queryResult.sip.mode);
                        talk.request("/talk/sip/call",   xml.toString());  
                    }
                } else if (mIsTalking == 1) {
                    // A timed-out or failed call is ended with /talk/stop before moving to the
                    // next center or reporting failure; 486 is not singled out in this mode.
                    if (mTimerIdx > MAX_TALK_TRY || talk.sipResult >= 400) {
                        talk.request("/talk/stop",   null);
                        if(mCenterIdx >= MAX_CENTER_NUM) {
                            tStop();
                            if(mHandler != null){
                                mHandler.sendEmptyMessage(0);
                            }
                        } else if(mCenterIdx < MAX_CENTER_NUM) {
                            talk.queryResult.sip.url = null;
                            talk.queryResult.d600.name = null;
                            talk.queryResult.d600.ip = null;
                            mTimerIdx = 0;
                            mIsTalking = 0;
                            
                            dxml xml = new dxml();
                            xml.setText("/params/id", "1000" + (mCenterIdx +1));
                            xml.setInt("/params/proxy", 0);
                            talk.request("/talk/sip/query", xml.toString());
                            
                            Message dubMsg  = new Message();
                            dubMsg.what     = 3;
                            dubMsg.obj      = mCenterIdx +1;
                           
                            if(mHandler != null){
                                mHandler.sendMessage(dubMsg);
                            }
                            
                            mCenterIdx++;
                        }
                    }
                    // Only 180 (Ringing) stops polling in center mode.
                    if(talk.sipResult == 180) {
                        tStop();   
                    }
                }
            } 
        }
    }
}
