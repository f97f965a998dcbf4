package com.mivatia.pocketcomposer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.mivatia.pcomposer.R;

import java.util.Locale;

import app.audiopanel.TickLabels;
import threads.TaskPool;

/**
 * The application: one instance per process, reached through getInstance(). It holds the shared
 * task pool, the hint flags, the display metrics the main activity measures, and the feedback
 * e-mail helpers.
 */
public class AppConfig extends Application {

    public static AppConfig instance;

    /** The version stored as "CURRENT_VERSION" before this run; set by the first-use screen. */
    public static int lastVersion;

    /** Duration used instead of every animation duration when animations are off. */
    public static int animationDuration = 1, minDuration = 1;

    public static String[] supportEmail = {"support@localhost"};

    /** Background work of every screen. One worker, so tasks run in the order they are queued. */
    public TaskPool taskRunner;

    // Hints: one switch ("dis_hint") and one bit per hint id ("hint_dis_b").
    public boolean hintsEnabled = true;
    public long disabledHints;

    public boolean renderQuality = true;
    public boolean animationsEnabled = true;
    /** Divisor of stored style positions. */
    public float timeScale = 1f;

    // Display metrics, written by MainActivity.
    public int densityDpi;
    public float density = 1f;
    public int screenWidth, screenHeight;
    public float screenHeightDp;
    public int refreshRate = 60;
    public int orientation;
    public int instrumentMode;

    public int language;


    public static AppConfig getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        taskRunner = new TaskPool(1);
        language = getDeviceLanguage();
        TickLabels.NAMES = getResources().getStringArray(R.array.time_modifier_entries);
    }

    public boolean shouldShowHint(int id) {
        return hintsEnabled && (disabledHints & (1L << id)) == 0;
    }

    /** 1 for a Spanish locale, 0 for any other. */
    public int getDeviceLanguage() {
        return "es".equals(Locale.getDefault().getLanguage()) ? 1 : 0;
    }

    public int getLanguage() {
        return language;
    }

    /** Appends the device, build and configuration details to a report or a feedback mail. */
    public void appendConfig(StringBuilder builder) {
        builder.append("\n Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
            .append("\n Android: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(')')
            .append("\n Version: ").append(getString(R.string.activity_about_version))
            .append("\n Screen: ").append(screenWidth).append('x').append(screenHeight)
            .append(" dpi ").append(densityDpi).append(" density ").append(density)
            .append("\n Language: ").append(Locale.getDefault());
    }

    public void sendFeedback(Activity activity, String subject, StringBuilder body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, supportEmail);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body.toString());
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            Toast.makeText(activity.getApplicationContext(), R.string.error_no_email_client, Toast.LENGTH_SHORT).show();
        }
    }
}
