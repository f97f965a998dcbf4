package app.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewParent;

import androidx.core.view.ViewCompat;
import androidx.navigation.NavOptions;

import java.util.List;

import app.functional.Transformer;

import com.google.android.material.shape.CornerTreatment;
import com.google.android.material.shape.CutCornerTreatment;
import com.google.android.material.shape.EdgeTreatment;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.RoundedCornerTreatment;

public class ViewUtils {
    public static CornerTreatment createTreatment(int shapeAppearanceResId) {
        switch (shapeAppearanceResId) {
            case 0:
            default:
                return new RoundedCornerTreatment();
            case 1:
                return new CutCornerTreatment();
        }
    }

    public static final NavOptions navOptions(Transformer<? super NavOptions.Builder, ?> navOptions) {
        // The function sets single-top and pop-up-to on the builder itself (navigation 2.3.5 has
        // no route or save-state options).
        NavOptions.Builder navOptionsBuilder = new NavOptions.Builder();
        navOptions.apply(navOptionsBuilder);
        return navOptionsBuilder.build();
    }

    /**
     * Only a MaterialShapeDrawable background is touched. It is updated only when the value changes, so
     * setting the same elevation again does nothing.
     */
    public static void setDrawableElevation(View view, float elevation) {
        Drawable background = view.getBackground();
        if (background instanceof MaterialShapeDrawable) {
            MaterialShapeDrawable materialShapeDrawable = (MaterialShapeDrawable) background;
            if (materialShapeDrawable.getElevation() != elevation) {
                materialShapeDrawable.setElevation(elevation);
            }
        }
    }

    public static void updateParentElevation(View view, MaterialShapeDrawable materialShapeDrawable) {
        boolean overlayEnabled = materialShapeDrawable.isElevationOverlayEnabled();
        if (overlayEnabled) {
            ViewParent parent = view.getParent();
            float parentElevation = 0.0f;
            // Adds up the elevation of every View ancestor and stops at the first parent that is
            // not a View. A detached view gets 0, and ancestors at 2 and 4 give 6.
            while (parent instanceof View) {
                View parentView = (View) parent;
                parentElevation += ViewCompat.getElevation(parentView);
                parent = parent.getParent();
            }
            if (materialShapeDrawable.getParentAbsoluteElevation() != parentElevation) {
                materialShapeDrawable.setParentAbsoluteElevation(parentElevation);
            }
        }
    }

    public static EdgeTreatment createShapeBuilder() {
        return new EdgeTreatment();
    }

    /**
     * Translates the given bit flags into a combined flag value; some output bits depend on
     * which other input bits are set.
     */
    public static int combineFlags(int bits) {
        boolean isHorizontalScrollBar = (bits & 2) != 0;
        boolean isRightAligned = (bits & 8) != 0;
        boolean isBottomAligned = (bits & 16) != 0;
        boolean isGravityCenter = (bits & 32) != 0;
        boolean isLeftAligned = (bits & 64) != 0;
        boolean isTopAligned = (bits & 128) != 0;
        boolean isHorizontalCenter = (bits & 256) != 0;
        boolean isVerticalCenter = (bits & 512) != 0;
        boolean isGravityCenterHor = (bits & 1024) != 0;
        boolean isGravityCenterVer = (bits & 2048) != 0;

        boolean verticalOrientation = (bits & 4) != 0;
        // Input bit 1 is never read, and bits 1 and 0x01000000 are always set. Each constant added
        // below is a distinct bit, added at most once, so the sums never carry and act as ORs. For
        // bits = 4 the result is 0x01000011.
        int result = 1 + 0x01000000;

        if (verticalOrientation) {
            result += 0x10;
        }
        if (isBottomAligned) {
            result += 0x100;
        }
        if (isGravityCenter) {
            result += 0x400;
        }
        if (isTopAligned) {
            result += 0x4000;
        }
        if (isVerticalCenter) {
            result += 0x40000;
        }
        if (isGravityCenterVer) {
            result += 0x400000;
        }
        // Order matters: this block can set isVerticalCenter, which steers the next block, and
        // that one can set isTopAligned, which steers the left-aligned block. For bits = 0xD40
        // (1024, 2048, 256 and 64) the result is 0x01622001.
        if (isGravityCenterHor) {
            if (isGravityCenterVer && !isVerticalCenter) {
                result += 0x200000;
                isVerticalCenter = true;
            } else {
                result += 0x100000;
            }
        }
        if (isHorizontalCenter) {
            if (!isVerticalCenter) {
                result += 0x10000;
            } else {
                result += 0x20000;
                isTopAligned = true;
            }
        }
        if (isLeftAligned) {
            if (!isTopAligned) {
                result += 0x1000;
            } else {
                result += 0x2000;
            }
        }
        if (isRightAligned) {
            // 0x80 is added only when the input is bottom-aligned and has neither bit 4 nor bit 2
            // set; every other case adds 0x40.
            if (isBottomAligned && !verticalOrientation && !isHorizontalScrollBar) {
                result += 0x80;
            } else {
                result += 0x40;
            }
        }
        if (isHorizontalScrollBar) {
            result += 4;
        }

        return result;
    }

    /**
     * Puts a do-nothing animator at index 0 whose length is the latest start delay plus duration
     * among the items, so the set runs at least that long. For items with (delay 100, duration
     * 200) and (delay 0, duration 250) it lasts 300. The caller's list is changed in place and
     * must accept add(0, ...).
     */
    public static void playTogetherWithDelay(AnimatorSet set, List<Animator> items) {
        int count = items.size();
        long duration = 0L;
        for (int i = 0; i < count; i++) {
            Animator item = items.get(i);
            duration = Math.max(duration, item.getStartDelay() + item.getDuration());
        }

        Animator delayer = ValueAnimator.ofInt(0, 0);
        delayer.setDuration(duration);

        items.add(0, delayer);

        set.playTogether(items);
    }

    /** Scrambles the bits of {@code hashCode}. */
    public static int mixHash(int hashCode) {
        // This is the MurmurHash3 32-bit block mix, and multiplication wraps modulo 2^32. Both
        // multipliers are odd, so every step is invertible and distinct inputs stay distinct. Zero
        // maps to zero.
        hashCode *= 0xCC9E2D51;
        hashCode = Integer.rotateLeft(hashCode, 15);
        hashCode *= 0x1B873593;
        return hashCode;
    }

    //region Element Indexes

    /**
     * Ensures that {@code index} specifies a valid <i>element</i> in an array, list or string of size
     * {@code size}. An element index may range from zero, inclusive, to {@code size}, exclusive.
     *
     * @param index a user-supplied index identifying an element of an array, list or string
     * @param size the size of that array, list or string
     * @param desc not used; error messages always describe the value as "index"
     * @return the value of {@code index}
     * @throws IndexOutOfBoundsException if {@code index} is negative or is not less than {@code size}
     * @throws IllegalArgumentException if {@code index} is not negative and {@code size} is negative
     */
    public static int checkElementIndex(int index, int size, String desc) {
        if (index < 0 || index >= size) {
            String message;
            if (index < 0) {
                message = String.format(
                        "%s (%s) must not be negative", "index", index);
            } else if (size < 0) {
                throw new IllegalArgumentException("negative size: " + size);
            } else { // index >= size
                message = String.format(
                        "%s (%s) must be less than size (%s)", "index", index, size);
            }
            throw new IndexOutOfBoundsException(message);
        }
        return index;
    }

    /**
     * Ensures that {@code index} specifies a valid <i>position</i> in an array, list or string of size
     * {@code size}. A position index may range from zero to {@code size}, inclusive.
     *
     * @param index a user-supplied index identifying a position in an array, list or string
     * @param size the size of that array, list or string
     * @param desc not used; error messages always describe the value as "index"
     * @return the value of {@code index}
     * @throws IndexOutOfBoundsException if {@code index} is negative or is greater than {@code size}
     * @throws IllegalArgumentException if {@code index} is not negative and {@code size} is negative
     */
    public static int checkPositionIndex(int index, int size, String desc) {
        if (index < 0 || index > size) {
            // For an index of at least 0 with a negative size, badPositionIndex throws
            // IllegalArgumentException before this exception is built.
            throw new IndexOutOfBoundsException(badPositionIndex(index, size, "index"));
        }
        return index;
    }

    /**
     * Ensures that {@code start} and {@code end} specify a valid <i>positions</i> in an array, list
     * or string of size {@code size}, and are in order. A position index may range from zero to
     * {@code size}, inclusive.
     *
     * @param start a user-supplied index identifying a starting position in an array, list or string
     * @param end a user-supplied index identifying a ending position in an array, list or string
     * @param size the size of that array, list or string
     * @throws IndexOutOfBoundsException if either index is negative or is greater than {@code size},
     *     or if {@code end} is less than {@code start}
     * @throws IllegalArgumentException if {@code size} is negative
     */
    public static void checkPositionIndexes(int start, int end, int size) {
        if (start < 0 || end < start || end > size) {
            String message;
            // start is checked first, so when both are out of range only start is reported. For
            // start 5, end 2 and size 10, the message says end (2) is less than start (5).
            if (start < 0 || start > size) {
                message = badPositionIndex(start, size, "start index");
            } else if (end < 0 || end > size) {
                message = badPositionIndex(end, size, "end index");
            } else {
                // end < start
                message = String.format(
                        "end index (%s) must not be less than start index (%s)", end, start);
            }
            throw new IndexOutOfBoundsException(message);
        }
    }

    /**
     * Callers must pass an index already known to be out of range, because any index of at least 0
     * with a size of at least 0 gets the "greater than size" message. A negative size throws
     * instead of returning, unless the index is negative.
     */
    public static String badPositionIndex(int index, int size, String desc) {
        if (index < 0) {
            return String.format(
                    "%s (%s) must not be negative", desc, index);
        } else if (size < 0) {
            throw new IllegalArgumentException("negative size: " + size);
        } else { // index > size
            return String.format(
                    "%s (%s) must not be greater than size (%s)", desc, index, size);
        }
    }

    //endregion
}
