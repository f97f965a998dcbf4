/*
 * Animatable property that sets one alpha on every current child of a ViewGroup and keeps that
 * value in a view tag, so an animator can read the last value back as its start.
 */
package app.animation;

import android.util.Property;
import android.view.ViewGroup;

import com.mivatia.pcomposer.R;

public class ChildrenAlphaProperty extends Property<ViewGroup, Float> {

  public ChildrenAlphaProperty(String name) {
    super(Float.class, name);
  }

  @Override
  public Float get(ViewGroup viewGroup) {
    Float alphaValue = (Float) viewGroup.getTag(R.id.mtrl_internal_children_alpha_tag);
    // An untagged group reads as fully opaque, for example before the first animation runs.
    return alphaValue == null ? 1f : alphaValue;
  }

  @Override
  public void set(ViewGroup viewGroup, Float alpha) {
    float alphaValue = alpha;
    viewGroup.setTag(R.id.mtrl_internal_children_alpha_tag, alphaValue);
    int count = viewGroup.getChildCount();
    for (int i = 0; i < count; i++) {
      viewGroup.getChildAt(i).setAlpha(alphaValue);
    }
  }

  public static final Property<ViewGroup, Float> childrenAlpha = new ChildrenAlphaProperty("childrenAlpha");
}
