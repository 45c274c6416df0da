package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class Like {

    /////////////////////////////////////////
    // Non-deterministic Finite-Automata class
    /////////////////////////////////////////

    static class NFA
    {
        int _no_states;
        int _size;
        byte[] _automata;

        void initialize()
        {
            _size = _no_states = 0;
        }

        static NFA allocate()
        {
            NFA pNFA = new NFA();
            pNFA._automata = new byte[512];
            return pNFA;
        }

        boolean append(byte instruction)
        {
            if (_size < _automata.length) {
                _automata[_size++] = instruction;
                return true;
            }
            return false;
        }

        // Automata are instructions followed by characters. The low three bits
        //  of an instruction are the instruction type or opcode. The remaining
        //  bits are the count. For example, a set can specify a count to reduce
        //  the size of the automata (avoid having to store the length), or it can
        //  be zero, in which case the length appears in the automata.
        boolean append(byte instruction, int count)
        {
            instruction = (byte)(instruction + (count << 3));
            return append(instruction);
        }

        boolean append(char[] data, int start, int count)
        {
            int bound = start + count;
            while (true) {
                if (start >= bound)
                    return true;
                char ch = data[start];
                if (append((byte)ch) && append((byte)(ch>>8)))
                    start++;
                else
                    return false;
            }
        }

        private int compare(char v1, char v2)
        {
            if (v1 != v2) {
                v1 = Character.toLowerCase(v1);
                v2 = Character.toLowerCase(v2);
                if (v1 != v2)
                    return v1 > v2 ? 1 : -1;
            }
            return 0;
        }

        char getChar(int index)
        {
            char ch = (char)((0xff & _automata[index]) + ((0xff & _automata[index+1]) << 8));
            return ch;
        }

        private final int getCount(int pc)
        {
            return (_automata[pc]&0xff)>>3;
        }

        private final int getType(int pc)
        {
            return _automata[pc] & 0x7;
        }

        static final boolean isSpecial(char ch, char esc)
        {
            return ch == ARBCHAR || ch == ARBSTRING || ch == OPEN_BRACKET
                    || ch == esc && esc != DEFAULT_ESC;
        }

        boolean regularExprMatch(char[] input, int input_curr, int input_length)
        {
            boolean eof_seen;
            
            if (_size == 0)
                return false;

            if (_no_states == 0)
                return false;

            int[] current_states = new int[_no_states + 1];
            int[] previous_states = new int[_no_states + 1];

            previous_states[0] = 0;
            int no_state_values = 1;
            int current_state = 0;
            int no_current_state_values = 0;

            while (true)
            {
                eof_seen = true;
                char ch = '\u0000';

                if (input_curr < input_length) {
                    ch = input[input_curr++];
                    eof_seen = false;
                }

                no_current_state_values = 0;

                for (int i = 0; i < no_state_values; i++) {
                    current_state = previous_states[i];
                    if (current_state >= _size) {
                        if (eof_seen)
                            return true;
                        else continue;
                    }

                    if (NFA_ARBSTRING == getType(current_state)) {
                        // Merge with prev node
                        if (no_current_state_values == 0 ||
                                current_states[no_current_state_values - 1] != current_state)
                            current_states[no_current_state_values++] = current_state;
                        current_state++;
                        if (current_state >= _size)
                            return true;
                    }

                    int instruction = getType(current_state);
                    if (!eof_seen) {
                        if (instruction == NFA_ARBCHAR) {
                            current_states[no_current_state_values++] = ++current_state;
                        } else if (instruction == NFA_SET || instruction == NFA_NEGATIVE_SET) {
                            boolean negatedSet = instruction == NFA_NEGATIVE_SET;
                            boolean match = false;

                            current_state++;
                            while (true) {
                                instruction = getType(current_state);
                                if (instruction == NFA_END_SET)
                                    break;
                                int no_set_values = getCount(current_state);

                                current_state++;

                                // A zero count means the count is stored in the next byte
                                if (instruction == NFA_SET && no_set_values == 0)
                                    no_set_values = _automata[current_state++];

                                if (!match) {
                                    if (instruction == NFA_SET) {
                                        for (int j = 0; j < no_set_values; j++)
                                        {
                                            char table_ch;

                                            table_ch = getChar(current_state + j * 2);
                                            if (0 == compare(table_ch, ch)) {
                                                match = true;
                                                break;
                                            }
                                        }
                                    } else {
                                        if (compare(ch, getChar(current_state)) >= 0 &&
                                                compare(ch, getChar(current_state + 2)) <= 0) {
                                            // Range match, case insensitive
                                            match = true;
                                        }
                                    }
                                }
                                // need to adjust 'current' for next instruction. both
                                //  the set and range_set cases want to do this.
                                current_state += no_set_values * 2;
                            }

                            if (negatedSet && match || !negatedSet && !match) {
                            } else {
                                current_states[no_current_state_values++] = current_state + 1;
                            }
                        } else {    // NFA_CONSTANT
                            int no_constant_values = getCount(current_state++);
                            char table_ch = getChar(current_state);

                            if (0 == compare(table_ch, ch))
                                current_states[no_current_state_values++] = current_state + no_constant_values * 2;
                        }
                    }
                }

                if (eof_seen)
                    return false;

                if (no_current_state_values == 0)
                    break;

                // Swap the arrays instead of allocating new ones.
                int[] tempStates = current_states;
                current_states = previous_states;
                previous_states = tempStates;
                no_state_values = no_current_state_values;
                no_current_state_values = 0;
            }
            return false;
        }
    }


    /////////////////////////////////////////////
    // Like compilation functions (Like, Pat_Index)
    //
    // These function compile the input into an NFA and use it
    // to search.
    /////////////////////////////////////////////

    // Bad syntax likes, such as terminal escape, just bail. Thus we
    //  know that at this stage an escape is followed by the escaped character.
    private static byte NFA_CONSTANT = 0;
    private static byte NFA_ARBCHAR = 1;
    private static byte NFA_ARBSTRING = 2;
    private static byte NFA_SET = 3;
    private static byte NFA_NEGATIVE_SET = 4;
    private static byte NFA_RANGE = 5;
    private static byte NFA_END_SET = 6;

    private static int NFA_COUNT_BITS = 5;   // max is 2^5 -1
    private static int NFA_MAX_COUNT = ( 1 << (NFA_COUNT_BITS) ) - 1;

    private static char DEFAULT_ESC = 0;
    static char ARBCHAR = '_';
    static char ARBSTRING = '%';
    static char OPEN_BRACKET = '[';
    static char CLOSE_BRACKET = ']';

    private static boolean compile(CharValue data, char esc_char, NFA pNFA, boolean no_leading_percents)
    {
        int curr_input_idx = 0;
        char[] input = data.getData();
        int input_length = data.getSize();
        int no_automata = 0;

        if (no_leading_percents)
            // skip leading % characters
            while (curr_input_idx < input_length && input[curr_input_idx] == ARBSTRING)
                curr_input_idx++;

        pNFA.initialize();

        while (curr_input_idx < input_length) {
            char ch = input[curr_input_idx++];

            switch (ch) {
                case '_':
                case '%':
                    int arb_seen = 0;
                    int arbstring_seen = 0;
                    while (true)
                    {
                        if (ch == ARBCHAR)
                        {
                            arb_seen++;
                        }
                        else if (ch == ARBSTRING)
                        {
                            arbstring_seen = 1;
                        }
                        else
                        {
                            curr_input_idx--;
                            break;
                        }

                        if (curr_input_idx < input_length)
                        {
                            ch = input[curr_input_idx++];
                        }
                        else
                        {
                            break;
                        }
                    }

                    while (arb_seen > 0) {
                        if (!pNFA.append(NFA_ARBCHAR))
                            return false;
                        arb_seen--;
                        no_automata++;
                    }
                    if (arbstring_seen != 0)
                    {
                        if( !pNFA.append(NFA_ARBSTRING) )
                            return false;
                        // An arbstring may keep its own state alongside the
                        //  following one, so it counts twice.
                        no_automata++;
                        no_automata++;
                    }
                    break;

                case '[': {
                    if (curr_input_idx >= input_length)
                        return false;
                    ch = input[curr_input_idx++];
                    if (ch == CLOSE_BRACKET)
                    {
                        return true;
                    }

                    byte instruction = NFA_SET;
                    boolean multiple_values = false;
                    if (ch == '^') {
                        multiple_values = true;
                        if (curr_input_idx >= input_length)
                            return false;
                        ch = input[curr_input_idx++];
                        instruction = NFA_NEGATIVE_SET;
                    }
                    int set_start = curr_input_idx - 1;
                    boolean special_set = false;
                    while (true)
                    {
                        // set_end is kept one character behind so that the
                        //  start of a range is not part of the plain set.
                        int set_end = set_start;
                        int prev_idx = set_start;
                        boolean range_found = false;
                        while (true)
                        {
                            if (ch == CLOSE_BRACKET) {
                                set_end = prev_idx;
                                break;
                            }
                            if (ch != '-') {
                                if (curr_input_idx >= input_length)
                                    return false;
                                multiple_values |= set_end != prev_idx;
                                set_end = prev_idx;
                                prev_idx = curr_input_idx;
                                ch = input[curr_input_idx++];
                                continue;
                            }
                            if (curr_input_idx >= input_length)
                                return false;
                            multiple_values = true;
                            ch = input[curr_input_idx++];
                            // A dash right before the closing bracket is no range
                            if (ch == CLOSE_BRACKET) {
                                set_end = prev_idx;
                            } else {
                                range_found = true;
                            }
                            break;
                        }

                        if (!special_set && multiple_values) {
                            if (!pNFA.append(instruction))
                                return false;
                            no_automata++;
                            special_set = true;
                        }

                        int count = set_end - set_start;
                        if (count > 0) {
                            int stored_count = count;
                            instruction = NFA_SET;
                            if (multiple_values) {
                                // Counts too large for the instruction are stored separately
                                if (count > NFA_MAX_COUNT)
                                    stored_count = 0;
                            }
                            else {
                                instruction = NFA_CONSTANT;
                                no_automata++;
                            }
                            if (count > 0 && !pNFA.append(instruction, stored_count))
                                return false;
                            if (stored_count == 0 && !pNFA.append((byte)count))
                                return false;
                            if (!pNFA.append(input, set_start, count))
                                return false;
                            set_start += count;
                        }

                        if (!range_found)
                        {
                            if (special_set)
                            {
                                if (!pNFA.append(NFA_END_SET))
                                    return false;
                                no_automata++;
                            }
                            break;
                        }

                        // Range: first and last character around the dash
                        if (!pNFA.append(NFA_RANGE, 2))
                            return false;
                        if (!pNFA.append(input, set_start, 1))
                            return false;
                        if (!pNFA.append(input, set_start + 2, 1))
                            return false;
                        if (curr_input_idx >= input_length)
                            return false;
                        set_start = curr_input_idx;
                    }
                    break;
                }
                default:
                    if (ch == esc_char && DEFAULT_ESC != esc_char) {
                        if (curr_input_idx >= input_length)
                            return false;
                        ch = input[curr_input_idx++];

                        if (ch == ARBSTRING
                                || ch == ARBCHAR
                                || ch == OPEN_BRACKET
                                || ch == esc_char)
                        {
                        }
                        else
                        {
                            return false;
                        }
                    }
                    if (!pNFA.append(NFA_CONSTANT, 1))
                        return false;
                    if (!pNFA.append(input, curr_input_idx - 1, 1))
                        return false;
                    no_automata++;
            } // switch
        } // while
        pNFA._no_states = no_automata;
        return true;
    }

    // data should be the column and pattern the search criteria.
    public static boolean like(CharValue data, CharValue pattern)
    {
        NFA pNFA;
        pNFA = NFA.allocate();
        pNFA.initialize();

        boolean match = false;
        if (compile(pattern, DEFAULT_ESC, pNFA, false))
            match = pNFA.regularExprMatch(data.getData(), 0, data.getSize());
        return match;
    }

    public static boolean patIndex(JrValue result, CharValue pattern, CharValue data)
            throws ULjException
    {
        if( pattern.isNull() || data.isNull()) {
            // result is left unset
            return true;
        }

        int index = 0;
        NFA pNFA;
        pNFA = NFA.allocate();
        pNFA.initialize();

        search:
        do {
            if (!compile(pattern, DEFAULT_ESC, pNFA, true))
                break;

            int dataLength = data.getSize();

            if (dataLength == 0)
                break;

            int patternLength = pattern.getSize();
            char[] pattern_buffer = pattern.getData();
            char[] data_buffer = data.getData();

            int pattern_ptr = 0;
            int data_ptr = 0;
            char first_char;

            if (0 == patternLength || (first_char = pattern_buffer[pattern_ptr++]) == ARBSTRING) {
                do {
                    if (pNFA.regularExprMatch(data_buffer, index, dataLength)) {
                        index++;  // 1 based on first byte
                        break search;
                    }
                    index++;
                } while (index < dataLength);
                index = 0;
            } else {
                // Match the leading literal characters directly
                while (!NFA.isSpecial(first_char, DEFAULT_ESC))
                {
                    if (data_ptr >= dataLength || data_buffer[data_ptr++] != first_char)
                        break search;
                    if (pattern_ptr >= patternLength)
                        break;
                    first_char = pattern_buffer[pattern_ptr++];
                }
                if (pNFA.regularExprMatch(data_buffer, 0, dataLength))
                {
                    index = 1; /* 1 based on first byte */
                }
            }
        } while (false);

        result.set(index);
        return false;
    }
    
    // Copies the literal prefix of the pattern (up to the first _, % or [)
    //  into dest. Returns false when there is no such prefix.
    static boolean setLikeValue(JrValue dest, JrValue pattern)
    {
        CharValue p = (CharValue)pattern;
        char[] patternData = p.getData();
        int len = p.getSize();
        int index = 0;
        while (index<len) {
            char c = patternData[index];
            if (c == ARBSTRING || c == ARBCHAR || c == OPEN_BRACKET)
                break;
            index++;
        }
        if (index > 0) {
            CharValue dp = (CharValue)dest;
            dp.allocate(index+1);
            System.arraycopy(patternData, 0, dp.getData(), 0, index);
            dp.setSize(index);
            return true;
        }
        return false;
    }

}
