/*
 * Wraps one GatewayPostHelper in a GatewayTask whose cancel() stops its requests and drops the
 * helper; a second cancel() does nothing, and the nested CallBack ignores every reply.
 */
package com.belnorix.webservice;

import android.content.Context;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

public class ServiceTask extends GatewayTask {

    protected GatewayPostHelper mHelper2 = new GatewayPostHelper(mContext);

    public ServiceTask(Context context) {
        super(context);
    }

    @Override
    protected void cancel() {
        if (mHelper2 != null) {
            mHelper2.cancel();
            mHelper2 = null;
        }
    }

    class CallBack extends AjaxCallback<String> {

        @Override
        public void callback(String url, String object, AjaxStatus status) {
        }

    }
}
