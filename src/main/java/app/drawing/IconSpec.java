package app.drawing;

/**
 * A drawable to render once into a PNG file of the app's "images" directory, at width x height
 * (DrawableCache.cacheDrawables may set the size from the drawable's own).
 */
public class IconSpec {
   public int resId;
   public String fileName;
   public int width, height;

   public IconSpec(int resId, String fileName) {
      this.resId = resId;
      this.fileName = fileName;
   }

   public IconSpec(int resId, String fileName, int width, int height) {
      this.resId = resId;
      this.fileName = fileName;
      this.width = width;
      this.height = height;
   }
}
