package compat;

import android.app.AppOpsManager;
import android.content.Context;

/**
 * App-op calls that AndroidUtils.checkOpPermission makes on API 29 and later.
 */
public final class AppOpsCompat {

    private AppOpsCompat() {
    }

    public static AppOpsManager getAppOpsManager(Context context) {
        return context.getSystemService(AppOpsManager.class);
    }

    /**
     * Returns the op mode for uid and package (MODE_ALLOWED, MODE_IGNORED, ...), without throwing
     * on a denied op.
     */
    public static int noteOp(AppOpsManager appOpsManager, String op, int uid, String packageName) {
        return appOpsManager.checkOpNoThrow(op, uid, packageName);
    }

    public static String getOpPackageName(Context context) {
        return context.getOpPackageName();
    }
}
