package zzstyles;

import android.content.Context;
import android.graphics.Paint;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mivatia.pcomposer.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class LayoutsHarnessTest {
    static StringBuilder out = new StringBuilder();

    @Test
    public void inflateAll() throws Exception {
        Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        for (Field f : R.layout.class.getFields()) {
            int id = f.getInt(null);
            try {
                if (ctx.getResources().getResourcePackageName(id).equals("com.mivatia.pcomposer") == false) continue;
                String file = ctx.getResources().getResourceEntryName(id);
                View v = LayoutInflater.from(ctx).inflate(id, new FrameLayout(ctx), false);
                out.append("OK ").append(f.getName()).append('\n');
                v.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.AT_MOST));
                v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
                walk(f.getName(), v);
                if (java.util.Arrays.asList("dialog_main_navigation","dialog_edit_scale","dialog_yes_no","activity_about","file_recycler_item","fragment_scale","section_scale_filters","dialog_list").contains(f.getName())) {
                    android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(360, Math.max(1, v.getMeasuredHeight()), android.graphics.Bitmap.Config.ARGB_8888);
                    android.graphics.Canvas cv = new android.graphics.Canvas(bm); cv.drawColor(0xFFFFFFFF); v.draw(cv);
                    new java.io.File("/tmp/styles-png").mkdirs();
                    try (java.io.FileOutputStream fo = new java.io.FileOutputStream("/tmp/styles-png/" + f.getName() + ".png")) { bm.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, fo); }
                }
            } catch (Throwable t) {
                Throwable c = t; while (c.getCause() != null) c = c.getCause();
                out.append("FAIL ").append(f.getName()).append(": ").append(t).append(" <- ").append(c).append('\n');
            }
        }
        System.out.println("HARNESS\n" + out);
    }

    static Object get(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f.get(o); } catch (Exception e) { }
        }
        return "?";
    }

    static void walk(String layout, View v) {
        String cn = v.getClass().getName();
        if (cn.startsWith("com.mivatia") || cn.startsWith("app.")) {
            StringBuilder s = new StringBuilder("   ").append(v.getClass().getSimpleName()).append(" ").append(layout).append(" ").append(v.getWidth()).append("x").append(v.getHeight());
            Object p = get(v, "paint");
            if (p instanceof Paint) s.append(" textSize=").append(((Paint) p).getTextSize()).append(" color=").append(Integer.toHexString(((Paint) p).getColor()));
            Object ts = get(v, "textSize"); s.append(" textSizeF=").append(ts);
            Object st = get(v, "style");
            if (st != null && !"?".equals(st)) s.append(" list.textSize=").append(get(st, "textSize"));
            for (Class<?> c = v.getClass(); c != null && !c.getName().startsWith("android."); c = c.getSuperclass())
                for (Field f : c.getDeclaredFields()) {
                    if (!Paint.class.isAssignableFrom(f.getType())) continue;
                    try { f.setAccessible(true); Paint pp = (Paint) f.get(v);
                        if (pp != null && (pp.getColor() == 0 || pp.getTextSize() == 0)) s.append(" ZERO:").append(f.getName()).append(pp.getColor() == 0 ? "/c" : "/t");
                    } catch (Exception e) { }
                }
            out.append(s).append('\n');
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(layout, ((ViewGroup) v).getChildAt(i));
    }
}
