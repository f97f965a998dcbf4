/*
 * Shows the live wheel shifted up three steps. Each slot takes the live slot's pitch and offset
 * plus 3 and keeps the note only where the shifted pitch is in the live mask. It is labeled with
 * its interval relative to the interval of pitch 3. computeAll copies the live chord data into
 * this wheel after layout so that noteAt can look notes up in it.
 */
package com.mivatia.pocketcomposer.widget.cynenor;

import com.mivatia.pocketcomposer.widget.cynenor.CyneNorState.ChordMode;
import app.chord.ChordFitter;
import app.music.IntervalTable;
import chord.ChordCodec;
import app.chords.ChordNotes;

/**
 * A {@link ChordMode} that shows the live wheel's notes shifted by three steps.
 */
public class TransposedChordMode extends ChordMode {
	@Override
	public void computeAll( CyneNorState wheel, LiveChordModel live ){
		computeLayout( wheel, live );
		wheel.chordData.activeMask = live.chordData.activeMask;
		System.arraycopy( live.chordData.intervals, 0, wheel.chordData.intervals, 0, 12 );
		System.arraycopy( live.chordData.notes, 0, wheel.chordData.notes, 0, 12 );
		computeLabels( wheel, live );
	}

	@Override
	public int noteAt( CyneNorState wheel, LiveChordModel live, int index ){
		int note = wheel.slotOffsets[index] - live.view.selectedValue;
		if( note < 0 )
			note += 12;
		return wheel.chordData.notes[note];
	}

	@Override
	public void computeLayout( CyneNorState wheel, LiveChordModel live ){
		// Reference interval of pitch 3, which is subtracted from each slot's interval so labels
		// count from it.
		int adj = live.chordData.intervals[3];
		int index, step;
		for( int i = 0; i < 12; i++ ){
			index = (live.pitchIndices[i] + 3) % 12;
			wheel.slotOffsets[i] = (live.slotOffsets[i] + 3) % 12;
			if( (live.chordData.activeMask & (1 << index)) != 0 ){
				wheel.notes[i] = index;
				// Bits are only added here. The mask is cleared by CyneNorState.computeAll
				// before this runs.
				wheel.chordMask |= (1 << i);
				step = live.chordData.intervals[index];
				// Adding 24 keeps the result non-negative; e.g. interval 2 with adj 7 gives 19.
				wheel.chordIndices[i] = (24 + step - adj) % 24;
			} else {
				wheel.notes[i] = -1;
				wheel.chordIndices[i] = -1;
			}
		}
		// lastMask always has all twelve bits set, whatever chordMask holds.
		wheel.lastMask = 0xFFF;
	}

	@Override
	public void computeColors( CyneNorState wheel, LiveChordModel live ){
		for( int i = 0; i < 12; i++ ){
			int offset;
			// Interactive views apply shade 6 to the untransposed live color; other views use the
			// color of the shifted pitch.
			if( wheel.view.interactive ){
				offset = ChordNotes.chordTable[ChordNotes.rowIndex][live.slotOffsets[i]];
				wheel.slotColors[i] = ChordNotes.fingeringIndex( offset, 6 );
			} else {
				offset = (live.slotOffsets[i] + 3) % 12;
				wheel.slotColors[i] = ChordNotes.chordTable[ChordNotes.rowIndex][offset];
			}
		}
	}

	@Override
	public void computeLabels( CyneNorState wheel, LiveChordModel live ){
		int offset;
		for( int i = 0; i < 12; i++ ){
			if( wheel.notes[i] > -1 ){
				wheel.labelInfos[i].writePos = wheel.chordIndices[i];
				wheel.labelInfos[i].buffer = null;

				// The roman numeral comes from the relative interval, while the chord fit uses the
				// live chord data of the shifted pitch.
				String str = IntervalTable.romanNumerals[wheel.chordIndices[i]];
				wheel.labelViews[i].writeString( str, true );
				if( ChordFitter.getInstance()
				              .fit( live.chordData.notes[wheel.notes[i]], wheel.voicing,
				                    wheel.extended ? 1 : 2, 0 ) ){
					ChordCodec.normalizeFlags( wheel.voicing.code, 0, wheel.voicing, false );
					ChordCodec.writeDegrees( wheel.labelViews[i], wheel.voicing.symbolCode, false );
				}
			}
			// Colors are set for every slot exactly as computeColors does.
			if( wheel.view.interactive ){
				offset = ChordNotes.chordTable[ChordNotes.rowIndex][live.slotOffsets[i]];
				wheel.slotColors[i] = ChordNotes.fingeringIndex( offset, 6 );
			} else {
				offset = (live.slotOffsets[i] + 3) % 12;
				wheel.slotColors[i] = ChordNotes.chordTable[ChordNotes.rowIndex][offset];
			}
		}
	}
}
