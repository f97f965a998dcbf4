/*
 * Lays out a two-slot chord on this wheel: the live chord at chordIndex and the slot just below
 * it. Each slot gets an offset, a note and a color, all derived from the live slot offset plus a
 * step that a subclass supplies. Subclasses also provide the two notes, stored in
 * chordData.notes[0] and [1], and the shades. noteAt then returns the first note for chordIndex
 * and the second for any other index. computeColors and computeAll both rebuild the whole layout.
 */
package com.mivatia.pocketcomposer.widget.cynenor;

import com.mivatia.pocketcomposer.widget.cynenor.CyneNorState.ChordMode;
import app.chord.ChordBuilder;
import app.chords.ChordNotes;

/**
 * Shared structure of the chord modes that mark the selected chord and the slot below it.
 */
public abstract class ArpeggioChordMode extends ChordMode {
	/**
	 * Logical position of the upper chord. It only follows view.selectedIndex while the view's
	 * activeWheel is 0, so otherwise the last picked chord stays.
	 */
	public int chordIndex;

	public ArpeggioChordMode(){
		chordIndex = 0;
	}

	public abstract int getUpperStep();
	public abstract int getLowerStep();
	public abstract int getUpperNote( ChordBuilder builder, LiveChordModel liveModel, int offset );
	public abstract int getLowerNote( ChordBuilder builder, LiveChordModel liveModel, int offset );
	public abstract int getUpperShade();
	public abstract int getLowerShade();

	public boolean usesAltColors( CyneNorState wheel ){
		return wheel.view.interactive;
	}

	@Override
	public int noteAt( CyneNorState wheel, LiveChordModel liveModel, int index ){
		final int[] notes = wheel.chordData.notes;
		return chordIndex == index ? notes[0] : notes[1];
	}

	@Override
	public void computeLayout( CyneNorState wheel, LiveChordModel liveModel ){
		wheel.chordMask = 0;
		wheel.lastMask = 0;

		ChordWView view = liveModel.view;
		if( view.activeWheel == 0 )
			chordIndex = view.selectedIndex;

		// Every slot starts empty (-1), so the early return below leaves a blank wheel with both
		// masks at zero.
		for( int i = 0; i < 12; i++ ){
			wheel.notes[i] = -1;
			wheel.slotColors[i] = -1;
		}

		ChordBuilder builder = ChordBuilder.getInstance();
		// Nothing is placed when the live note at chordIndex is not set in the active mask.
		if( ! builder.isIntervalSet( liveModel.chordData.activeMask, liveModel.notes[chordIndex]) )
			return;

		final int slot = chordIndex + liveModel.view.rotationOffset;
		// A single subtraction wraps, so chordIndex and rotationOffset are each expected below 12;
		// e.g. 9 + 5 = 14 gives slot 2.
		final int upperIdx = slot < 12 ? slot : slot - 12;
		final int upperStep = getUpperStep();
		final int lowerStep = getLowerStep();
		final boolean altColors = usesAltColors( wheel );

		int offset = liveModel.slotOffsets[upperIdx] + upperStep;
		wheel.slotOffsets[upperIdx] = offset < 12 ? offset : offset - 12;

		// The note getters receive the unstepped live offset; the stepped value is only stored in
		// wheel.slotOffsets.
		offset = liveModel.slotOffsets[upperIdx];
		wheel.chordData.notes[0] = getUpperNote( builder, liveModel, offset );
		wheel.notes[chordIndex] = liveModel.notes[chordIndex];
		wheel.chordMask |= 1 << chordIndex;

		if( altColors ){
			final int color = ChordNotes.chordTable[ChordNotes.rowIndex][liveModel.slotOffsets[upperIdx]];
			wheel.slotColors[upperIdx] = ChordNotes.fingeringIndex( color, getUpperShade() );
		} else {
			final int colorOffset = liveModel.slotOffsets[upperIdx] + upperStep;
			final int colorIndex = colorOffset < 12 ? colorOffset : colorOffset - 12;
			wheel.slotColors[upperIdx] = ChordNotes.chordTable[ChordNotes.rowIndex][colorIndex];
		}

		// Both neighbours wrap downward, so index 0 is followed by 11 and the lower slot sits just
		// below the upper one on the circle.
		final int lowerIndex = chordIndex > 0 ? chordIndex - 1 : chordIndex + 11;
		final int lowerSlot = upperIdx > 0 ? upperIdx - 1 : upperIdx + 11;

		wheel.slotOffsets[lowerSlot] = liveModel.slotOffsets[upperIdx] + lowerStep;
		if( wheel.slotOffsets[lowerSlot] >= 12 )
			wheel.slotOffsets[lowerSlot] -= 12;

		wheel.chordData.notes[1] = getLowerNote( builder, liveModel, offset );
		wheel.chordMask |= 1 << lowerIndex;
		// The lower slot repeats the upper chord's live note, so both bits in chordMask refer to
		// the same chord.
		wheel.notes[lowerIndex] = liveModel.notes[chordIndex];

		if( altColors ){
			final int color = ChordNotes.chordTable[ChordNotes.rowIndex][liveModel.slotOffsets[upperIdx]];
			wheel.slotColors[lowerSlot] = ChordNotes.fingeringIndex( color, getLowerShade() );
		} else {
			final int colorOffset = liveModel.slotOffsets[upperIdx] + lowerStep;
			final int colorIndex = colorOffset < 12 ? colorOffset : colorOffset - 12;
			wheel.slotColors[lowerSlot] = ChordNotes.chordTable[ChordNotes.rowIndex][colorIndex];
		}

		wheel.lastMask = wheel.chordMask;
	}

	@Override
	public void computeColors( CyneNorState wheel, LiveChordModel liveModel ){
		computeLayout( wheel, liveModel );
	}

	@Override
	public void computeAll( CyneNorState wheel, LiveChordModel liveModel ){
		computeLayout( wheel, liveModel );
		computeLabels( wheel, liveModel );
	}
}
