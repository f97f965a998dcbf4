/*
 * Reads a whole style file into a little-endian direct buffer and has the audio engine's delegate
 * parse its library info, returning null for a null path or on any exception.
 */
package com.mivatia.pocketcomposer.activity.main.librarymanager;

import com.mivatia.pocketcomposer.audio.AudioEngine;

import java.io.File;
import java.io.FileInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

import style.persist.StyleLibraryInfo;

public class StyleManager
{
	public static StyleLibraryInfo loadStyle(String path)
	{
		if(path == null)
		{
			return null;
		}

		StyleLibraryInfo info = null;

		File file = new File(path);
		// Sized from the file length; a missing file gives 0, then FileInputStream throws inside
		// the try and null is returned.
		ByteBuffer diskBuffer = ByteBuffer.allocateDirect((int) file.length());
		diskBuffer.order(ByteOrder.LITTLE_ENDIAN);
		try(FileChannel channel = new FileInputStream(file).getChannel())
		{
			channel.read(diskBuffer);
			((Buffer) diskBuffer).flip();
			info = AudioEngine.libraryManagerDelegate.readStyleLibraryInfo(diskBuffer, path);
			channel.close();
		} catch(Exception e)
		{
			e.printStackTrace();
		}
		return info;
	}

	public static native void nLoadLibrary(String path, int trackType, int trackIndex, int libraryIndex);
}
