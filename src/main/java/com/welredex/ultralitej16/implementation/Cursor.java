/*
 * Shared byte constants for cursor direction, cursor position relative to the rows, and cursor
 * status.
 */
package com.welredex.ultralitej16.implementation;

/**
 * Values overlap across groups: FORWARD and AFTER_ROWS are both 1, and BACKWARD and BEFORE_ROWS
 * are both -1. Compare a value only within its own group. The status codes -2 to -4 do not clash
 * with the position values.
 */
interface Cursor {


  // Direction constants

  /**
    * The FORWARD constant indicates the forward direction.
    */
    byte FORWARD = 1;

  /**
    * The BACKWARD constant indicates the backward direction.
    */
    byte BACKWARD = -1;


  // Offset location constants

  /**
    * The BEFORE_ROWS constant indicates that the cursor is in the position
    * before all the rows of the result set.
    */
    byte BEFORE_ROWS = -1;


  /**
    * The ON_ROW constant indicates that the cursor is in the position
    * of one of the rows of the result set.
    */
    byte ON_ROW = 0;

  /**
    * The AFTER_ROWS constant indicates that the cursor is in the position
    * after all the rows of the result set.
    */
    byte AFTER_ROWS = 1;


  // Cursor Status constants

 /**
    * The RELEASED constant indicates that the cursor has been released.
    */
    byte RELEASED = -2;

  /**
    * The ERROR constant indicates an error status.
    */
    byte ERROR = -3;

  /**
    * The COMPLETE constant indicates a completed status.
    */
    byte COMPLETE = -4;

}
