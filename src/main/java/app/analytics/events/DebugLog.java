/*
 * Wraps Android logging so that each debug, error and info call writes under the tag "WT" only
 * when the DEBUG setting is true; otherwise the message is dropped without being logged.
 */
package app.analytics.events;

import android.util.Log;

class DebugLog {

    protected static void debug(String message){
        if((boolean)SettingKey.DEBUG.getValue())  Log.d("WT", message);
    }

    protected static void debug(String message, Throwable throwable){
        if((boolean)SettingKey.DEBUG.getValue())  Log.d("WT", message, throwable);
    }

    protected static void error(String message){
        if((boolean)SettingKey.DEBUG.getValue())  Log.e("WT", message);
    }

    protected static void error(String message, Throwable throwable){
        if((boolean)SettingKey.DEBUG.getValue())  Log.e("WT", message, throwable);
    }

    protected static void info(String message){
        if((boolean)SettingKey.DEBUG.getValue())  Log.i("WT", message);
    }
}
