/*
 * Runs as a scheduled job that checks connectivity and re-triggers SIP registration. onStartJob
 * hands the JobParameters to a Handler, which calls checkNetworkAndRelaunch. If the network is up
 * and SipController2.sipClient.currentState is below 2, it registers. At state 2, it registers
 * again when lastActivityTime is nonzero and more than three minutes old. Every run ends with
 * jobFinished, which asks for the job to be rescheduled.
 */
package com.norvato.tlsipsdk.job;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.norvato.tlsipsdk.session.SipController2;
import com.norvato.tlsipsdk.util.Log;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class NetworkCheckJobService extends JobService {
    private String tag = "NotificationJobService";
    /**
     * Created with the no-argument Handler constructor, so it posts to the looper of the thread
     * that constructs the service.
     */
    private Handler handler;
    public NetworkCheckJobService() {
    	handler = new JobHandler(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {    	
        Log.d(tag, "onStartCommand");
        return START_NOT_STICKY;
    }


    @Override
    public boolean onStartJob(JobParameters params) {
    	Log.d(tag, "onStartJob");
    	  
    	 Message m = Message.obtain();
         m.obj = params;
         handler.sendMessage(m);
        // Returning true tells the system the work continues after this method returns;
        // jobFinished in checkNetworkAndRelaunch ends it.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
    	Log.d(tag, "onStopJob");
    	// Removes queued checks whose what is 0, which is the value Message.obtain() leaves on the
    	// messages sent by onStartJob.
    	handler.removeMessages(0);
        return true;
    }
    static class JobHandler extends Handler {
    	/**
    	 * Held weakly so a queued message does not keep the service alive; if the reference has
    	 * been cleared, the check is skipped.
    	 */
    	private WeakReference<JobService> serviceRef;
        JobHandler(JobService service) {
            super();
            serviceRef = new WeakReference<JobService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
        	NetworkCheckJobService js = (NetworkCheckJobService) serviceRef.get();
        	if(js != null) {
        		js.checkNetworkAndRelaunch(msg);
        	}
        	
        }
    }
    private void checkNetworkAndRelaunch(Message msg){
    	try {   		
    		Log.v(tag, "current_state="+ SipController2.sipClient.currentState);

    		 ConnectivityManager cm = (ConnectivityManager) SipController2.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
             NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
             boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
             if (isConnected) { 
            	 Log.d(tag, "network online");
            	 if(SipController2.sipClient.currentState <2 && SipController2.sipClient.currentState<2)
     			{
            		 SipController2.autoRegisterSip(); 
	 			}else if(SipController2.sipClient.currentState==2 && SipController2.sipClient.currentState==2){
	 				// For example, a lastActivityTime 200000 ms before now exceeds 180000
	 				// (60000*3), so registration is redone.
	 				Long curr_time = Calendar.getInstance().getTimeInMillis();
	 				Log.v(tag, "curr_time-define.regOKtime="+ (curr_time - SipController2.sipClient.lastActivityTime));
	 				if(SipController2.sipClient.lastActivityTime!=0 && curr_time- SipController2.sipClient.lastActivityTime> (60000*3)){
	 					Log.v(tag, "上次註冊成功的時間超過3分鐘,程式重帶");
	 					SipController2.autoRegisterSip();
	 				}
	 			}
            	 
             } else {
                 Log.d(tag, "network offline");
             }

    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	// Runs even after an exception; passing true asks the scheduler to reschedule the job
    	// under its back-off policy.
    	jobFinished((JobParameters)msg.obj, true);
    	Log.d(tag, "jobFinished");
    }
}
