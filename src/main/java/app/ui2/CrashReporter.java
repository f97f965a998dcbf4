package app.ui2;

import android.app.Activity;
import android.content.Intent;

import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.activity.ReportActivity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;

/**
 * Installed as the default handler for every thread. On a crash it builds a text report, opens
 * ReportActivity with it and ends the process.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {

    /* weak reference to the host activity */
    public final WeakReference<Activity> activityRef;

    /**
     * Each new instance replaces the previous default handler, so the most recently created one
     * reports crashes. The activity is held weakly so the handler does not keep it alive.
     */
    public CrashReporter(Activity activity) {
        activityRef = new WeakReference<>(activity);

        /* makes this object the default handler
         * for uncaught exceptions of all threads */
        Thread.setDefaultUncaughtExceptionHandler(CrashReporter.this);
    }

    /* Called on any uncaught exception
     * Opens the crash report screen and ends the process */
    @Override
    public void uncaughtException(Thread t, Throwable e) {

        // collects the details of the caught exception
        StringBuilder sBuilder = new StringBuilder(400);
        sBuilder.append("Reporting uncaught exception. \n");

        /* append the app configuration details */
        AppConfig.getInstance().appendConfig(sBuilder);

        // record the activity that was running
        sBuilder.append("\n\n\n Context Details: \n");
        Activity activity = activityRef.get();
        sBuilder.append("\n Activity: ").append(activity != null ? activity.getClass().getSimpleName() : "null");

        // walks the chain of causes below
        Throwable cause = e;

        sBuilder.append("\n\n\n Exception Details: \n");

        // save the stack trace to string
        StringWriter stringWriter = new StringWriter();
        // autoFlush is off, so the flush below must run before the buffer is read.
        PrintWriter printWriter = new PrintWriter(stringWriter, false);
        e.printStackTrace(printWriter);

        printWriter.flush();
        sBuilder.append(stringWriter.toString());

        // append the error message
        sBuilder.append("\n").append(e.getMessage());

        // This also prints the trace to standard error, separately from the report.
        e.printStackTrace();

        // add the details of every cause
        while (cause.getCause() != null) {

            // retrieve the cause of the exception
            cause = cause.getCause();

            // Only the causes below e get this section, since e's full trace is already in the
            // report. A cause with no frames still contributes its non-empty message.
            if (cause.getStackTrace().length > 0) {

                // top frame of the cause
                StackTraceElement elem = cause.getStackTrace()[0];

                // store the cause details
                sBuilder.append("\n throwFileName: ").append(elem.getFileName());
                sBuilder.append("\n throwClassName: ").append(elem.getClassName());
                sBuilder.append("\n throwMethodName: ").append(elem.getMethodName());
                sBuilder.append("\n throwLineNumber: ").append(elem.getLineNumber());
            }

            // append the cause error message
            String message = cause.getMessage();

            if (message != null && message.length() > 0) {
                sBuilder.append("\n ").append(message);
            }
        }

        // starts a new activity to display the crash report
        if (activity != null) {
            Intent in = new Intent(activity, ReportActivity.class);
            // ReportActivity must read the report under the same "Details" key.
            in.putExtra("Details", (CharSequence) sBuilder);
            activity.startActivity(in);
        }

        // ends the process
        android.os.Process.killProcess(android.os.Process.myPid());
        // This exits with status 10 if the process is still running after killProcess.
        System.exit(10);
    }
}
