/*
 * Declares the checked exception raised by UltraLiteJ operations. Subclasses supply the numeric
 * error code, the character offset in the SQL statement where the failure was found and any
 * underlying ULjException. Many setters and all the ALTER statement executors declare it, and the
 * executors catch it to undo partial schema changes before rethrowing it.
 */
package com.welredex.ultralitej16;

/*======================================================================*/
/** UltraLiteJ exceptions are generated when a function fails in the UltraLite database.
 *  
 *  UltraLiteJ exceptions are subclasses of the generic Java exception class.
 */
public abstract class ULjException extends Exception implements SQLCode {

    /**
     * Protected so only subclasses create instances; the message is passed to Exception and
     * returned by getMessage.
     */
    protected ULjException(String message) {
        super(message);
    }

    /*==================================================================*/
    /** Returns the exception error code used to distinguish UltraLiteJ errors.
     *  The error code and SQL Offset can be used to locate code that is misbehaving.
     *  @return An integer value used to distinguish one error condition from another.
     */
    public abstract int getErrorCode();

    /*==================================================================*/
    /** Returns the character offset in the SQL statement that failed.
     *  
     *  The value returned by getSqlOffset is the number of characters from the beginning
     *  of the statement to where the failure was detected.
     *  
     *<p>This offset is not valid for every error. For example, when a security violation occurs,
     *  the offset is not relevant since no SQL is involved.</p>
     *  @return Number of characters from the beginning of the statement to where the failure occurred.
     */
    public abstract int getSqlOffset();

    /*==================================================================*/
    /** Returns another exception that was the underlying cause of this exception.
     *  If there is no causing exception then getCausingException returns <code>null</code>.
     *  @return The exception that results in this UltraLiteJ
     *  exception being thrown; or <code>null</code> if no such exception exists.
     */
    public abstract ULjException getCausingException();
};
