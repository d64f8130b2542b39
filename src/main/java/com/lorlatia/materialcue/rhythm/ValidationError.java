/*
 * A mutable, parcelable record of one validation problem: a text range, a message index with its
 * argument, its severity, and whether that range has since been edited. The fields are public and
 * not final because the editor updates start, end and edited after validation. Writing and reading
 * a parcel must use the same field order. listener is left out of the parcel, so a restored error
 * has no listener until one is set again.
 */
package com.lorlatia.materialcue.rhythm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One problem that {@link RhythmValidator} found in an overlay config. The editor also sets it as
 * a span on its text, so start and end follow later edits.
 */
public class ValidationError implements Parcelable {

    /**
     * Told when the text under an error is first edited.
     */
    public interface ValidationErrorListener {
        void onErrorEdited(ValidationError error);
    }

    /**
     * Offsets into the config of the offending token, or of the whole line when no token is to
     * blame.
     */
    public int start;
    /**
     * end is exclusive, since errors are built from substring bounds and token start plus length.
     * Start 10 and end 16 cover six characters.
     */
    public int end;

    /**
     * Index into the string-array {@code validation_errors}.
     */
    public int messageIndex;

    /**
     * Fills the message's {@code %s}.
     */
    public String messageArg;

    /**
     * False for a warning, which does not stop the config from being inflated.
     */
    public boolean isError;

    /**
     * Whether the text under the error was edited since validation.
     */
    public boolean edited;

    /**
     * Not kept in a parcel.
     */
    public ValidationErrorListener listener;

    public ValidationError(int start, int end, int messageIndex, String messageArg, boolean isError) {
        this.start = start;
        this.end = end;
        this.messageIndex = messageIndex;
        this.messageArg = messageArg;
        this.isError = isError;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Booleans travel as ints,
     * with 0 for false.
     */
    protected ValidationError(Parcel in) {
        start = in.readInt();
        end = in.readInt();
        messageIndex = in.readInt();
        messageArg = in.readString();
        isError = in.readInt() != 0;
        edited = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(start);
        dest.writeInt(end);
        dest.writeInt(messageIndex);
        dest.writeString(messageArg);
        dest.writeInt(isError ? 1 : 0);
        dest.writeInt(edited ? 1 : 0);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Parcelable requires this creator to rebuild errors and arrays of them from a parcel.
     */
    public static final Creator<ValidationError> CREATOR = new Creator<ValidationError>() {
        @Override
        public ValidationError createFromParcel(Parcel in) {
            return new ValidationError(in);
        }

        @Override
        public ValidationError[] newArray(int size) {
            return new ValidationError[size];
        }
    };
}
