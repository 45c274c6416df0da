/*
 * Defines the numeric operator codes shared by the parser and expression code as short constants,
 * plus two helpers for comparison operators. Codes are not assigned in declaration order (MULTIPLY
 * is 7 while PLUS is 5), so any range test must go by the values, as isComparison does for the
 * block 28 to 33.
 */
package com.welredex.ultralitej16.implementation;

class Oper {

    /**
     * Holds -1, below every operator code declared here, so it cannot be mistaken for a real
     * operator.
     */
    final static short INVALID            = (short)(-1);

    // Operator codes. The comparison operators must stay contiguous, since
    // "isComparison" below depends on their ordering.
    //  arithmetic  operations
    final static short NEGATE             =  0;
    final static short BIT_AND            =  9 ;
    final static short BIT_OR             = 10 ;
    final static short BIT_XOR            = 11;
    final static short BIT_NOT     = 12;
    final static short MODULUS     = 14;
    final static short CONVERT = 15;  // convert top of stack to new type
    final  static  short       MULTIPLY                = 7;
    final  static  short       DIVIDE                = (short)8;
    final  static  short       PLUS                  = (short)5;
    final  static  short       MINUS                = (short)6;
    final static short CONCAT                = 13;
        //  logical  operations
        final  static  short       LOG_AND                         = (short)2;
        final  static  short       LOG_OR                  = (short)3;
        final  static  short       LOG_NOT                 = (short)4;
        final  static  short       IS_TRUE                         = (short)17;
        final  static  short       IS_FALSE                    = (short)18;
        final  static  short       IS_UNKNOWN              = (short)19;
        final  static  short       IS_NULL                         = (short)20;


    final static short COMP_GT        = (short)28;    // order of comparison operators is significant
    final static short COMP_LT        = (short)29;
    final static short COMP_GE        = (short)30;
    final static short COMP_LE        = (short)31;
    final static short COMP_EQ        = (short)32;   // "="
    final static short COMP_NE        = (short)33;   // "<>"

    final static short LIKE          = 16;
    final static short IN               = (short)21;
    final static short EXISTS  = (short)23;
    final static short NO_OP    = (short)24;  // use for things like conversion of nullability,
    //   which don't have an actual operator themselves
    final static short FUN_CALL    = (short)25;
    final static short LIST               = (short)26;
    final static short DOT                                 = (short)34;
    final static short IF                                  = (short)35;
    final static short BETWEEN       = (short)37;
    final static short NONE                           = (short)38;
    final static short ALL                        = (short)36;
    final static short ANY                          = (short)22;
    final static short FUN_CALL_DISTINCT         = (short)27;
    
    /**
     * Negative like INVALID, so it never overlaps an operator code and isComparison always rejects
     * it.
     */
    final static short      EXEC_func_call_distinct         = (short)-2;


    /**
     * Returns the logical complement of a comparison, so a NOT over a comparison can be folded
     * into it: COMP_GT (28) becomes COMP_LE (31), and COMP_EQ (32) becomes COMP_NE (33). Any other
     * code, such as LIKE or IN, comes back unchanged, so the result alone does not tell a caller
     * whether a negation happened.
     */
    static short negateComparison(short op) {
        switch (op) {
        case COMP_GT:
            op = COMP_LE;
            break;
        case COMP_LT:
            op = COMP_GE;
            break;
        case COMP_GE:
            op = COMP_LT;
            break;
        case COMP_LE:
            op = COMP_GT;
            break;
        case COMP_EQ:
            op = COMP_NE;
            break;
        case COMP_NE:
            op = COMP_EQ;
            break;
        default:
            break;
        }
        return op;
    }

    /**
     * Inclusive range test from COMP_GT to COMP_NE; for example COMP_LE (31) passes, while LIKE
     * (16) and BETWEEN (37) fail.
     */
    static boolean isComparison(short op) {
        return op >= COMP_GT && op <= COMP_NE;
    }
}
