/*
 * Converts a stored date value. It reads a compressed millisecond count, plus a compressed
 * nanosecond count for type id 15, and rebuilds the matching java.util or java.sql class before
 * writing it.
 */
package com.fenvedex.conv1.type;

import com.fenvedex.conv.ConvertManager;
import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.o.TYW;
import com.fenvedex.o.VUT;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;

public final class OldDateTypeInfo extends OldMutableTypeInfo {

    public OldDateTypeInfo(OldTypeManager typeManager, String className, int typeId) {
        super(typeManager, className, typeId);
    }

    public int getTypeCode() {
        return 11;
    }

    public void convertObject(OldBuffer oldBuffer, boolean isUserField, ConvertManager conv, TYW writer) {
        long lTime = oldBuffer.readCompressedLong();

        Date date = null;
        // Ids 12 to 15 select Date, java.sql.Date, Time and Timestamp in that order; any other id
        // throws.
        switch (m_typeId) {
        case 12:
            date = new Date(lTime);
            break;

        case 13:
            date = new java.sql.Date(lTime);
            break;

        case 14:
            date = new Time(lTime);
            break;

        case 15:
            Timestamp ts = new Timestamp(lTime);
            // setNanos replaces the fraction of a second taken from the milliseconds with the
            // stored nanoseconds.
            ts.setNanos(oldBuffer.readCompressedUInt());
            date = ts;
            break;

        default:
            throw new RuntimeException("Internal Exception");
        }

        VUT.e(date).E(writer);
    }

    /**
     * Consumes the same fields as convertObject, so the buffer stays aligned on the next element.
     */
    public void skipElement(OldBuffer buffer) {
        buffer.skipCompressedLong();
        if (m_typeId == 15) {
            buffer.skipCompressedUNum();
        }
    }
}
