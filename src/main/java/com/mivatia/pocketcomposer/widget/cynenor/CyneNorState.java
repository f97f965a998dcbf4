/*
 * Chord wheel that takes its content from a LiveChordModel through a pluggable ChordMode strategy
 * chosen by setMode. computeAll and computeColors forward to the mode. drawWheel asks the mode for
 * the picked slot's pitch offset and chord note and reports them to the listener. Each entry point
 * returns early while mode is null, so setMode must pick a mode first.
 */
package com.mivatia.pocketcomposer.widget.cynenor;

import app.cynenor.rules.CyneNorRulesA;
import app.cynenor.rules.CyneNorRulesB;
import app.cynenor.rules.CyneNorRulesC;

public final class CyneNorState extends CyneNorModel {
	public final int[] chordIndices;
	public final int[] slotColors;
	public int lastMask;
	public boolean stickyFlag;
	public ChordWView view;
	public ChordMode mode;
	public int modeId;
	/**
	 * Set for the rule-based selections 8 to 17; LiveChordModel.drawWheel then rebuilds this wheel
	 * on each draw.
	 */
	public boolean tinted;

	public CyneNorState( ChordWView view ){
		mode = null;
		modeId = 0;
		lastMask = 0;
		tinted = false;
		stickyFlag = false;
		this.view = view;
		chordIndices = new int[12];
		slotColors = new int[12];
	}

	@Override
	public void drawWheel( ChordWView view, ChordWView.ChordWEventListener events, boolean allowTouch ){
		if( mode == null )
			return;
		// Rotation maps the selected logical index to a physical slot; e.g. index 10 with offset 5
		// gives slot 3.
		final int slot = (view.selectedIndex + view.rotationOffset) % 12;
		// outerWheel serves as the live model for both mode lookups.
		final int midiNote = mode.slotAt( view.outerWheel, this, slot );
		final int chordNote = mode.noteAt( this, view.outerWheel, slot );
		events.onChordPicked( midiNote, chordNote, view.activeWheel, labelInfos[view.selectedIndex], allowTouch );
	}

	public void computeColors( LiveChordModel live ){
		if( mode == null )
			return;
		mode.computeColors( this, live );
	}

	public void setMode( int selection, LiveChordModel live ){
		modeId = selection;
		// Flags are cleared first so a new mode never inherits them from the previous one. A
		// selection outside 0 to 17 keeps the current mode object, while modeId and both flags
		// still change.
		tinted = false;
		stickyFlag = false;

		switch( selection ){
			case 0:
				mode = null;
				break;

			// The choice reads the live mask at the time of the call, so a later scale change does
			// not swap the strategy until setMode runs again.
			case 1:
				// Only these scale masks have a matching mode
				if( live.chordData.activeMask == 2741 || live.chordData.activeMask == 4095 )
					mode = new SixthShiftStrategy();
				else if( live.chordData.activeMask == 1453 )
					mode = new TransposedChordMode();
				else
					mode = null;
				break;

			case 2:
				mode = new ScaleChordMode();
				stickyFlag = true;
				break;

			case 3:
				mode = new HoldChordMode();
				stickyFlag = true;
				break;

			case 4:
				mode = new SubdominantSecondStrategy();
				break;

			case 5:
				mode = new SubdominantShiftStrategy();
				break;

			case 6:
				mode = new FifthShiftStrategy();
				break;

			case 7:
				mode = new SeventhShiftStrategy();
				break;

			case 8:
				mode = new CyneNorRulesC( 2 );
				tinted = true;
				break;

			case 9:
				mode = new CyneNorRulesA( 3 );
				tinted = true;
				break;

			case 10:
				mode = new CyneNorRulesA( 1 );
				tinted = true;
				break;

			case 11:
				mode = new CyneNorRulesC( 0 );
				tinted = true;
				break;

			case 12:
				mode = new CyneNorRulesA( 0 );
				tinted = true;
				break;

			case 13:
				mode = new CyneNorRulesC( 1 );
				tinted = true;
				break;

			case 14:
				mode = new CyneNorRulesA( 2 );
				tinted = true;
				break;

			case 15:
				mode = new CyneNorRulesB( 1 );
				tinted = true;
				break;

			case 16:
				mode = new CyneNorRulesB( 0 );
				tinted = true;
				break;

			case 17:
				mode = new CyneNorRulesB( 2 );
				tinted = true;
				break;

			default:
				break;
		}
	}

	public void computeAll( LiveChordModel live ){
		if( mode == null )
			return;
		// The old mask is kept in previousMask and both masks are cleared before delegating; modes
		// that only OR bits in, such as TransposedChordMode, depend on this.
		previousMask = chordMask;
		chordMask = 0;
		lastMask = 0;
		mode.computeAll( this, live );
	}

	public static abstract class ChordMode {
		public abstract void computeLayout( CyneNorState wheel, LiveChordModel live );
		public abstract void computeColors( CyneNorState wheel, LiveChordModel live );
		public abstract void computeLabels( CyneNorState wheel, LiveChordModel live );
		public abstract void computeAll( CyneNorState wheel, LiveChordModel live );
		/**
		 * Turns the live slot's stored pitch back into a scale position by removing selectedValue,
		 * then returns this wheel's chord data for it; e.g. offset 2 with selectedValue 5 gives
		 * -3, which wraps to 9.
		 */
		public int noteAt( CyneNorState wheel, LiveChordModel liveWheel, int index ){
			int note = liveWheel.slotOffsets[index] - liveWheel.view.selectedValue;
			if( note < 0 )
				note += 12;
			return wheel.chordData.notes[note];
		}

		/**
		 * The default pitch lookup reads this wheel's own offsets, so modes that never write them
		 * override it.
		 */
		public int slotAt( LiveChordModel liveWheel, CyneNorState wheel, int index ){
			return wheel.slotOffsets[index];
		}
	}
}
