package com.lorlatia.materialcue.data;

import android.database.sqlite.SQLiteDatabase;

import com.lorlatia.materialcue.dto.Overlay;

/**
 * Transaction-based writes of overlays to the DB.
 * <p/>
 * Begins a transaction on {@link #begin(SQLiteDatabase) begin} and commits it on
 * {@link Session#finish() finish}. When a write operation fails, the transaction is ended without
 * being committed, finish will return false and no further writes will be applied.
 */
public final class BatchWriter {

    /**
     * Begins a new write session.
     */
    public static Session begin(SQLiteDatabase db) {
        return new Session(db);
    }

    /**
     * A session owns exactly one transaction, opened in the constructor and ended by finish or by
     * the first failed write.
     */
    public static final class Session {

        public SQLiteDatabase database;
        public boolean successful;

        public Session(SQLiteDatabase database) {
            this.database = database;
            successful = true;
            this.database.beginTransaction();
        }

        /**
         * Finish the session, committing the transaction if all writes succeeded. No further writes are applied
         * after this.
         *
         * @return boolean of success, whether the writes were stored or not.
         */
        public final boolean finish() {
            // After a failed write the transaction has already been ended, so it must not be ended
            // again here.
            if (successful) {
                database.setTransactionSuccessful();
                database.endTransaction();
            }
            boolean stat = successful;
            // Any later finish call returns false and does not touch the transaction.
            successful = false;
            return stat;
        }

        //----------------------------------------- WRITE -----------------------------------------

        /**
         * Inserts an overlay.
         *
         * @param overlay a non-null overlay object to insert
         * @return this session object
         */
        public final Session insert(Overlay overlay) {
            if (!successful) {
                return this;
            }
            // SQLiteDatabase.insert returns -1 on error instead of throwing.
            long identifier = database.insert("overlays", null, overlay.toContentValues());
            if (identifier != -1) {
                overlay.id = identifier;
            } else {
                successful = false;
                // Ending without setTransactionSuccessful rolls back every earlier write in this
                // session.
                database.endTransaction();
            }
            return this;
        }

        /**
         * Updates an overlay.
         *
         * @param overlay a non-null overlay object to store
         * @return this session object
         */
        public final Session update(Overlay overlay) {
            if (!successful) {
                return this;
            }
            int rowsAffected = database.update("overlays", overlay.toContentValues(),
                    "_id = ?", new String[] {Long.toString(overlay.id)});
            // Exactly one row must match. An unknown id (0 rows) fails the whole batch.
            if (rowsAffected != 1) {
                successful = false;
                database.endTransaction();
            }
            return this;
        }
    }
}
