package app.scale;

import android.database.Cursor;

import text.buffer.TextBuffer;

public final class CursorHelper {

    // Writes the string column into text and returns the int column.
    public static  int readStringAndInt(Cursor cursor, int textCursorIndex, TextBuffer text, boolean isLowerCase, int intCursorIndex) {
        // Both columns are read from the cursor's current row; the string is written before the
        // int is read.
        text.writeString(cursor.getString(textCursorIndex), isLowerCase);
        return cursor.getInt(intCursorIndex);
    }

}
