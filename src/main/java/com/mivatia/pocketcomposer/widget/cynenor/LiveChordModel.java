/*
 * Primary chord wheel built from the shared scale state. setMode places the scale's pitches on the
 * twelve positions, either in scale order or by walking the circle in steps of 1, 5 or 7. For each
 * position it records the pitch and whether it is in the mask, and it stores the pitch shifted by
 * selectedValue under the rotated slot. computeLabels then writes a roman numeral and a chord
 * symbol for each filled position, and drawWheel reports the selected slot to the listener.
 */
package com.mivatia.pocketcomposer.widget.cynenor;

import app.chord.ChordFitter;
import app.music.IntervalTable;
import chord.ChordCodec;
import data.scale.ScaleTables;

public final class LiveChordModel extends CyneNorModel {
	public int[] pitchIndices;
	public ChordWView view;
	public boolean drawPending;
	public int stepSize;

	public LiveChordModel( ChordWView cyneNorView ){
		drawPending = true;
		stepSize = 7;
		view = cyneNorView;
	}

	@Override
	public void drawWheel( ChordWView view, ChordWView.ChordWEventListener events, boolean allowTouch ){
		// A tinted inner wheel is rebuilt from this model before the selection is reported.
		if( view.innerWheel.tinted )
			view.innerWheel.mode.computeAll( view.innerWheel, this );

		final int selectedIndex = view.selectedIndex;
		final int index = (selectedIndex + view.rotationOffset) % 12;
		final int midiNote = slotOffsets[index];
		// Removing selectedValue gives the scale position used to index chordData.notes; e.g.
		// offset 1 with selectedValue 4 wraps to 9.
		int n = midiNote - view.selectedValue;
		if( n < 0 )
			n += 12;

		// A false flag swallows only this one report and is re-armed for the next draw.
		if( drawPending )
			events.onChordPicked( midiNote, chordData.notes[n], view.activeWheel, labelInfos[selectedIndex], allowTouch );
		else 
			drawPending = true;
	}

	public void setMode( int selection ){
		stepSize = selection;
		switch( selection ){
			case -1:
				computeDefaultPositions();
				break;

			case 1:
			case 5:
			case 7:
				// Direction 0 fills positions upward and anything else downward, with iOut wrapped
				// from -1 to 11 at the top of each pass.
				int d = direction == 0 ? 1 : -1;
				previousMask = chordMask;
				chordMask = 0;
				boolean set;
				int iStep = 0;
				int iOut = 0;
				int i = 0;
				// Because 1, 5 and 7 share no factor with 12, twelve steps visit each pitch
				// exactly once; with step 7 the pitches go 0, 7, 2, 9, 4 and so on.
				while( i < 12 ){
					if( iOut < 0 )
						iOut += 12;

					iStep = iStep % 12;
					set = ((1 << iStep) & chordData.activeMask) != 0;
					if( set ){
						notes[iOut] = iStep;
						chordMask |= (1 << iOut);
					} else {
						notes[iOut] = -1;
					}
					pitchIndices[iOut] = iStep;
					int n = iStep + view.selectedValue;
					if( n >= 12 )
						n -= 12;
					// notes and pitchIndices use the logical position, while slotOffsets uses the
					// rotated one.
					slotOffsets[(view.rotationOffset + iOut) % 12] = n;
					iStep += stepSize;
					iOut += d;
					i++;
				}
				break;
		}
		// Other selections only store stepSize and keep the previous layout, but labels are still
		// rebuilt.
		computeLabels();
	}

	@Override
	public void resetChordData(){
		// Uses the shared scale state rather than a private copy. pitchIndices must be assigned
		// here and must have no field initializer, because this runs from the superclass
		// constructor.
		chordData = ScaleTables.state;
		pitchIndices = new int[12];
		chordMask = 0;
	}

	public void computeDefaultPositions(){
		int c;
		int n;
		int pos;
		previousMask = chordMask;
		chordMask = 0;
		int d = (direction == 0 ? 1 : -1);
		pos = view.rotationOffset;
		c = 0;
		// Scale pitches fill consecutive slots from rotationOffset in ascending order; e.g.
		// pitches 0, 4 and 7 with offset 2 take slots 2, 3 and 4.
		for( int i = 0; i < 12; i++ ){
			if( (chordData.activeMask & (1 << i)) != 0 ){
				if( pos >= 12 )
					pos -= 12;
				if( pos < 0 )
					pos += 12;
				chordMask |= (1 << c);
				notes[c] = i;
				pitchIndices[c] = i;
				c += d;
				if( c < 0 )
					c += 12;

				n = i + view.selectedValue;
				if( n >= 12 )
					n -= 12;
				slotOffsets[pos] = n;
				pos += d;
			}
		}

		// This pass continues from where pos and c stopped, so the remaining pitches occupy the
		// rest of the circle.
		for( int i = 0; i < 12; i++ ){
			// Notes outside the mask still get a slot,
			// but don't count as part of the set
			if( (chordData.activeMask & (1 << i)) == 0 ){
				if( pos >= 12 )
					pos -= 12;
				if( pos < 0 )
					pos += 12;

				n = i + view.selectedValue;
				if( n >= 12 )
					n -= 12;
				slotOffsets[pos] = n;
				pos += d;

				notes[c] = -1;
				pitchIndices[c] = i;
				c += d;
				if( c < 0 )
					c += 12;
			}
		}
	}

	public void computeLabels(){
		String str;
		for( int i = 0; i < 12; i++ ){
			// The shared voicing is overwritten on each fit, and a failed fit writes no chord
			// degrees for that slot.
			if( notes[i] > -1 ){
				labelInfos[i].writePos = chordData.intervals[notes[i]];
				str = IntervalTable.romanNumerals[labelInfos[i].writePos];
				labelViews[i].writeString( str, true );
				if( ChordFitter.getInstance()
				              .fit( chordData.notes[notes[i]], voicing, extended ? 1 : 2, 0 ) ){
					ChordCodec.normalizeFlags( voicing.code, 0, voicing, false );
					ChordCodec.writeDegrees( labelViews[i], voicing.symbolCode, false );
				}
			}
		}
	}
}
