/*
 * Renders drawable resources to PNG files in the app's private "images" directory and reads them
 * back as bitmaps. cacheDrawables writes one file per IconSpec under its fileName.
 * loadCachedBitmap decodes a file of the given name from that same directory.
 */
package app.drawing;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DrawableCache {
   /**
    * Renders each drawable to a PNG in the app's "images" directory. A missing drawable ends
    * the loop, leaving later specs unprocessed; a spec whose file already exists is skipped.
    */
   public static void cacheDrawables(Context context, IconSpec[] specs, float scale) {
      ContextWrapper wrapper = new ContextWrapper(context);
      Resources resources = context.getResources();
      int count = specs.length;

      for(int index = 0; index < count; ++index) {
         IconSpec spec = specs[index];
         int resId = spec.resId;
         Drawable drawable = resources.getDrawable(resId, null);
         if (drawable == null) {
            break;
         }

         File file = new File(wrapper.getDir("images", 0), spec.fileName);
         if (file.exists()) {
            continue;
         }

         // With a positive scale, the spec's size is replaced by the intrinsic size times the
         // scale, so 48 × 1.5 gives 72 pixels. Otherwise the sizes already in the spec are used.
         if (scale > 0.0F) {
            spec.width = (int)((float)drawable.getIntrinsicWidth() * scale);
            spec.height = (int)((float)drawable.getIntrinsicHeight() * scale);
         }

         Bitmap bitmap = Bitmap.createBitmap(spec.width, spec.height, Bitmap.Config.ARGB_8888);
         Canvas canvas = new Canvas(bitmap);
         drawable.setBounds(0, 0, spec.width, spec.height);
         drawable.draw(canvas);

         // A failed write is ignored, and the loop moves on to the next spec.
         try {
            FileOutputStream stream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.flush();
            stream.close();
         } catch (IOException e) {
         }
      }

   }

   /**
    * Returns null when the file cannot be opened. BitmapFactory also yields null for data it
    * cannot decode.
    */
   public static Bitmap loadCachedBitmap(String name, Context context) {
      File file = new File(context.getDir("images", 0), name);
      Bitmap bitmap;
      try (FileInputStream stream = new FileInputStream(file)) {
         bitmap = BitmapFactory.decodeStream(stream);
      } catch (IOException e) {
         e.printStackTrace();
         bitmap = null;
      }

      return bitmap;
   }
}
