/*
 * Imports MIDI into a style, loads style files into the audio engine and saves the current style.
 * Each step is a reusable Task: its execute does the work and its run hands the stored result to
 * the listener. importTask copies the picked document into the cache and converts it natively
 * using the shared TrackState indices, then calls scheduleLoad with the converted path or with
 * null. loadTask reads the whole file or descriptor into a fresh direct buffer for the delegate,
 * while saveTask serializes through the single 2 MiB buffer kept here.
 */
package com.mivatia.pocketcomposer.activity.main.librarymanager;

import android.os.ParcelFileDescriptor;

import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.activity.creator.ActivityCreator;
import com.mivatia.pocketcomposer.audio.AudioEngine;

import app.creator.style.ItemLibrary;
import app.creator.style.TrackState;

import app.io.ProjectDirectories;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

import threads.Task;

import style.persist.StyleChangeListener;

public class CreatorLibraryManager
{
	/**
	 * Static, so every construction repoints both paths at its activity's cache directory;
	 * importTask reads them when it executes.
	 */
	public static String copiedPath;
	public static String convertedPath;

	public ByteBuffer					buffer;
	public StyleChangeListener			listener;
	public ActivityCreator				activity;
	public TrackState					styleData;

	public CreatorLibraryManager(ActivityCreator activity)
	{
		this.activity = activity;
		copiedPath = activity.getCacheDir().getAbsolutePath() + "/copied";
		convertedPath = activity.getCacheDir().getAbsolutePath() + "/converted";
		// Shared state: importTask reads focusIndex, hoverIndex and maxLevel from it, and loadTask
		// reads and then clears animating.
		styleData = TrackState.shared;
		// 2 MiB buffer for serialized library data
		buffer = ByteBuffer.allocateDirect(2097152);
		// This byte order applies to the multi-byte values the delegate writes into this buffer.
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		this.listener = activity;
	}

	public final Task importTask = new Task()
	{
		private String importedPath;

		@Override
		public void execute(Task thread)
		{
			// The payload is taken as a ParcelFileDescriptor; any other type fails the cast.
			final ParcelFileDescriptor descriptor = (ParcelFileDescriptor) payload;
			final ProjectDirectories projectDirectories = ProjectDirectories.getInstance(activity);
			boolean success = projectDirectories.store.copyFromDescriptor(descriptor.getFileDescriptor(),
					new File(copiedPath));
			try
			{
				// Closed whether or not the copy worked; a close error is only logged and the
				// import goes on.
				descriptor.close();
			} catch(IOException e)
			{
				e.printStackTrace();
			}
			if(success)
			{
				success = nImportStyleMidi(copiedPath, convertedPath, styleData.focusIndex, styleData.hoverIndex,
						styleData.maxLevel);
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
			// A null path still schedules loadTask, which then matches neither payload branch and
			// reports false through onFlagChanged.
			scheduleLoad(importedPath);
		}

		@Override
		public void run()
		{
			// Reports the converted path, or null when either the copy or the conversion failed.
			listener.onNameRemoved(importedPath);
		}
	};

	public final Task saveTask = new Task()
	{
		private boolean success;

		@Override
		public void execute(Task thread)
		{
			((Buffer) buffer).clear();
			try
			{
				File file = new File((String) payload);

				// The target is opened, and so truncated, only after the delegate has succeeded.
				success = AudioEngine.libraryManagerDelegate.writeStyle(buffer);
				if(success)
				{
					((Buffer) buffer).flip();
					FileChannel channel = new FileOutputStream(file, false).getChannel();
					channel.write(buffer);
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
			// Reports only when the task's state is 0x01; in any other state the listener is not
			// called.
			if(saveTask.state == 0x01)
			{
				if(listener != null)
				{
					listener.onNameUpdated((String) payload, success);
				}
			}
		}
	};

	public final Task loadTask = new Task()
	{
		private boolean success;

		@Override
		public void execute(Task thread)
		{
			// Reset first, so a true result from an earlier run never leaks into this report.
			success = false;
			try
			{
				if(payload instanceof String)
				{
					File file = new File((String) payload);
					// The buffer matches the file length; a missing file gives length 0, then
					// FileInputStream throws and the catch reports false.
					ByteBuffer diskBuffer = ByteBuffer.allocateDirect(((int) file.length()));
					diskBuffer.order(ByteOrder.LITTLE_ENDIAN);
					FileChannel channel = new FileInputStream(file).getChannel();
					channel.read(diskBuffer);
					((Buffer) diskBuffer).flip();
					success = AudioEngine.libraryManagerDelegate.readStyle(diskBuffer, (String) payload);
					// When animating, copies items between selectedLibrary and library over
					// library.size() entries, then restores the cursor saved before the copy.
					if(styleData.animating && success)
					{
						ItemLibrary state = styleData.library;
						final int selectedIndex = state.cursor;

						ItemLibrary.copyItems(styleData.selectedLibrary, state, state.size());

						styleData.library.select(selectedIndex);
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
					success = AudioEngine.libraryManagerDelegate.readStyle(diskBuffer, null);
					if(styleData.animating && success)
					{
						ItemLibrary state = styleData.library;
						final int selectedIndex = state.cursor;

						ItemLibrary.copyItems(styleData.selectedLibrary, state, state.size());

						styleData.library.select(selectedIndex);
					}
					channel.close();
					// The descriptor branch owns the descriptor and closes it; the path branch has
					// no descriptor to close.
					descriptor.close();
				}
			} catch(Exception e)
			{
				e.printStackTrace();
				success = false;
			}
		}

		@Override
		public void run()
		{
			if(listener != null)
			{
				listener.onFlagChanged(success);
			}
			// Cleared after every load, whether or not it succeeded.
			styleData.animating = false;
		}
	};

	/**
	 * loadTask is one shared instance, so each call overwrites the payload of the previous call.
	 */
	public <T> void scheduleLoad(T payload)
	{
		loadTask.payload = payload;
		AppConfig.getInstance().taskRunner.submitOrPost(loadTask, true);
	}

	public final native boolean nImportStyleMidi(String copiedPath, String convertedPath, int trackIndex,
			int libraryIndex, int level);
}
