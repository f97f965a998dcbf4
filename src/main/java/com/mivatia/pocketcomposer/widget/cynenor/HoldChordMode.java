/*
 * Mirrors the live wheel's notes and mask unchanged. Each filled slot is labeled with its roman
 * numeral and chord symbol and colored from a negative chord computed for that slot during
 * labeling. computeAll copies the live chord data into this wheel for noteAt. slotAt reads the
 * live offsets, because this mode never writes its own.
 */
package com.mivatia.pocketcomposer.widget.cynenor;

import com.mivatia.pocketcomposer.widget.cynenor.CyneNorState.ChordMode;
import app.chord.ChordBuilder;
import app.chord.ChordFitter;
import app.music.IntervalTable;
import chord.ChordCodec;
import app.chords.ChordNotes;

/**
 * A {@link ChordMode} that keeps the notes as they are set on the live chord wheel.
 */
public class HoldChordMode extends ChordMode {

	/**
	 * One reused negative chord per logical slot, refilled when that slot's chord fits; its
	 * firstIndex shifts the note used for the slot color.
	 */
	public final ChordBuilder.NegativeChord[] slotChords;

	public HoldChordMode(){
		slotChords = new ChordBuilder.NegativeChord[12];
		for( int i = 11; i >= 0; i-- )
			slotChords[i] = new ChordBuilder.NegativeChord();
	}

	@Override
	public void computeLayout( CyneNorState wheel, LiveChordModel live ){
		for( int i = 11; i >= 0; i-- )
			wheel.notes[i] = live.notes[i];
		wheel.chordMask = live.chordMask;
		wheel.lastMask = live.chordMask;
	}

	@Override
	public void computeColors( CyneNorState wheel, LiveChordModel live ){
		for( int i = 0; i < 12; i++ ){
			if( wheel.notes[i] > -1 ){
				ChordWView view = live.view;
				// Colors go to the rotated slot; e.g. slot 10 with offset 5 lands on slot 3.
				int n = i + view.rotationOffset;
				if( n >= 12 )
					n -= 12;
				int noteIndex = (live.notes[i] + slotChords[i].firstIndex) % 12;
				wheel.slotColors[n] = ChordNotes.chordTable[ChordNotes.rowIndex][(ChordBuilder.PITCH_OFFSETS[noteIndex] + view.selectedValue) % 12];
			}
		}
	}

	@Override
	public void computeLabels( CyneNorState wheel, LiveChordModel live ){
		for( int i = 11; i >= 0; i-- ){
			if( wheel.notes[i] > -1 ){
				wheel.labelInfos[i].writePos = live.chordData.intervals[live.notes[i]];
				wheel.labelInfos[i].buffer = "N/";
				wheel.labelInfos[i].capacity = 11;
				String str = IntervalTable.romanNumerals[wheel.labelInfos[i].writePos];
				wheel.labelViews[i].writeString( str, true );

				if( ChordFitter.getInstance()
				              .fit( live.chordData.notes[live.notes[i]], wheel.voicing, wheel.extended ? 1 : 2, 0 ) ){
					// A failed fit leaves slotChords[i] as the previous pass left it, and
					// computeColors uses that value.
					ChordBuilder.computeNegativeChord( slotChords[i], wheel.voicing.code );
					ChordCodec.normalizeFlags( slotChords[i].code, 0, wheel.voicing, false );
					ChordCodec.writeDegrees( wheel.labelViews[i], wheel.voicing.symbolCode, false );
				}
			}
		}
		// Runs after labeling so colors use the negative chords just computed.
		computeColors( wheel, live );
	}

	@Override
	public void computeAll( CyneNorState wheel, LiveChordModel live ){
		computeLayout( wheel, live );
		wheel.chordData.activeMask = live.chordData.activeMask;
		System.arraycopy( live.chordData.intervals, 0, wheel.chordData.intervals, 0, 12 );
		System.arraycopy( live.chordData.notes, 0, wheel.chordData.notes, 0, 12 );
		computeLabels( wheel, live );
	}

	@Override
	public int slotAt( LiveChordModel liveWheel, CyneNorState wheel, int index ){
		return liveWheel.slotOffsets[index];
	}
}
