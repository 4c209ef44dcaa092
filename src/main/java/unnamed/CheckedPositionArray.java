/*
 * Makes a sparse map from list position to checked flag parcelable, so a list's checked positions
 * can go into a saved-state bundle. The parcel holds the entry count, then all keys, then all
 * values in index order. The creator reads them back in that same order.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

public class CheckedPositionArray extends SparseBooleanArray implements Parcelable {

    public static final Parcelable.Creator<CheckedPositionArray> CREATOR = new Parcelable.Creator<CheckedPositionArray>() {

        @Override
        public CheckedPositionArray createFromParcel(Parcel parcel) {
            return readFromParcel(parcel);
        }

        @Override
        public CheckedPositionArray[] newArray(int size) {
            return createArray(size);
        }

        public CheckedPositionArray readFromParcel(Parcel parcel) {

            CheckedPositionArray array = new CheckedPositionArray();
            // The count written first sizes both arrays, and those sizes must match the lengths
            // that writeToParcel stored.
            int size = parcel.readInt();
            int[] keys = new int[size];
            boolean[] values = new boolean[size];
            parcel.readIntArray(keys);
            parcel.readBooleanArray(values);

            for (int i = 0; i < size; i++) {
                array.put(keys[i], values[i]);
            }

            return array;
        }

        public CheckedPositionArray[] createArray(int size) {
            return new CheckedPositionArray[size];
        }
    };

    public CheckedPositionArray() {
        super();
    }

    /**
     * Copies every key/value pair of the given array, including entries whose value is false.
     */
    public CheckedPositionArray(SparseBooleanArray sba){

        for(int i = 0; i < sba.size(); i++) {
            put(sba.keyAt(i), sba.valueAt(i));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {

        int size = size();
        int[] keys = new int[size];
        boolean[] values = new boolean[size];

        for (int i = 0; i < size; i++) {
            keys[i] = keyAt(i);
            values[i] = valueAt(i);
        }

        // The order here must mirror readFromParcel: count, then keys, then values.
        parcel.writeInt(size);
        parcel.writeIntArray(keys);
        parcel.writeBooleanArray(values);
    }
}
