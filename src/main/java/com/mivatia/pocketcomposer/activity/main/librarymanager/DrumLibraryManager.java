/*
 * Imports MIDI into a drum song, loads song files, and writes either the song sections
 * (exportTask) or the whole song (saveTask). Each step is a reusable Task: its execute does the
 * work and its run reports to the listener. importTask copies the picked document into the cache
 * and converts it natively with the DrumMachineState's selection, time signature and channel, then
 * schedules loadTask with state 0. exportTask and saveTask serialize into the playback
 * controller's buffer, allocating it on first use, and write it to the payload path only after the
 * delegate succeeds. scheduleLoad stores both the payload and the state on the single loadTask.
 */
package com.mivatia.pocketcomposer.activity.main.librarymanager;

import android.os.ParcelFileDescriptor;

import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.audio.AudioEngine;

import app.io.ProjectDirectories;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

import app.cyrorio.DrumMachineState;
import app.cyrorio.StyleDrumLibrary;

import threads.Task;

import app.project.ExternalFileController;

import style.persist.StyleChangeListener;

public class DrumLibraryManager
{
	/**
	 * Static and reset by each construction; the names copied and converted match the ones
	 * CreatorLibraryManager builds in the app cache directory, so imports from either manager
	 * reuse the same cache files.
	 */
	public static String copiedPath;
	public static String convertedPath;

	public DrumMachineState		drumData;
	public StyleChangeListener	listener;
	public MainActivity			activity;

	public DrumLibraryManager(MainActivity activity, StyleChangeListener listener)
	{
		this.activity = activity;
		copiedPath = activity.getCacheDir().getAbsolutePath() + "/copied";
		convertedPath = activity.getCacheDir().getAbsolutePath() + "/converted";
		// Shared drum state: importTask reads its selection, time signature and instrument
		// channel, and loadTask reads and then clears dirty.
		drumData = DrumMachineState.instance;
		this.listener = listener;
	}

	public final Task importTask = new Task()
	{
		private String importedPath;

		@Override
		public void execute(Task thread)
		{
			// The payload must be a ParcelFileDescriptor; the descriptor is closed below even when
			// the copy fails.
			final ParcelFileDescriptor descriptor = (ParcelFileDescriptor) payload;
			final ProjectDirectories projectDirectories = ProjectDirectories.getInstance(activity);
			boolean success = projectDirectories.store.copyFromDescriptor(descriptor.getFileDescriptor(),
					new File(copiedPath));
			try
			{
				descriptor.close();
			} catch(IOException e)
			{
				e.printStackTrace();
			}
			if(success)
			{
				success = nImportMidi(copiedPath, convertedPath, drumData.drumSelectionIndex,
						drumData.midiTimeSignature, drumData.midiInstrumentChannel);
				if(success)
				{
					importedPath = convertedPath;
				}
				else
				{
					importedPath = null;
				}
			}
			else
			{
				importedPath = null;
			}
			// State 0 makes loadTask pass null rather than the converted cache path as readSong's
			// path argument.
			scheduleLoad(importedPath, 0x0);
		}

		@Override
		public void run()
		{
			listener.onNameRemoved(importedPath);
		}
	};

	public final Task exportTask = new Task()
	{
		private boolean success;

		@Override
		public void execute(Task thread)
		{
			ExternalFileController controller = activity.playbackController;
			// The controller owns this buffer; when present it is cleared so stale bytes are
			// overwritten, and when null it is allocated.
			ByteBuffer buffer = controller.buffer;
			if(buffer == null)
			{
				controller.allocateBuffer();
			}
			else
			{
				((Buffer) buffer).clear();
			}
			try
			{
				File file = new File((String) payload);

				// The target is opened, and so truncated, only after the delegate has succeeded.
				// This rereads the field instead of the local, which is still null when
				// allocateBuffer has just run.
				success = AudioEngine.libraryManagerDelegate.writeSongSections(activity.playbackController.buffer);
				if(success)
				{
					final ByteBuffer finalBuffer = activity.playbackController.buffer;
					((Buffer) finalBuffer).flip();
					FileChannel channel = new FileOutputStream(file, false).getChannel();
					channel.write(finalBuffer);
					channel.close();
				}
			} catch(IOException e)
			{
				e.printStackTrace();
				success = false;
			}
		}

		@Override
		public void run()
		{
			if(exportTask.state == 0x01)
			{
				// Export reports through onNameAdded, while saveTask reports through
				// onNameUpdated; both report only when their state is 0x01.
				listener.onNameAdded((String) payload, success);
			}
		}
	};

	public final Task loadTask = new Task()
	{
		private boolean success;

		@Override
		public void execute(Task thread)
		{
			// Reset so an earlier result cannot leak into this run's report.
			success = false;
			try
			{
				if(payload instanceof String)
				{
					File file = new File((String) payload);
					ByteBuffer diskBuffer = ByteBuffer.allocateDirect(((int) file.length()));
					diskBuffer.order(ByteOrder.LITTLE_ENDIAN);
					FileChannel channel = new FileInputStream(file).getChannel();
					channel.read(diskBuffer);
					((Buffer) diskBuffer).flip();
					// Only state 1 gives readSong the file path; the load scheduled by importTask
					// uses state 0.
					if(state == 1)
					{
						success = AudioEngine.libraryManagerDelegate.readSong(diskBuffer, (String) payload);
					}
					else
					{
						success = AudioEngine.libraryManagerDelegate.readSong(diskBuffer, null);
					}
					// After a successful load while dirty, calls appendItems with cyroRio and
					// styleMap over styleMap.size() entries, then restores the cursor captured
					// beforehand.
					if(drumData.dirty && success)
					{
						StyleDrumLibrary state = drumData.styleMap;
						final int selectedIndex = state.cursor;

						StyleDrumLibrary.appendItems(drumData.cyroRio, state, state.size());

						drumData.styleMap.select(selectedIndex);
					}
					channel.close();
				}
				else if(payload instanceof ParcelFileDescriptor)
				{
					ParcelFileDescriptor descriptor = (ParcelFileDescriptor) payload;
					FileChannel channel = new FileInputStream(descriptor.getFileDescriptor()).getChannel();
					ByteBuffer diskBuffer = ByteBuffer.allocateDirect((int) channel.size());
					diskBuffer.order(ByteOrder.LITTLE_ENDIAN);
					channel.read(diskBuffer);
					((Buffer) diskBuffer).flip();
					// Descriptor input has no path, so readSong always gets null here; the
					// descriptor is closed after its channel.
					success = AudioEngine.libraryManagerDelegate.readSong(diskBuffer, null);
					if(drumData.dirty && success)
					{
						StyleDrumLibrary state = drumData.styleMap;
						final int selectedIndex = state.cursor;

						StyleDrumLibrary.appendItems(drumData.cyroRio, state, state.size());

						drumData.styleMap.select(selectedIndex);
					}
					channel.close();
					descriptor.close();
				}
			} catch(Exception e)
			{
				// Any exception, such as FileNotFoundException for a missing path, is logged and
				// reported as false. A null payload matches neither branch and also reports false.
				e.printStackTrace();
				success = false;
			}
		}

		@Override
		public void run()
		{
			listener.onFlagChanged(success);
			// dirty is cleared after each load, whether or not it succeeded.
			drumData.dirty = false;
		}
	};

	public final Task saveTask = new Task()
	{
		private boolean success;

		@Override
		public void execute(Task thread)
		{
			ExternalFileController controller = activity.playbackController;
			ByteBuffer buffer = controller.buffer;
			if(buffer == null)
			{
				controller.allocateBuffer();
			}
			else
			{
				((Buffer) buffer).clear();
			}
			try
			{
				File file = new File((String) payload);

				// writeSong serializes the whole song into the same controller buffer that
				// exportTask uses; a failed write leaves the target file untouched.
				success = AudioEngine.libraryManagerDelegate.writeSong(activity.playbackController.buffer);
				if(success)
				{
					final ByteBuffer finalBuffer = activity.playbackController.buffer;
					((Buffer) finalBuffer).flip();
					FileChannel channel = new FileOutputStream(file, false).getChannel();
					channel.write(finalBuffer);
					channel.close();
				}
			} catch(IOException e)
			{
				e.printStackTrace();
				success = false;
			}
		}

		@Override
		public void run()
		{
			if(saveTask.state == 0x01)
			{
				listener.onNameUpdated((String) payload, success);
			}
		}
	};

	/**
	 * state is kept on loadTask and read in execute; because loadTask is shared, each call
	 * replaces the previous payload and state.
	 */
	public <T> void scheduleLoad(T payload, int state)
	{
		loadTask.payload = payload;
		loadTask.state = state;
		AppConfig.getInstance().taskRunner.submitOrPost(loadTask, true);
	}

	public final native boolean nImportMidi(String copiedPath, String convertedPath, int drumSelectionIndex,
			int midiTimeSignature, int midiInstrumentChannel);
}
