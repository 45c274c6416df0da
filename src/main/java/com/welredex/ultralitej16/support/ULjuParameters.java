package com.welredex.ultralitej16.support;

import java.util.ArrayList;

/**
 * Simplifies the process of parsing command-line arguments.
 * <p>
 * ULjuParameters implements software to manage the command line
 * arguments passed to an application, performing error checking
 * and providing a layer of abstraction.
 * <p>
 * An array of command line arguments is divided into command-switches
 * (switch names prefaced by the &quot;<b><tt>-</tt></b>&quot; or
 * &quot;<b><tt>/</tt></b>&quot; character)
 * and their values, which appear in immediate succession. A <i>bare value</i>,
 * or &quot;unnamed command value&quot; is simply a value in the command
 * parameters which is not preceeded by a switch name. A <i>bare switch</i>
 * is a command-line switch that is not followed by a value; bare switches
 * are acceptable to ULjuParameters.
 *
 */
public class ULjuParameters {
    // Vectors of switches, and their corresponding values, which will be
    // null in the event of bare switches as defined above.

    private ArrayList<String> _switches = new ArrayList<String>();
    private ArrayList<String> _values = new ArrayList<String>();
    // Boolean arrays for keeping track of which command switches and values
    // are used.

    private boolean _isSwitchUsed[];
    private boolean _isValueUsed[];

    private int bareValueCount;       // for keeping track of bare values

    /**
     * To equip constructed "this" for parsing the command-line arguments.
     *
     * @param args the command-line arguments array, normally as presented to the "main"
     *             function
     */
    public ULjuParameters(String args[]) throws UtException {
        int i = 0;

        while (i < args.length) {
            if (isSwitch(args[i])) {
                _switches.add(args[i].substring(1, args[i].length()));
                if ((i + 1) == args.length)
                    _values.add(null);
                else {
                    // if the next is not a switch
                    if (isSwitch(args[i+1]))
                        _values.add(null);
                    else
                    {
                        _values.add(args[i+1]);
                        i++;
                    }
                }
            } else {
                _values.add(args[i]);
                _switches.add(null);
            }

            i++;    // get the next arguement
        }

        this._isSwitchUsed = new boolean[_switches.size()];
        this._isValueUsed = new boolean[_values.size()];

        // Populate our arrays of booleans.  Assume switches are used unless non-null.
        for (i = 0; i < _switches.size(); i++) {
            if (_switches.get(i) == null)
                _isSwitchUsed[i] = true;
            else
                _isSwitchUsed[i] = false;
        }
        // Assume values are unused if non-null.

        for (i = 0; i < _values.size(); i++) {
            if (_values.get(i) == null)
                _isValueUsed[i] = true;
            else
                _isValueUsed[i] = false;
        }
    } // constructor()

    /**
     * Verification that the given switch is defined and has a value.
     *
     * @param vSwitch The switch for which to search.
     * @return Value as a string.
     * @exception UtException if the value is null
     * @exception UtException if switch is not in command
     */
    public String getRequiredValue(String vSwitch) throws UtException {
        int switchDefined = isSwitchDefined(vSwitch);

        if (switchDefined > -1) {
            if (_values.get(switchDefined) == null)
                UtException.throwException(UtErrorCodes.VALUE_REQUIRED, vSwitch);

            _isValueUsed[switchDefined] = true;
            return (_values.get(switchDefined));
        } else {
            UtException.throwException(UtErrorCodes.REQUIRED_SWITCH_MISSING, vSwitch);
            return ("");   // To make the compiler happy; unreachable
        }
    }

    /**
     * To ask if a given switch is defined within the command tail.
     *
     * @param vSwitch the switch to look for
     * @return TRUE if the switch exists within the command tail; otherwise FALSE
     * @exception UtException if the switch has a value
     */
    public boolean switchExists(String vSwitch) throws UtException {
        int switchDefined = isSwitchDefined(vSwitch);

        if (switchDefined == -1)
            return false;
        else if (_values.get(switchDefined) != null)
            UtException.throwException(UtErrorCodes.UNEXPECTED_SWITCH_VALUE, _switches.get(switchDefined));
        else
            return true;

        return false;       // To make the compiler happy; unreachable
    }

    /**
     * Return the value of a switch or <b><i>null</i></b> if there is none
     * <br>Warning: This should be used carefully and this won't throw an error
     * for bare switches.
     *
     * @param vSwitch  The switch as it appears in the constructor call
     * @return The value
     */
    public String getSwitchValue(String vSwitch) {
        int switchDefined = isSwitchDefined(vSwitch);

        // Only return non-null if the switch is defined (does not test for a bare switch)
        if (switchDefined == -1)
            return null;
        else {
            _isValueUsed[switchDefined] = true;
            return (_values.get(switchDefined));
        }
    }

    /**
     * Return the next value that is not preceded be a switch.
     *
     * @return the first unused non-null value.
     */
    public String getNextBareValue() {
        // Return the value of the value that isn't preceeded by a -.

        String nextBareValue;
        bareValueCount = findNextBareValue(_values, _isSwitchUsed, _isValueUsed);

        // nextBareValue will be null if a bare value is not found.
        if (bareValueCount == -1) {
            nextBareValue = null;
        } else {
            nextBareValue = _values.get(bareValueCount);
        }

        return (nextBareValue);
    }

    // Static methods.
    // --------------------------------------------------------------------------

    private static boolean isSwitch(String arg) // To determine if a string is a command-switch
    {
        if (arg.length() <= 0) // anything empty cannot be a switch
            return (false);

        char firstChar = arg.charAt(0); // Switch must begin with "-" or "/"
        if (firstChar != '-' && firstChar != '/') {
            return false;
        }

        return true;
    }

    /**
     * To determine if a command-switch exists in the command tail.
     *
     * @param vSwitch the switch to look for.
     */
    public int isSwitchDefined(String vSwitch) {
        int switchDefined = -1;
        // Determine if the switch exists in our vector

        for (int i = 0; i < _switches.size(); i++) // switchDefined stays -1 if it doesn't
            if (vSwitch.equals(_switches.get(i)))
                switchDefined = i;

        if (switchDefined > -1) {
            _isSwitchUsed[switchDefined] = true;
        }
        return switchDefined;
    }

    /**
     * Return the position of the first value that is still unused and whose
     * switch slot is marked as used, marking that value as used.
     * <br>Note that "-1" is returned if no such value is found.
     *
     * @param vValues      vector to be searched in
     * @param vIsSwitchSet the corresponding switch status - "True" if used
     * @param vIsUsed      the corresponding vector with each value's status - "True" if used
     */
    private static int findNextBareValue(ArrayList<String> vValues, boolean vIsSwitchSet[], boolean vIsUsed[]) {
        // Set the default for "objectPosition" at -1, which means that the object
        // was not found.
        int objectPosition = -1;

        for (int i = 0; i < vValues.size(); i++) {
            if (!vIsUsed[i] && vIsSwitchSet[i]) {
                objectPosition = i;
                vIsUsed[i] = true;
                break;
            }
        }
        return objectPosition;
    }


    /**
     * To verify that all switches used in the command-line were used and recognized.
     */
    private boolean validateSwitches()
            throws UtException {

        int wCheckedSwitches = 0;
        int wVerifiedSwitches = 0;
        int SwitchesLength = _switches.size();

        for (int i = 0; i < SwitchesLength; i++) {
            if (_switches.get(i) != null) {
                ++wCheckedSwitches;
                if (_isSwitchUsed[i])
                    ++wVerifiedSwitches;
                else
                    UtException.throwException(UtErrorCodes.ILLEGAL_SWITCH, _switches.get(i));
            }
        }

        if (wVerifiedSwitches == wCheckedSwitches)  // If all switches are verified, all switches are used which ultimately means all were recognized
            return true;
        else
            return false;
    }

    /**
     * To verify that all command-line values passed are used.
     */
    private boolean validateValues()
            throws UtException {

        int wCheckedValues = 0;
        int wVerifiedValues = 0;
        int ValuesLength = _values.size();

        for (int i = 0; i < ValuesLength; i++) {
            if (_values.get(i) != null) {
                ++wCheckedValues;
                if (_isValueUsed[i])
                    ++wVerifiedValues;
                else
                    UtException.throwException(UtErrorCodes.ILLEGAL_VALUE, _values.get(i));
            }
        }

        if (wVerifiedValues == wCheckedValues)
            return true;
        else
            return false;
    }

    /**
     * To verify that the command line was valid.
     *
     * @return "True if both validateSwitches and validateValues returns "True"
     */
    public boolean validateCommand()
            throws UtException {
        boolean doValidateSwitches = validateSwitches();
        boolean doValidateValues = validateValues();

        if (doValidateSwitches && doValidateValues)
            return true;
        else
            return false;
    } // validateCommand()
} // class ULjuParameters
