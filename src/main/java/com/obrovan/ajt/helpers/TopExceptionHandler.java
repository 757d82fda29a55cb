/*
 * Catches uncaught exceptions and writes a plain-text crash report into the activity's private
 * "stack.trace" file. The report holds the time, the exception, its stack frames, and the direct
 * cause with its frames if there is one. After writing, it hands the exception to the handler that
 * was the default when this one was built.
 */
package com.obrovan.ajt.helpers;

import android.app.Activity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultUEH;
    private Activity activity = null;

    public TopExceptionHandler(Activity acti) {
        // The current default is captured here, before this handler is installed in its place, so
        // it can still be called at the end.
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        activity = acti;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        StackTraceElement[] stackTraceArray = e.getStackTrace();
        String report = "--------- Date: " + new Date().toString() + "\n\n";
        report += e.toString()+"\n\n";
        report += "--------- Stack trace ---------\n\n";
        for (int i=0; i<stackTraceArray.length; i++){
            report += "    " + stackTraceArray[i].toString()+"\n";
        }
        report += "-------------------------------\n\n";

        // Append the cause and its stack trace, if there is one
        report += "--------- Cause ---------\n\n";
        Throwable cause = e.getCause();
        if(cause != null) {
            report += cause.toString()+"\n\n";
            stackTraceArray = cause.getStackTrace();
            for (int i=0; i<stackTraceArray.length; i++){
                report += "    " + stackTraceArray[i].toString()+"\n";
            }
        }
        report += "-------------------------------\n\n";

        try{
            // Each crash overwrites the previous report, because openFileOutput is not given
            // append mode; a failed write is ignored so the hand-off below still runs.
            FileOutputStream trace = activity.openFileOutput("stack.trace", Activity.MODE_PRIVATE);
            trace.write(report.getBytes());
            trace.close();
        }catch(IOException ioe){}

        // Passing the exception on keeps the normal crash behaviour once the report is saved.
        defaultUEH.uncaughtException(t, e);
    }
}
