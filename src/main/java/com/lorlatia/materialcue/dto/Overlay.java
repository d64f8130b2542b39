package com.lorlatia.materialcue.dto;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * An overlay template as stored in the database.
 */
public class Overlay implements Parcelable {

    public long id;
    public String title;
    public String subtitle;
    public String config;
    public int displayOrder;
    public int flags;
    public int tileColor;
    /**
     * New overlays default to version 2 unless a cursor or parcel overwrites it.
     */
    public int dslVersion = 2;

    public Overlay() {}

    /**
     * @return the database content values for this overlay object.
     */
    public final ContentValues toContentValues() {
        // The id is left out, so inserts let SQLite assign _id and updates never change it.
        ContentValues values = new ContentValues(7);
        values.put("title", title);
        values.put("subtitle", subtitle);
        values.put("config", config);
        values.put("display_order", displayOrder);
        values.put("dsl_version", dslVersion);
        values.put("flags", flags);
        values.put("tile_color", tileColor);
        return values;
    }

    /**
     * Reads the content of the cursor's current row and stores it in this Overlay. <strong>Make sure to
     * use the column list from {@link com.lorlatia.materialcue.data.MaterialCueContract.OverlayColumns}
     * to get the cursor.</strong>
     *
     * @return this overlay object
     */
    public final Overlay readFrom(Cursor cursor) {
        // Positional reads in ALL_COLUMNS order: _id, title, subtitle, config, display_order,
        // flags, tile_color, dsl_version.
        int index = 0;
        id = cursor.getLong(index);
        title = cursor.getString(++index);
        subtitle = cursor.getString(++index);
        config = cursor.getString(++index);
        displayOrder = cursor.getInt(++index);
        flags = cursor.getInt(++index);
        tileColor = cursor.getInt(++index);
        dslVersion = cursor.getInt(++index);
        return this;
    }

    /**
     * @return bool whether this overlay is pinned
     */
    public final boolean isPinned() {
        // Bit 0 marks pinned and bit 1 marks a custom overlay. Both may be set at once.
        return (flags & 1) != 0;
    }

    /**
     * @return bool whether this overlay is a custom one, made by the user rather than built in
     */
    public final boolean isCustom() {
        return (flags & 2) != 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Overlay that = (Overlay) o;

        // Only id, flags, title, subtitle and config take part. title and config must be non-null;
        // subtitle may be null.
        return id == that.id &&
                flags == that.flags &&
                title.equals(that.title) &&
                (subtitle != null ? subtitle.equals(that.subtitle) : that.subtitle == null) &&
                config.equals(that.config);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + title.hashCode();
        result = 31 * result + (subtitle != null ? subtitle.hashCode() : 0);
        result = 31 * result + config.hashCode();
        result = 31 * result + flags;
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must mirror Overlay(Parcel). Here dslVersion precedes displayOrder, unlike
        // the column order.
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(config);
        dest.writeInt(dslVersion);
        dest.writeInt(displayOrder);
        // The parameter named flags hides the field, hence this.flags.
        dest.writeInt(this.flags);
        dest.writeInt(tileColor);
    }

    public static final Parcelable.Creator<Overlay> CREATOR = new Parcelable.Creator() {
        public Overlay createFromParcel(Parcel in) {
            return new Overlay(in);
        }

        public Overlay[] newArray(int size) {
            return new Overlay[size];
        }
    };

    protected Overlay(Parcel in) {
        id = in.readLong();
        title = in.readString();
        subtitle = in.readString();
        config = in.readString();
        dslVersion = in.readInt();
        displayOrder = in.readInt();
        flags = in.readInt();
        tileColor = in.readInt();
    }
}
