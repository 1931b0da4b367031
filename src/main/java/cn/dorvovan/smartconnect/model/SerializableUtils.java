/*
 * Encodes a nullable Boolean as one int in a Parcel so that null survives the round trip; the
 * reader and writer share one mapping.
 */
package cn.dorvovan.smartconnect.model;

import android.os.Parcel;

import androidx.annotation.Nullable;

public class SerializableUtils {
    public static void writeNullableBoolean(Parcel dest, @Nullable Boolean booleanValue) {
        // The mapping is -1 for null, 1 for true and 0 for false.
        int rawValue = -1;

        if (booleanValue != null) {
            rawValue = booleanValue ? 1 : 0;
        }

        dest.writeInt(rawValue);
    }

    @Nullable
    public static Boolean readNullableBoolean(Parcel source) {
        int rawValue = source.readInt();

        if (rawValue == -1)
            return null;

        // Every value other than -1 and 1, such as 0 or 2, reads back as false.
        return rawValue == 1;
    }
}
