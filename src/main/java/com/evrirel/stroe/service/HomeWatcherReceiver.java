/*
 * Watches close-system-dialogs broadcasts and ends the app's own process when the reason extra
 * matches the home-key or lock value; the recent-apps and assist reasons are only logged.
 */
package com.evrirel.stroe.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.store.AppLog;

public class HomeWatcherReceiver extends BroadcastReceiver {
    AppLog logger = AppLog.getInstance();
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        logger.info("HomeWatcherReceiver-----------------   onReceive: action: " + action);
        if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
            // android.intent.action.CLOSE_SYSTEM_DIALOGS
            String reason = intent.getStringExtra(SYSTEM_REASON);
            logger.info("HomeWatcherReceiver-----------------   reason: " + reason);

            // Calling equals on the constant keeps a missing reason extra from throwing, since
            // null simply matches no branch.
            if (SYSTEM_HOME_KEY.equals(reason)) {
                // 短按Home键
                logger.info("HomeWatcherReceiver-----------------   homekey");
                killApp();
            }
            else if (SYSTEM_RECENT_APPS.equals(reason)) {
                // 长按Home键 或者 activity切换键
                logger.info("HomeWatcherReceiver-----------------   long press home key or activity switch");
            }
            else if (SYSTEM_HOME_LOCK.equals(reason)) {
                // 锁屏
                logger.info("HomeWatcherReceiver-----------------   lock");
                killApp();
            }
            else if (SYSTEM_HOME_ASSIST.equals(reason)) {
                logger.info("HomeWatcherReceiver-----------------   assist");

            }
        }
    }

    private void killApp(){
        // Kills the current process outright, so nothing after this call in onReceive runs.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Compared against the reason extra; declared below their use, which works because they are
     * initialised with the object.
     */
    final String SYSTEM_HOME_KEY = "homekey";
    final String SYSTEM_REASON = "reason";
    final String SYSTEM_HOME_LOCK = "lock";
    final String SYSTEM_HOME_ASSIST = "assist";
    final String SYSTEM_RECENT_APPS = "recentapps";

}
