/*
 * Holds a bitmap together with its width and height. It is built either from an existing bitmap or
 * by drawing a drawable at its intrinsic size. fromResource finds a drawable by resource name in
 * the app's own package and renders it with the given config.
 */
package app.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import androidx.appcompat.content.res.AppCompatResources;
import util.ToStringHelper;

public class BitmapResource {
   public Bitmap bitmap;
   public int height;
   public int width;

   /**
    * A null bitmap leaves width and height at 0 and bitmap at null.
    */
   public BitmapResource(Bitmap bitmap) {
      if (bitmap != null) {
         this.width = bitmap.getWidth();
         this.height = bitmap.getHeight();
         this.bitmap = bitmap;
      }

   }

   /**
    * The drawable must report a positive intrinsic size, because Bitmap.createBitmap rejects zero
    * or negative dimensions.
    */
   public BitmapResource(Drawable drawable, Bitmap.Config config) {
      this.width = drawable.getIntrinsicWidth();
      this.height = drawable.getIntrinsicHeight();
      this.bitmap = Bitmap.createBitmap(this.width, this.height, config);
      Canvas canvas = new Canvas(this.bitmap);
      drawable.setBounds(0, 0, this.width, this.height);
      drawable.draw(canvas);
   }

   public static BitmapResource fromResource(Context context, String name, Bitmap.Config config) {
      int resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
      Drawable drawable = AppCompatResources.getDrawable(context, resId);
      // Returns null when no drawable is found for the looked-up id.
      if (drawable != null) {
         return new BitmapResource(drawable, config);
      } else {
         return null;
      }
   }

   /**
    * A null argument is ignored, and the previous bitmap and sizes are kept.
    */
   public void setBitmap(Bitmap bitmap) {
      if (bitmap != null) {
         this.width = bitmap.getWidth();
         this.height = bitmap.getHeight();
         this.bitmap = bitmap;
      }

   }

   @Override
   public String toString() {
      return ToStringHelper.appendAndBuild(new StringBuilder().append("BitmapResource{bitmap=").append(this.bitmap)
            .append(", width=").append(this.width).append(", height="), this.height, '}');
   }
}
