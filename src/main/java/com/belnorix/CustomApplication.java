/*
 * Installs multidex support as the base context attaches, before onCreate, then asks Google Play
 * services to install or update the security provider.
 */
package com.belnorix;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.google.android.gms.security.ProviderInstaller;

public class CustomApplication extends Application {
    @Override
    protected void attachBaseContext(Context base){
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        upgradeSecurityProvider(this);
    }

    private final void upgradeSecurityProvider(Context context) {
        try {
            // Any failure, including when Play services is missing or outdated, is only logged, so
            // app startup continues.
            ProviderInstaller.installIfNeeded(context);
            Log.d("SecurityProvider", "Google Play Security Provider 已更新");
        } catch (Exception e) {
            Log.d("SecurityProvider", "Google Play Security Provider 無法更新：" + e.getMessage());
        }
    }
}
