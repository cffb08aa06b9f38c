/*
 * Adapts an Android SQLiteDatabase to the IConnection interface. createStatement returns a
 * compiled insert statement for INSERT text and a generic statement for anything else, and queries
 * come back wrapped in MyCursor. Every executed text passes through traceQuery for info logging.
 * Parameter and column indexes are 1-based at this interface and are shifted to 0-based where
 * Cursor or the params arrays need it. The cursors and statements are inner classes that read the
 * enclosing db field, so they depend on this connection not yet being closed.
 */
package com.milerio.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.milerio.commons.database.IConnection;
import com.milerio.commons.database.ICursor;
import com.milerio.commons.database.ICursorMoveable;
import com.milerio.commons.database.IStatement;
import com.milerio.commons.logger.ILogger;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.commons.util.Converter;

import java.util.Date;

/**
 * Facility class to wrap the {@link SQLiteDatabase} API.
 */
public class SQLiteConnection implements IConnection {
    /**
     * This logger is shared by all connections; its info level decides both whether queries are
     * traced and whether StatementInsert keeps a copy of its parameters.
     */
    private static ILogger logger = LoggerFactory.getLogger("SQLiteConnection");

    /**
     * When set, the constructor opens a transaction that commit or rollback must end; when it is
     * not set, both of those methods do nothing.
     */
    private boolean enableTransaction = false;

    private SQLiteDatabase db;

    public SQLiteConnection(SQLiteDatabase db) {
        this.db = db;

        // The transaction is begun here so that every statement made through this connection runs
        // inside it until commit or rollback.
        if (this.enableTransaction) {
            this.db.beginTransaction();
        }
    }

    /**
     * Column indexes arrive 1-based and are passed to the Cursor minus one, so getInteger(1) reads
     * column 0.
     */
    public class MyCursor implements ICursorMoveable {

        private Cursor cursor;

        public MyCursor(Cursor cursor, String sql) {
            this.cursor = cursor;
            traceQuery("Cursor created " + this.cursor + ": " + sql, null);
        }

        @Override
        public IConnection getConnection() {
            return SQLiteConnection.this;
        }

        @Override
        public int getColumnsCount() {
            return this.cursor.getColumnCount();
        }

        @Override
        public boolean next() {
            return this.cursor.moveToNext();
        }

        @Override
        public Number getDecimal(int index) throws Exception {
            // isNull is checked first so that a SQL NULL comes back as null rather than as a
            // number.
            return this.cursor.isNull(index - 1) ? null : Double.valueOf(this.cursor.getDouble(index - 1));
        }

        @Override
        public Number getInteger(int index) throws Exception {
            return this.cursor.isNull(index - 1) ? null : Long.valueOf(this.cursor.getLong(index - 1));
        }

        @Override
        public Boolean getBoolean(int index) throws Exception {
            // Only a stored value of exactly 1 reads as true; 0, 2 or -1 all read as false.
            return this.cursor.isNull(index - 1) ? null
                    : Boolean.valueOf(this.cursor.getShort(index - 1) == 1);
        }

        @Override
        public String getString(int index) {
            return this.cursor.getString(index - 1);
        }

        @Override
        public Date getDate(int index) {
            // The stored integer is taken as milliseconds since the epoch, as the Date(long)
            // constructor requires.
            return this.cursor.isNull(index - 1) ? null : new Date(this.cursor.getLong(index - 1));
        }

        @Override
        public byte[] getBytes(int index) throws Exception {
            return this.cursor.isNull(index - 1) ? null : this.cursor.getBlob(index - 1);
        }

        @Override
        public void moveToFist() throws Exception {
            // A false return from the Cursor, for example on an empty result, becomes an
            // exception, so callers need not check a flag.
            if (!this.cursor.moveToFirst()) {
                throw new Exception("Error while moving to the first row");
            }
        }

        @Override
        public void moveToLast() throws Exception {
            if (!this.cursor.moveToLast()) {
                throw new Exception("Error while moving to the last row");
            }
        }

        @Override
        public void moveToPosition(int position) throws Exception {
            // Unlike the column indexes, the row position is passed unchanged, so row 0 is the
            // first row.
            if (!this.cursor.moveToPosition(position)) {
                throw new Exception("Error while moving to the row #" + position);
            }
        }

        @Override
        public int getCount() {
            return this.cursor.getCount();
        }

        @Override
        public void close() {
            // The null check makes a second close harmless, and after close any getter fails
            // because cursor is null.
            if (this.cursor != null) {
                traceQuery("Cursor closed " + this.cursor, null);

                this.cursor.close();
                this.cursor = null;
            }
        }
    }

    /**
     * Holds bound values in an Object array and hands them to execSQL or rawQuery only at
     * execution time; createStatement uses it for any text not starting with INSERT.
     */
    public class StatementGeneric implements IStatement {
        private String sql;
        private Object[] params;

        public StatementGeneric(String sql, int paramsCount) {
            this.sql = sql;
            // With fewer than one parameter the array stays null, which executeUpdate and
            // executeQuery read as having no bindings; in that case the setters must not be
            // called.
            this.params = paramsCount < 1 ? null : new Object[paramsCount];
        }

        @Override
        public void execute() throws Exception {
            executeUpdate();
        }

        @Override
        public int executeUpdate() throws Exception {
            if (this.params == null) {
                traceQuery(this.sql, null);
                db.execSQL(this.sql);
            } else {
                traceQuery(this.sql, this.params);
                db.execSQL(this.sql, this.params);
            }

            // execSQL reports no count of affected rows, so the result is 0 whatever the statement
            // changed.
            return 0;
        }

        @Override
        public ICursor executeQuery() throws Exception {
            Cursor cursor;
            if (this.params == null) {
                traceQuery(this.sql, null);
                cursor = db.rawQuery(this.sql, null);
            } else {
                traceQuery(this.sql, this.params);
                // rawQuery takes only string arguments, so each value is converted with toString
                // and nulls stay null; for example, Long 42 becomes "42", and a Boolean stored as
                // 1 becomes "1".
                String[] args = new String[this.params.length];
                for (int i = 0; i < args.length; i++) {
                    args[i] = this.params[i] == null ? null : this.params[i].toString();
                }
                cursor = db.rawQuery(this.sql, args);
            }
            return new MyCursor(cursor, this.sql);
        }

        @Override
        public long executeInsert() throws Exception {
            // createStatement routes INSERT text to StatementInsert, so this class rejects
            // executeInsert.
            throw new Exception("No insert statement!");
        }

        @Override
        public void set(int index, int type, Object value) throws Exception {
            // Type codes map to setters: 1 text, 2 integer, 3 decimal, 4 to 6 timestamp, 7 boolean
            // and 8 bytes. Any other code throws, and the index stays 1-based as in the setters.
            switch (type) {
            case 1:
                setText(index, value);
                break;

            case 2:
                setInteger(index, value);
                break;

            case 3:
                setDecimal(index, value);
                break;

            case 4:
            case 5:
            case 6:
                setTimestamp(index, value);
                break;

            case 7:
                setBoolean(index, value);
                break;

            case 8:
                setBytes(index, value);
                break;

            default:
                throw new Exception("Unsupported type " + type);
            }
        }

        @Override
        public void setBoolean(int index, Object value) throws Exception {
            Boolean bValue = Converter.toBoolean(value);
            // A Boolean is stored as Long 1 or 0 so that it reads back through
            // MyCursor.getBoolean; null stays null.
            this.params[index - 1] = bValue == null ? null : Long.valueOf(bValue.booleanValue() ? 1 : 0);
        }

        @Override
        public void setBytes(int index, Object value) throws Exception {
            this.params[index - 1] = Converter.toBytes(value);
        }

        @Override
        public void setText(int index, Object value) throws Exception {
            // Text is stored exactly as given, with no conversion, and is only turned into a
            // string by executeQuery.
            this.params[index - 1] = value;
        }

        @Override
        public void setDecimal(int index, Object value) throws Exception {
            this.params[index - 1] = Converter.toDouble(value);
        }

        @Override
        public void setInteger(int index, Object value) throws Exception {
            this.params[index - 1] = Converter.toLong(value);
        }

        @Override
        public void setTimestamp(int index, Object value) throws Exception {
            this.params[index - 1] = Converter.toDate(value);
        }

        @Override
        public void close() {
        }
    }

    /**
     * Compiles the SQL once into a SQLiteStatement and binds each value directly; the sql and
     * params copies exist only for logging.
     */
    public class StatementInsert implements IStatement {
        private SQLiteStatement stmt;
        private Object[] params;
        private String sql;

        public StatementInsert(String sql, int paramsCount) throws Exception {
            // Copies are kept only when info logging is on; otherwise traceQuery returns before
            // reading them, so the null fields do no harm.
            if (logger.isInfoEnabled()) {
                this.sql = sql;
                this.params = new Object[paramsCount];
            }
            // compileStatement throws on SQL that SQLite cannot compile, so such errors surface
            // when the statement is created rather than when it runs.
            this.stmt = db.compileStatement(sql);
        }

        @Override
        public void set(int index, int type, Object value) throws Exception {
            if (this.params != null) {
                // The raw value is recorded before any conversion, so the trace shows what the
                // caller passed.
                this.params[index - 1] = value;
            }
                
            // SQLiteStatement binding indexes are 1-based like this method's, so index is passed
            // unchanged here, unlike the index - 1 used for params.
            switch (type) {
                case 1:
                    if (value == null) {
                        this.stmt.bindNull(index);
                    } else {
                        this.stmt.bindString(index, value.toString());
                    }
                    break;

                case 2: {
                    Long iValue = Converter.toLong(value);
                    if (iValue == null) {
                        this.stmt.bindNull(index);
                    } else {
                        this.stmt.bindLong(index, iValue);
                    }
                    break;

                }
                case 3: {
                    Double dValue = Converter.toDouble(value);
                    if (dValue == null) {
                        this.stmt.bindNull(index);
                    } else {
                        this.stmt.bindDouble(index, dValue);
                    }
                    break;
                }

                case 4:
                case 5:
                // All three timestamp codes bind the Long from Converter.toDate as an integer.
                case 6: {
                    Long tValue = Converter.toDate(value);
                    if (tValue == null) {
                        this.stmt.bindNull(index);
                    } else {
                        this.stmt.bindLong(index, tValue);
                    }
                    break;
                }

                case 7: {
                    Boolean bValue = Converter.toBoolean(value);
                    if (value == null) {
                        this.stmt.bindNull(index);
                    } else {
                        this.stmt.bindLong(index, bValue.booleanValue() ? 1 : 0);
                    }
                    break;
                }

                case 8: {
                    byte[] btValue = Converter.toBytes(value);
                    if (value == null) {
                        this.stmt.bindNull(index);
                    } else {
                        this.stmt.bindBlob(index, btValue);
                    }
                    break;
                }

                default:
                    throw new Exception("Unsupported type " + type);
            }
        }

        /**
         * Each typed setter delegates to set with its matching code; setTimestamp uses 6, which
         * shares the branch of codes 4 and 5.
         */
        @Override
        public void setBoolean(int index, Object value) throws Exception {
            set(index, 7, value);
        }

        @Override
        public void setBytes(int index, Object value) throws Exception {
            set(index, 8, value);
        }

        @Override
        public void setText(int index, Object value) throws Exception {
            set(index, 1, value);
        }

        @Override
        public void setDecimal(int index, Object value) throws Exception {
            set(index, 3, value);
        }

        @Override
        public void setInteger(int index, Object value) throws Exception {
            set(index, 2, value);
        }

        @Override
        public void setTimestamp(int index, Object value) throws Exception {
            set(index, 6, value);
        }

        @Override
        public void execute() throws Exception {
            executeInsert();
        }

        @Override
        public ICursor executeQuery() throws Exception {
            throw new Exception("No query statement");
        }

        @Override
        public int executeUpdate() throws Exception {
            throw new Exception("No delete/update statement");
        }

        @Override
        public long executeInsert() throws Exception {
            traceQuery(this.sql, this.params);
            // This returns the row ID of the inserted row, or -1 when the insert failed.
            return this.stmt.executeInsert();
        }

        @Override
        public void close() throws Exception {
            // Nulling the field makes close idempotent; the statement cannot be executed after it
            // is closed.
            if (this.stmt != null) {
                this.stmt.close();
                this.stmt = null;
            }
        }
    }

    @Override
    public IStatement createStatement(String sql, int paramsCount) throws Exception {
        // Only text longer than six characters is checked for a leading INSERT, ignoring case. So
        // "insert into t values(1)" gets StatementInsert, while text with a leading space gets
        // StatementGeneric.
        String keyword = sql.length() > 6 ? sql.substring(0, 6) : null;

        return keyword != null && keyword.equalsIgnoreCase("INSERT")
                ? new StatementInsert(sql, paramsCount)
                : new StatementGeneric(sql, paramsCount);
    }

    @Override
    public int executeUpdate(String sql) throws Exception {
        traceQuery(sql, null);
        
        // Splits a "DELETE FROM table WHERE cond" text so that db.delete can return the number of
        // deleted rows. For "DELETE FROM items WHERE id=3", the 12-character prefix is skipped,
        // giving table "items" and clause "id=3". The match is case-sensitive; any other text
        // falls through to execSQL and returns 0.
        if(sql.startsWith("DELETE FROM ")) {
            int posWhere = sql.indexOf(" WHERE ");
            if(posWhere>0) {
                String table = sql.substring(12, posWhere);
                String whereClause = sql.substring(posWhere+" WHERE ".length());
                return db.delete(table, whereClause, null);
            }
        }
        this.db.execSQL(sql);

        return 0;
    }

    @Override
    public ICursor executeQuery(String sql) throws Exception {
        traceQuery(sql, null);
        
        Cursor cursor = this.db.rawQuery(sql, null);
        return new MyCursor(cursor, sql);
    }

    @Override
    public long executeInsert(String sql) throws Exception {
        traceQuery(sql, null);
        
        SQLiteStatement stmt = this.db.compileStatement(sql);
        // The finally block closes the compiled statement even when executeInsert throws.
        try {
            return stmt.executeInsert();
        } finally {
            stmt.close();
        }
    }

    @Override
    public void execute(String sql) throws Exception {
        traceQuery(sql, null);
        
        this.db.execSQL(sql);
    }

    @Override
    public void commit() throws Exception {
        // Marking the transaction successful before ending it keeps the work, while rollback ends
        // it without marking, which discards the work.
        if (this.enableTransaction) {
            this.db.setTransactionSuccessful();
            this.db.endTransaction();
        }
    }

    @Override
    public void rollback() throws Exception {
        if (this.enableTransaction) {
            this.db.endTransaction();
        }
    }

    @Override
    public void close() throws Exception {
        // This drops only the reference and leaves the SQLiteDatabase open; statements and cursors
        // made here read db when they execute, so they must be used before close.
        this.db = null;
    }

    /**
     * Gets the {@link SQLiteDatabase} used by this connection
     * 
     * @return The {@link SQLiteDatabase} used by this connection
     */
    public SQLiteDatabase getSQLiteDatabase() {
        return this.db;
    }

    /**
     * Gets the original {@link Cursor}
     * 
     * @param cursor
     * @return The original {@link Cursor}
     */
    public Cursor getCursor(ICursor cursor) {
        // The cursor must be a MyCursor from this class, or the cast throws ClassCastException;
        // after that cursor is closed, this returns null.
        return ((MyCursor) cursor).cursor;
    }

    /**
     * Traces the query text.
     * 
     * @param sql Text of the SQL query
     * @param args Optional argument values
     * 
     * @return Returns true, when the trace is printed.
     */
    private boolean traceQuery(String sql, Object[] args) {

        // Returning early skips building the log text when info logging is off.
        if (!logger.isInfoEnabled()) {
            return false;
        }

        final StringBuffer text = new StringBuffer();

        text.append(sql);

        // For example, "SELECT * FROM t WHERE a=? AND b=?" with args {5, null} is logged as
        // "SELECT * FROM t WHERE a=? AND b=? -- 5|null".
        for (int i = 0; args != null && i < args.length; i++) {
            text.append(i == 0 ? " -- " : "|");
            text.append(args[i]);
        }

        logger.info(text.toString());
        return true;
    }
}
