/*
 * Holds the static tables and bit-field readers that describe the SQL operators and functions this
 * package supports. Each int prototype packs six fields into 32 bits: three 5-bit domains, a 7-bit
 * init code, an 8-bit exec code and a 2-bit type. The getPrototype* methods pull one field out by
 * shifting right and masking. The byte tables opGroup, action_accessor and func_defns store start
 * offsets as signed bytes, and the *Start methods widen them back to unsigned 0–255. Named
 * constants give readable values for operator, executor, initializer, validation, aggregate and
 * function-execution codes.
 */
package com.welredex.ultralitej16.implementation;

/**
 * Package-private and made only of static members, so callers use it through the class name. Each
 * method depends only on its argument and the static tables.
 */
class SqlSemantics
{
	////////////////////////////////////////
	//  HELPER FUNCTIONS TO PARSE
	//  PROTOTYPE INFO.
	////////////////////////////////////////
	
	/* Prototype defs, used to decode the packed 'prototypes'
	 */
	static final private int PROTO_SHIFT_DOMAIN_RESULT = 0;
	/**
	 * The three domain fields start five bits apart to match the five-bit domain mask. Result,
	 * left and right domains therefore occupy bits 0–4, 5–9 and 10–14 without overlapping.
	 */
	static final private int PROTO_SHIFT_DOMAIN_LHS = 5;
	static final private int PROTO_SHIFT_DOMAIN_RHS = 10;
	/**
	 * The init field spans bits 15–21 (7 bits, mask 127), exec spans bits 22–29 (8 bits, mask 255)
	 * and type spans bits 30–31 (2 bits, mask 3). Together with the domains, this uses every bit
	 * of a 32-bit int.
	 */
	static final private int PROTO_SHIFT_INIT = 15;
	static final private int PROTO_SHIFT_EXEC = 22;
	/**
	 * The type field includes bit 31, so any prototype whose type is 2 or 3 is a negative int.
	 * Java's >> then fills in sign bits from the left, and the mask of 3 discards them again.
	 */
	static final private int PROTO_SHIFT_TYPE = 30;

	/**
	 * 31 is binary 11111, so each domain reads back as a value from 0 to 31; a larger domain value
	 * would spill into the neighbouring field.
	 */
	static final private int PROTO_MASK_DOMAIN = 31;
	/**
	 * 127 keeps 7 bits and 255 keeps 8 bits. These match the widths between PROTO_SHIFT_INIT,
	 * PROTO_SHIFT_EXEC and PROTO_SHIFT_TYPE (22-15=7 and 30-22=8).
	 */
	static final private int PROTO_MASK_INIT = 127;
	static final private int PROTO_MASK_EXEC = 255;
	static final private int PROTO_MASK_TYPE = 3;

	/**
	 * A func_defns byte is sign-extended when promoted to int. Masking with 255 undoes that, so a
	 * stored -128 reads as 128. With a shift of 0, only the mask has any effect.
	 */
	static final private int FUNC_PROTO_SHIFT = 0;
	static final private int FUNC_PROTO_MASK = 255;
	/**
	 * Describes a second byte-wide field at bits 8–15, using the same 255 mask.
	 */
	static final private int FUNC_PROC_SHIFT = 8;
	static final private int FUNC_PROC_MASK = 255;

	/**
	 * The three values 0, 1 and 2 all fall within the range 0–3 that the two-bit type field can
	 * hold.
	 */
	static final int PROTO_ZERO   = 0;
	static final int PROTO_UNARY  = 1;
	static final int PROTO_BINARY = 2;


	// ////////
	// Get various fields from the prototype.

	static final short getPrototypeDomainRhs(final int proto)
	{
		// Example: proto = 3 << 10 = 3072. Shifting right by 10 gives 3, and the mask of 31 keeps
		// 3. Bits below 10 are shifted out and bits above 14 are masked off.
		return (short)((proto >> PROTO_SHIFT_DOMAIN_RHS) & PROTO_MASK_DOMAIN);
	}

	static final short getPrototypeDomainLhs(final int proto)
	{
		// Example: proto = 231 (binary 111 00111). Shifting right by 5 gives 7, and masking with
		// 31 keeps 7. The low five bits, which hold the result domain, are shifted away first.
		return (short)((proto >> PROTO_SHIFT_DOMAIN_LHS) & PROTO_MASK_DOMAIN);
	}

	static final short getPrototypeDomainResult(final int proto)
	{
		// With a shift of 0, this only masks the low five bits. For proto 231, 231 & 31 = 7.
		return (short)((proto >> PROTO_SHIFT_DOMAIN_RESULT) & PROTO_MASK_DOMAIN);
	}

	static final short getPrototypeInitCode(final int proto)
	{
		// Example: proto = 5 << 15 = 163840 gives 5. The 127 mask stops at bit 21, so the exec
		// field starting at bit 22 cannot leak into the result.
		return (short)((proto >> PROTO_SHIFT_INIT) & PROTO_MASK_INIT);
	}

	static final short getPrototypeExecCode(final int proto)
	{
		// Example: proto = (10 << 22) | (2 << 30) is negative. The arithmetic shift by 22 brings
		// sign bits down into the high bits, but the 255 mask keeps only bits 22–29 and yields 10.
		return (short)((proto >> PROTO_SHIFT_EXEC) & PROTO_MASK_EXEC);
	}

	static final short getPrototypeType(final int proto)
	{
		// For the same proto, shifting right by 30 gives -2 (binary ...1110), and -2 & 3 = 2. The
		// mask is what turns the sign-extended value back into 0–3.
		return (short)((proto >> PROTO_SHIFT_TYPE) & PROTO_MASK_TYPE);
	}


	//////////////
	// these next functions return the first entry in the tables
	// for a given function, action or operator.
	// The start offsets are stored as unsigned bytes.
	//////////////
	
	final static short getFunctionPrototypesStart( int functionIndex )
	{
		// Reads func_defns[functionIndex] and widens it to unsigned, giving 0–255. An index
		// outside 0–118 throws ArrayIndexOutOfBoundsException.
		return (short) ((func_defns[functionIndex] >> FUNC_PROTO_SHIFT) & FUNC_PROTO_MASK);
	}

	final static short getFunctionActionsStart( int action )
	{
		// The & 0xff turns a negative stored byte into 128–255. Valid arguments are the array
		// indexes 0–46; anything else throws ArrayIndexOutOfBoundsException.
		return (short) (action_accessor[action] & 0xff);
	}

	final static short getOperatorPrototypesStart( int opIndex )
	{
		// Same widening as above. Offsets above 127 are stored as negative bytes and come back as
		// 128–255. Valid arguments are 0–28.
		return (short) (opGroup[opIndex] & 0xff);
	}






	////////////////////////////////////////
	//  DATA TABLES DEFINING OUR SUPPORTED
	//    SEMANTICS.
	////////////////////////////////////////

	static final int operSem[] = new int[]{
		// 0
		1073742881, 1077938242, 1082151572, 1086360675, 1090523268, 1094718629, -2122230091, -2122250174, -2122227977, -2122231148, -2122247003, -2122242775,
		// 12
		-2122240661, -2122245946, -2122237490, -2122224806, -2122238770, -2122238522, -2122238547, -2122231723, -2122231134, -2122250186, -2122249535, -2122247099,
		// 24
		-2122247006, -2122247067, -2122247005, -2122249117, -2122221635, -2122235376, -2118025216, -2113830912, 1111588864, -2105539551, -2101344190, -2097130860,
		// 36
		-2092934442, -2088741195, -2084544777, -2080360243, -2080237107, -2076016178, -2076002290, -2071983699, -2071841715, -2067585619, -2067647187, -2067591763,
		// 48
		-2067647379, -2075950674, -2075937778, -2063593340, -2059397979, -2096887116, -2096868268, -2101049662, -2101028830, -2059073371, -2059070395, -2059072347,
		// 60
		-2059070363, -2054845341, -2051013599, -2046818238, -2042604908, -2038408490, -2034215243, -2030018825, -2076016178, -2076002290, -2025846355, -2021640798, 
		// 72
		-2017253971, -2017260115, -2013261692, -2009066331, -2042361164, -2042342316, -2046523710, -2046502878, -2008741723, -2008738747, -2008740699, -2008738715, 
		// 84
		-2004513693, -2000680894, -1996467564, -1992271146, -1988077899, -1983881481, -1979707260, -1975511899, -1996223820, -1996224428, -2000386366, -2000387038, 
		// 96
		-1975187291, -1975184315, -1975184283, -1975186267, -1970926493, -1967127519, -1962932158, -1958718828, -1954522410, -1950329163, -1946132745, -1941958524, 
		// 108
		-1937763163, -1958475084, -1958456236, -1962637630, -1962616798, -1937438555, -1937435579, -1937437531, -1937435547, -1933144989, -1928909461, -1925160168, 
		// 120
		-1925165453, -1925184479, -1925162282, -1925183422, -1925163339, -1925161225, -1925164396, -1920520853, -1916771560, -1916776845, -1916795871, -1916773674,
		// 132
		-1916794814, -1916774731, -1916772617, -1916775788, -1912132245, -1908382952, -1908388237, -1908407263, -1908385066, -1908406206, -1908386123, -1908384009, 
		// 144
		-1908387180, 1317481835, 1321231128, 1321225843, 1321206817, 1321229014, 1321207874, 1321227957, 1321230071, 1321226900, -1895324375, -1891630047, 
		// 156
		-1887434686, -1882715037, 1342734336, -1874254551, 1351188480, 1355382784, 1359577088, 1363804160, -1853194240, -1848967168, -1844740096, -1840513024,
		// 168
		-1836285952, 1389166592, 1393393664
	};
	
	
	// definitions to make the various operators more readable
	static final byte OP_minus            =  0;
	static final byte OP_cmp              =  1;
	static final byte OP_and              =  2;
	static final byte OP_or               =  3;
	static final byte OP_not              =  4;
	static final byte OP_add              =  5;
	static final byte OP_sub              =  6;
	static final byte OP_mul              =  7;
	static final byte OP_div              =  8;
	static final byte OP_bit_and          =  9;
	static final byte OP_bit_or           = 10;
	static final byte OP_bit_xor          = 11;
	static final byte OP_bit_not          = 12;
	static final byte OP_concat           = 13;
	static final byte OP_rem              = 14;
	static final byte OP_cast             = 15;
	static final byte OP_like             = 16;
	static final byte OP_is_true          = 17;
	static final byte OP_is_false         = 18;
	static final byte OP_is_unknown       = 19;
	static final byte OP_is_null          = 20;
	static final byte OP_in               = 21;
	static final byte OP_any              = 22;
	static final byte OP_exists           = 23;
	static final byte OP_no_op            = 24;
	static final byte OP_fun_call         = 25;
	static final byte OP_fun_call_distinct = 26;
	static final byte OP_list             = 27;

	/**
	 * Holds 29 offsets, one more than the 28 OP_ codes 0–27. Read as unsigned, the values rise
	 * from 0 to 171, and 171 is also the number of entries in operSem. Values over 127 must be
	 * written as negative bytes, and no offset can exceed 255.
	 */
	static final byte opGroup[] = {
		0, 6, 30, 31, 32, 33, 62, 85, 101, 118, 127, -120, -111, -102, -101, -98, -97, -96, -95, -94, -93, -92, -91, -90, -89, -88, -87, -86, -85
	};

	// /////////////
	// Define a list of operator executions

	static final short EXEC_unminusshort             =  0;
	/**
	 * Executor codes run consecutively from 0 to 76. All are below 256, the largest value
	 * getPrototypeExecCode can return after its 255 mask. Several codes cover one operation across
	 * value kinds, for example the six unary-minus codes 0–5.
	 */
	static final short EXEC_unminuslong              =  1;
	static final short EXEC_unminusbig               =  2;
	static final short EXEC_unminusnumeric           =  3;
	static final short EXEC_unminusreal              =  4;
	static final short EXEC_unminusdouble            =  5;
	static final short EXEC_comparison               =  6;
	static final short EXEC_do_and                   =  7;
	static final short EXEC_do_or                    =  8;
	static final short EXEC_do_not                   =  9;
	static final short EXEC_addshort                 = 10;
	static final short EXEC_addlong                  = 11;
	static final short EXEC_addbigint                = 12;
	static final short EXEC_addushort                = 13;
	static final short EXEC_addulong                 = 14;
	static final short EXEC_addubigint               = 15;
	static final short EXEC_combinetime              = 16;
	static final short EXEC_NULL                     = 17;
	static final short EXEC_adddate                  = 18;
	static final short EXEC_adddatenum               = 19;
	static final short EXEC_addreal                  = 20;
	static final short EXEC_adddouble                = 21;
	static final short EXEC_adddecimal               = 22;
	static final short EXEC_subshort                 = 23;
	static final short EXEC_sublong                  = 24;
	static final short EXEC_subbigint                = 25;
	static final short EXEC_subushort                = 26;
	static final short EXEC_subulong                 = 27;
	static final short EXEC_sububigint               = 28;
	static final short EXEC_subdate                  = 29;
	static final short EXEC_diffdate                 = 30;
	static final short EXEC_subdatenum               = 31;
	static final short EXEC_subreal                  = 32;
	static final short EXEC_subdouble                = 33;
	static final short EXEC_subdecimal               = 34;
	static final short EXEC_mullong                  = 35;
	static final short EXEC_mulbigint                = 36;
	static final short EXEC_mulushort                = 37;
	static final short EXEC_mululong                 = 38;
	static final short EXEC_mulubigint               = 39;
	static final short EXEC_mulreal                  = 40;
	static final short EXEC_muldouble                = 41;
	static final short EXEC_muldecimal               = 42;
	static final short EXEC_divshort                 = 43;
	static final short EXEC_divlong                  = 44;
	static final short EXEC_divbigint                = 45;
	static final short EXEC_divushort                = 46;
	static final short EXEC_divulong                 = 47;
	static final short EXEC_divubigint               = 48;
	static final short EXEC_divreal                  = 49;
	static final short EXEC_divdouble                = 50;
	static final short EXEC_divdecimal               = 51;
	static final short EXEC_do_bin_and               = 52;
	static final short EXEC_do_bit_and               = 53;
	static final short EXEC_do_bin_or                = 54;
	static final short EXEC_do_bit_or                = 55;
	static final short EXEC_do_bin_xor               = 56;
	static final short EXEC_do_bit_xor               = 57;
	static final short EXEC_do_bin_not               = 58;
	static final short EXEC_do_bit_not               = 59;
	static final short EXEC_concatstring             = 60;
	static final short EXEC_remshort                 = 61;
	static final short EXEC_remlong                  = 62;
	static final short EXEC_remnum                   = 63;
	static final short EXEC_cast                     = 64;
	static final short EXEC_like                     = 65;
	static final short EXEC_is_true                  = 66;
	static final short EXEC_is_false                 = 67;
	static final short EXEC_is_unknown               = 68;
	static final short EXEC_is_null                  = 69;
	static final short EXEC_in                       = 70;
	static final short EXEC_any                      = 71;
	static final short EXEC_exists                   = 72;
	static final short EXEC_no_op                    = 73;
	static final short EXEC_fun_call                 = 74;
	static final short EXEC_fun_call_distinct        = 75;
	static final short EXEC_list                     = 76;


	// /////////////
	// Define a list of functions that are used initialize the various
	// executors of functions and operators.
	//
	static final short INIT_regular_operator         = 0;
	/**
	 * The 28 initializer codes run from 0 to 27. All are below 128, the largest value
	 * getPrototypeInitCode can return through its 127 mask. A code of 128 or more could not be
	 * read back from that field.
	 */
	static final short INIT_unminus_numeric          = 1;
	static final short INIT_comparison               = 2;
	static final short INIT_init_logic               = 3;
	static final short INIT_swap_args                = 4;
	static final short INIT_diag_time_addsub         = 5;
	static final short INIT_timestamp_numeric        = 6;
	static final short INIT_diag_timestamp_add       = 7;
	static final short INIT_args_to_bigint           = 8;
	static final short INIT_args_to_int              = 9;
	static final short INIT_cast_dbl_dbl             = 10;
	static final short INIT_addsub_numeric           = 11;
	static final short INIT_multiply_numeric         = 12;
	static final short INIT_divide_numeric           = 13;
	static final short INIT_init_bitwise_bin         = 14;
	static final short INIT_concat                   = 15;
	static final short INIT_remnum                   = 16;
	static final short INIT_cast                     = 17;
	static final short INIT_like                     = 18;
	static final short INIT_is_expr                  = 19;
	static final short INIT_is_null                  = 20;
	static final short INIT_in                       = 21;
	static final short INIT_any                      = 22;
	static final short INIT_exists                   = 23;
	static final short INIT_no_op                    = 24;
	static final short INIT_call                     = 25;
	static final short INIT_fun_call_distinct        = 26;
	static final short INIT_list                     = 27;


	// /////////////
	// Define a list of possible ways to validate the numerical
	// arguement counts, verify the types of the arguements and
	// properly set up the following evaluators
	static final short FNVM_VERIFY_ONE_ARG            =  0;
	/**
	 * These 49 codes run consecutively from 0 to 48 with no gaps. Any new code should follow
	 * FNVM_RAND to keep the existing values unchanged.
	 */
	static final short FNVM_CAST_ALL_OPERANDS         =  1;
	static final short FNVM_TYPE_FROM_IMPL            =  2;
	static final short FNVM_AVG                       =  3;
	static final short FNVM_END                       =  4;
	static final short FNVM_STAR_OK                   =  5;
	static final short FNVM_COUNT                     =  6;
	static final short FNVM_AGGREGATE                 =  7;
	static final short FNVM_VERIFY_ONE_ARG_MINIMUM    =  8;
	static final short FNVM_TYPE_MAX_SIZE             =  9;
	static final short FNVM_LIST                      = 10;
	static final short FNVM_VERIFY_NOT_BLOB_CLOB      = 11;
	static final short FNVM_TYPE_MAX_OPERAND          = 12;
	static final short FNVM_TYPE_FROM_ARG_ONE         = 13;
	static final short FNVM_SUM                       = 14;
	static final short FNVM_VERIFY_TWO_ARGS_MINIMUM   = 15;
	static final short FNVM_BYTE_SUBSTR               = 16;
	static final short FNVM_CHAR                      = 17;
	static final short FNVM_COMMON_DOMAIN_ARG_ONE     = 18;
	static final short FNVM_COMMON_DOMAIN_ARG_TWO     = 19;
	static final short FNVM_CAST_ARG_ONE              = 20;
	static final short FNVM_CONVERT                   = 21;
	static final short FNVM_VERIFY_THREE_ARGS         = 22;
	static final short FNVM_DATEADD                   = 23;
	static final short FNVM_TYPE_SIZE_9               = 24;
	static final short FNVM_VERIFY_TWO_ARGS           = 25;
	static final short FNVM_TODATETIMEOFFSET          = 26;
	static final short FNVM_DATEDELTA                 = 27;
	static final short FNVM_IFNULL                    = 28;
	static final short FNVM_INSERTSTR                 = 29;
	static final short FNVM_HEX                       = 30;
	static final short FNVM_LOCATE                    = 31;
	static final short FNVM_CAST_TO_ARG1              = 32;
	static final short FNVM_REMAINDER                 = 33;
	static final short FNVM_ROUND                     = 34;
	static final short FNVM_VERIFY_ZERO_ARGS          = 35;
	static final short FNVM_STRING                    = 36;
	static final short FNVM_ST_POINT                  = 37;
	static final short FNVM_TYPE_SIZE_128             = 38;
	static final short FNVM_TYPE_SMALL_SIZE           = 39;
	static final short FNVM_TYPE_SIZE_PROPERTY        = 40;
	static final short FNVM_VERIFY_FOUR_ARGS          = 41;
	static final short FNVM_STUFF                     = 42;
	static final short FNVM_COMPARISON                = 43;
	static final short FNVM_STR                       = 44;
	static final short FNVM_SUBSTR                    = 45;
	static final short FNVM_TYPE_SIZE_16              = 46;
	static final short FNVM_TYPE_SIZE_36              = 47;
	static final short FNVM_RAND                      = 48;

	/**
	 * Five aggregate kinds with values 0–4, independent of the FNVM and FUNC_EXEC numbering.
	 */
	static final short AGG_TYPE_COUNT                 =  0;
	static final short AGG_TYPE_LIST                  =  1;
	static final short AGG_TYPE_MAX                   =  2;
	static final short AGG_TYPE_MIN                   =  3;
	static final short AGG_TYPE_SUM                   =  4;


	/**
	 * Holds 199 entries, all between 0x00 and 0x30. Because every entry is nonnegative, reading
	 * one needs no 0xff mask. Rows hold six entries each, and each row's comment gives the index
	 * of its first entry; for example, the row marked 42 starts at index 42.
	 */
	static final byte semantic_codes[] = {
		// 0
		0x00, 0x01, 0x02, 0x03, 0x04, 0x05,
		// 6
		0x06, 0x02, 0x07, 0x00, 0x04, 0x08,
		// 12
		0x01, 0x09, 0x07, 0x01, 0x0a, 0x04,
		// 18
		0x00, 0x0b, 0x0c, 0x07, 0x02, 0x04,
		// 24
		0x00, 0x0b, 0x0c, 0x07, 0x03, 0x04,
		// 30
		0x00, 0x01, 0x0d, 0x0e, 0x07, 0x04,
		// 36
		0x04, 0x0f, 0x01, 0x0d, 0x10, 0x04,
		// 42
		0x00, 0x01, 0x11, 0x04, 0x0f, 0x12,
		// 48
		0x04, 0x0f, 0x13, 0x14, 0x04, 0x08,
		// 54
		0x15, 0x04, 0x00, 0x02, 0x04, 0x16,
		// 60
		0x17, 0x02, 0x04, 0x00, 0x01, 0x18,
		// 66
		0x04, 0x19, 0x1a, 0x01, 0x02, 0x04,
		// 72
		0x1b, 0x01, 0x02, 0x04, 0x0f, 0x1c,
		// 78
		0x13, 0x04, 0x16, 0x01, 0x1d, 0x04,
		// 84
		0x00, 0x01, 0x1e, 0x04, 0x0f, 0x02,
		// 90
		0x1f, 0x04, 0x19, 0x0c, 0x20, 0x0b,
		// 96
		0x04, 0x00, 0x01, 0x02, 0x04, 0x19,
		// 102
		0x01, 0x21, 0x04, 0x19, 0x01, 0x0d,
		// 108
		0x22, 0x04, 0x05, 0x23, 0x02, 0x04,
		// 114
		0x08, 0x01, 0x24, 0x04, 0x16, 0x02,
		// 120
		0x25, 0x04, 0x16, 0x01, 0x09, 0x04,
		// 126
		0x00, 0x01, 0x26, 0x04, 0x16, 0x01,
		// 132
		0x26, 0x04, 0x16, 0x01, 0x02, 0x04,
		// 138
		0x19, 0x01, 0x02, 0x04, 0x19, 0x01,
		// 144
		0x09, 0x04, 0x19, 0x01, 0x27, 0x04,
		// 150
		0x00, 0x01, 0x09, 0x04, 0x00, 0x01,
		// 156
		0x0d, 0x04, 0x00, 0x01, 0x28, 0x04,
		// 162
		0x29, 0x2a, 0x04, 0x19, 0x01, 0x0d,
		// 168
		0x04, 0x19, 0x0b, 0x2b, 0x08, 0x01,
		// 174
		0x2c, 0x04, 0x0f, 0x01, 0x0d, 0x2d,
		// 180
		0x04, 0x00, 0x01, 0x2e, 0x04, 0x00,
		// 186
		0x01, 0x2f, 0x04, 0x23, 0x02, 0x04,
		// 192
		0x05, 0x23, 0x2e, 0x04, 0x30, 0x02,
		// 198
		0x04
	};
	
	
	/**
	 * Holds 118 lowercase names in ascending character order. '_' sorts before letters and a
	 * shorter prefix comes first, as in now, now_utc, nullif. Inserting a name shifts the index of
	 * every name after it by one.
	 */
	static final String func_names[] = {
		"abs", "argn", "ascii", "avg", "byte_length", "byte_substr",
		"ceiling", "char", "char_length", "charindex", "coalesce", "convert",
		"cos", "cot", "count", "count_upload_rows", "datalength", "date",
		"dateadd", "datediff", "dateformat", "datename", "datepart", "datetime",
		"day", "dayname", "days", "degrees", "difference", "dow",
		"explanation", "floor", "getdate", "greater", "hextoint", "hour",
		"hours", "ifnull", "insertstr", "inttohex", "isdate", "isnull",
		"lcase", "left", "length", "lesser", "list", "locate",
		"lower", "ltrim", "max", "min", "minute", "minutes", 
		"mod", "month", "monthname", "months", "newid", "now",
		"now_utc", "nullif", "patindex", "pi", "power", "quarter",
		"radians", "rand", "remainder", "repeat", "replace", "replicate",
		"right", "round", "rtrim", "second", "seconds", "short_plan",
		"sign", "similar", "sin", "soundex", "space", "sqrt",
		"st_asbinary", "st_asexttext", "st_astext", "st_distance", "st_equals", "st_intersectsrect",
		"st_point", "st_pointfromexttext", "st_pointfromtext", "st_pointfromwkb", "st_srid", "st_x",
		"st_y", "str", "string", "strtouuid", "stuff", "substr",
		"substring", "sum", "switchoffset", "tan", "todatetimeoffset", "today",
		"trim", "truncate", "truncnum", "ucase", "upper", "uuidtostr",
		"weeks", "year", "years", "ymd"
		};

	/**
	 * This literal equals the length of func_names, which is 118, and func_defns holds one more
	 * entry (119). Nothing in this class ties the number to the arrays, so it must be changed
	 * together with them.
	 */
	static final short FUNCTIONS_COUNT = 118;

	/**
	 * Holds 176 ints, packed in the same layout the getPrototype* methods read; negative entries
	 * have bit 31 set. Each row comment gives the index of the row's first entry. The last
	 * func_defns entry, read as unsigned, is also 176.
	 */
	static final int func_protos[] = {
		// 0
		1074889761, 1079085122, 1083281540, 1087476901, 1091669091, -2126217150,
		// 6
		1099605281, 1103107237, 1107299427, 1111851010, -2105341589, 1120572581,
		// 12
		1124303913, 1128965410, 1133161826, 1137355074, 1141551490, 1128965410,
		// 18
		-2075155166, -2071724031, 1153761280, -2067464192, 1158321317, 1162515621,
		// 24
		1166049282, -2049996510, 1111851010, 1175099590, -2042230739, -2042230726,
		// 30
		-2037422046, -2037435358, -2033178807, -2033179223, -2028935127, -2028948439,
		// 36
		-2024806366, -2024819678, 1200272813, 1204459713, 1208399273, 1212659106,
		// 42
		-2004383315, -2000177758, 1225430181, -1991269087, 1233819841, 1238443305,
		// 48
		1242207397, 172752909, -1970044928, 1254794530, 1258993057, 1262990754,
		// 54
		-1954051634, -1954051667, -1949846110, -1945632767, -1941396407, 1284048969,
		// 60
		1288265449, 1288262281, 1292543266, -2071724031, 1297196329, -1919743703,
		// 66
		1128965410, 1133161826, 1137355074, 1141551490, 1128965410, -1915518976,
		// 72
		-1912527575, 1308697897, -834034398, 1297196329, 1318167849, 1321304064,
		// 78
		1325531136, 1330296225, 1334293922, -1882748466, -1882748499, -1878542942,
		// 84
		-1874131935, -1869936574, -1865741213, 1359656353, 1363588521, 1367848354,
		// 90
		-1849195091, -1844988510, 307658781, 172752909, 311164954, -1832255487,
		// 96
		-1827691230, 323747845, -1819306843, 1405793698, 1409979557, 341245957,
		// 102
		1414989893, -1874131935, -1869936574, -1865741213, -1802499799, -1798462167,
		// 108
		-1802499799, -1793914583, -1790211931, -1786017693, 1439802665, 1443542433,
		// 114
		1447540148, -1769502258, -1769502291, -1765296716, 1238443305, 1460311201,
		// 120
		1464502337, 1468697697, -1747999455, 1477088421, 1481286945, 1485899849,
		// 126
		1489671333, 1494106635, 1498300937, 1502495241, -1714437627, -1710243304,
		// 132
		-632339944, -628288336, 1523230000, -1693480656, -1689286288, 1535820290,
		// 138
		1540014597, 1544208901, -1672214359, 1552723307, -1668502165, 1552721193,
		// 144
		-1668504279, 1557472573, -585987799, -2104194709, -1655404247, -2104194709,
		// 150
		-1655404247, 1568835650, 1103271077, 1107463267, -1647335590, -1643149478,
		// 156
		1581946021, -1635310150, -1631124038, 520880134, 1599186217, -1617753947,
		// 162
		-1613559709, -1617753947, -1613559709, 1611769129, 1611769129, 1616246697,
		// 168
		1619506613, -1597535827, -1593330270, 1632286113, 1632089505, -1584953939,
		// 174
		-1580747359, -502332378
		};

    //////////////////////////////////
    // a list of available function actions
    static final byte action_accessor[] = {
		// 0
		0, 5, 11, 18, 24, 30, 37, 42, 46, 49, 53, 56, 59, 63, 67, 72,
		// 16
		76, 80, 84, 88, 92, 97, 101, 105, 110, 114, 118, 122, 126, -126, -122, -118, 
		// 32
		-114, -110, -106, -102, -98, -94, -91, -87, -84, -80, -75, -71, -67, -64, -60
	};

	/**
	 * Holds 119 entries, one more than FUNCTIONS_COUNT. Read as unsigned, they rise from 0 to 176;
	 * for example, 127 is followed by -128, which means 128. The last value matches func_protos'
	 * length, and entry i is what getFunctionPrototypesStart(i) returns.
	 */
	static final byte func_defns[] = {
		// 0
		0, 5, 6, 7, 9, 10, 11, 12, 13, 18, 19, 20, 22, 23, 24, 25,
		// 16
		26, 27, 28, 30, 32, 34, 36, 38, 39, 40, 41, 44, 45, 46, 47, 48,
		// 32
		49, 50, 51, 52, 53, 57, 58, 59, 62, 63, 64, 65, 66, 71, 72, 74,
		// 48
		75, 76, 77, 78, 79, 80, 84, 87, 88, 89, 92, 93, 94, 95, 96, 97,
		// 64
		98, 99, 100, 101, 103, 106, 107, 108, 109, 110, 112, 113, 114, 118, 119, 122, 
		// 80
		123, 124, 125, 126, 127, -128, -127, -126, -125, -124, -123, -122, -121, -120, -119, -118, 
		// 96
		-117, -116, -115, -111, -110, -109, -107, -105, -102, -100, -99, -97, -96, -95, -93, -91, -90, 
		// 113
		-89, -88, -85, -84, -81, -80
	};

    ///////////////
    // Function execution codes
    static final short FUNC_EXEC_eval_ABS_short                           = 0;
    /**
     * Function execution codes run consecutively from 0 to 136. A function may own several codes,
     * such as the five abs codes 0–4. The three SUM codes are not adjacent: they sit at 7, 8 and
     * 118.
     */
    static final short FUNC_EXEC_eval_ABS_long                            = 1;
    static final short FUNC_EXEC_eval_ABS_real                            = 2;
    static final short FUNC_EXEC_eval_ABS_double                          = 3;
    static final short FUNC_EXEC_ULAbsNumeric                             = 4;
    static final short FUNC_EXEC_eval_ARGN                                = 5;
    static final short FUNC_EXEC_ULAscii                                  = 6;
    static final short FUNC_EXEC_eval_SUM_double                          = 7;
    static final short FUNC_EXEC_eval_SUM_num                             = 8;
    static final short FUNC_EXEC_eval_DATALENGTH                          = 9;
    static final short FUNC_EXEC_ULBinSubstr                              = 10;
    static final short FUNC_EXEC_ULCeilingDouble                          = 11;
    static final short FUNC_EXEC_ULSShortToChar                           = 12;
    static final short FUNC_EXEC_ULLength                                 = 13;
    static final short FUNC_EXEC_eval_BYTE_LENGTH_BIN                     = 14;
    static final short FUNC_EXEC_eval_LENGTH_Clob                         = 15;
    static final short FUNC_EXEC_eval_LENGTH_Blob                         = 16;
    static final short FUNC_EXEC_eval_charindex                           = 17;
    static final short FUNC_EXEC_eval_ISNULL                              = 18;
    static final short FUNC_EXEC_eval_CONVERT                             = 19;
    static final short FUNC_EXEC_ULCosDouble                              = 20;
    static final short FUNC_EXEC_ULCotDouble                              = 21;
    static final short FUNC_EXEC_eval_COUNT                               = 22;
    static final short FUNC_EXEC_ULDoCountUploadRows                      = 23;
    static final short FUNC_EXEC_ULDate                                   = 24;
    static final short FUNC_EXEC_ULDateadd                                = 25;
    static final short FUNC_EXEC_ULDatediff                               = 26;
    static final short FUNC_EXEC_ULDateFormat                             = 27;
    static final short FUNC_EXEC_ULDatename                               = 28;
    static final short FUNC_EXEC_ULDatePart                               = 29;
    static final short FUNC_EXEC_copy_arg_datetime                        = 30;
    static final short FUNC_EXEC_ULGetDay                                 = 31;
    static final short FUNC_EXEC_ULDayName                                = 32;
    static final short FUNC_EXEC_ULGetDays                                = 33;
    static final short FUNC_EXEC_ULAddDays                                = 34;
    static final short FUNC_EXEC_ULSubDays                                = 35;
    static final short FUNC_EXEC_ULDegreesDouble                          = 36;
    static final short FUNC_EXEC_ULDifference                             = 37;
    static final short FUNC_EXEC_ULGetDayOfWeek                           = 38;
    static final short FUNC_EXEC_ULPlanFunc                               = 39;
    static final short FUNC_EXEC_ULFloorDouble                            = 40;
    static final short FUNC_EXEC_ULNow                                    = 41;
    static final short FUNC_EXEC_NOT_USED_GREATER                         = 42;
    static final short FUNC_EXEC_ULHexToInt                               = 43;
    static final short FUNC_EXEC_ULGetHour                                = 44;
    static final short FUNC_EXEC_ULGetHours                               = 45;
    static final short FUNC_EXEC_ULAddHours                               = 46;
    static final short FUNC_EXEC_ULSubHours                               = 47;
    static final short FUNC_EXEC_eval_IFNULL                              = 48;
    static final short FUNC_EXEC_ULInsertStr                              = 49;
    static final short FUNC_EXEC_ULIntToHex                               = 50;
    static final short FUNC_EXEC_ULIntToHexBig                            = 51;
    static final short FUNC_EXEC_ULIsDate                                 = 52;
    static final short FUNC_EXEC_ULLCase                                  = 53;
    static final short FUNC_EXEC_ULLeft                                   = 54;
    static final short FUNC_EXEC_NOT_USED_LESSER                          = 55;
    static final short FUNC_EXEC_ULAggListString                          = 56;
    static final short FUNC_EXEC_ULLocate                                 = 57;
    static final short FUNC_EXEC_ULLTrim                                  = 58;
    static final short FUNC_EXEC_eval_MAX                                 = 59;
    static final short FUNC_EXEC_eval_MIN                                 = 60;
    static final short FUNC_EXEC_ULGetMinute                              = 61;
    static final short FUNC_EXEC_ULGetMinutes                             = 62;
    static final short FUNC_EXEC_ULAddMinutes                             = 63;
    static final short FUNC_EXEC_ULSubMinutes                             = 64;
    static final short FUNC_EXEC_ULRemainderSShort                        = 65;
    static final short FUNC_EXEC_ULRemainderSLong                         = 66;
    static final short FUNC_EXEC_ULRemainderNumeric                       = 67;
    static final short FUNC_EXEC_ULGetMonth                               = 68;
    static final short FUNC_EXEC_ULMonthName                              = 69;
    static final short FUNC_EXEC_ULGetMonths                              = 70;
    static final short FUNC_EXEC_ULAddMonths                              = 71;
    static final short FUNC_EXEC_ULSubMonths                              = 72;
    static final short FUNC_EXEC_ULGetNewUUID                             = 73;
    static final short FUNC_EXEC_ULNowUTC                                 = 74;
    static final short FUNC_EXEC_eval_NULLIF                              = 75;
    static final short FUNC_EXEC_ULPatIndex                               = 76;
    static final short FUNC_EXEC_eval_PI                                  = 77;
    static final short FUNC_EXEC_ULPowerDouble                            = 78;
    static final short FUNC_EXEC_ULQuarter                                = 79;
    static final short FUNC_EXEC_ULRadiansDouble                          = 80;
    static final short FUNC_EXEC_ULRand                                   = 81;
    static final short FUNC_EXEC_ULRepeat                                 = 82;
    static final short FUNC_EXEC_ULReplace                                = 83;
    static final short FUNC_EXEC_ULRight                                  = 84;
    static final short FUNC_EXEC_ULRoundDoubleSLong                       = 85;
    static final short FUNC_EXEC_ULRoundNumericSLong                      = 86;
    static final short FUNC_EXEC_ULRTrim                                  = 87;
    static final short FUNC_EXEC_ULGetSecond                              = 88;
    static final short FUNC_EXEC_ULGetSeconds                             = 89;
    static final short FUNC_EXEC_ULAddSeconds                             = 90;
    static final short FUNC_EXEC_ULSubSeconds                             = 91;
    static final short FUNC_EXEC_ULSignDouble                             = 92;
    static final short FUNC_EXEC_ULSignSLong                              = 93;
    static final short FUNC_EXEC_ULSignNumeric                            = 94;
    static final short FUNC_EXEC_ULSimilar                                = 95;
    static final short FUNC_EXEC_ULSinDouble                              = 96;
    static final short FUNC_EXEC_ULSoundex                                = 97;
    static final short FUNC_EXEC_ULSpace                                  = 98;
    static final short FUNC_EXEC_ULSqrtDouble                             = 99;
    static final short FUNC_EXEC_ULGeoToWKB                               = 100;
    static final short FUNC_EXEC_ULGeoToEWKT                              = 101;
    static final short FUNC_EXEC_ULGeoToWKT                               = 102;
    static final short FUNC_EXEC_ULGeoDistance                            = 103;
    static final short FUNC_EXEC_ULGeoEquals                              = 104;
    static final short FUNC_EXEC_ULGeoIntersects                          = 105;
    static final short FUNC_EXEC_ULGeoPoint                               = 106;
    static final short FUNC_EXEC_ULGeoFromEWKT                            = 107;
    static final short FUNC_EXEC_ULGeoFromWKT                             = 108;
    static final short FUNC_EXEC_ULGeoFromWKB                             = 109;
    static final short FUNC_EXEC_ULGeoSRID                                = 110;
    static final short FUNC_EXEC_ULGeoXCoord                              = 111;
    static final short FUNC_EXEC_ULGeoYCoord                              = 112;
    static final short FUNC_EXEC_ULStr                                    = 113;
    static final short FUNC_EXEC_ULAppendString                           = 114;
    static final short FUNC_EXEC_ULStrToUuid                              = 115;
    static final short FUNC_EXEC_ULStuff                                  = 116;
    static final short FUNC_EXEC_ULSubstr                                 = 117;
    static final short FUNC_EXEC_eval_SUM_long                            = 118;
    static final short FUNC_EXEC_ULSwitchOffsetString                     = 119;
    static final short FUNC_EXEC_ULSwitchOffsetSShort                     = 120;
    static final short FUNC_EXEC_ULTanDouble                              = 121;
    static final short FUNC_EXEC_ULToDatetimeOffsetString                 = 122;
    static final short FUNC_EXEC_ULToDatetimeOffsetSShort                 = 123;
    static final short FUNC_EXEC_ULToday                                  = 124;
    static final short FUNC_EXEC_ULTrim                                   = 125;
    static final short FUNC_EXEC_ULTruncateDoubleSLong                    = 126;
    static final short FUNC_EXEC_ULTruncateNumericSLong                   = 127;
    /**
     * This is the first code above 127. It fits in a short, but narrowed to a byte it would wrap
     * to -128 and need masking with 0xff, as the byte tables above do.
     */
    static final short FUNC_EXEC_ULUCase                                  = 128;
    static final short FUNC_EXEC_ULUuidToStr                              = 129;
    static final short FUNC_EXEC_ULGetWeeks                               = 130;
    static final short FUNC_EXEC_ULAddWeeks                               = 131;
    static final short FUNC_EXEC_ULSubWeeks                               = 132;
    static final short FUNC_EXEC_ULGetYear                                = 133;
    static final short FUNC_EXEC_ULAddYears                               = 134;
    static final short FUNC_EXEC_ULSubYears                               = 135;
    /**
     * The highest function execution code, so the list holds 137 codes in all. A new code would
     * take the value 137.
     */
    static final short FUNC_EXEC_ULYMD                                    = 136;
}
