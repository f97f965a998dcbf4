/*
 * Owns one LittleEndianBuffer, made at a fixed size when the holder is built.
 */
package app.bravaro;

import text.buffer.LittleEndianBuffer;

public class ProgressionHolder
{
	public LittleEndianBuffer cache;
	
	public ProgressionHolder()
	{	
		super();
		cache = new LittleEndianBuffer(408002);
	}
	
}
