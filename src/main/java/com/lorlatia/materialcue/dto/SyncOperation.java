/*
 * Plain bean that Firebase Realtime Database fills from stored data through its public no-argument
 * constructor and getters and setters. Each operation carries an opcode, a sequence number and a
 * data string.
 */
package com.lorlatia.materialcue.dto;

import com.google.firebase.database.GenericTypeIndicator;

import java.util.List;

public final class SyncOperation {

    public static final int OPCODE_REPLACE_ALL = -1;
    public static final int OPCODE_SAVE_SNAPSHOT = -6;

    /**
     * The anonymous subclass keeps List<SyncOperation> at runtime so a snapshot can be read as a
     * typed list.
     */
    public static final GenericTypeIndicator<List<SyncOperation>> LIST_GENERIC_TYPE_INDICATOR = new GenericTypeIndicator<List<SyncOperation>>() {};

    /**
     * The operation code, e.g. {@link #OPCODE_REPLACE_ALL}.
     */
    public int opcode;

    public int sequence;

    public String data;

    public SyncOperation() {}

    public final int getOpcode() {
        return opcode;
    }

    public final void setOpcode(int opcode) {
        this.opcode = opcode;
    }

    public final int getSequence() {
        return sequence;
    }

    public final void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public final String getData() {
        return data;
    }

    public final void setData(String data) {
        this.data = data;
    }
}
