/*
 * A Paint that also carries a ColorStateList tint field.
 */
package app.drawing;

import android.content.res.ColorStateList;
import android.graphics.Paint;

public class TintedPaint extends Paint {
   public ColorStateList tint;

   public TintedPaint(int flags) {
      super(flags);
   }
}
