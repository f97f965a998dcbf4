/*
 * Static helpers for views and colors: a permission check that asks the package manager and then
 * notes the matching app op, theme color lookup, an sRGB luminance test, color compositing and
 * blending, debug name formatting, a cursor column lookup with a backquoted fallback, and copying
 * an ancestor's hint into EditorInfo. resolveAttrColor and getColorAttr both finish in
 * resolveTypedValue, and the only shared state is the per-thread scratch array used by
 * isLightColor.
 */
package app.ui;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Binder;
import android.os.Process;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.WithHint;

import base.Result;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import compat.AppOpsCompat;
import font.text.ThemeAttributes;

import java.util.Objects;

public class AndroidUtils {

    /**
     * Scratch array for isLightColor, held per thread so threads never share it and each thread
     * allocates it once.
     */
    private static final ThreadLocal<double[]> xyzBuffer = new ThreadLocal<>();

    /**
     * Returns PERMISSION_DENIED if the runtime permission is denied, and PERMISSION_GRANTED if the
     * permission has no app op. Otherwise it returns 0 only when noting the op yields MODE_ALLOWED
     * (0), and -2 for any other mode.
     */
    public static int checkOpPermission(Context context, String dataName) {
        int pid = Process.myPid();
        int uid = Process.myUid();
        String packageWithData =  context.getPackageName();

        int flatPermissionName = context.checkPermission(dataName, pid, uid);
        if ( flatPermissionName == PackageManager.PERMISSION_DENIED) {
            return PackageManager.PERMISSION_DENIED;
        }

        String s = AppOpsManager.permissionToOp(dataName);
        if (s == null) {
            return PackageManager.PERMISSION_GRANTED;
        }

        // Without a package name, the first package registered for the uid is used, and having no
        // package at all counts as denied.
        if (packageWithData == null) {
            String[] packagesForUid = context.getPackageManager().getPackagesForUid(uid);
            if (packagesForUid == null || packagesForUid.length <= 0) {
                return PackageManager.PERMISSION_DENIED;
            }
            packageWithData = packagesForUid[0];
        }

        int storage;
        if (Process.myUid() == uid && Objects.equals(context.getPackageName(), packageWithData)) {
            // From API 29 the op is noted for the calling uid first, and only if that is allowed
            // is it noted again for this uid with the op package name. Example: MODE_IGNORED from
            // the first note skips the second and ends as -2.
            if (android.os.Build.VERSION.SDK_INT >= 29) {
                AppOpsManager appOpsManager = AppOpsCompat.getAppOpsManager(context);
                int noteCount = AppOpsCompat.noteOp(appOpsManager, s, Binder.getCallingUid(), packageWithData);

                if (noteCount == AppOpsManager.MODE_ALLOWED) {
                    noteCount = AppOpsCompat.noteOp(appOpsManager, s, uid, AppOpsCompat.getOpPackageName(context));
                }

                storage = noteCount;
            } else {
                AppOpsManager appOpsManager = (AppOpsManager)context.getSystemService(AppOpsManager.class);
                int noteCount = appOpsManager.noteProxyOpNoThrow(s, packageWithData);

                storage = noteCount;
            }
        }
        else {
            storage = ((AppOpsManager)context.getSystemService(AppOpsManager.class)).noteProxyOpNoThrow(s, packageWithData);
        }

        // -2: denied by the app op
        return storage == 0 ? 0 : -2;
    }

    /**
     * Decodes the theme attribute through ThemeAttributes, passing the view's canonical class
     * name. Both a color resource reference and an inline color yield an ARGB int.
     */
    public static int resolveAttrColor(View view, int valueAttrId) {
        Context context = view.getContext();
        TypedValue tv = ThemeAttributes.getRequiredTypedValue(context, valueAttrId, view.getClass().getCanonicalName());

        return resolveTypedValue(context, tv);
    }

    /**
     * A color counts as light when the CIE Y of its linearized sRGB channels exceeds 0.5, and
     * alpha is ignored. Example: white gives Y = 0.2126 + 0.7152 + 0.0722 = 1.0, so true; 0x808080
     * linearizes each channel to about 0.216, so Y is about 0.216 and the result is false.
     */
    public static boolean isLightColor(int value) {
        if (value == 0) return false;

        ThreadLocal storage = xyzBuffer;

        double[] xyz = (double[]) storage.get();
        if (xyz == null) {
            xyz = new double[3];
            storage.set(xyz);
        }

        int r = Color.red(value);
        int g = Color.green(value);
        int b = Color.blue(value);

        if (xyz.length != 3) {
            throw new IllegalArgumentException("outXyz must have a length of 3.");
        }
        double sr = r / 255.0;
        sr = sr < 0.04045 ? sr / 12.92 : Math.pow((sr + 0.055) / 1.055, 2.4);
        double sg = g / 255.0;
        sg = sg < 0.04045 ? sg / 12.92 : Math.pow((sg + 0.055) / 1.055, 2.4);
        double sb = b / 255.0;
        sb = sb < 0.04045 ? sb / 12.92 : Math.pow((sb + 0.055) / 1.055, 2.4);
        double x = 0.4124 * sr + 0.3576 * sg + 0.1805 * sb;
        double y = 0.2126 * sr + 0.7152 * sg + 0.0722 * sb;
        double z = 0.0193 * sr + 0.1192 * sg + 0.9505 * sb;

        xyz[0] = x * 100;
        xyz[1] = y * 100;
        xyz[2] = z * 100;

        double Y = xyz[1] / 100.0;  // Y in XYZ, scaled to 0-1 range

        return Y > 0.5;

    }

    /**
     * Scales the alpha of the newAlpha color by factor and composites that color over value.
     * Example: 0x80FF0000 with factor 0.5 becomes red at alpha round(128 * 0.5) = 64, laid over
     * value.
     */
    public static int withAlphaFactor(int value, int newAlpha, float factor) {
        return ColorUtils.compositeColors(ColorUtils.setAlphaComponent(newAlpha, Math.round(Color.alpha(newAlpha) * factor)), value);

    }

    /**
     * Splits both colors into 0-1 fractions in alpha, red, green, blue order; the first local of
     * each group holds alpha. Each pair goes through Interpolator2.interpolate with factor, and
     * the results are rounded and repacked as ARGB.
     */
    public static int blendArgb(int value, int outputAlpha, float factor) {

        float r1 = Color.alpha(value) / 255f;
        float r2 = ((value >> 16) & 0xff) / 255f;
        float g1 = ((value >> 8) & 0xff) / 255f;
        float b1 = (value & 0xff) / 255f;

        float r3 = Color.alpha(outputAlpha) / 255f;
        float g3 = ((outputAlpha >> 16) & 0xff) / 255f;
        float b3 = ((outputAlpha >> 8) & 0xff) / 255f;
        float a3 = (outputAlpha & 0xff) / 255f;

        r1 = Interpolator2.interpolate(r3, r1, factor, r1) * 255f;
        r2 = Interpolator2.interpolate(g3, r2, factor, r2) * 255f;
        g1 = Interpolator2.interpolate(b3, g1, factor, g1) * 255f;
        b1 = Interpolator2.interpolate(a3, b1, factor, b1) * 255f;

        return (Math.round(r1) << 24)
                | (Math.round(r2) << 16)
                | (Math.round(g1) << 8)
                | Math.round(b1);

    }

    /**
     * If min exceeds max, values below min give min and all other values give max.
     */
    public static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    /**
     * Returns defaultValue when the resolver yields null.
     */
    public static int getColorAttr(Context context, int id, int defaultValue) {
        TypedValue tv = ThemeAttributes.resolveTypedValue(context, id);

        if (tv == null) {
            return defaultValue;
        }
        return resolveTypedValue(context, tv);
    }

    public static int resolveTypedValue(Context context, TypedValue tv) {
        int value;

        if (tv.resourceId != 0) {
            // It's a reference
            value = ContextCompat.getColor(context, tv.resourceId);
        }
        else {
            // It's a color
            value = tv.data;
        }

        return value;
    }

    public static void appendSimpleName(Object value, StringBuilder sb) {
        String s;

        if (value == null) {
            s = "null";
        }
        else {
            s = value.getClass().getSimpleName();

            // Anonymous classes have an empty simple name, so the text after the last dot of the
            // binary name is used instead, e.g. Outer$1.
            if (s.length() <= 0) {
                s = value.getClass().getName();

                int i = s.lastIndexOf('.');
                if (i > 0) {
                    s = s.substring(i + 1);
                }
            }

            // The result reads like Foo{1b6d3586, and no closing brace is appended here.
            sb.append(s);
            sb.append('{');
            s = Integer.toHexString(System.identityHashCode(value));
        }

        sb.append(s);
    }

    /**
     * Tries the plain name, then the backquoted name, e.g. title then `title`.
     * getColumnIndexOrThrow throws IllegalArgumentException if neither exists.
     */
    public static int getColumnIndexCompat(Cursor cursor, String identifierCreatedForNewUser) {
        int realColumnIndex = cursor.getColumnIndex(identifierCreatedForNewUser);

        return realColumnIndex >= 0 ? realColumnIndex
                : cursor.getColumnIndexOrThrow("`" + identifierCreatedForNewUser + "`");
    }

    public static final Object failure(Throwable throwable) {
        Objects.requireNonNull(throwable, "exception");

        return new Result.Failure(throwable);
    }

    /**
     * Acts only for a non-null connection whose editor has no hint yet. It climbs the View
     * ancestors and copies the hint of the first WithHint parent, then returns the connection
     * unchanged so the call can wrap its creation.
     */
    public static InputConnection setHintFromParent(InputConnection inputConnection, EditorInfo editorInfo, View view) {
        if (inputConnection != null && editorInfo.hintText == null) {
            for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
                if (parent instanceof WithHint) {
                    editorInfo.hintText = ((WithHint)parent).getHint();
                    break;
                }
            }
        }
        return inputConnection;
    }

}
