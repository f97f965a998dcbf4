/*
 * Carries the current tuning and its instrument between Android components as a Parcelable.
 * writeToParcel writes three strings, six numbers and two flags, and the Parcel constructor reads
 * them back in the same order. Any field that is added or moved must therefore change both methods
 * together.
 */
package app.tuning;

import android.os.Parcel;
import android.os.Parcelable;

import text.buffer.TextBuffer;

public class TuningState implements Parcelable {

    public TextBuffer name;//tuning name
    public TextBuffer tuning;//tuning
    public int id;//tuning id
    public int instrumentId;//instrument id
    public TextBuffer instrumentName;//instrument name
    public int stringLength;//string length
    public float stringSpaceFirst;//string space, first
    public float stringSpaceLast;//string space, last
    public int stringCount = 6;

    public boolean custom;
    public boolean shortString;


    /**
     * Each text field gets its own TextBuffer(16), so a fresh state never holds a null buffer.
     */
    public TuningState() {
        name = new TextBuffer(16);
        tuning = new TextBuffer(16);
        instrumentName = new TextBuffer(16);
    }


    public TuningState(Parcel in) {
        name = new TextBuffer(16);
        tuning = new TextBuffer(16);
        instrumentName = new TextBuffer(16);
        name.writeString(in.readString(), true);
        tuning.writeString(in.readString(), true);
        instrumentName.writeString(in.readString(), true);
        id = in.readInt();
        stringLength = in.readInt();
        stringSpaceFirst = in.readFloat();
        stringSpaceLast = in.readFloat();
        instrumentId = in.readInt();
        stringCount = in.readInt();
        // Booleans travel as one byte each, 1 for true and 0 for false, and any nonzero byte reads
        // back as true.
        custom = in.readByte() != 0;
        shortString = in.readByte() != 0;
    }

    /**
     * Android uses this creator to rebuild instances from a Parcel; newArray only allocates an
     * array of nulls.
     */
    public static final Creator<TuningState> CREATOR = new Creator<TuningState>() {
        @Override
        public TuningState createFromParcel(Parcel in) {
            return new TuningState(in);
        }

        @Override
        public TuningState[] newArray(int size) {
            return new TuningState[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means no file descriptors are stored in the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name.toString());
        dest.writeString(tuning.toString());
        dest.writeString(instrumentName.toString());
        dest.writeInt(id);
        dest.writeInt(stringLength);
        dest.writeFloat(stringSpaceFirst);
        dest.writeFloat(stringSpaceLast);
        dest.writeInt(instrumentId);
        dest.writeInt(stringCount);
        dest.writeByte((byte) (custom ? 1 : 0));
        dest.writeByte((byte) (shortString ? 1 : 0));
    }

}
