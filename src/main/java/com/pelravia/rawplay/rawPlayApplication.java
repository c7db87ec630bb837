/*
 * Starts crash reporting when the process starts and keeps the application context in a static
 * field for code that has no context of its own. The annotation sets which report fields are sent
 * and that the user sees a toast message.
 */
package com.pelravia.rawplay;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Application class that sets up crash reporting.
 */
@ReportsCrashes(
    formKey = "",
    mailTo = "crash-reports@mail.example",
    customReportContent = { ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION,
            ReportField.PHONE_MODEL, ReportField.CUSTOM_DATA, ReportField.STACK_TRACE, ReportField.LOGCAT },
    mode = ReportingInteractionMode.TOAST, 
    resToastText = R.string.crash_toast_text)
public class rawPlayApplication extends Application {
    // Null until onCreate runs.
    private static Context context;

    @Override
    public void onCreate() {
        Log.d("Applicayion", "Application OnCreate");
            // super.onCreate runs first, then ACRA.init starts reporting before the context is
            // published.
            super.onCreate();
            // The following line triggers the initialization of ACRA
            ACRA.init(this);
            rawPlayApplication.context = getApplicationContext();
    }
    
    // Returns null if called before the application's onCreate.
    public static Context getAppContext() {
        return rawPlayApplication.context;
    }
}
