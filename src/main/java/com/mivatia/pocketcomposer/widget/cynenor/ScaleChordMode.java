/*
 * Builds a wheel from a remapped copy of the live scale. computeAll derives this wheel's mask,
 * per-pitch chord data and interval table, then places the pitches using the live wheel's stepSize
 * and labels them. Layout, note lookup and colors all read this wheel's own slotOffsets. noteAt
 * and computeColors therefore only give current results after computeAll has run.
 */
package com.mivatia.pocketcomposer.widget.cynenor;

import com.mivatia.pocketcomposer.widget.cynenor.CyneNorState.ChordMode;
import app.chord.ChordFitter;
import app.music.IntervalTable;
import chord.ChordCodec;
import app.chords.ChordNotes;
import data.scale.ScaleTables;
import app.ui.ViewUtils;

/**
 * A {@link ChordMode} that lays out the notes of a remapped scale around the wheel, following the live wheel's step size.
 */
public class ScaleChordMode extends ChordMode {

	@Override
	public void computeLayout( CyneNorState wheel, LiveChordModel live ){
		boolean set;
		int iOut;
		int iStep;
		int i;
		int n;
		int pos;
		// Same circle walk as the live wheel but always upward, so iOut never goes negative here.
		if( live.stepSize == 1 || live.stepSize == 5 || live.stepSize == 7 ){
			wheel.previousMask = wheel.chordMask;
			wheel.chordMask = 0;
			iStep = 0;
			iOut = 0;
			i = 0;
			while( i < 12 ){
				if( iOut < 0 )
					iOut += 12;

				iStep = iStep % 12;
				set = ((1 << iStep) & wheel.chordData.activeMask) != 0;
				if( set ){
					wheel.notes[iOut] = iStep;
					wheel.chordMask |= (1 << iOut);
				} else {
					wheel.notes[iOut] = -1;
				}
				n = iStep + live.view.selectedValue;
				if( n >= 12 )
					n -= 12;
				pos = (live.view.rotationOffset + iOut) % 12;
				wheel.slotOffsets[pos] = n;
				iStep += live.stepSize;
				iOut = iOut + 1;
				i++;
			}
		} else if( live.stepSize == -1 ){
			wheel.previousMask = wheel.chordMask;
			wheel.chordMask = 0;
			int c = 0;
			pos = live.view.rotationOffset;
			for( i = 0; i < 12; i++ ){
				if( (wheel.chordData.activeMask & (1 << i)) != 0 ){
					if( pos >= 12 )
						pos -= 12;
					if( pos < 0 )
						pos += 12;
					wheel.chordMask |= (1 << c);
					wheel.notes[c] = i;
					c += 1;
					if( c < 0 )
						c += 12;

					n = i + live.view.selectedValue;
					if( n >= 12 ){
						n -= 12;
					}
					wheel.slotOffsets[pos] = n;
					pos += 1;
				}
			}

			for( i = 0; i < 12; i++ ){
				// Notes outside the mask still get a slot,
				// but don't count as part of the set
				if( (wheel.chordData.activeMask & (1 << i)) == 0 ){
					if( pos >= 12 )
						pos -= 12;
					if( pos < 0 )
						pos += 12;

					n = i + live.view.selectedValue;
					if( n >= 12 ){
						n -= 12;
					}
					wheel.slotOffsets[pos] = n;
					pos += 1;

					wheel.notes[c] = -1;
					c += 1;
					if( c < 0 )
						c += 12;
				}
			}
		}

		wheel.lastMask = wheel.chordMask;
	}

	@Override
	public void computeAll( CyneNorState wheel, LiveChordModel live ){
		wheel.chordData
			.activeMask = ScaleTables.remapBits( live.chordData.activeMask );
		// Doubling the mask into 24 bits lets a shift rotate it: for pitches 0, 4 and 7, shifting
		// by 4 and keeping 12 bits gives pitches 0, 3 and 8, the scale seen from pitch 4.
		int nMask = (wheel.chordData.activeMask << 12) | wheel.chordData.activeMask;
		for( int i = 1; i < 12; i++ ){
			// Pitches outside the mask get 0; index 0 is filled below whatever the mask holds.
			wheel.chordData.notes[i] = 0;
			if( (wheel.chordData.activeMask & (1 << i)) != 0 ){
				wheel.chordData.notes[i] = ViewUtils.combineFlags( (nMask >> i) & 0xFFF );
			}
		}

		// keyMask is the unrotated set. Each of its bits indexes IntervalTable.intervals and
		// records that entry under its semitone distance; entries with no match keep their earlier
		// values.
		wheel.chordData.keyMask = wheel.chordData.notes[0] = ViewUtils.combineFlags( wheel.chordData.activeMask );
		for( int i = 0; i < 24; i++ ){
			if( (wheel.chordData.keyMask & (1 << i)) != 0 ){
				int index = IntervalTable.intervals[i].semitones;
				wheel.chordData.intervals[index] = i;
			}
		}
		// Layout needs the new mask and labels need the new notes and intervals, so this order is
		// required.
		computeLayout( wheel, live );
		computeLabels( wheel, live );
	}

	@Override
	public int noteAt( CyneNorState wheel, LiveChordModel live, int index ){
		// Unlike the default, this reads this wheel's own offsets, since layout writes them here.
		int note = wheel.slotOffsets[index] - live.view.selectedValue;
		if( note < 0 )
			note += 12;
		return wheel.chordData.notes[note];
	}

	@Override
	public void computeColors( CyneNorState wheel, LiveChordModel live ){
		for( int i = 0; i < 12; i++ )
			wheel.slotColors[i] = ChordNotes.chordTable[ChordNotes.rowIndex][wheel.slotOffsets[i]];
	}

	@Override
	public void computeLabels( CyneNorState wheel, LiveChordModel live ){
		for( int i = 0; i < 12; i++ ){
			if( wheel.notes[i] > -1 ){
				wheel.labelInfos[i].writePos = wheel.chordData.intervals[wheel.notes[i]];
				wheel.labelInfos[i].buffer = null;
				String str = IntervalTable.romanNumerals[wheel.labelInfos[i].writePos];
				wheel.labelViews[i].writeString( str, true );
				// The fit uses this wheel's remapped chord data, not the live wheel's.
				if( ChordFitter.getInstance()
				              .fit( wheel.chordData.notes[wheel.notes[i]], wheel.voicing, wheel.extended ? 1 : 2, 0 ) ){
					ChordCodec.normalizeFlags( wheel.voicing.code, 0, wheel.voicing, false );
					ChordCodec.writeDegrees( wheel.labelViews[i], wheel.voicing.symbolCode, false );
				}
			}
			// Every slot, filled or not, gets its color from this wheel's offset, so labeling also
			// does computeColors' work.
			wheel.slotColors[i] = ChordNotes.chordTable[ChordNotes.rowIndex][wheel.slotOffsets[i]];
		}
	}
}
