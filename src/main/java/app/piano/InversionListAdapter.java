/*
 * Holds the rows for one of three list kinds picked by mode: inversion names read from a string
 * array, five track-name rows, or an empty sixteen-slot list. The mode set at construction decides
 * how getCount, getItem and select behave, and updateTrackNames rewrites the five track rows from
 * the audio engine's instrument tracks before clearing the highlight.
 */
package app.piano;

import android.content.Context;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.audio.AudioEngine;

import app.audiopanel.InstrumentTrack;
import app.cyrorio.ChildListList;

import listmodel.ListAdapter;
import listmodel.ListItem;

public class InversionListAdapter extends ListAdapter<ListItem> {
    /**
     * Read by getCount, getItem and select; the typed constructor stores its argument as given, so
     * every type other than 1 fills the inversion names.
     */
    public final int mode;

    // 0 - inversion entries
    // 1 - track names
    // 2 - default list of 16 items

    public InversionListAdapter()
    {
        mode = 2;
        // Room for sixteen rows is set up, but no rows are added here.
        items = new ChildListList(16, 1);
    }

    public InversionListAdapter(Context context, int type)
    {
        mode = type;
        switch (type) {
            case 1:
                items = new ChildListList(5, 1);
                // All five track rows share this placeholder text until updateTrackNames replaces
                // it.
                String empty = context.getResources().getString(R.string.empty);
                for (int i = 0; i < 5; ++i) {
                    ListItem item = new ListItem();
                    item.setText(empty, true);
                    items.add(item);
                }
                break;

            default:
                items = new ChildListList(7, 1);
                CharSequence[] interval_names = context.getResources().getTextArray(R.array.voicing_inversion_entries);
                for (CharSequence name : interval_names) {
                    ListItem item = new ListItem();
                    item.setText(name, true);
                    items.add(item);
                }
                break;
        }
    }

    /**
     * name[0] is used for any track whose instrument index is 15, and every other index is shifted
     * by one, so instrument index 2 reads name[3]. Each label is written into the track's own
     * label buffer and then shown on its row; select(-1) leaves no row marked.
     */
    public void updateTrackNames(String[] name)
    {
        for (int i = 0; i < 5; ++i) {
            ListItem item = (ListItem) items.get(i);
            if (item != null) {
                InstrumentTrack track = AudioEngine.trackManager.instrumentTracks[i];
                int index = track.getInstrumentIndex();
                if (index == 15) {
                    track.label.writeString(name[0], true);
                    item.state = 3;
                } else {
                    track.label.writeString(name[1 + index], true);
                    item.state = 0;
                }
                item.setText(track.label, true);
            }
        }
        select(-1);
    }

    @Override
    public void select(int selectedId)
    {
        switch (mode) {
            case 1:
                // With selectedId 2, row 2 gets state 1, other rows whose track uses instrument
                // index 15 get 3, and the rest get 0, so selection takes priority over state 3.
                for (int i = 0; i < 5; ++i) {
                    ListItem item = (ListItem) items.elements[i];
                    int state;
                    if (selectedId == i) {
                        state = 1;
                    } else if (AudioEngine.trackManager.instrumentTracks[i].getInstrumentIndex() == 15) {
                        state = 3;
                    } else {
                        item.state = 0;
                        continue;
                    }
                    item.state = state;

                }
                break;

            default:
                items.resetIdleStates();
                break;
        }
    }
    @Override
    public int getCount()
    {
        switch (mode) {
            case 0: //inversion entries
                // Shows at most seven inversion rows, even if the array held more.
                return Math.min(items.size, 7);

            case 1: //track names
                return 5;

            case 2: //default
            default:
                return items.size;
        }
    }
    @Override
    public ListItem getItem(int index)
    {
        switch (mode) {
            case 0: //inversion entries
                // Only this mode checks bounds, returning null for any index outside 0 to size-1.
                if (index > -1 && index < items.size) {
                    return (ListItem) items.get(index);
                } else {
                    return null;
                }

            case 1: //track names
                return (ListItem) items.get(index);

            case 2: //default
            default:
                return (ListItem) items.get(index);

        }
    }
}
