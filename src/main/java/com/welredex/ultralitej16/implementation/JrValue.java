package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.DecimalNumber;
import com.welredex.ultralitej16.ULjException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Date;

/**
 * A JrValue manages the retrieval (get methods) and setting (set methods) of column data.
 */
abstract class JrValue {
    private static JrPrimitiveConverter _errorConverter = new JrPrimitiveErrorConverter();

    static JrPrimitiveConverter _table[] =
        {
            _errorConverter, _errorConverter, _errorConverter, _errorConverter, _errorConverter,
            _errorConverter, _errorConverter, _errorConverter, _errorConverter, _errorConverter,
            _errorConverter, _errorConverter, _errorConverter, _errorConverter, _errorConverter,
            _errorConverter, _errorConverter, _errorConverter, _errorConverter, _errorConverter,
            _errorConverter, _errorConverter, _errorConverter, _errorConverter, _errorConverter,
            _errorConverter, _errorConverter, _errorConverter, _errorConverter, _errorConverter };

    protected byte _flags;

    protected static final byte IS_NULL = (1 << 0);
    protected static final byte IS_NULLABLE = (1 << 1);
    protected static final byte IS_READ_ONLY = (1 << 2);

    protected JrDomain _domain;

    // Conversion table information
    static int _src_type;
    static int _tgt_type;
    static JrValue _src_value;
    static JrValue _tgt_value;
    static int _conversion_depth;

    static {
        int i;
        for (i = _table.length; i > 0; ) {
            _table[--i] = _errorConverter;
        }
        _src_type = -1;
        _tgt_type = -1;
    }

    JrValue(JrDomain domain) {
        _domain = domain;
        _flags = (IS_NULL | IS_NULLABLE);
    }

    JrValue(JrDomain domain, boolean isNullable) {
        _domain = domain;
        _flags = (isNullable) ? (IS_NULL | IS_NULLABLE) : IS_NULLABLE;
    }

    // Default constructor.
    JrValue() {
        _domain = null;
        _flags = (IS_NULL | IS_NULLABLE);
    }

    /**
	 * Convenience method for use in error messages.
	 */
	private static String getDomainName(JrValue value, int type) {
		String domainName;
		if (value != null) {
			if (value.getJrDomain().getType() == 16) {
				domainName = "ST_GEOMETRY" + '(' + ((GeometryValue) value).getSRID() + ')';
			} else {
				domainName = value.getJrDomain().getString();
			}
		} else {
			domainName = JrDomain.getName(type);
		}
		return domainName;
	}

    /**
	 * Convenience method for use in error messages.
	 */
	private static String getDomainNameSrc() {
		return getDomainName(_src_value, _src_type);
	}

    /**
	 * Convenience method for use in error messages.
	 */
	private static String getDomainNameTgt() {
		return getDomainName(_tgt_value, _tgt_type);
	}

	/**
	 * Saves the source value for the conversion.
	 * Only the first reference is saved.  Subsequent references are thrown away.
	 *
     * @param value
	 */
	static void saveSrcValue(JrValue value) {
        if (_src_value == null) {
			_src_value = value;
        }
    }

	/**
	 * Sets the column NULL. If the column is not nullable, an exception is thrown.
	 * @throws ULjException
	 */
	void setNull() throws ULjException {
		synchronized (DbMgr._databases) {
			if (!isNullable()) {
				JrException.throwException(-1050);
			}
			_flags |= IS_NULL;
		}
	}

	/**
	 * Retreive the column value as a Date, converting as necessary.
	 * @throws ULjException
	 */
	final Date getDate() throws ULjException {
		synchronized (DbMgr._databases) {
			try {
				final int type = 6;
				conversionPrologue(this, type);
				return getDateInternal();
			} finally {
				conversionEpilogue();
			}
		}
	}

	/**
	 * Retrieve the column value as boolean, converting as necessary.
	 * @throws ULjException
	 */
	final boolean getBoolean() throws ULjException {
		synchronized (DbMgr._databases) {
			try {
				final int type = 24;
				conversionPrologue(this, type);
				return getBooleanInternal();
			} finally {
				conversionEpilogue();
			}
		}
	}

	/**
	 * Sets the column to a DecimalNumber, converting as necessary.
	 *
     * @param source
	 */
	final void set(DecimalNumber source) throws ULjException {
        set((JrValue) source);
    }

	/**
	 * Sets the column to the provided value, converting as necessary.
	 *
     * @param source
	 */
	void set(JrValue source) throws ULjException {
        synchronized (DbMgr._databases) {
            try {
                conversionPrologue(source, this);
                setInternal(source);
            } finally {
                conversionEpilogue();
            }
        }
    }

	/**
	 * Retrieve the column value as double, converting as necessary.
	 * @throws ULjException
	 */
	final double getDouble() throws ULjException {
		synchronized (DbMgr._databases) {
			try {
				final int type = 5;
				conversionPrologue(this, type);
				return getDoubleInternal();
			} finally {
				conversionEpilogue();
			}
		}
	}

	/**
	 * Retrieve the column value as int, converting as necessary.
	 * @throws ULjException
	 */
	final int getInt() throws ULjException {
		synchronized (DbMgr._databases) {
			try {
				final int type = 2;
				conversionPrologue(this, type);
				return getIntInternal();
			} finally {
				conversionEpilogue();
			}
		}
	}

	/**
	 * Retrieve the column value as float, converting as necessary.
	 * @throws ULjException
	 */
	final float getFloat() throws ULjException {
		synchronized (DbMgr._databases) {
			try {
				final int type = 4;
				conversionPrologue(this, type);
				return getFloatInternal();
			} finally {
				conversionEpilogue();
			}
		}
	}

	/**
	 * Retrieve the column value as long, converting as necessary.
	 * @throws ULjException
	 */
	final long getLong() throws ULjException {
		synchronized (DbMgr._databases) {
			try {
				final int type = 20;
				conversionPrologue(this, type);
				return getLongInternal();
			} finally {
				conversionEpilogue();
			}
		}
	}

	/**
	 * Retrieve the column value as a String, converting as necessary.
	 * @throws ULjException
	 */
	String getString() throws ULjException {
		synchronized (DbMgr._databases) {
			try {
				final int type = 9;
				conversionPrologue(this, type);
				return getStringInternal();
			} finally {
				conversionEpilogue();
			}
		}
	}

	/**
	 * Sets the column to an int, converting as necessary.
	 *
     * @param source
	 */
	final void set(int source) throws ULjException {
        synchronized (DbMgr._databases) {
            try {
                final int type = 2;
				conversionPrologue(type, this);
				setInternal(source);
			} finally {
			    conversionEpilogue();
		    }
        }
    }

	/**
	 * Sets the column to a long, converting as necessary.
	 *
     * @param source
	 */
	final void set(long source) throws ULjException {
        synchronized (DbMgr._databases) {
            try {
                final int type = 20;
				conversionPrologue(type, this);
				setInternal(source);
			} finally {
			    conversionEpilogue();
		    }
        }
    }

	/**
	 * Sets the column to a byte[], converting as necessary.
	 *
     * @param source
	 */
	final void set(byte source[]) throws ULjException {
        synchronized (DbMgr._databases) {
            try {
                final int type = 11;
				conversionPrologue(type, this);
				setInternal(source);
			} finally {
			    conversionEpilogue();
		    }
        }
    }

	/**
	 * Retrieve the column value as a byte[], converting as necessary.
	 * @throws ULjException
	 */
	final byte[] getBytes() throws ULjException {
		synchronized (DbMgr._databases) {
			try {
				final int type = 11;
				conversionPrologue(this, type);
				return getBytesInternal();
			} finally {
				conversionEpilogue();
			}
		}
	}

	/**
	 * Retrieves the column value as a DecimalNumber, converting as necessary.
	 * @throws ULjException
	 */
	final DecimalNumber getDecimalNumber() throws ULjException {
		synchronized (DbMgr._databases) {
			try {
				final int type = 3;
				conversionPrologue(this, type);
				return getDecimalNumberInternal();
			} finally {
				conversionEpilogue();
			}
		}
	}

	/**
	 * Sets the column to a float, converting as necessary.
	 *
     * @param source
	 */
	final void set(float source) throws ULjException {
        synchronized (DbMgr._databases) {
            try {
                final int type = 4;
				conversionPrologue(type, this);
				setInternal(source);
			} finally {
			    conversionEpilogue();
		    }
        }
    }

	/**
	 * Sets the column to a double, converting as necessary.
	 *
     * @param source
	 */
	final void set(double source) throws ULjException {
        synchronized (DbMgr._databases) {
            try {
                final int type = 5;
				conversionPrologue(type, this);
				setInternal(source);
			} finally {
			    conversionEpilogue();
		    }
        }
    }

	/**
	 * Sets the column to a boolean, converting as necessary.
	 *
     * @param source
	 */
	final void set(boolean source) throws ULjException {
		synchronized (DbMgr._databases) {
			try {
				final int type = 24;
				conversionPrologue(type, this);
				setInternal(source);
			} finally {
				conversionEpilogue();
			}
		}
	}

	/**
	 * Sets the column to a Date, converting as necessary.
	 *
     * @param source
	 */
	final void set(Date source) throws ULjException {
		synchronized (DbMgr._databases) {
			try {
				final int type = 6;
				conversionPrologue(type, this);
				setInternal(source);
			} finally {
				conversionEpilogue();
			}
		}
	}

	/**
	 * Sets the column to a String, converting as necessary.
	 *
     * @param source
	 */
	void set(String source) throws ULjException {
        synchronized (DbMgr._databases) {
            try {
                final int type = 9;
				conversionPrologue(type, this);
				setInternal(source);
			} finally {
			    conversionEpilogue();
		    }
        }
    }

	/**
	 * Retrieves a java.io.InputStream, converting as necessary.
	 * @throws ULjException
	 */
	final InputStream getBlobInputStream() throws ULjException {
		synchronized (DbMgr._databases) {
			try {
				final int type = 12;
				conversionPrologue(this, type);
				return getBlobInputStreamInternal();
			} finally {
				conversionEpilogue();
			}
		}
	}

	/**
	 * Retrieves a java.io.OutputStream, converting as necessary.
	 * @throws ULjException
	 */
	final OutputStream getBlobOutputStream() throws ULjException {
		synchronized (DbMgr._databases) {
			try {
				final int type = 12;
				conversionPrologue(type, this);
				return getBlobOutputStreamInternal();
			} finally {
				conversionEpilogue();
			}
		}
	}

	/**
	 * Retrieves a java.io.Reader, converting as necessary.
	 * @throws ULjException
	 */
	final Reader getClobReader() throws ULjException {
		synchronized (DbMgr._databases) {
			try {
				final int type = 10;
				conversionPrologue(this, type);
				return getClobReaderInternal();
			} finally {
				conversionEpilogue();
			}
		}
	}

	/**
	 * Retrieves a java.io.Writer, converting as necessary.
	 * @throws ULjException
	 */
	final Writer getClobWriter() throws ULjException {
		synchronized (DbMgr._databases) {
			try {
				final int type = 10;
				conversionPrologue(type, this);
				return getClobWriterInternal();
			} finally {
				conversionEpilogue();
			}
		}
	}

	/**
	 * Converts a value (src) into another (dst), possibly converting the type.
	 *
     * @param src
     * @param dst
	 */
	static void convert(JrValue src, JrValue dst) throws ULjException {
        try {
            conversionPrologue(src, dst);
            convertInternal(src, dst);
        } finally {
            conversionEpilogue();
        }
        return;
    }

	/**
	 * A static method to create a value.
	 *
     * @param domain
	 */
	static JrValue createValue(JrDomain domain) throws ULjException {
		JrValue value;
		switch (domain.getType()) {
		    case 24:
			    value = new BitValue();
				break;
		    case 11:
			    value = new BinaryValue(domain);
				break;
		    case 9:
			    value = new CharValue(domain.getSize());
				break;
		    case 10:
                DbPersistence persistenceClob = domain.getDatabase().getPersistence();
			    value = persistenceClob.createClob(domain);
				break;
		    case 6:
			    value = new DateValue(domain);
				break;
		    case 14:
			    value = new TimeValue(domain);
				break;
		    case 13:
			    value = new TimestampValue(domain);
				break;
		    case 26:
			    value = new TimestampZoneValue(domain);
				break;
		    case 5:
			    value = new DoubleValue();
				break;
		    case 1:
			    value = new Int16Value();
				break;
		    case 2:
			    value = new Int32Value();
				break;
		    case 20:
			    value = new Int64Value();
				break;
		    case 3:
			    value = new NumericValue(domain);
				break;
		    case 4:
			    value = new RealValue();
				break;
		    case 12:
                DbPersistence persistenceBlob = domain.getDatabase().getPersistence();
			    value = persistenceBlob.createBlob(domain);
				break;
		    case 17:
                domain.getDatabase().getPersistence();
                value = new BlobFileValue(domain);
                break;
		    case 16:
			    value = new GeometryValue(domain);
				break;
		    case 23:
			    value = new UnsignedInt64Value();
				break;
		    case 21:
			    value = new UnsignedInt32Value();
				break;
		    case 22:
			    value = new UnsignedInt16Value();
				break;
		    case 19:
			    value = new UnsignedInt8Value();
				break;
		    case 29:
			    value = new JrUUIDValue();
				break;
		    default:
			    JrException.throwException(-300, "domain");
				value = null;
                break;
		}
		return value;
    }

	/**
	 * Creates a new value of the same domain that carries over only the null state.
	 */
	JrValue duplicate() throws ULjException {
		JrValue newVal = createValue(_domain);
        if (!isNull()) {
            newVal.setNotNull();
        }
		return newVal;
	}

	/**
	 * A static method to create an expanded temporal value.
	 *
     * @param domain
	 */
	static ExpandedTemporalValue createExpandedTemporalValue(JrDomain domain)
        throws ULjException {
		return new ExpandedTemporalValue(domain);
	}

    /**
	 * Deep copy from one value to another, copying the entire source value.
	 *
     * @param other
	 */
	void deepCopy(JrValue other) throws ULjException {
        if (isNull()) {
            other.setNull();
        } else {
            deepCopyNonNull(other);
            other.setNotNull();
        }
    }

	/**
	 * Deep copy from one value to another, copying the entire source value.
	 * Assumes this value is not null.
	 *
     * @param other
	 */
	protected abstract void deepCopyNonNull(JrValue other)
        throws ULjException;

	/**
	 * Returns null unless overridden.
	 *
     * @param persistence
	 */
	protected String getTemporalFormatString(DbPersistence persistence)
        throws ULjException{
        return null;
    }

	/**
	 * Returns the value of the database option {@code optionName} unless overridden.
	 *
     * @param optionName
     * @param persistence
	 */
	protected String getTemporalFormatString(DbPersistence persistence, String optionName)
        throws ULjException {
        return persistence.getDatabase().getOption(optionName);
    }

	/**
	 * Returns false unless overridden by a value that copies blob ids.
	 */
	boolean blobIdCopied() {
		return false;
	}

	/**
	 * Called at the end of an update phase; does nothing unless overridden.
	 */
	void endUpdatePhase() throws ULjException{
        return;
    }

	/**
	 * The data type-specific code to compare two values of the same type.
	 *
     * @param val
	 */
    abstract int compareValueSameType(JrValue val);

	/**
	 * Prepares the value for reuse; does nothing unless overridden.
	 * @throws ULjException
	 */
	void setForReuse() throws ULjException {
        return;
    }

	/**
	 * Returns the size of this value, by default the size of its domain.
	 * @throws ULjException
	 */
	int getSize() throws ULjException {
		return getDomainSize();
    }

	/**
	 * A helper method that computes the hash of the value using the HashValue.
	 *
     * @param hashValue
	 */
	int hash(HashValue hashValue) {
        // Conservatively assume that if the database type can't be hashed, that it isn't unique.
		hashValue.notUnique();
        // All values of such a type generate the same hash value.
		return ConstraintIndex.MAX_MAX_HASH_SIZE;
	}

	/**
	 * Releases any resources held by the value; does nothing unless overridden.
	 * @throws ULjException
	 */
	void release() throws ULjException {
        return;
    }

	/**
	 * Sets the value NULL without checking whether it is nullable.
	 */
	void setNullInternal () {
        _flags |= IS_NULL;
    }

    /**
	 * Sets the null or not null state using {@code isNull}.
	 */
	void setNull(boolean isNull) {
        if (isNull) {
            _flags |= IS_NULL;
        } else {
            _flags &= ~IS_NULL;
        }
    }

	/**
	 * Extract a type from an array of bytes and returns the number of bytes consumed from the array.
	 *
     * @param inbuf
     * @param offset
     * @param size
     * @param loffset
	 */
	abstract int unpack(byte[] inbuf,
                        int offset,
                        int size,
                        int loffset)
        throws ULjException;

	/**
	 * Extract a type from a stream and returns the number of bytes consumed.
	 *
     * @param is
     * @param inbuf
     * @param offset
     * @param loffset
	 */
	abstract int unpack(InputStream is,
                        byte[] inbuf,
                        int offset,
                        int loffset)
        throws IOException, ULjException;

	/**
	 * Insert a type into an array of bytes and return the number of bytes consumed from the array.
	 *
     * @param outbuf
     * @param offset
     * @param size
     * @param loffset
	 */
	abstract int pack(byte[] outbuf,
                      int offset,
                      int size,
                      int loffset)
        throws ULjException;

    void setNotNull() {
        _flags &= ~IS_NULL;
    }

   /**
	 * Shallow copy of this value into another; by default a deep copy.
	 *
     * @param other
	 */
	void shallowCopy(JrValue other) throws ULjException {
		deepCopy(other);
    }

	/**
	 * Throws an exception if the value is NULL.
	 * @throws ULjException
	 */
	void verifyNotNull() throws ULjException {
        if (isNull()) {
            JrException.throwException(-1050);
        }
    }

   /**
     * Marks the value as not nullable.
     */
	void setNotNullable () {
        _flags &= ~IS_NULLABLE;
    }

    /**
	 * Sets the column to the provided value, possibly converting the type.
     *
     * @param source
	 */
    void setInternal(JrValue source) throws ULjException {
        checkReadOnly();
        convertInternal(source, this);
    }

    /**
     * Test if the current value is nullable
     */
    boolean isNullable () {
        return (_flags & IS_NULLABLE) != 0;
    }

    /**
     * Test if the current value is NULL
     */
    boolean isNull() {
        return (_flags & IS_NULL) != 0;
    }

    /**
     * Sets this value NULL if either operand is NULL and reports whether it did.
     */
    protected boolean coerceToNull(JrValue left, JrValue right) throws ULjException {
        Utility.verifyParameterNotNull(1, left);
        Utility.verifyParameterNotNull(2, right);
        boolean isNull = false;
        if (left.isNull() || right.isNull()) {
            _flags |= IS_NULL;
            isNull = true;
        }
        return isNull;
    }

    /**
     * Throws ULjException upon an attempt to change a read-only value
     */
    void checkReadOnly() throws ULjException {
        if (0 != (_flags & IS_READ_ONLY)) {
            JrException.throwException(-121, "set read-only");
        }
    }

    /**
     * Sets read-only flag
     */
    void setReadOnly (boolean isReadOnly) {
        if (isReadOnly) {
            _flags |= IS_READ_ONLY;
        } else {
            _flags &= ~IS_READ_ONLY;
        }
    }

    final JrDomain getDomain() {
        return _domain;
    }

    final int getDomainSize() {
        return _domain.getSize();
    }

    final JrDomain getJrDomain() {
        return _domain;
    }

    final int getType() {
        return _domain.getType();
    }

	/**
	 * Throw an exception that indicates an unsupported conversion.
     */
    protected static void errorConversion() throws ULjException {
        JrException.throwException(-157, getDomainNameSrc(), getDomainNameTgt());
    }

	/**
	 * Throw an exception that indicates the value is illegal.
	 *
     * @throws ULjException
     */
    protected static void errorIllegalValue() throws ULjException {
        JrException.throwException(-735);
    }

	/**
	 * Throw an exception with data type-specific information that indicates overflow.
	 * @throws ULjException
	 * */
	protected static void errorOverflow() throws ULjException {
        if (_src_value == null) {
            JrException.throwOverflowException(JrDomain.getName(_src_type));
		} else {
            JrException.throwOverflowException(_src_value.getJrDomain());
		}
    }

	/**
	 * Throw an exception with data type-specific information that indicates underflow.
	 *
     * @throws ULjException
     */
    protected static void errorUnderflow() throws ULjException {
        JrException.throwUnderflowException(getDomainNameSrc());
    }

	static void convertInternal(JrValue src,
        JrValue dst) throws ULjException {
        int type = src.getType();
        // The conversion table is indexed by source type, starting at type 1.
        _table[type - 1].convertPrimitive(src, dst);
    }

    /**
	 * Convert from source to target through an intermediate binary value.
     *
     * @param source The JrValue from which the data is converted.
     * @param target The JrValue to which the data is set.
	 */
	protected static void convertToLongBinaryInternal (
        JrValue source,
        JrValue target) throws ULjException {
		JrDomain domain = JrDomain.makeDomain(11,
            source.getJrDomain().getSize());
        JrValue intermediate = new BinaryValue(domain);
        convertInternal(source, intermediate);
        convertInternal(intermediate, target);
    }

    /**
	 * Convert from source to target through an intermediate character value.
	 *
     * @param source
     * @param target
	 */
	protected static void convertToLongVarcharInternal (
        JrValue source,
        JrValue target) throws ULjException {
        JrDomain domain = JrDomain.makeDomain(9,
            source.getJrDomain().CharCount());
        JrValue intermediate = new CharValue(domain);
        convertInternal(source, intermediate);
        convertInternal(intermediate, target);
    }

	// Helper methods that maintain the conversion depth in order to produce errors with a source
	// and a target value.

   /**
	 * Records the source type and target value of the outermost conversion.
	 */
	static void conversionPrologue(int src_type, JrValue tgt_value)
        throws ULjException {
        if (0 == _conversion_depth++) {
            _src_type = src_type;
            _src_value = null;
            _tgt_value = tgt_value;
            _tgt_type = -1;
        }
    }

   /**
	 * Records the source value and target type of the outermost conversion.
	 */
	static void conversionPrologue(JrValue src_value, int tgt_type)
        throws ULjException {
        if (0 == _conversion_depth++) {
            _src_value = src_value;
            _src_type = -1;
            _tgt_value = null;
            _tgt_type = tgt_type;
        }
    }

   /**
	 * Records the source and target values of the outermost conversion.
	 */
   static void conversionPrologue(JrValue src_value, JrValue tgt_value)
        throws ULjException {
        if (0 == _conversion_depth++) {
            _src_value = src_value;
            _tgt_value = tgt_value;
            _src_type = -1;
            _tgt_type = -1;
        }
    }

   /**
	 * Leaves one level of conversion.
	 */
	static void conversionEpilogue() throws ULjException {
        --_conversion_depth;
    }

   /**
	 * Retreives the column value as a boolean.
	 *
     * @throws ULjException
	 */
    boolean getBooleanInternal() throws ULjException {
        verifyNotNull();
        JrValue val = new Int64Value(0L);
        convertInternal(this, val);
        return (val.getLongInternal() != 0L);
    }

    /**
	 * Retreives the column value as a float.
	 * @throws ULjException
	 */
	float getFloatInternal() throws ULjException {
        verifyNotNull();
        JrValue val = new RealValue(0.0F);
        convertInternal(this, val);
        return (val.getFloatInternal());
    }

	/**
	 * Retreives the column value as a double.
	 * @throws ULjException
	 */
	double getDoubleInternal() throws ULjException {
        verifyNotNull();
        JrValue val = new DoubleValue(0.0);
        convertInternal(this, val);
        return (val.getDoubleInternal());
    }

    /**
	 * Retreives the column value as an int.
	 * @throws ULjException
	 */
	int getIntInternal() throws ULjException {
        verifyNotNull();
        JrValue val = new Int32Value(0);
        convertInternal(this, val);
        return (val.getIntInternal());
    }

   /**
	 * Retreives the column value as a long.
	 * @throws ULjException
	 */
	long getLongInternal() throws ULjException {
        verifyNotNull();
        JrValue val = new Int64Value(0L);
        convertInternal(this, val);
        return (val.getLongInternal());
    }

	byte[] getBytesInternal() throws ULjException {
        errorConversion();
        return null;
    }

   /**
	 * Retreives the column value as a String.
	 * @throws ULjException
	 */
	String getStringInternal() throws ULjException {
        if (isNull()) {
            return null;
        }
        JrValue val = new CharValue(getJrDomain().CharCount());
        convertInternal(this, val);
        return (val.getStringInternal());
    }

	Reader getClobReaderInternal() throws ULjException {
        errorConversion();
        return null;
    }

	InputStream getBlobInputStreamInternal() throws ULjException {
        errorConversion();
        return null;
    }

   /**
	 * Sets the column to a boolean value.
	 * @throws ULjException
	 */
	void setInternal(boolean source) throws ULjException {
        checkReadOnly();
        convertInternal(new BitValue(source), this);
    }

    /** Retrieves a java.io.OutputStream, converting as necessary.
     * @throws ULjException */
    OutputStream getBlobOutputStreamInternal() throws ULjException {
        errorConversion();
        return null;
    }

   /**
    * Retrieves the column value as a Date.
	 * @throws ULjException
	 */
	Date getDateInternal() throws ULjException {
        errorConversion();
        return null;
    }

   /**
	 * Sets the column to a double.
	 * @throws ULjException
	 */
	void setInternal(double source) throws ULjException {
        checkReadOnly();
        convertInternal(new DoubleValue(source), this);
    }

    /**
	 * Sets the column to a float.
	 * @throws ULjException
	 */
	void setInternal(float source) throws ULjException {
        checkReadOnly();
        convertInternal(new RealValue(source), this);
    }

	/**
	 * Sets the column to a byte array.
	 * @throws ULjException
	 */
	void setInternal(byte source[]) throws ULjException {
        errorConversion();
    }

   /**
	 * Retrieves a java.io.Writer, converting as necessary.
	 * @throws ULjException
	 */
	Writer getClobWriterInternal() throws ULjException {
        errorConversion();
        return null;
    }

	void setInternal(long source) throws ULjException {
        checkReadOnly();
        convertInternal(new Int64Value(source), this);
    }

   /**
	 * Sets a truncated long value; does nothing unless overridden.
	 *
	 * @param trunc
	 */
	void setLongTrunc(long trunc) {
	}

	void setInternal(Date source) throws ULjException {
        errorConversion();
    }

   /**
	 * Sets the column to an int.
	 * @throws ULjException
	 */
	void setInternal(int source) throws ULjException {
        checkReadOnly();
        convertInternal(new Int32Value(source), this);
    }

   /**
	 * Sets the column from a String.
	 * @throws ULjException
	 */
	void setInternal(String source) throws ULjException {
        checkReadOnly();
        convertInternal(new CharValue(source), this);
    }

	/**
	 * Retreives the column value as a DecimalNumber.
	 * @throws ULjException
	 */
	DecimalNumber getDecimalNumberInternal() throws ULjException {
        NumericValue val = NumericValue.allocNumericValue(this);
        if (!isNull()) {
            // Set the new value to the old value
            convertInternal(this, val);
        }
        return val;
    }

	// Entry of the conversion table, indexed by source type.
	static abstract class JrPrimitiveConverter {
        abstract void convertPrimitive(JrValue src, JrValue dst) throws ULjException;
    }

	// Converter that always reports a failed conversion.
	private static class JrPrimitiveErrorConverter extends JrPrimitiveConverter {
        void convertPrimitive(JrValue src, JrValue dst)
            throws ULjException {
            errorConversion();
        }
    }
}
