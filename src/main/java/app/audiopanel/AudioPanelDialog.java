/*
 * Full-screen dialog for editing audio engine settings: master gain, tempo, each track's volume,
 * pan, sustain, sound font and channel function, mute and solo, reverb, and the engine's
 * polyphony, period, period-size and interpolation presets. Most state lives in static AudioEngine
 * fields, above all managerTypeOnAudioPanel and trackOnAudioDialog, which together pick the edited
 * track. show() copies that state into the widgets, and each listener callback writes a change
 * back to AudioEngine or the current track. After a change, playPreview picks one of four preview
 * tasks by the track's instrument index and submits it to AudioEngine.threadPool, but only while
 * AudioEngine.listenToChanges is true. The constructor must run before show(), because show() uses
 * the widgets and adapters it creates.
 */
package app.audiopanel;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import app.bravaro.PackedChordData;
import app.dialog.ListDialog;
import app.hint.HintBar;
import app.io.ProjectDirectories;
import listmodel.ListAdapter;
import listmodel.ListItem;
import app.piano.InversionListAdapter;
import style.persist.ItemList;
import threads.Task;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.audio.AbsTrack;
import com.mivatia.pocketcomposer.audio.AudioEngine;
import com.mivatia.pocketcomposer.widget.button.IconButton;
import com.mivatia.pocketcomposer.widget.button.IconButton4;
import com.mivatia.pocketcomposer.widget.button.LabelButton;
import com.mivatia.pocketcomposer.widget.layout.ButtonLinearLayout;
import com.mivatia.pocketcomposer.widget.layout.OptionCoordinatorLayout;
import com.mivatia.pocketcomposer.widget.layout.coordinator.ExpandableCoordinatorLayout;
import com.mivatia.pocketcomposer.widget.layout.coordinator.ExpandableScrollContainer;
import com.mivatia.pocketcomposer.widget.list.HorizontalListView;
import com.mivatia.pocketcomposer.widget.list.ListViewBase;
import com.mivatia.pocketcomposer.widget.slider.SliderView;
import com.mivatia.pocketcomposer.widget.slider.circularslider.AbstractCircularSlider;
import com.mivatia.pocketcomposer.widget.slider.circularslider.TempoRangeView;

import java.io.File;

/**
 * The dialog is the listener for every widget it owns and for its file chooser, so each callback
 * tells its sources apart by view id or requester id.
 */
public class AudioPanelDialog extends Dialog
        implements DialogInterface.OnDismissListener,
        View.OnClickListener,
        SliderView.SliderChangeListener,
        AbstractCircularSlider.ChangeListener, ListViewBase.ListViewListener,
        ListDialog.Callback, View.OnLongClickListener {


    /**
     * Called from onDismiss with AudioEngine.getVolumeIcon(), so the owner can refresh its icon
     * once the gain may have changed.
     */
    public interface VolumeIconListener {
        void onVolumeIconChanged(int iconId);
    }

    public final Context context;
    public final OptionCoordinatorLayout optionLayout;
    public ExpandableScrollContainer expandableScrollContainer;

    public ExpandableCoordinatorLayout expandableLayout;

    public SliderView volumeSlider;
    public TempoRangeView tempoRange;

    public LabelButton instrumentButton;

    public SliderView channelVolumeSlider;
    public SliderView channelPanSlider;
    public LabelButton channelFunctionButton;
    public SliderView channelSustainSlider;

    /**
     * Maps the pattern channel list's positions 0..2 to patternTracks slots 0, 1 and 3; for
     * example, position 2 selects patternTracks[3]. currentTrack resets any index above 2 to 0
     * before using this table.
     */
    public final int[] trackSlots = new int[] {
            0, 1, 3
    };


    public ListViewBase audioSettingsList;

    public HorizontalListView polyphonyList;
    public HorizontalListView periodList;
    public HorizontalListView periodSizeList;
    public HorizontalListView interpolationList;

    public HorizontalListView optionList;
    public HorizontalListView seqChannelList;
    public HorizontalListView progChannelList;

    /**
     * Adapter for progChannelList; its names are refreshed from channelFunctionEntries in show()
     * and after each channel function change.
     */
    public InversionListAdapter channelFunctionAdapter;

    /**
     * Entry 0 is the empty function, which tracks store as instrument index 15; entry i + 1 names
     * instrument index i.
     */
    public final String[] channelFunctionEntries;

    public SliderView reverbRoomSizeSlider;
    public SliderView reverbDampingSlider;
    public SliderView reverbWidthSlider;
    public SliderView reverbLevelSlider;

    /**
     * One ListDialog serves both the sound font file list and the channel function list; its picks
     * come back through onItemSelected(String, int, int) and are told apart by requesterId.
     */
    public final ListDialog fileChooser;

    public View rootView;

    public VolumeIconListener volumeIconListener;

    public final ButtonLinearLayout reverbEnableButton;

    public final IconButton4 reverbIcon;

    public final LabelButton muteButton;
    public final LabelButton soloButton;

    /**
     * All four preview tasks fill this same long array before calling the native preview; the
     * largest fill is 42 entries.
     */
    public ItemList previewBuffer = new ItemList(80, 1);
    /**
     * Set by playPreview when it starts a preview; the close button and a click on the first
     * settings-list item call AudioEngine.stop() only while it is set.
     */
    public boolean playing = false;

    /**
     * Preview used for tracks whose instrument index is 0; playPreview stores the track in payload
     * before submitting it. The empty run() means only execute does any work.
     */
    public final Task previewTaskDefault = new Task() {

        @Override
        public void run() {

        }

        @Override
        public void execute(Task task) {
            // Casting a null payload yields null without an exception, so the null check below is
            // enough to skip a task that has no track.
            final AbsTrack track = (AbsTrack) task.payload;
            if (task.payload == null) {
                return;
            }
            // Entries are written in groups of three; the count argument below must match how many
            // were filled, 24 here.
            final long[] buffer = (long[]) previewBuffer.data;
            buffer[0] = 206158455809L;
            buffer[1] = 4803839602528528L;
            buffer[2] = 38430716820228224L;
            buffer[3] = 206164747266L;
            buffer[4] = 9607679205057056L;
            buffer[5] = 38430716820228224L;
            buffer[6] = 206171038723L;
            buffer[7] = 14411518807585584L;
            buffer[8] = 38430716820228224L;
            buffer[9] = 206177330180L;
            buffer[10] = 19215358410114112L;
            buffer[11] = 38430716820228224L;
            buffer[12] = 206183621637L;
            buffer[13] = 24019198012642640L;
            buffer[14] = 38430716820228224L;
            buffer[15] = 206189913094L;
            buffer[16] = 28823037615171168L;
            buffer[17] = 38430716820228224L;
            buffer[18] = 206196204551L;
            buffer[19] = 33626877217699696L;
            buffer[20] = 38430716820228224L;
            buffer[21] = 206202496008L;
            buffer[22] = 38430716820228224L;
            buffer[23] = 38430716820228224L;


            // Only the buffer, style index, track id and instrument index come from the track;
            // every other argument is fixed for this preview.
            AudioEngine.nPlayAudioPreview(
                    6837L,
                    0L,
                    PackedChordData.packCell(1, 0, 3, 0, 0, 3,  4, 7, 100, 1),
                    buffer,
                    24,
                    6 << 7,
                    8,
                    track.getStyleIndex(),
                    0,
                    4,
                    false,
                    track.trackId,
                    track.getInstrumentIndex()
            );
        }
    };

    /**
     * Preview for instrument index 1; fills six groups of three entries and passes a count of 18.
     */
    public final Task previewTaskSecond = new Task() {

        @Override
        public void run() {

        }

        @Override
        public void execute(Task task) {
            final AbsTrack track = (AbsTrack) task.payload;
            if (task.payload == null) {
                return;
            }
            // Same shared buffer as the other tasks, so whichever task runs last sets its
            // contents.
            final long[] buffer = (long[]) previewBuffer.data;
            buffer[0] = 206158455814L;
            buffer[1] = 28823037615171168L;
            buffer[2] = 38430716820228224L;
            buffer[3] = 206164747269L;
            buffer[4] = 24019198012642640L;
            buffer[5] = 38430716820228224L;
            buffer[6] = 206171038724L;
            buffer[7] = 19215358410114112L;
            buffer[8] = 38430716820228224L;
            buffer[9] = 206177330179L;
            buffer[10] = 14411518807585584L;
            buffer[11] = 38430716820228224L;
            buffer[12] = 206183621634L;
            buffer[13] = 9607679205057056L;
            buffer[14] = 38430716820228224L;
            buffer[15] = 206189913089L;
            buffer[16] = 4803839602528528L;
            buffer[17] = 38430716820228224L;


            AudioEngine.nPlayAudioPreview(
                    613651733112946688L,
                    2L,
                    PackedChordData.packCell(1, 0, 3, 0, 0, 3, 4, 5, 100, 1),
                    buffer,
                    18,
                    576,
                    6,
                    track.getStyleIndex(),
                    1,
                    4,
                    false,
                    track.trackId,
                    track.getInstrumentIndex()
            );
        }
    };

    /**
     * Preview for instrument index 3 (not 2); fills four groups of three entries and passes a
     * count of 12.
     */
    public final Task previewTaskThird = new Task() {

        @Override
        public void run() {

        }

        @Override
        public void execute(Task task) {
            final AbsTrack track = (AbsTrack) task.payload;
            if (task.payload == null) {
                return;
            }
            final long[] buffer = (long[]) previewBuffer.data;
            buffer[0] = 206158455812L;
            buffer[1] = 19215358410114112L;
            buffer[2] = 38430716820228224L;
            buffer[3] = 206164747267L;
            buffer[4] = 14411518807585584L;
            buffer[5] = 38430716820228224L;
            buffer[6] = 206171038722L;
            buffer[7] = 9607679205057056L;
            buffer[8] = 38430716820228224L;
            buffer[9] = 206177330177L;
            buffer[10] = 4803839602528528L;
            buffer[11] = 38430716820228224L;



            AudioEngine.nPlayAudioPreview(
                    660L,
                    0L,
                    PackedChordData.packCell(1, 0, 3, 0, 0, 3,  4, 3, 100, 1),
                    buffer,
                    12,
                    3 << 7,
                    4,
                    track.getStyleIndex(),
                    1,
                    4,
                    false,
                    track.trackId,
                    track.getInstrumentIndex()
            );
        }
    };

    /**
     * Preview for instrument index 2; fills fourteen groups of three, in which the second and
     * third entries are always zero, and passes a count of 42.
     */
    public final Task previewTaskProgression = new Task() {

        @Override
        public void run() {

        }

        @Override
        public void execute(Task task) {
            final AbsTrack track = (AbsTrack) task.payload;
            if (task.payload == null) {
                return;
            }
            final long[] buffer = (long[]) previewBuffer.data;
            buffer[0] = 103079233578L;
            buffer[1] = 0L;
            buffer[2] = 0L;
            buffer[3] = 103079240740L;
            buffer[4] = 0L;
            buffer[5] = 0L;
            buffer[6] = 103082375978L;
            buffer[7] = 0L;
            buffer[8] = 0L;
            buffer[9] = 103085518890L;
            buffer[10] = 0L;
            buffer[11] = 0L;
            buffer[12] = 103085532198L;
            buffer[13] = 0L;
            buffer[14] = 0L;
            buffer[15] = 103088667178L;
            buffer[16] = 0L;
            buffer[17] = 0L;
            buffer[18] = 103091813162L;
            buffer[19] = 0L;
            buffer[20] = 0L;
            buffer[21] = 103091823652L;
            buffer[22] = 0L;
            buffer[23] = 0L;
            buffer[24] = 103094959914L;
            buffer[25] = 0L;
            buffer[26] = 0L;
            buffer[27] = 103098106412L;
            buffer[28] = 0L;
            buffer[29] = 0L;
            buffer[30] = 103098115110L;
            buffer[31] = 0L;
            buffer[32] = 0L;
            buffer[33] = 103101249578L;
            buffer[34] = 0L;
            buffer[35] = 0L;
            buffer[36] = 103101252132L;
            buffer[37] = 0L;
            buffer[38] = 0L;
            buffer[39] = 103102824998L;
            buffer[40] = 0L;
            buffer[41] = 0L;


            // The count of 42 covers buffer[0] to buffer[41], all written above.
            AudioEngine.nPlayAudioPreview(
                    0L,
                    0L,
                    PackedChordData.packCell(1, 0, 3, 0, 0, 3,  4, 3, 100, 1),
                    buffer,
                    42,
                    3 << 7,
                    4,
                    track.getStyleIndex(),
                    0,
                    4,
                    false,
                    track.trackId,
                    track.getInstrumentIndex()
            );
        }
    };


    /**
     * Builds the whole view tree and wires every listener once. Widget values are not loaded here;
     * show() loads them each time the dialog opens.
     */
    public AudioPanelDialog(Context context) {
        // The theme must be resolved before super runs, which is why themeResId is a static helper
        // that takes the context.
        super(context, themeResId(context));
        this.context = context;

        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent; onCreate attaches it with setContentView.
        rootView = inflater.inflate(R.layout.dialog_audio_engine, null);
        expandableScrollContainer = rootView.findViewById(R.id.expandable_scroll_container);
        expandableLayout = rootView.findViewById(R.id.expandable_coordinator_layout);
        instrumentButton = rootView.findViewById(R.id.sound_font_instrument);
        instrumentButton.setOnClickListener(this);

        fileChooser = new ListDialog(context);
        // Makes onItemSelected(String, int, int) receive the chooser's picks.
        fileChooser.listener = AudioPanelDialog.this;

        // This close button is optional in the layout; unlike close_icon in onClick, it saves
        // which sections are expanded so the next show() can restore them, and it stops a preview
        // this dialog started.
        View btn = rootView.findViewById(R.id.close);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AudioEngine.expandedChildren = expandableLayout.getExpandedChildren();
                    if (playing) {
                        AudioEngine.stop();
                    }
                    dismiss();
                }
            });
        }

        // Unlike the close button, this view is not null-checked, so the layout must contain it.
        btn = rootView.findViewById(R.id.fluidsynth_deep_link);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ActivityNotFoundException is thrown when no installed app can handle the VIEW
                // intent; it is only logged.
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.fluidsynth.org/api/fluidsettings.xml"));
                    context.startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        optionLayout = rootView.findViewById(R.id.tracks_options_coordinator_layout);
        optionLayout.setSwitchable(false);

        volumeSlider = rootView.findViewById(R.id.sound_volume_range);
        volumeSlider.setSliderChangeListener(this);
        tempoRange = rootView.findViewById(R.id.sound_tempo_range);
        tempoRange.setCircularSliderChangeListener(this);

        channelVolumeSlider = rootView.findViewById(R.id.audio_channel_volume_slider);
        channelVolumeSlider.setSliderChangeListener(this);
        channelFunctionButton = rootView.findViewById(R.id.channel_function_audio);
        channelFunctionButton.setOnClickListener(this);
        channelPanSlider = rootView.findViewById(R.id.audio_channel_pan_slider);
        channelPanSlider.setSliderChangeListener(this);
        channelSustainSlider = rootView.findViewById(R.id.audio_channel_sustain_slider);
        channelSustainSlider.setSliderChangeListener(this);

        // Each engine list is preselected from its stored AudioEngine index before its listener is
        // attached.
        polyphonyList = rootView.findViewById(R.id.polyphony_list);
        polyphonyList.setSelectedPosition(AudioEngine.polyphonyIndex, true);
        polyphonyList.setListViewListener(this);
        periodList = rootView.findViewById(R.id.period_list);
        periodList.setSelectedPosition(AudioEngine.periodIndex, true);
        periodList.setListViewListener(this);
        periodSizeList = rootView.findViewById(R.id.period_size_list);
        periodSizeList.setSelectedPosition(AudioEngine.periodSizeIndex, true);
        periodSizeList.setListViewListener(this);
        interpolationList = rootView.findViewById(R.id.interpolation_list);
        interpolationList.setSelectedPosition(AudioEngine.interpolationIndex, true);
        interpolationList.setListViewListener(this);


        optionList = rootView.findViewById(R.id.option_list);
        optionList.setListViewListener(this);
        seqChannelList = rootView.findViewById(R.id.seq_channel_list);
        seqChannelList.setListViewListener(this);

        channelFunctionEntries =
                context.getResources().getStringArray(R.array.channel_function_entries);

        progChannelList = rootView.findViewById(R.id.prog_channel_list);
        // progChannelList gets this adapter here; the other lists keep whatever adapters the
        // layout gives them.
        channelFunctionAdapter = new InversionListAdapter(context, 1);
        progChannelList.setAdapter(channelFunctionAdapter);
        progChannelList.setListViewListener(this);


        reverbEnableButton = rootView.findViewById(R.id.reverb_enable);
        reverbEnableButton.setOnClickListener(this);
        reverbIcon = rootView.findViewById(R.id.reverb_enable_icon);
        muteButton = rootView.findViewById(R.id.mute_icon);
        muteButton.setOnClickListener(this);
        soloButton = rootView.findViewById(R.id.solo_icon);
        soloButton.setOnClickListener(this);
        reverbRoomSizeSlider = rootView.findViewById(R.id.audio_panel_reverb_room_size);
        reverbRoomSizeSlider.setSliderChangeListener(this);
        reverbDampingSlider = rootView.findViewById(R.id.audio_panel_reverb_damping);
        reverbDampingSlider.setSliderChangeListener(this);
        reverbWidthSlider = rootView.findViewById(R.id.audio_panel_reverb_width);
        reverbWidthSlider.setSliderChangeListener(this);
        reverbLevelSlider = rootView.findViewById(R.id.audio_panel_reverb_level);
        reverbLevelSlider.setSliderChangeListener(this);

        // The save button handles both a click (save the default) and a long click (show a hint).
        View vi = (IconButton) rootView.findViewById(R.id.save_default_instrument);
        vi.setOnClickListener(this);
        vi.setOnLongClickListener(this);

        audioSettingsList = rootView.findViewById(R.id.audio_panel_settings_list);
        audioSettingsList.setListViewListener(this);
        // Routes every way the dialog can close, including a touch outside, to onDismiss.
        setOnDismissListener(this);

    }



    /**
     * Result from fileChooser. For the sound font picker, the chosen file name is applied to the
     * current track and previewed. For the channel function picker, position 0 is the empty
     * function and position p means function p - 1.
     */
    @Override
    public void onItemSelected(String item, int itemPosition, int requesterId) {
        if (requesterId == R.id.sound_font_instrument) {
            // Keeps the scroll container from jumping back to a saved scroll position while the
            // label is relaid out.
            expandableScrollContainer.restoreScroll = false;
            final AbsTrack track = currentTrack();
            instrumentButton.setTextString(item, true, true);
            instrumentButton.requestLayout();
            track.setSoundFont(context, item);
            playPreview();
        } else if (requesterId == R.id.channel_function) {
            channelFunctionButton.setTextString(item, true, true);
            InstrumentTrack track = AudioEngine.trackManager.instrumentTracks[AudioEngine.trackOnAudioDialog];
            // The empty function is stored as 15, the same value updateTrackSelection and onClick
            // test for.
            if (itemPosition == 0) {
                track.setChannelFunction(context, 15);
                instrumentButton.setTextString(context.getResources().getString(R.string.empty2), true, true);
            } else {
                // Example: picking position 1 sets function 0 with sustain 64, and picking
                // position 3 sets function 2 with sustain 0.
                itemPosition--;
                track.setChannelFunction(context, itemPosition);
                if (itemPosition == 0) {
                    track.setSustain(64);
                } else {
                    track.setSustain(0);
                }
                // Sustain sits in bits 21..27 of settings, so the slider is read back after
                // setSustain instead of being set from the literal.
                this.channelSustainSlider.setValue((int) ((track.settings >> 21) & 127));
                instrumentButton.setText(track.soundFont, true, true);
            }
            instrumentButton.requestLayout();
            channelFunctionAdapter.updateTrackNames(channelFunctionEntries);
        }
    }

    /**
     * Stores the new manager type and track index in AudioEngine, then updates the track list, the
     * mute and solo buttons, the channel function label, the sliders and the sound font label for
     * that track.
     */
    public void updateTrackSelection(int managerType, int trackIndex) {
        AudioEngine.managerTypeOnAudioPanel = managerType;
        AudioEngine.trackOnAudioDialog = trackIndex;
        // currentTrack may reset a pattern track index above 2 to 0, so later reads of
        // trackOnAudioDialog see the clamped value.
        final AbsTrack track = currentTrack();

        // Manager type 1 means instrument tracks, the only ones with mute, solo and channel
        // function controls here.
        if (AudioEngine.managerTypeOnAudioPanel == 1) {
            progChannelList.setSelectedPosition(AudioEngine.trackOnAudioDialog, true);
            muteButton.setSelected(AudioEngine.trackManager.isMuted(AudioEngine.trackOnAudioDialog));
            soloButton.setSelected(AudioEngine.trackManager.isSolo(AudioEngine.trackOnAudioDialog));
            int instrumentIndex = track.getInstrumentIndex();
            // Index 15 shows entry 0, the empty function; any other index i shows entry i + 1.
            if (instrumentIndex == 15) {
                channelFunctionButton.setTextString(channelFunctionEntries[0], true, true);
            } else {
                channelFunctionButton.setTextString(channelFunctionEntries[instrumentIndex + 1], true, true);
            }
        } else {
            seqChannelList.setSelectedPosition(AudioEngine.trackOnAudioDialog, true);
        }

        // settings packs volume in bits 0..6, pan in bits 7..13 and sustain in bits 21..27; for
        // example, a pan of 64 is stored as 8192, and (8192 >> 7) & 127 gives 64 back.
        channelVolumeSlider.setValue((int) (track.settings & 127));
        channelPanSlider.setValue((int) ((track.settings >> 7) & 127));
        channelSustainSlider.setValue((int) ((track.settings >> 21) & 127));
        // An empty sound font name shows the placeholder string instead of a blank label.
        if (track.soundFont.isEmpty()) {
            instrumentButton.setTextString(context.getResources().getString(R.string.empty2), true, true);
        } else {
            instrumentButton.setText(track.soundFont, true, true);
        }

        instrumentButton.requestLayout();
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Theme-dependent background drawable.
        final int[] attrs = {
                R.attr.cardBackgroundFullScreen2
        };
        // The window background comes from the theme's cardBackgroundFullScreen2 attribute; the
        // TypedArray is recycled once the drawable is read.
        TypedArray ta = getContext().obtainStyledAttributes(attrs);
        getWindow().setBackgroundDrawable(ta.getDrawable(0));
        ta.recycle();


        setCanceledOnTouchOutside(true);
        // rootView was inflated in the constructor, so all widget references are valid before this
        // runs.
        setContentView(rootView);
    }



    /**
     * Handles only the save-default button, and only when the context is MainActivity and hints
     * are enabled. Returning true consumes the long press, so onClick does not also save; in every
     * other case false is returned.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.save_default_instrument) {
            final AppConfig config = AppConfig.getInstance();
            final Context context = this.context;

            if (context instanceof MainActivity && config.hintsEnabled) {
                HintBar hintBar = ((MainActivity)context).hintPopup;
                String msg = context.getResources().getString(R.string.hint_summary_save_default_soundfont);
                // Shifts the hint up by a quarter of the view's height; for example, a 120 px
                // button gives an offset of -30.
                int yOff = -(v.getHeight() >> 2);
                int iconState = config.hintsEnabled ? 1 : 0;
                hintBar.messageView.setText(msg);
                hintBar.iconView.setActiveIcon(iconState);
                hintBar.showAt(v, yOff);
                hintBar.hintId = 62;
                return true;
            }
        }
        return false;
    }


    /**
     * Does nothing if the dialog is already showing, so an open panel is not reset. Otherwise it
     * makes the window full screen and loads every widget from AudioEngine.
     */
    @Override
    public void show() {
        if (!isShowing()) {
            super.show();
        } else {
            return;
        }


        Window window = getWindow();


        // Window attributes are copied and replaced after super.show(), when the window exists, so
        // only width and height change.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(window.getAttributes());

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        window.setAttributes(lp);

        expandableLayout.setExpandedChildren(AudioEngine.expandedChildren);

        // Shows the panel for the stored manager type; updateTrackSelection below then fills it
        // in.
        this.optionLayout.showChild(AudioEngine.managerTypeOnAudioPanel);



        channelFunctionAdapter.updateTrackNames(channelFunctionEntries);
        optionList.setSelectedPosition(AudioEngine.managerTypeOnAudioPanel,true);

        // Gain is stored as a float and the slider is an int scaled by 10; for example, a maxGain
        // of 0.8 shows as 8. Room size, damping and level use the same factor, while width is only
        // truncated.
        volumeSlider.setValue((int)(AudioEngine.maxGain * 10.0F));
        tempoRange.setValueChecked(AudioEngine.tempo);
        updateTrackSelection(AudioEngine.managerTypeOnAudioPanel, AudioEngine.trackOnAudioDialog);
        reverbIcon.setIcon(AudioEngine.isReverb ? 1 : 0, true);
        reverbRoomSizeSlider.setValue((int)(AudioEngine.reverbRoomSize * 10.0F));
        reverbDampingSlider.setValue((int)(AudioEngine.reverbDamping * 10.0F));
        reverbWidthSlider.setValue((int)(AudioEngine.reverbWidth));
        reverbLevelSlider.setValue((int)(AudioEngine.reverbLevel * 10.0F));

        // The settings list position follows listenToChanges, which onItemSelected turns on and
        // onItemClick turns off.
        if (AudioEngine.listenToChanges) {
            audioSettingsList.scrollTo2(0, 1);
        } else {
            audioSettingsList.scrollTo2(0, 0);
        }

    }


    /**
     * Runs when a slider is released. It applies the value to the engine or the current track,
     * then previews it; a slider not listed here returns without a preview.
     */
    @Override
    public void onValueChangeFinished(SliderView slider, int value) {
        final int id = slider.getId();
        if (id == R.id.sound_volume_range) {
            // Reverses the scaling in show(); for example, a slider value of 8 sets a gain of 0.8.
            AudioEngine.setGain(value / 10.0F);
        } else if (id == R.id.audio_channel_volume_slider) {
            AbsTrack track = currentTrack();
            if (AudioEngine.managerTypeOnAudioPanel == 1) {
                // XOR with 0xFFFFFFFF inverts the bit, so this clears the track's mute bit; for
                // example, track 2 ANDs the mask with ...11111011, because changing the volume
                // unmutes an instrument track.
                AudioEngine.trackManager.muteMask &= ((1 << AudioEngine.trackOnAudioDialog) ^ 0xFFFFFFFF);
                muteButton.setSelected(AudioEngine.trackManager.isMuted(AudioEngine.trackOnAudioDialog));
            }
            // Replaces only bits 0..6; the value must fit in 7 bits, or it would overwrite the pan
            // field.
            track.settings = (track.settings & ~127) | value;
            track.nSetTrackVolume(track.trackId, value);
        } else if (id == R.id.audio_channel_pan_slider) {
            AbsTrack track = currentTrack();
            // Clears bits 7..13 and stores the pan there; for example, a pan of 64 sets 8192 into
            // those bits.
            track.settings = (track.settings & ~(127 << 7)) | (value << 7);
            track.nSetTrackPan(track.trackId, value);
        }  else if (id == R.id.audio_channel_sustain_slider) {
            currentTrack().setSustain(value);
        }  else if (id == R.id.audio_panel_reverb_room_size) {
            AudioEngine.setReverbRoomSize(value);
        } else if (id == R.id.audio_panel_reverb_damping) {
            AudioEngine.setReverbDamping(value);
        } else if (id == R.id.audio_panel_reverb_width) {
            AudioEngine.setReverbWidth(value);
        } else if (id == R.id.audio_panel_reverb_level) {
            AudioEngine.setReverbLevel(value);
        } else {
            return;
        }
        playPreview();
    }

    /**
     * Each engine preset list stores the chosen index and sends the value at that index of its
     * preset array to the native engine.
     */
    @Override
    public void onItemSelected(ListViewBase listView, ListAdapter adapter, ListItem item, int index) {
        final int id = listView.getId();
        if (id == R.id.polyphony_list) {
            AudioEngine.polyphonyIndex = index;
            AudioEngine.nSetPolyphony(AudioEngine.polyphony_preset[AudioEngine.polyphonyIndex]);
        } else if (id == R.id.period_list) {
            AudioEngine.periodIndex = index;
            AudioEngine.nSetPeriods(AudioEngine.periods_preset[AudioEngine.periodIndex]);
        } else if (id == R.id.period_size_list) {
            AudioEngine.periodSizeIndex = index;
            AudioEngine.nSetPeriodSize(AudioEngine.period_size_preset[AudioEngine.periodSizeIndex]);
        } else if (id == R.id.interpolation_list) {
            AudioEngine.interpolationIndex = index;
            AudioEngine.nSetInterpolation(AudioEngine.interpolation_preset[AudioEngine.interpolationIndex]);
        } else if (id == R.id.option_list) {
            expandableScrollContainer.restoreScroll = false;
            // Picking the current manager type again does nothing; a real change shows that panel
            // and selects track 0 on it.
            if(index != AudioEngine.managerTypeOnAudioPanel) {
                optionLayout.showChild(index);
                updateTrackSelection(index, 0);
            }
        } else if (id == R.id.prog_channel_list || id == R.id.seq_channel_list) {
            expandableScrollContainer.restoreScroll = false;
            updateTrackSelection(AudioEngine.managerTypeOnAudioPanel, index);
        } else if (id == R.id.audio_panel_settings_list) {
            // Only the first settings item changes the preview flag here; the other items leave it
            // as it is.
            if (index == 0) {
                AudioEngine.listenToChanges = true;
            }
        }
    }

    @Override
    public void onItemLongPress(ListViewBase listView, ListAdapter adapter, ListItem item, int index) {

    }

    /**
     * A click on the first settings item stops a running preview and turns off previewing of later
     * changes.
     */
    @Override
    public void onItemClick(ListViewBase listView, ListAdapter listAdapter, ListItem listItem, int index) {
        final int id = listView.getId();
        if (id == R.id.audio_panel_settings_list) {
            if (index == 0) {

                if (playing) {
                    AudioEngine.stop();
                }

                AudioEngine.listenToChanges = false;
            }
        }
    }

    /**
     * Resolves the alertDialogTheme attribute from the context's theme. If the attribute does not
     * resolve to a resource, resourceId stays 0 and Dialog falls back to its default theme.
     */
    private static int themeResId(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.alertDialogTheme,
                value, true);
        return value.resourceId;
    }

    /**
     * Instrument tracks are indexed directly; pattern tracks go through trackSlots. Example:
     * pattern index 2 returns patternTracks[3], and index 5 is first reset to 0 and returns
     * patternTracks[0]. The reset is written back to AudioEngine.trackOnAudioDialog.
     */
    public final AbsTrack currentTrack() {
        AbsTrack track;
        if (AudioEngine.managerTypeOnAudioPanel == 1) {
            track = AudioEngine.trackManager.instrumentTracks[AudioEngine.trackOnAudioDialog];
        } else {
            if (AudioEngine.trackOnAudioDialog > 2) {
                AudioEngine.trackOnAudioDialog = 0;
            }
            track = AudioEngine.trackManager.patternTracks[trackSlots[AudioEngine.trackOnAudioDialog]];
        }
        return track;
    }

    /**
     * Starts a preview of the current track when previewing is on. If the engine is already
     * playing something this dialog did not start, it leaves that playback alone.
     */
    public final void playPreview() {
        if (!AudioEngine.listenToChanges) {
            return;
        }
        if (AudioEngine.nIsPlaying()) {
            if (!playing) {
                return;
            }
        }

        // The flag is set before the instrument check, so a track with an unmatched index, such as
        // the empty function 15, sets it without submitting a task.
        playing = true;
        AbsTrack track = currentTrack();
        if (track != null) {
            Task task;
            final int instType = track.getInstrumentIndex();
            // Index 2 maps to the progression task and index 3 to previewTaskThird, not in numeric
            // order.
            if (instType == 0) {
                task = previewTaskDefault;
            } else if (instType == 1) {
                task = previewTaskSecond ;
            }  else if (instType == 3) {
                task = previewTaskThird ;
            }   else if (instType == 2) {
                task = previewTaskProgression;
            } else {
                return;
            }
            // payload must be set before submit, because execute reads the track only from it.
            task.payload = track;
            AudioEngine.threadPool.submit(task);
        }
    }




    /**
     * Tempo is applied on every move by onValueChanged, but a preview plays only when the drag
     * ends.
     */
    @Override
    public void onStopTracking(AbstractCircularSlider slider, int value) {
        if (slider.getId() == R.id.sound_tempo_range) {
            playPreview();
        }
    }

    @Override
    public void onValueChanging(SliderView slider, int value) {

    }

    /**
     * Handles every plain click the constructor wired up; close_icon dismisses without saving the
     * expanded sections or stopping a preview.
     */
    @Override
    public void onClick(View v) {

        int id = v.getId();
        if(id == R.id.close_icon) {
            dismiss();
        } else if (id == R.id.reverb_enable) {
            // Toggles reverb, then reads AudioEngine.isReverb back so both the button and the icon
            // show the engine's resulting state.
            AudioEngine.setReverb(!AudioEngine.isReverb);
            reverbEnableButton.setSelected(AudioEngine.isReverb);
            reverbIcon.setIcon(AudioEngine.isReverb ? 1 : 0, true);
        } else if (id == R.id.mute_icon) {
            // After a toggle, both buttons are read back from the track manager, so each shows
            // whatever mute and solo state it now reports for the track.
            AudioEngine.trackManager.toggleMute(AudioEngine.trackOnAudioDialog);
            muteButton.setSelected(
                    AudioEngine.trackManager.isMuted(AudioEngine.trackOnAudioDialog));
            soloButton.setSelected(
                    AudioEngine.trackManager.isSolo(AudioEngine.trackOnAudioDialog));
        } else if (id == R.id.solo_icon) {
            AudioEngine.trackManager.toggleSolo(AudioEngine.trackOnAudioDialog);
            muteButton.setSelected(
                    AudioEngine.trackManager.isMuted(AudioEngine.trackOnAudioDialog));
            soloButton.setSelected(
                    AudioEngine.trackManager.isSolo(AudioEngine.trackOnAudioDialog));
        } else if (id == R.id.sound_font_instrument) {
            int instType = currentTrack().getInstrumentIndex();
            // A track with the empty function (15) has no sound font directory to list, so only a
            // message is shown.
            if (instType == 15) {
                Toast.makeText(context,R.string.progression_track_empty, Toast.LENGTH_SHORT).show();
            } else {
                final String additionalFilesDir = ProjectDirectories.getInstance(context).soundFontDirs[instType].toString();
                File soundFontDir = new File(additionalFilesDir);
                Resources resources = context.getResources();
                // File.list returns null when the path is not a readable directory; the chooser is
                // then not opened.
                String[] fileNames = soundFontDir.list();
                if (fileNames != null) {
                    fileChooser.showList(fileNames, null, R.id.sound_font_instrument, resources.getString(R.string.instrument), -1, null);
                }
            }
        } else if (id == R.id.channel_function_audio) {
            // The chooser opens with the track's current function already selected.
            InstrumentTrack track = AudioEngine.trackManager.instrumentTracks[AudioEngine.trackOnAudioDialog];
            Resources resources = context.getResources();
            String[] funcEntries = resources.getStringArray(R.array.channel_function_entries);
            int instType = track.getInstrumentIndex();
            //add one because the first entry is the empty function
            fileChooser.showList(funcEntries, null, R.id.channel_function, resources.getString(R.string.channel_function),instType == 15 ? 0 : instType + 1,null);
        } else if (id == R.id.save_default_instrument) {
            final AbsTrack track = currentTrack();
            int instType = track.getInstrumentIndex();
            // Nothing is saved for the empty function or for a track without a sound font;
            // otherwise the track's file name is written to the default store for its instrument
            // index.
            if (instType == 15 || track.soundFont.isEmpty()) {
                Toast.makeText(context,
                        context.getResources().getString(R.string.audio_panel_error_save_default_progression),
                        Toast.LENGTH_SHORT).show();
            } else {
                TrackManager.soundFonts[instType].writeBuffer(track.soundFont, true);
                Toast.makeText(context,
                        context.getResources().getString(R.string.audio_panel_save_default_progression),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs on every dismissal path, so the owner's volume icon is refreshed however the dialog
     * closes.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if (this.volumeIconListener != null) {
            this.volumeIconListener.onVolumeIconChanged(AudioEngine.getVolumeIcon());
        }
    }

    /**
     * Sets the tempo live while the tempo slider moves; other circular sliders are ignored.
     */
    @Override
    public void onValueChanged(AbstractCircularSlider slider, int value) {
        if (slider.getId() == R.id.sound_tempo_range) {
            AudioEngine.setTempo(value);
        }
    }

}
