/*
 * Keeps the generated styleable int arrays under one class so that view code names AttrIds fields,
 * not R.styleable directly. Each field refers to the same array object as its R.styleable
 * counterpart and is not a copy. The class only forwards those arrays and computes nothing.
 */
package app.attrs;

import com.mivatia.pcomposer.R;

/**
 * The attribute arrays the custom views pass to obtainStyledAttributes. Each is the generated styleable of
 * res/values/attrs.xml with the same name; the views read them by index, in the order declared there.
 */
public final class AttrIds {

    /**
     * Array fields are never compile-time constants, so these references are filled in when
     * AttrIds is first initialized. The final modifier fixes only the reference: writing an
     * element would change the shared R.styleable array that every other reader of that name also
     * uses, and the index order callers rely on would break.
     */
    public static final int[] progressionChordAttrs = R.styleable.progressionChordAttrs;
    public static final int[] progressionChordView = R.styleable.progressionChordView;
    public static final int[] COLLAPSIBLE_LAYOUT = R.styleable.COLLAPSIBLE_LAYOUT;
    public static final int[] thumbView = R.styleable.thumbView;
    public static final int[] harmonyView = R.styleable.harmonyView;
    public static final int[] circularSliderPreference = R.styleable.circularSliderPreference;
    public static final int[] rangeSliderPreference = R.styleable.rangeSliderPreference;
    public static final int[] braceletView = R.styleable.braceletView;
    public static final int[] chordOmissionView = R.styleable.chordOmissionView;
    public static final int[] pitchHighlightView = R.styleable.pitchHighlightView;
    public static final int[] scaleDetailView = R.styleable.scaleDetailView;
    public static final int[] separatorShadow = R.styleable.separatorShadow;
    public static final int[] LABEL_BUTTON = R.styleable.LABEL_BUTTON;
    public static final int[] layeredTextButton = R.styleable.layeredTextButton;
    public static final int[] SELECTOR = R.styleable.SELECTOR;
    public static final int[] SWITCH_ICON = R.styleable.SWITCH_ICON;
    public static final int[] SYMBOL_VIEW = R.styleable.SYMBOL_VIEW;
    public static final int[] chordBSelector = R.styleable.chordBSelector;
    public static final int[] chordBView = R.styleable.chordBView;
    public static final int[] attrSetUpperW = R.styleable.attrSetUpperW;
    public static final int[] progressionChord = R.styleable.progressionChord;
    public static final int[] grooveLayoutAttrs = R.styleable.grooveLayoutAttrs;
    public static final int[] presetLibraryView = R.styleable.presetLibraryView;
    public static final int[] chordWView = R.styleable.chordWView;
    public static final int[] channelRackAttrs = R.styleable.channelRackAttrs;
    public static final int[] styleBuilderLayout = R.styleable.styleBuilderLayout;
    public static final int[] styleBuilderView = R.styleable.styleBuilderView;
    public static final int[] builderGroove = R.styleable.builderGroove;
    public static final int[] LevelsView = R.styleable.LevelsView;
    public static final int[] PIANO_VIEW = R.styleable.PIANO_VIEW;
    public static final int[] stringedChartView = R.styleable.stringedChartView;
    public static final int[] stringedView = R.styleable.stringedView;
    public static final int[] TUNING_VIEW = R.styleable.TUNING_VIEW;
    public static final int[] sectionLayoutParams = R.styleable.sectionLayoutParams;
    public static final int[] bottomSectionLayout = R.styleable.bottomSectionLayout;
    public static final int[] BUTTON_LINEAR_LAYOUT = R.styleable.BUTTON_LINEAR_LAYOUT;
    public static final int[] CARD_LAYOUT = R.styleable.CARD_LAYOUT;
    public static final int[] layoutParamsAttrs = R.styleable.layoutParamsAttrs;
    public static final int[] containerAttrs = R.styleable.containerAttrs;
    public static final int[] dualSectionLayoutContainerWithPanels = R.styleable.dualSectionLayoutContainerWithPanels;
    public static final int[] expandableCoordinatorLayoutParams = R.styleable.expandableCoordinatorLayoutParams;
    public static final int[] optionCoordinatorLayout = R.styleable.optionCoordinatorLayout;
    public static final int[] panelCoordinatorLayout = R.styleable.panelCoordinatorLayout;
    public static final int[] rowLayoutLayout = R.styleable.rowLayoutLayout;
    public static final int[] rowLayout = R.styleable.rowLayout;
    public static final int[] simpleLinearLayoutParams = R.styleable.simpleLinearLayoutParams;
    public static final int[] simpleLinearLayout = R.styleable.simpleLinearLayout;
    public static final int[] attrSetLowerY = R.styleable.attrSetLowerY;
    public static final int[] popupPanelLayout = R.styleable.popupPanelLayout;
    public static final int[] popupPanelLayoutParams = R.styleable.popupPanelLayoutParams;
    public static final int[] harmonyHorizontalScrollView = R.styleable.harmonyHorizontalScrollView;
    public static final int[] listView = R.styleable.listView;
    public static final int[] pitchWView = R.styleable.pitchWView;
    public static final int[] PROGRESS_CIRCLE = R.styleable.PROGRESS_CIRCLE;
    public static final int[] HORIZONTAL_SNAP_RECYCLER_VIEW = R.styleable.HORIZONTAL_SNAP_RECYCLER_VIEW;
    public static final int[] SNAP_INDICATOR = R.styleable.SNAP_INDICATOR;
    public static final int[] RangeSliderView = R.styleable.RangeSliderView;
    public static final int[] sliderAttrs = R.styleable.sliderAttrs;
    public static final int[] abstractCircularSlider = R.styleable.abstractCircularSlider;
    public static final int[] circularSlider = R.styleable.circularSlider;
    public static final int[] circularSliderView = R.styleable.circularSliderView;
    public static final int[] staffViewAttrs = R.styleable.staffViewAttrs;
    public static final int[] styleCreatorView = R.styleable.styleCreatorView;
    public static final int[] attrSetLowerD = R.styleable.attrSetLowerD;
    /**
     * A new entry must name a styleable already declared in attrs.xml; a field naming one that
     * does not exist fails at compile time, not at run time.
     */
    public static final int[] progressHelper = R.styleable.progressHelper;

    /**
     * The private constructor leaves the class as a holder of static fields only, so no instance
     * is ever created.
     */
    private AttrIds() {
    }
}
