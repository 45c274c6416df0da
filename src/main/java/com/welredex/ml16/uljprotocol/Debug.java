package com.welredex.ml16.uljprotocol;

public class Debug {

    public static final boolean on = true;

    private Debug() {}

    public static final class PrettyPrinter {

	private static final int DEFAULT_INCREMENT = 2;
	private static final char SPACES[] = new char[32];
	static {
	    // Initialize the table of spaces used for indenting
	    for (int i = 0; i < SPACES.length; i++)
		SPACES[i] = ' ';
	}

    public PrettyPrinter() { this(0, DEFAULT_INCREMENT); }
	public PrettyPrinter(int indent) { this(indent, DEFAULT_INCREMENT); }
	public PrettyPrinter(int indent, int increment) {
	    _indent = indent;
	    _increment = increment;
	    recalc();
	}

	/** Decrements the allowed indentation level */
	public final PrettyPrinter decrement() {
	    if (_indent > 0) {
		_indent -= _increment;
		recalc();
	    }
	    return this;
	}

	/** Increments the allowed indentation level */
	public final PrettyPrinter increment() {
	    if (_indent >= 0) {
		_indent += _increment;
		recalc();
	    }
	    return this;
	}

	private void indent() {
	    if (_spaces != null)
		_buffer.append(_spaces, 0, _indent);
	    _needsIndenting = false;
	}

	/** Print newline */
	public void newline() {
	    _buffer.append('\n');
	    _needsIndenting = true;
	}

	/** Print a boolean value */
	public final PrettyPrinter print(boolean a) {
	    return print((a ? "true" : "false"));
	}

	/** Print a character */
	public final PrettyPrinter print(char a) {
	    if (a == '\n')
		newline();
	    else {
		if (_needsIndenting)
		    indent();
		_buffer.append(a);
	    }
	    return this;
	}

	/** Print a decimal integer */
	public final PrettyPrinter print(int a) {
	    return print(Integer.toString(a));
	}

	/** Print a signed decimal integer */
	public final PrettyPrinter print(long a) {
	    return print(Long.toString(a));
	}

	/** Print an object or string */
	public final PrettyPrinter print(Object a) {
	    if (_needsIndenting)
		indent();
	    _buffer.append(a.toString());
	    return this;
	}

	/** Print a boolean value and newline */
	public final PrettyPrinter println(boolean a) {
	    return println((a ? "true" : "false"));
	}

	/** Print a decimal integer and newline */
	public final PrettyPrinter println(int a) {
	    return println(Integer.toString(a));
	}

	/** Print a decimal integer and newline */
	public final PrettyPrinter println(long a) {
	    return println(Long.toString(a));
	}

	/** Print an object or string and newline */
	public final PrettyPrinter println(Object a) {
	    print(a.toString());
	    newline();
	    return this;
	}

	private final void recalc() {
	    if (_spaces != null && _indent < _spaces.length)
		return;
	    else if (_indent > SPACES.length) {
		_spaces = new char[_indent+16];
		for (int i = 0; i < _indent; i++)
		    _spaces[i] = ' ';
	    } else if (_indent > 0)
		_spaces = SPACES;
	    else
		_spaces = null;
	}

	/**
	 * Returns the buffer's contents as a String.  Note that this method
	 * always allocates a new String when called, so do not overuse
	 * it.
	 */
	public final String toString() {
	    return _buffer.toString();
	}

	/** Returns the underlying buffer representing the message. */
	public final StringBuffer toStringBuffer() {
	    return _buffer;
	}

	private final StringBuffer _buffer = new StringBuffer();

	private int _indent;
	private int _increment;
	private boolean _needsIndenting;

	private char _spaces[] = SPACES;

    } // Debug.PrettyPrinter

};
