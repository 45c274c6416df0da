/*
 * Wraps one native statement handle, the _native_id inherited from JniBase, and lets callers bind
 * parameters, run the statement and stream large values into it. Parameters are bound by ordinal
 * through native methods. The by-name overloads look up the ordinal and bind it inside a lock held
 * on the statement. execute either runs a query or runs the statement directly. The statement
 * tracks at most one open result set in _result_set, which resultSetClosed and close clear. Blob
 * and clob streams created here write back through writeColumnBytes and writeColumnChars.
 */
package com.welredex.ultralitejni16.implementation;

import com.welredex.ultralitejni16.DecimalNumber;
import com.welredex.ultralitejni16.PreparedStatement;
import com.welredex.ultralitejni16.ResultSet;
import com.welredex.ultralitejni16.ULjException;
import com.welredex.ultralitejni16.UUIDValue;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

final class JniPreparedStatement extends JniBase implements PreparedStatement {
    private JniResultSet _result_set = null;
    /**
     * close reads this as the owning JniConnection, so only a connection should be stored here.
     */
    protected Object _parent;

    JniPreparedStatement(int native_id) {
        super(native_id);
    }

    public native int getOrdinal(String name) throws ULjException;

    public native short getParameterCount() throws ULjException;

    public native short getParameterType(int ordinal) throws ULjException;

    public native String getPlan() throws ULjException;

    /**
     * A closed statement fails the liveness check before the not-supported error -134 is raised.
     */
    public String getPlanTree() throws ULjException {
        verifyObjectAlive();
        // plan trees are not supported
        JniException.throwException(-134);
        return null;
    }

    /**
     * The parent connection is checked first, then this statement, so a closed connection or a
     * closed statement throws before anything is released. An open result set is closed before the
     * native statement, and the reference is cleared last.
     */
    public void close() throws ULjException {
        if (_parent != null) {
            ((JniConnection)_parent).verifyObjectAlive();
        }
        this.verifyObjectAlive();
        if (null != _result_set) {
            _result_set.close();
        }
        closeStatement();
        this.resultSetClosed();
    }

    /**
     * Returns true on both paths. On the query path the new result set is kept in _result_set, so
     * calling execute again on a query without closing that result set fails with -873 in
     * executeQuery.
     */
    public boolean execute() throws ULjException {
        verifyObjectAlive();
        // if the statement has result set, it will be executed as a query
        if (hasResultSet()) {
            executeQuery();
        } else {
            executeStatement();
        }
        return true;
    }

    public native boolean hasResultSet() throws ULjException;

    public ResultSet executeQuery() throws ULjException {
        verifyObjectAlive();
        // A statement allows only one active result set at a time. executeQuery can succeed again
        // only after resultSetClosed has reset the field.
        if (_result_set != null) {
            // a result set is already active for this statement
            JniException.throwException(-873);
        } else {
            _result_set = ulcExecuteQuery();
            // Links the result set back to this statement.
            _result_set.setPreparedStatement(this);
        }
        return _result_set;
    }

    public native int getUpdateCount() throws ULjException;

    // set methods: first provide ordinal-based methods.  Then provide
    // name-based methods that do a name->ordinal lookup & use the ordinal
    // based method.  these name-based setXXX methods surround the call to the
    // ordinal-based method in a synchronized block, lest a lapse in
    // synchronization b/w the name lookup & the ordinal ->value assignment
    // causes it to assign a value to the wrong column.

    // boolean
    public native void set(int ordinal, boolean value) throws ULjException;
    public void set(String name, boolean value) throws ULjException {
        synchronized (this) {
            set(getOrdinal(name), value);
        }
    }

    // byte[]
    public native void set(int ordinal, byte[] value)
        throws ULjException;
    public void set(String name, byte[] value) throws ULjException {
        synchronized (this) {
            set(getOrdinal(name), value);
        }
    }


    // Date
    private native void ulcSetDate(int ordinal, Calendar value)
        throws ULjException;
    /**
     * A null Date binds SQL NULL. Any other Date is put into a GregorianCalendar in the default
     * time zone before the native call.
     */
    public void set(int ordinal, Date value)
        throws ULjException {
        if (value == null) {
            setNull(ordinal);
        }
        else {
            Calendar d = new GregorianCalendar();
            d.setTime(value);
            ulcSetDate(ordinal, d);
        }
    }
    public void set(String name, Date value)
        throws ULjException {
        synchronized (this) {
            set(getOrdinal(name), value);
        }
    }

    // int
    public native void set(int ordinal, int value) throws ULjException;
    public void set(String name, int value) throws ULjException {
        synchronized (this) {
            set(getOrdinal(name), value);
        }
    }

    // long
    public native void set(int ordinal, long value) throws ULjException;
    public void set(String name, long value) throws ULjException {
        synchronized (this) {
            set(getOrdinal(name), value);
        }
    }

    // float
    public native void set(int ordinal, float value) throws ULjException;
    public void set(String name, float value) throws ULjException {
        synchronized (this) {
            set(getOrdinal(name), value);
        }
    }

    // double
    public native void set(int ordinal, double value) throws ULjException;
    public void set(String name, double value) throws ULjException {
        synchronized (this) {
            set(getOrdinal(name), value);
        }
    }

    // String
    public native void set(int ordinal, java.lang.String value)
        throws ULjException;
    public void set(String name, java.lang.String value) throws ULjException {
        synchronized (this) {
            set(getOrdinal(name), value);
        }
    }

    // UUIDValue-based
    public native void set(int ordinal, UUIDValue value) throws ULjException;
    public void set(String name, UUIDValue value) throws ULjException {
        synchronized (this) {
            set(getOrdinal(name), value);
        }
    }

    // DecimalNumber-based.  Decimal values are set as strings.
    public void set(int ordinal, DecimalNumber value) throws ULjException {
        // A null value binds SQL NULL. Otherwise the value is bound through the String overload
        // using its toString form.
        if (value == null) {
            setNull(ordinal);
        } else {
            set(ordinal, value.toString());
        }
    }
    public void set(String name, DecimalNumber value) throws ULjException {
        synchronized (this) {
            set(getOrdinal(name), value);
        }
    }

    // null
    public native void setNull(int ordinal) throws ULjException;
    public void setNull(String name) throws ULjException {
        synchronized (this) {
            setNull(getOrdinal(name));
        }
    }

    // get blob & clob streams
    public OutputStream getBlobOutputStream(int ordinal)
        throws ULjException {
        // Liveness is checked only when the stream is created, not on each later write.
        verifyObjectAlive();
        return new JniBlobOutputStream(this, ordinal);
    }
    public OutputStream getBlobOutputStream(java.lang.String name)
        throws ULjException {
        synchronized (this) {
            return getBlobOutputStream(getOrdinal(name));
        }
    }
    private native void ulcWriteColumnBytes(int ordinal,
                                            byte[] buf,
                                            int offset,
                                            int len) throws ULjException;
    /**
     * The ULjException is rethrown as an IOException that keeps only the message, because the
     * stream's write methods may only throw IOException.
     */
    void writeColumnBytes(int col_index, byte[] buf, int offset, int len)
        throws IOException {
        try {
            ulcWriteColumnBytes(col_index, buf, offset, len);
        } catch (ULjException e) {
            throw new IOException(e.getMessage());
        }
    }
    public Writer getClobWriter(int ordinal) throws ULjException {
        verifyObjectAlive();
        return new JniClobWriter(this, ordinal);
    }
    public Writer getClobWriter(java.lang.String name)
        throws ULjException {
        synchronized (this) {
            return getClobWriter(getOrdinal(name));
        }
    }

    private native void ulcWriteColumnChars(int ordinal,
                                            byte[] buf,
                                            int offset,
                                            int len) throws ULjException;
    /**
     * Handles errors the same way as writeColumnBytes, for the clob writer.
     */
    void writeColumnChars(int col_index, byte[] buf, int offset, int len) throws
        IOException {
        try {
            ulcWriteColumnChars(col_index, buf, offset, len);
        } catch (ULjException e) {
            throw new IOException(e.getMessage());
        }
    }

    // private helper methods
    private native JniResultSet ulcExecuteQuery() throws ULjException;
    /**
     * Clearing the field lets a later executeQuery create a new result set instead of failing with
     * -873.
     */
    void resultSetClosed() {
        _result_set = null;
    }

    public native void closeStatement() throws ULjException;

    private native void executeStatement() throws ULjException;
}
