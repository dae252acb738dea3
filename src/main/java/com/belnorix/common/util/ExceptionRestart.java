/*
 * Only logs an error-level "restart" message and ignores the context it receives.
 */
package com.belnorix.common.util;

import android.content.Context;
import android.util.Log;

public class ExceptionRestart
{
    public static void restart(Context context)
    {
        Log.e("ExceptionRestart","restart");
    }
}
