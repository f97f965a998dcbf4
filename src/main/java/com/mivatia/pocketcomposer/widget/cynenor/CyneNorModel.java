/*
 * Holds the twelve-slot state shared by both chord wheels: per-slot notes, pitch offsets, label
 * text and label info. It also keeps the scale data, the masks of filled slots and a scratch Chord
 * that is reused while fitting labels.
 */
package com.mivatia.pocketcomposer.widget.cynenor;

import app.chord.Chord;
import data.scale.ScaleState;
import text.buffer.LittleEndianBuffer;
import text.buffer.TextBuffer;

public abstract class CyneNorModel {
	public final int[] notes;
	public final int[] slotOffsets;
	public final TextBuffer[] labelViews;
	public final LittleEndianBuffer[] labelInfos;
	public ScaleState chordData;
	public boolean extended;

	public int direction;
	public int chordMask;
	public int previousMask;
	public Chord voicing;

	public abstract void drawWheel( ChordWView view, ChordWView.ChordWEventListener events, boolean allowTouch );

	public CyneNorModel(){
		extended = false;
		direction = 0;
		chordMask = 0;
		previousMask = 0;
		voicing = new Chord();
		notes = new int[12];
		slotOffsets = new int[12];
		labelViews = new TextBuffer[12];
		labelInfos = new LittleEndianBuffer[12];
		for( int i = 0; i < 12; i++ ){
			labelViews[i] = new TextBuffer( 12 );
			labelInfos[i] = new LittleEndianBuffer( 1, null );
		}
		// This runs inside the superclass constructor, so an override sees subclass fields before
		// their initializers run.
		resetChordData();
	}

	public void resetChordData(){
		chordData = new ScaleState();
	}

}
