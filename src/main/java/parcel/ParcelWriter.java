/*
 * Reads and writes an Android Parcel in field-tagged sections. Each field starts with a size int
 * and an id int, and the size is filled in once the field closes, so a reader can skip unwanted
 * fields. One object handles both directions. startPosition and endPosition bound its section, and
 * readPosition tracks the next header to read. Sub-writers share the parcel and caches and nest
 * one indent level deeper.
 */
package parcel;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import collection.CacheMap;

import java.lang.reflect.Method;

public class ParcelWriter extends ParcelBase {

    public final Parcel parcel;
    public final int startPosition;
    public final int endPosition;
    public final String indent;

    /**
     * Maps each field id to the parcel offset of its size slot.
     */
    public final SparseIntArray positions = new SparseIntArray();
    public int fieldId = -1;
    /**
     * Offset of the next unread field header.
     */
    public int readPosition = 0;
    /**
     * Id from the last header read; -1 before any.
     */
    public int nextFieldId = -1;

    /**
     * Covers the parcel from its current position to its current data size, with fresh caches.
     */
    public ParcelWriter(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new CacheMap<String, Method>(), new CacheMap<String, Method>(), new CacheMap<String, Class>());
    }

    public ParcelWriter(Parcel parcel, int startPosition, int endPosition, String indent, CacheMap<String, Method> readCache, CacheMap<String, Method> writeCache, CacheMap<String, Class> parcelizerCache) {
        super(readCache, writeCache, parcelizerCache);
        this.parcel = parcel;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        readPosition = startPosition;
        this.indent = indent;
    }

    @Override
    public void setOutputField(int fieldId) {
        closeField();
        this.fieldId = fieldId;
        positions.put(fieldId, parcel.dataPosition());
        // placeholder for the field size, patched in closeField()
        parcel.writeInt(0);
        parcel.writeInt(fieldId);
    }

    @Override
    public void closeField() {
        if(fieldId >= 0) {
            int size = positions.get(fieldId);
            int currentPos = parcel.dataPosition();
            parcel.setDataPosition(size);
            parcel.writeInt(currentPos - size);
            parcel.setDataPosition(currentPos);
        }
    }

    @Override
    public ParcelBase createSubWriter() {
        // The nested section starts at the current position. It ends at the parent's end when no
        // header has been read yet, and otherwise at readPosition, which is the end of the field
        // just found.
        final int size = parcel.dataPosition();
        return new ParcelWriter(parcel, size, readPosition == startPosition ? endPosition : readPosition, indent + "  ", readCache, writeCache, parcelizerCache);
    }

    @Override
    public boolean readBoolean() {
        return parcel.readInt() != 0;
    }

    @Override
    public byte[] readByteArray() {
        // A length of -1 means null, matching writeByteArray.
        int size = parcel.readInt();
        if(size < 0) return null;
        byte[] bytes = new byte[size];
        parcel.readByteArray(bytes);
        return bytes;
    }

    @Override
    public CharSequence readCharSequence() {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
    }

    @Override
    public boolean hasField(int fieldId) {
        while(true) {
            if(readPosition >= endPosition) {
                return nextFieldId == fieldId;
            }
            if(nextFieldId == fieldId) {
                return true;
            } else if(String.valueOf(nextFieldId).compareTo(String.valueOf(fieldId)) > 0) {
                return false;
            } else {
                parcel.setDataPosition(readPosition);
                final int size = parcel.readInt();
                nextFieldId = parcel.readInt();
                readPosition += size;
            }
        }
    }

    @Override
    public int readInt() {
        return parcel.readInt();
    }

    @Override
    public <T extends Parcelable> T readParcelable() {
        // Parcelable classes are resolved through this class's loader.
        return parcel.readParcelable(ParcelWriter.class.getClassLoader());
    }

    @Override
    public String readString() {
        return parcel.readString();
    }

    @Override
    public void writeBoolean(boolean b) {
        parcel.writeInt(b ? 1 : 0);
    }

    @Override
    public void writeByteArray(byte[] bytes) {
        // A null array is written as length -1 so readByteArray can return null.
        if(bytes != null) {
            parcel.writeInt(bytes.length);
            parcel.writeByteArray(bytes);
        } else {
            parcel.writeInt(-1);
        }
    }

    @Override
    public void writeCharSequence(CharSequence charSequence) {
        TextUtils.writeToParcel(charSequence, parcel, 0);
    }

    @Override
    public void writeInt(int value) {
        parcel.writeInt(value);
    }

    @Override
    public void writeParcelable(Parcelable parcelable) {
        parcel.writeParcelable(parcelable, 0);
    }

    @Override
    public void writeString(String value) {
        parcel.writeString(value);
    }
}
