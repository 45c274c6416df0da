/*
 * Builds, analyzes and evaluates SQL function calls, held as a node whose left side is the
 * function name and whose right side is a linked ExprList of arguments. The factory methods build
 * the node from parse results; for the four date functions they first turn the date-part name into
 * an integer code. analyze finds the name in the sorted SqlSemantics tables and runs that
 * function's semantic action codes in order. These check the argument count, pick a prototype, add
 * default arguments, cast operands and work out the result domain, and some replace the node with
 * another expression. If the node is kept, the left side becomes an ExprFunc or an ExprFuncAgg
 * carrying an execution code. evaluate then switches on that code and writes into _value;
 * aggregate codes add onto a _value that initializeAggregateFunctions must reset first.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.DecimalNumber;
import com.welredex.ultralitej16.ULjException;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * Extends the binary operator node, so _lhs holds the name (later the function object) and _rhs
 * the first argument list node. The inherited fields _operator, _value, _domain and _is_null carry
 * the call's state between analyze and evaluate.
 */
final class	ExprFunCall	extends ExprBinaryOperator {

/**
 *	step sizes of the binary search over SqlSemantics.func_names done by lookupName.
 */
private static int	FUN_IDX_0 = 59;
private static int	FUN_IDX_1 = 29;
private static int	FUN_IDX_2 = 15;
private static int	FUN_IDX_3 = 7;
private static int	FUN_IDX_4 = 4;
private static int	FUN_IDX_5 = 2;
private static int	FUN_IDX_6 = 1;

/**
 *	DATE_PART_xxx constants are the date part codes, indexes into date_parts.
 */
private static final int	DATE_PART_year = 0;
private static final int	DATE_PART_month = 1;
private static final int	DATE_PART_day = 2;
private static final int	DATE_PART_hour = 3;
private static final int	DATE_PART_minute = 4;
private static final int	DATE_PART_second = 5;
private static final int	DATE_PART_weekday = 6;
private static final int	DATE_PART_quarter = 7;
private static final int	DATE_PART_week = 8;
private static final int	DATE_PART_dayofyear = 9;
private static final int	DATE_PART_millisecond = 10;
private static final int	DATE_PART_calweekofyear = 11;
private static final int	DATE_PART_calyearofweek = 12;
private static final int	DATE_PART_caldayofweek = 13;
private static final int	DATE_PART_tzoffset = 14;

/**
 * Full part names, matched case-insensitively by lookupDatePart; entry i belongs with abbreviation
 * i.
 */
private static final String	[]date_parts =
					{	"year", "month", "day", "hour", "minute", "second", "weekday", "quarter",
						"week", "dayofyear", "millisecond", "calweekofyear",
						"calyearofweek", "caldayofweek", "tzoffset" };
/**
 * Must have the same length and order as date_parts, since lookupDatePart reads both arrays with
 * one loop counter.
 */
private static final String	[]date_part_abbrevs =
					{	"yy", "mm", "dd", "hh", "mi", "ss", "dw", "qq", "wk", "dy", "ms",
						"cwk", "cyr", "cdw", "tz"};

/**
 *	DATE_SHIFT_xxx constants are milliseconds per unit.
 *	they help convert dates to integer numbers, and back.
 */
private static long	DATE_SHIFT_millisecond = 1L;
private static long	DATE_SHIFT_second = DATE_SHIFT_millisecond * 1000L;
private static long	DATE_SHIFT_minute = DATE_SHIFT_second * 60L;
private static long	DATE_SHIFT_hour = DATE_SHIFT_minute * 60L;
private static long	DATE_SHIFT_day = DATE_SHIFT_hour * 24L;
private static long	DATE_SHIFT_week = DATE_SHIFT_day * 7L;
/**
 * Added to a date's millisecond time before dividing by an hour, minute or second unit in
 * evaluate, which moves the starting point of those counts.
 */
private static long	GETDATE_ADJUST = 62162107200000L;

/**
 * New calls get operator code 25; a DISTINCT argument list changes it to 27, which later decides
 * distinct handling in analyze, verifyAggregateOk, initializeAggregateValue and the execution
 * number.
 */
ExprFunCall( short error_offset, ExprName name, Expr args ) {
	super( error_offset, (short) 25, name, args );
	if (args != null && ((ExprList)args).isDistinct() )
		_operator = 27;
	}

/**
 * Used by cloneSelf: it keeps the given operator code as it is, so no DISTINCT check is repeated.
 */
ExprFunCall( short error_offset, short and_or, Expr lhs, Expr rhs ) {
	super( error_offset, and_or, lhs, rhs );
	}

/**
 * Builds a convert call whose target domain is set on the node beforehand; analyze's action 21
 * takes the result domain from getDomain(). A distinct request is recorded as a star argument on
 * the name.
 */
static ExprFunCall	createConvert( short error_offset, JrDomain domain, Expr args, boolean distinct )
										throws ULjException {
	ExprName 		name = new ExprName( error_offset, "convert" );
	if ( distinct )
		name.setStarArgument();
	ExprFunCall 	fun = new ExprFunCall(error_offset, name, args);
	fun._domain = domain;
	return fun;
	}

/**
 * Replaces the first argument, which must be a bare name such as month or mm, with a 16-bit
 * integer constant holding its DATE_PART code. For example dateadd(mm, 1, d) becomes dateadd(1, 1,
 * d). An unknown name, or a first argument that isn't a name, raises -156. A null list is returned
 * unchanged.
 */
private static ExprList	convertDatePart( ExprList args ) throws ULjException {
	if ( args != null ) {
		Expr expr = args.getLeft();
		if ( expr instanceof ExprName ) {
			ExprName name = (ExprName) expr;
			short part_code = lookupDatePart( name.getName() );
			if ( part_code >= 0 ) {
				Int16Value new_name = new Int16Value( part_code );
				ExprConstant node = new ExprConstant( name.getErrorOffset(), new_name );
				ExprList new_args = new ExprList( args.getErrorOffset(), node );
				// Links the remaining arguments behind the new first node, so only the first
				// argument is replaced.
				new_args.setRight( args.getRight() );
				args = new_args;
				}
			else
				JrException.throwException( -156, expr );
			}
		else
			JrException.throwException( -156, expr );
		}
	return args;
	}

/**
 * Only dateadd, datediff, datename and datepart get their first argument rewritten, so evaluate
 * can read the date part as an integer code.
 */
static Expr	createFunctionCall( Lexer lexer, ParseResult pr_name, ParseResult pr_args )
											 throws ULjException {
	ExprName name = new ExprName( lexer, pr_name );
	String  name_string = name.getName();
	ExprList args = (ExprList)pr_args.getExpr();
	if ( name_string.equalsIgnoreCase("dateadd") || name_string.equalsIgnoreCase("datediff") ||
			name_string.equalsIgnoreCase("datename") || name_string.equalsIgnoreCase("datepart") )
		args = convertDatePart( args );
	return new ExprFunCall( name.getErrorOffset(), name, args );
	}

/**
 * Builds a call with no argument list and marks the star on the name; analyze's action 5 removes
 * the mark, and otherwise verifyArgCount rejects it with -156.
 */
static Expr	createFunctionCallStarArg( Lexer lexer, ParseResult pr_name ) {
	ExprName name = new ExprName( lexer, pr_name );
	ExprBinaryOperator fun_call = new ExprFunCall( name.getErrorOffset(), name, null );
	((ExprName)fun_call.getLeft()).setStarArgument();
	return fun_call;
	}

/**
 * Does the same as the parser version, but from a plain name and error offset.
 */
static Expr	createFunctionCallStarArg( short errorOffset, String name) {
    ExprName name_expr = new ExprName( errorOffset, name );
    ExprBinaryOperator fun_call = new ExprFunCall( name_expr.getErrorOffset() , name_expr, null );
    ((ExprName)fun_call.getLeft()).setStarArgument();
    return fun_call;
}

/**
 * The call is aggregate when its left side is already an ExprFuncAgg, or else when any argument
 * reports isAggregate; the scan stops at the first one that does. An empty list leaves it
 * non-aggregate.
 */
void	deduceAggregation() {
	boolean		is_agg = false;
	if ( !(_lhs instanceof ExprFuncAgg) ) {
		ExprList	args = (ExprList)_rhs;
		while ( args != null ) {
			if ( args.isAggregate() ) {
				is_agg = true;
				break;
				}
			args = args.getRightList();
			}
		}
	else
		is_agg = true;
	_aggregate = is_agg;
	}

/**
 * Raises -628; the integer and numeric remainder cases of evaluate call it when the divisor is
 * zero.
 */
private void divideByZero() throws ULjException {
	throwException( -628 );
	}

/**
 * Searches both tables in one linear, case-insensitive pass and returns the first index where
 * either the full name or the abbreviation matches, or -1 if none does. For example "QQ" matches
 * abbreviation 7 and returns DATE_PART_quarter.
 */
static short lookupDatePart(String candidate_string) {
  	short function_index = -1;
  	for ( int i = 0; i < date_parts.length; i++ ) {
  		if ( candidate_string.equalsIgnoreCase(date_parts[i]) ||
		    candidate_string.equalsIgnoreCase(date_part_abbrevs[i]) ) {
  		    function_index = (short)i;
		    break;
		    }
  		}
  	return function_index;
	}

/**
 * The subquery builds the reference that stands for this aggregate call.
 */
final Expr	makeReferenceForAggregate(DfoSubQuery subquery) {
    return subquery.makeReferenceForAggregate(this);
}

//	Casts each operand to the right type (rhs is a list of operands)
private void	castAllOperands( int proto_index, Preparer p ) throws ULjException {
	short		lhs_domain_type = SqlSemantics.getPrototypeDomainLhs( proto_index );
	short		rhs_domain_type = SqlSemantics.getPrototypeDomainRhs( proto_index );
	ExprList	args = (ExprList)_rhs;
	while ( args != null ) {
		castOperand( args, lhs_domain_type, p );
		// After the first argument, every later argument is cast to the prototype's rhs domain
		// type instead of its lhs type.
		lhs_domain_type = rhs_domain_type;
		args = args.getRightList();
		}
	}

// Casts one operand

static void	castOperand( ExprList args, short type, Preparer p ) throws ULjException {
	Expr	operand = args.getLeft();
	operand = operand.castToDomain( type, p );
	args.setLeft( operand );
	args.setDomain( operand.getDomain() );
	args.propogateFlags( operand );
	}

//	Casts one operand to the given domain
private static void	castOperand( ExprList args, JrDomain domain, Preparer preparer )
										throws ULjException {
	// A type 9 domain is cast by type alone, without its size; any other type needs the exact
	// domain, including size, precision and scale.
	if ( domain.getType() == 9 )
		castOperand( args, (short) 9, preparer );
	else
		castOperandExact( args, domain, preparer);
	}

//	Casts one operand, exact match on domain.
private static void castOperandExact( ExprList args, JrDomain domain, Preparer preparer )
										throws ULjException {
	Expr	operand = args.getLeft();
	// An operand with no domain yet simply takes the given one and gets no cast node.
	if ( operand.getDomain() == null )
		operand.setDomain( domain );
	else {
		Expr operand_was = operand;
		operand = addCast( preparer, operand, domain );
		// When addCast returns the same node, the list entry is left as it is.
		if ( operand != operand_was )
			args.setLeft( operand );
		}
	args.setDomain( domain );
	args.propogateFlags( operand );
	}

/**
 * Skips the first skipped_args-1 arguments. It then folds getCompareDomain over the rest, starting
 * from JrDomain.NULL, casts each of them to the common domain, and lets funcDomainFromArgs derive
 * the function's domain. With skipped_args 2 (action 19) the first argument stays out of the
 * common domain. If the fold ends at NULL, nothing is cast.
 */
private static JrDomain	castOperandsCommonDomain( ExprList args, Preparer p, int skipped_args )
										throws ULjException  {
	//	skip the 1st few args:
	int	arg_number = 1;
	ExprList	first = args;
	while ( first != null && arg_number < skipped_args ) {
		first = (ExprList)first.getRight();
		++arg_number;
		}

	//	caluclate least common domain:
	JrDomain	domain = JrDomain.NULL;
	ExprList	scan = first;
	while ( scan != null ) {
		domain = getCompareDomain( p, domain, scan.getDomain() );
		scan = scan.getRightList();
		}

	//	cast each to the common domain:
	if ( domain != JrDomain.NULL ) {
		scan = first;
		while ( scan != null ) {
			castOperand( scan, domain, p );
			scan = scan.getRightList();
			}
		}

	// arg_number is the position of the first argument that took part, or less if the list ran out
	// while skipping.
	domain = funcDomainFromArgs( p, args, domain, arg_number );
	return domain;
	}

/**
 * Starts from the domain of the argument at position arg_number. For a type 3 common domain, each
 * later argument's domain is combined in with combineNumericDomains. For types 9 and 11, a new
 * domain of that type is sized to the largest size among the later arguments: sizes 10, 20, 5 from
 * position 1 give size 20. Other types return the starting argument's domain.
 */
private static JrDomain	funcDomainFromArgs( Preparer p, ExprList args, JrDomain domain,
									int arg_number ) throws ULjException {
	//	arg_number points to the first operand of concern
	//	for type 3, the domains of the operands are combined
	//	for types 9 and 11, the result has that type and the largest size of the
	//		following operands

	int	arg_n = 1;
	while ( args != null && arg_n < arg_number ) {
		args = (ExprList)args.getRight();
		++arg_n;
		}

	JrDomain	funcDomain = args.getDomain();
	switch ( domain.getType() ) {
		case 3:
			args = args.getRightList();
			while ( args != null ) {
				JrDomain		argDomain = args.getDomain();
				funcDomain = combineNumericDomains( funcDomain, argDomain );
				args = args.getRightList();
				}
			break;
		case 9:
		case 11:
			{
			short maxsize = 0;
			args = args.getRightList();
			while ( args != null ) {
				short arg_size = args.getDomain().getSize();
				if (arg_size > maxsize) {
					maxsize = arg_size;
					}
				args = args.getRightList();
				}
			funcDomain = JrDomain.makeDomain( domain.getType(), maxsize );
			}
			break;
		default:
			break;
		}
	return funcDomain;
	}

/**
 * Walks the expression bottom-up and resets every function call whose left side is an ExprFuncAgg.
 * If the select item is DISTINCT, each such call is given operator 27 after its reset.
 */
private static void	initializeAggregateExpression( Expr expr, boolean agg_distinct )
										throws ULjException {
	ExprIterBottomUp	iter = new ExprIterBottomUp( expr );
	Expr				e;
	while ( (e=iter.next()) != null ) {
		if ( e instanceof ExprFunCall ) {
			ExprFunCall		fc = (ExprFunCall)e;
			if ( fc.getLeft() instanceof ExprFuncAgg ) {
				fc.initializeAggregateValue();
				if ( agg_distinct )
					fc._operator = 27;
				}
			}
		}
	}

/**
 * Only select-list entries flagged as aggregate are walked, and each entry passes down its own
 * DISTINCT flag. This must run before rows are fed to evaluate, because the accumulating cases add
 * onto the existing _value.
 */
static void initializeAggregateFunctions( ExprList result_list )
										throws ULjException {
	ExprList	list = result_list;
	while ( list != null ) {
		if ( list.isAggregate() )
			initializeAggregateExpression( list.getLeft(), list.isDistinct() );
		list = list.getRightList();
		}
	}

/**
 * Resets the accumulator by aggregate type. Type 0 starts at a non-null zero. Type 1 empties the
 * character buffer. Type 4 holds zero but stays null until an accumulating case calls setNotNull
 * and adds to it. Other types are only marked null. A call already marked DISTINCT also resets the
 * distinct state kept by its ExprFuncAgg.
 */
private final void initializeAggregateValue() throws ULjException {
	boolean	is_null = true;
	ExprFuncAgg	fe = (ExprFuncAgg)_lhs;
	switch( fe.getAggregateType() ) {
	case 0:
		_value.set( 0 );
		is_null = false;
		break;
	case 1:
		((CharValue)_value).setSize( 0 );
		break;
	case 4:
		_value.set( 0 );
		break;
	default:
		break;
	}
    if (_operator == 27)
        fe.initializeDistinctFunctionValue();
	_is_null = is_null;
	_value.setNull( is_null );
	}

/**
 * Runs a fixed-step binary search: start moves forward by each step size whenever the name
 * compares at or after the probed entry, so it ends on the last entry not greater than the name.
 * Example: for a name between entries 60 and 61, probe 59 moves start to 59, probes 88, 74, 66, 63
 * and 61 fail, and probe 60 moves start to 60. The final exact comparison then fails and -148 is
 * raised.
 */
static int lookupName(ExprName nameExpr) throws ULjException {
	String candidate_string = nameExpr.getName();
	int start = 0;
	{
	int	scan_index =
		start + FUN_IDX_0;
	if ( 0 <= Utility.compareToIgnoreCase(candidate_string, SqlSemantics.func_names[scan_index]) )
		start = scan_index;
	scan_index =
		start + FUN_IDX_1;
	if ( 0 <= Utility.compareToIgnoreCase(candidate_string, SqlSemantics.func_names[scan_index]) )
		start = scan_index;
	scan_index =
		start + FUN_IDX_2;
	if ( 0 <= Utility.compareToIgnoreCase(candidate_string, SqlSemantics.func_names[scan_index]) )
		start = scan_index;
	scan_index =
		start + FUN_IDX_3;
	if ( 0 <= Utility.compareToIgnoreCase(candidate_string, SqlSemantics.func_names[scan_index]) )
		start = scan_index;
	scan_index =
		start + FUN_IDX_4;
	if ( 0 <= Utility.compareToIgnoreCase(candidate_string, SqlSemantics.func_names[scan_index]) )
		start = scan_index;
	scan_index =
		start + FUN_IDX_5;
	if ( 0 <= Utility.compareToIgnoreCase(candidate_string, SqlSemantics.func_names[scan_index]) )
		start = scan_index;
	scan_index =
		start + FUN_IDX_6;
	if ( 0 <= Utility.compareToIgnoreCase(candidate_string, SqlSemantics.func_names[scan_index]) )
		start = scan_index;
	// Only an exact case-insensitive match is accepted; the search alone only finds the nearest
	// entry at or below the name.
	if ( 0 != Utility.compareToIgnoreCase(candidate_string, SqlSemantics.func_names[start]) )
		JrException.throwException( -148, nameExpr );
	}
	return start;
	}

/**
 * Creates a type 2 constant holding value, links it right after args, and returns the new list
 * node so the caller can treat it as the next argument. setRight replaces whatever followed args,
 * so callers use this only when that slot is null.
 */
private static ExprList createSLongOptionalArg(
		ExprBinaryOperator		fc,
		ExprList 				args,
		int 					value
		) throws ULjException {
	JrValue domain_value = JrValue.createValue( JrDomain.makeDomain(2) );
	domain_value.set(value);
	ExprConstant node = new ExprConstant( fc.getErrorOffset(), domain_value );
	ExprList	optional_list = new ExprList( node );
	args.setRight( optional_list );
	return optional_list;
	}

/**
 * Unwraps nested list nodes down to the first non-list expression and reads it as a constant
 * integer through getSLongConstantValue.
 */
private static int getConstantIntegerOperand( Expr expr ) throws ULjException {
	while ( expr instanceof ExprList )
		expr = ((ExprList)expr).getLeft();
	return getSLongConstantValue( expr );
	}

/**
 * True for type codes 6, 13, 14 and 26; action 21 uses this to choose between a conversion with a
 * style argument and a plain unary conversion.
 */
private static	boolean isTemporalDomain( short check_type ) {
	switch( check_type ) {
		case 6:
		case 13:
		case 14:
		case 26:
			return true;
		default:
			return false;
		}
	}

/**
 * Applies the domain to the null constants in every argument, then takes it as this call's domain
 * and refreshes flags from the left side.
 */
void setNullConstantDomain( Preparer p, JrDomain domain ) throws ULjException {
	ExprList scan = (ExprList)_rhs;
	while ( scan != null ) {
		scan.setNullConstantDomain( p, domain );
		scan = scan.getRightList();
		}
	_domain = domain;
	propogateFlags( _lhs );
	}

/**
 * Reads a constant integer argument and maps it through JrDomain.getVarcharSize to a result size;
 * actions 16 and 44 use it.
 */
private static short	setDomainSizeWhenConstant( Expr expr ) throws ULjException {
	return JrDomain.getVarcharSize(getConstantIntegerOperand( expr ));
	}

/**
 * Adds count times shift milliseconds to the date's time and returns the Date from getDateInternal
 * with the new time set. A sum that wraps is caught because adding a positive amount can never
 * make the time smaller, nor a negative one larger; it raises an overflow error for the date's
 * domain. For example, 2 days adds 2 * 86,400,000 = 172,800,000 ms.
 */
private java.util.Date addDate(
		long				shift,	// milliseconds
		JrValue				date,	// date to add to
		JrValue				count	// number to add
		) throws ULjException {
	java.util.Date 	tmpDate = ((TemporalValue)date).getDateInternal();
	long 			a = tmpDate.getTime();
	long 			b = count.getIntInternal();
	long 			milliseconds = a + b * shift;

	// Check for overflow
	if ( (milliseconds < a) && (b > 0) || (milliseconds > a) && (b < 0) )
		JrException.throwOverflowException( date.getDomain() );

	tmpDate.setTime( milliseconds );
	return tmpDate;
	}

/**
 * Returns whole units from start to end (end minus start). Java long division truncates toward
 * zero, so 36 hours in days gives 1 and -36 hours gives -1.
 */
private long subDate( long shift, JrValue start, JrValue end ) throws ULjException {
	long s = ((TemporalValue)start).getDateInternal().getTime();
	long e = ((TemporalValue)end).getDateInternal().getTime();
	long milliseconds = ( e - s ) / shift;
	return milliseconds;
	}

/**
 * Merges year and month into one month count, adds nMonths, and splits the total back, leaving day
 * and time to the Calendar. Example: March 2020 (month index 2) plus 11 gives 24240+2+11 = 24253,
 * which is year 2021 and month index 1, February.
 */
private void addMonths(
		JrValue				nMonths,
		JrValue				inputDate,
		JrValue				resultDate
		) throws ULjException {
	Calendar 	calendar = Calendar.getInstance();
	calendar.setTime( ((TemporalValue)inputDate).getDateInternal() );
	int			total = nMonths.getInt() + 12 * calendar.get(Calendar.YEAR) + calendar.get(Calendar.MONTH);
	int			year = total / 12;
	int			month = total - 12 * year;
	calendar.set( Calendar.MONTH, month );
	calendar.set( Calendar.YEAR, year );
	resultDate.setInternal( calendar.getTime() );
	}

/**
 * Changes only the Calendar's year field, so month, day and time carry over into resultDate.
 */
private void addYears(
		JrValue 			nYears,
		JrValue 			inputDate,
		JrValue 			resultDate) throws ULjException {
	Calendar 	calendar = Calendar.getInstance();
	calendar.setTime( ((TemporalValue)inputDate).getDateInternal() );
	int year = calendar.get(Calendar.YEAR) + nYears.getInt();
	calendar.set( Calendar.YEAR, year );
	resultDate.setInternal( calendar.getTime() );
}

// Returns the date part (DATE_PART_xxx) of a temporal value.
private int	datePart( int arg1, JrValue date ) throws ULjException {

	//	get a calendar with the right date
	Calendar		cal = Calendar.getInstance();
	java.util.Date	input_date = ((TemporalValue)date).getDateInternal();
	cal.setTime( input_date );

	//	create a previous year start date:
	Calendar		previous_year_calendar = Calendar.getInstance();
	// The previous-year start is built from new Date(0) with only the year changed, so it keeps
	// the month, day and time that the epoch has in the default time zone.
	java.util.Date	start_of_year = new java.util.Date( 0L );
	previous_year_calendar.setTime( start_of_year );
	previous_year_calendar.set( Calendar.YEAR, cal.get(Calendar.YEAR) - 1 );
	start_of_year = previous_year_calendar.getTime();

	// A part code with no case below returns 0.
	long		answer = 0;
	switch( arg1 ) {
	case DATE_PART_caldayofweek:
	case DATE_PART_weekday:
		// Calendar numbers Sunday as 1 through Saturday as 7; datename subtracts 1 from this to
		// index the day names.
		answer = cal.get( Calendar.DAY_OF_WEEK );
		break;
	case DATE_PART_day:
		answer = cal.get( Calendar.DATE );
		break;
	case DATE_PART_dayofyear:
		// Counts whole days since the previous-year start, truncated by long division.
		answer = ( input_date.getTime()- start_of_year.getTime() ) / DATE_SHIFT_day;
		break;
	case DATE_PART_calyearofweek:
		// calyearofweek is year, except near the boundary when it does not match year
		if ( (input_date.getTime() - start_of_year.getTime()) /
					DATE_SHIFT_day + 1L > firstWeekDaysInPrevYear( previous_year_calendar ))
			answer = cal.get( Calendar.YEAR );
		else
			answer = cal.get( Calendar.YEAR ) - 1;
		break;
	case DATE_PART_calweekofyear:
	case DATE_PART_week:
		// Counts whole weeks since the previous-year start, plus 1 so the first partial week is
		// week 1.
		answer = ( (input_date.getTime()- start_of_year.getTime()) / DATE_SHIFT_week + 1L );
		break;
	case DATE_PART_hour:
		answer = cal.get( Calendar.HOUR_OF_DAY );
		break;
	case DATE_PART_minute:
		answer = cal.get( Calendar.MINUTE );
		break;
	case DATE_PART_month:
		// Calendar months are zero-based, so 1 is added: March reads 2 and returns 3.
		answer = cal.get( Calendar.MONTH ) + 1;
		break;
	case DATE_PART_millisecond:
		answer = cal.get( Calendar.MILLISECOND );
		break;
	case DATE_PART_quarter:
		// Divides the zero-based month by 3: May (4) gives 4/3+1 = 2.
		answer = ( cal.get(Calendar.MONTH) / 3 ) + 1;
		break;
	case DATE_PART_second:
		answer = cal.get( Calendar.SECOND );
		break;
	case DATE_PART_year:
		answer = cal.get( Calendar.YEAR );
		break;
	case DATE_PART_tzoffset:
		answer = ((TemporalValue)date).getOffset();
		break;
	}

	// The long answer is narrowed to int for the callers.
	return (int)answer;
	}

// Days left in the week when the calendar's day falls after Wednesday, else 0.
private int firstWeekDaysInPrevYear( Calendar previousCalendar ) throws ULjException {
	int daysInFirstWeek = 0;
	// A day after Wednesday gives the days up to the end of the week: Friday (6) gives 8-6 = 2,
	// and Saturday gives 1.
	if ( previousCalendar.get( Calendar.DAY_OF_WEEK ) > Calendar.WEDNESDAY)
   		daysInFirstWeek = (Calendar.SATURDAY + 1) - previousCalendar.get(Calendar.DAY_OF_WEEK);
	return daysInFirstWeek;
	}

/**
 * Writes hex_size hex digits of the argument's long value into the result, most significant first.
 * The shift starts at hex_size*4 and drops by 4 before each digit, so 8 digits use shifts 28, 24,
 * down to 0. The shifted value is passed to CharValue.hexDigit as an int.
 */
private static void	intToHex( JrValue lhs_value, ExprList args, int hex_size ) throws ULjException {
	//	params:
	long	intvalue = args.getValue().getLongInternal();

	//	calculation locals:
	int		shiftvalue = hex_size * 4;

	CharValue	StringValue = ((CharValue)lhs_value);
	StringValue.allocate( hex_size );

	//	write the hex digits, most significant first
    char[] buf = StringValue.getData();
	for ( int bufoffset = 0; hex_size > 0 ; --hex_size ) {
		shiftvalue -= 4;
		buf[bufoffset++] = CharValue.hexDigit ( (int)(intvalue >> shiftvalue) );
		}
	}

/** Set result to the character length of a ClobValue object. */
private void setClobResultLength(JrValue result, ClobValue cv) throws ULjException {
    ClobReader cr = null;
    // The reader is closed only after the length has been read; an IOException from close goes to
    // ClobValue.clobError.
    cr = new ClobReader(cv);
    result.set(cr.getClobCharLength());
    try {
        cr.close();
    } catch (IOException e) {
        ClobValue.clobError(e);
    }
}

/**
 * Uses only the year and month fields, so days and times are ignored: Jan 31 to Feb 1 counts as 1
 * month. A start later than the end gives a negative count.
 */
private int	subMonths( JrValue start, JrValue end ) throws ULjException {
	Calendar 	lhs_calendar = Calendar.getInstance();
	Calendar 	rhs_calendar = Calendar.getInstance();
	lhs_calendar.setTime( ((TemporalValue)start).getDateInternal() );
	rhs_calendar.setTime( ((TemporalValue)end).getDateInternal() );
	int a = ( rhs_calendar.get(Calendar.YEAR) - lhs_calendar.get(Calendar.YEAR) ) * 12;
	int b = (	rhs_calendar.get(Calendar.MONTH) -
				lhs_calendar.get(Calendar.MONTH) );
	int months_diff = a + b;
	return months_diff;
	}

/**
 * Compares year fields only, so Dec 31 to the next Jan 1 counts as 1 year.
 */
private int subYears( JrValue start, JrValue end ) throws ULjException {
	Calendar 	lhs_calendar = Calendar.getInstance();
	Calendar 	rhs_calendar = Calendar.getInstance();
	lhs_calendar.setTime(((TemporalValue)start).getDateInternal());
	rhs_calendar.setTime(((TemporalValue)end).getDateInternal());
	int	years_diff =
		rhs_calendar.get(Calendar.YEAR) - lhs_calendar.get(Calendar.YEAR);
	return years_diff;
	}

/**
 * The current subquery must allow an aggregate here; a DISTINCT call (operator 27) is also
 * recorded on it.
 */
private void verifyAggregateOk( Preparer P ) throws ULjException {
	DfoSubQuery subquery = P.getCurrentSubQuery();
	subquery.verifyAggregateFunctionAllowed(this);
	if ( _operator == 27 )
		subquery.setFunctionWithDistinct( this );
	}


// if args > 0, there must be exactly this many arguments
// if args <= 0, there must be (-args) or more arguments
private int verifyArgCount( int fun_index, int args )
								throws ULjException {
	// Checks the argument count, then picks a prototype from the function's range, which runs from
	// its start to the next function's start, using the domains of the first one or two arguments.
	// It returns the chosen word from func_protos. A star argument raises -156. A null domain is
	// accepted only when the function has a single prototype.
	ExprName name = (ExprName)_lhs;
	short proto_index;
	if ( name.hasStarArgument() ) {
		JrException.throwException( -156, name );
		proto_index = 0;
		}
	else {
		ExprList list = (ExprList)_rhs;
		// A missing list counts as zero arguments, so args 0 (action 35) accepts any count. With
		// args -2 and one argument, 2 > 1 raises -154.
		int arg_count = (list == null) ? 0 : list.countList();

		if ( args > 0 ) {
			//	This many args are required:
			if ( args != arg_count )
				JrException.throwException( -154, name.getName(), this );
			}
		else
			//	At least this many args are required:
			if ( -args > arg_count )
				JrException.throwException( -154, name.getName(), this );

		proto_index = SqlSemantics.getFunctionPrototypesStart( fun_index );
		short end_index = SqlSemantics.getFunctionPrototypesStart( fun_index + 1 );

		switch ( arg_count ) {
		// With no arguments, the first prototype of the range is kept.
		case 0:
			break;

		case 1:
			JrDomain lhs = list.getDomain();
			if ( lhs == null && 1 != end_index-proto_index )
				JrException.throwException( -156, list );
			proto_index = lookupImplementation(
				SqlSemantics.func_protos, proto_index, end_index, lhs );
			break;

		default:
			lhs = list.getDomain();
			// Only the first two argument domains take part in choosing the prototype, however
			// many arguments there are.
			JrDomain rhs = list.getRightList().getDomain();
			if ( lhs == null && rhs == null && 1 != end_index-proto_index )
				JrException.throwException( -156, list );
			proto_index = lookupImplementation(
				SqlSemantics.func_protos, proto_index, end_index, lhs, rhs );
			break;
			}
		}
	int prototype = SqlSemantics.func_protos[proto_index];
	return prototype;
	}

private void verifyEndOfArgs( Preparer p, ExprList optional_args,
									ExprBinaryOperator bop ) throws ULjException {
	if ( optional_args.getRight() != null )
		JrException.throwException( -154,
			((ExprName)bop.getLeft()).getName(), this );
	}

/**
 * Resolves a call whose left side is still an ExprName. It looks up the name and reads the first
 * prototype, whose init code gives the start of the action list, then runs those actions. Unless
 * an action replaced the node, the left side becomes an ExprFunc or ExprFuncAgg built from the
 * prototype's exec code, and untyped input arguments get domains from the prototype. Returns this
 * node or its replacement; an already resolved call comes back unchanged.
 */
Expr analyze( Preparer p ) throws ULjException {
	_execution_no = 74;
	Expr		replacement_node = this;
	if ( _lhs instanceof ExprName ) {
		ExprName	name = (ExprName)_lhs;

		short		num_args = 0, domain_type;
		// 127 (0x7F) means not aggregate; action 7 replaces it with the aggregate kind read from
		// the next action code.
		byte		isAggregate = 127;
	boolean     is_done = false;
	boolean     star_removed = false;
	JrDomain    funcDomain = null;

	//	Lookup function name:
	int function_index = lookupName( name );
	// The first prototype only chooses where the action list starts; actions that verify arguments
	// may switch to another prototype of the same function.
	int prototype = SqlSemantics.func_protos[ SqlSemantics.getFunctionPrototypesStart(function_index) ];
	short	exec_index = SqlSemantics.getPrototypeInitCode( prototype );
	int	action_index = SqlSemantics.getFunctionActionsStart( exec_index );

    // Keeps the first three argument nodes; actions that add default arguments update arg2 and
    // arg3, so later actions see them.
    ExprList arg_list = (ExprList)_rhs;
    ExprList arg2 = null;
    ExprList arg3 = null;
    if (arg_list != null) {
      arg2 = arg_list.getRightList();
      if (arg2 != null) {
	arg3 = arg2.getRightList();
      }
    }

    // Run the function's semantic action codes in order, until a code ends the list
    // or the node is replaced by a different expression.
    boolean end_of_actions = false;
    while ( !end_of_actions ) {

      // Each code is one action. Code 7 also uses the following code as its aggregate kind, and
      // any code without a case ends the list.
      switch ( (int)SqlSemantics.semantic_codes[ action_index ] ) {

      case 0: // exactly one arg
				prototype = verifyArgCount( function_index, 1 );
				num_args = 1;
				break;

      case 1: // cast all operands to the prototype type
				castAllOperands( prototype, p );
				break;

      case 2: // result domain from the prototype
				domain_type = SqlSemantics.getPrototypeDomainResult( prototype );
				funcDomain = JrDomain.makeDomain(domain_type, p.getDatabase());
				break;

      case 3: // avg
				{
				// Rewrites avg as sum(args) divided by count(args) with operator 8; both calls
				// share this argument list and copy this call's operator, so a DISTINCT marking
				// carries over. The subquery's _func_distinct is cleared between analyzing sum and
				// count. The analyzed division is marked aggregate and replaces this node; is_done
				// is set but end_of_actions is not, so any following action codes still run.
				short errorOffset = getErrorOffset();
				ExprName sumExpr = new ExprName(errorOffset, "sum");
				Expr sum = new ExprFunCall(errorOffset, sumExpr, arg_list);
				sum = sum.analyze(p);
				sum.setNull();
				((ExprFunCall)sum)._operator = _operator;
				ExprName countExpr = new ExprName(errorOffset, "count");
				p.getCurrentSubQuery()._func_distinct = null;
				Expr count = new ExprFunCall(errorOffset, countExpr, arg_list);
				count = count.analyze(p);
				((ExprFunCall)count)._operator = _operator;
				Expr div = (Expr)new ExprBinaryOperator(errorOffset, (short) 8, sum, count);
				div = div.analyze(p);
				div.setAggregate();
				div.setNull();
				replacement_node = div;
				is_done = true;
				}
                break;

      case 5: // eliminate the ExprName's star argument
				// The removal is recorded so that action 6 counts a star call as having no
				// arguments.
				if ( name.hasStarArgument() ) {
					name.removeStarArgument();
					star_removed = true;
					}
                break;

      case 6: // exactly one arg, unless a star was given or there are no args
				// num_args 0 here means any count, because verifyArgCount reads 0 as "at least
				// zero".
				if ( star_removed || arg_list == null )
					num_args = 0;
				else
					num_args = 1;

				prototype = verifyArgCount( function_index, num_args );
				break;

			case 7: // aggregate function
				// The code after 7 is the aggregate kind; incrementing here skips it, so the
				// loop's own increment moves to the next action.
				isAggregate = SqlSemantics.semantic_codes[++action_index];
				verifyAggregateOk( p );
				setAggregate();
				break;

			case 8: // at least one arg
				prototype = verifyArgCount( function_index, -1 );
				break;

			case 9: // result domain from the prototype, size 32767
				domain_type = SqlSemantics.getPrototypeDomainResult( prototype );
				funcDomain = JrDomain.makeDomain(domain_type, 32767);
				break;

			case 10:	// optional second arg, defaults to ','
				// A missing second argument becomes the constant ','. verifyEndOfArgs then raises
				// -154 if anything follows it.
				if ( arg2 == null ) {
					short	errorOffset = getErrorOffset();
					ExprConstant constNode = new ExprConstant( errorOffset, new CharValue( "," ));
					ExprList list = new ExprList( errorOffset, constNode );
					arg_list.setRight( list );
					arg2 = list;
					}

				num_args = 2;
				verifyEndOfArgs( p, arg2, this );
				break;

			case 11: // first arg must not be BLOB/CLOB
				if ( arg_list.getDomain().isBlobOrClob() )
					JrException.throwException( -134, "comparison", arg_list );
			    break;

			case 12: // all the args have the same domain
				funcDomain = castOperandsCommonDomain( arg_list, p, 1 );
				// For a variable-length common domain, the argument domain with the largest size
				// is taken instead, so sizes 10, 40 and 20 give the 40-sized domain.
				if ( funcDomain.isVariableLength() ) {
					ExprList		candidate_list = arg_list;
					while ( candidate_list != null ) {
						JrDomain	candidate_domain = candidate_list.getDomain();
						if ( funcDomain == null )
							funcDomain = candidate_domain;
						else if ( candidate_domain.getSize() > funcDomain.getSize() )
							funcDomain = candidate_domain;
						candidate_list = candidate_list.getRightList();
						}
					}
			    break;
			case 13: // just like the first arg
				funcDomain = arg_list.getDomain();
				break;

			case 14:	// boost precision by 8, at most 127
				// Only type 3 domains are widened: precision 20 becomes 28, 125 is capped at 127,
				// and the scale is kept.
				if ( funcDomain.getType() == 3 ) {
					int scale = funcDomain.getScale();
					int prec = funcDomain.getPrecision() + 8;
					if ( prec > 127 )
						prec = 127;
					funcDomain = JrDomain.makeDomain(3, prec, scale);
					}
				break;

			case 15: // at least two args
				prototype = verifyArgCount( function_index, -2 );
				break;

			case 16: // optional third arg, defaults to the size of the first; sets the result size
				{
				// A missing length becomes a constant equal to the first argument's size. A
				// constant length is mapped through getVarcharSize; a result from 1 to 32766 gets
				// 1 added, and anything else, including a non-constant length, falls back to the
				// first argument's size. setSize works on the funcDomain left by an earlier
				// action, and nothing may follow the third argument.
				if ( arg3 == null ) {	// add '[, length)'
					arg3 = createSLongOptionalArg( this, arg2, arg_list.getDomain().getSize() );
					}

				int		arg3_int = 0;
				if ( arg3.getLeft() instanceof ExprConstant )
					arg3_int = setDomainSizeWhenConstant( arg3 );

				if ( arg3_int >= 1 && arg3_int <= 32766 )
					arg3_int += 1;
				else
					arg3_int = arg_list.getDomain().getSize();

				funcDomain.setSize( arg3_int );

				verifyEndOfArgs( p, arg3, this );
				}
				break;

            case 17: // result of size 1
    			funcDomain = JrDomain.makeDomain(9, 1);
    			break;

      case 18: 
				// One common domain over all arguments gives the function's domain.
				funcDomain = castOperandsCommonDomain( arg_list, p, 1 );
				break;

      case 19: 
				// The first argument is skipped, so only arguments 2 onward share a common domain
				// and decide the result.
				funcDomain = castOperandsCommonDomain( arg_list, p, 2 );
				break;

			case 20: // cast first operand to domain-specified

				castOperand( arg_list, SqlSemantics.getPrototypeDomainLhs(prototype), p );
				break;

			case 21: // conversion between strings and temporal values takes an optional style arg,
					 // anything else becomes a unary conversion
				{
				// Between type 9 and a temporal type, a missing style becomes constant 0 and a
				// given one is cast to type 2, with nothing allowed after it; evaluate's case 19
				// reads it. Any other pair becomes unary operator 15 on the first argument with
				// this call's domain, and that analyzed node replaces the call and ends the
				// actions.
				createDefaultStringDomain(p, arg_list);
				funcDomain = getDomain();
				short domainTo = funcDomain.getType();
				short domainFrom = arg_list.getDomain().getType();
				if ( (domainTo == 9 && isTemporalDomain( domainFrom )) ||
					(domainFrom == 9 && isTemporalDomain( domainTo )) ) {
					if (arg2 == null )
						arg2 = createSLongOptionalArg( this, arg_list, 0 );
					else
						castOperand(arg2, (short) 2, p);
					verifyEndOfArgs(p, arg2, this);
					num_args = 2;
					}
				else { // convert:
					ExprUnaryOperator	conv_op = new ExprUnaryOperator( getErrorOffset(),
						(short) 15, arg_list.getLeft() );
					conv_op.setDomain( funcDomain );
					replacement_node = conv_op.analyze( p );
					is_done = true;
					end_of_actions = true;
					}
				}
				break;

			case 22: // verify 3 args
				prototype = verifyArgCount( function_index, 3 );
				num_args = 3;
				break;
    
			case 23: // cast the three operands; a type 26 third operand selects the second prototype
				castOperand( arg_list, (short) 1, p );
				castOperand( arg2, (short) 2, p );
				// The second prototype is found by position (start+1), so this function's
				// prototypes must keep that order.
				if ( arg3.getDomain().getType() == 26 ) {
					short protos_start = SqlSemantics.getFunctionPrototypesStart(function_index);
					prototype = SqlSemantics.func_protos[ protos_start+1 ];
					castOperand( arg3, (short) 26, p );
					}
				else
					castOperand( arg3, (short) 13, p );
				break;

			case 24: // result domain from the prototype, size 9
				funcDomain = JrDomain.makeDomain(SqlSemantics.getPrototypeDomainResult( prototype ), 9);
				break;

			case 25: // verify 2 args
				prototype = verifyArgCount( function_index, 2 );
				num_args = 2;
				break;

			case 26: // type 9 second arg selects the first prototype
				// A type 9 second argument switches back to the function's first prototype,
				// overriding the one verifyArgCount matched.
				if ( arg2.getDomain().getType() == 9 ) {
					short protos_start = SqlSemantics.getFunctionPrototypesStart(function_index);
					prototype = SqlSemantics.func_protos[ protos_start ];
					}
			    break; 

			case 27: // one or two args
				// The number of arguments chooses which verification runs, so the prototype is
				// matched on one or two argument domains.
				if ( arg2 == null ) {
					prototype = verifyArgCount( function_index, 1 );
					num_args = 1;
					}
				else {
					prototype = verifyArgCount( function_index, 2 );
					num_args = 2;
					}
				break;

			case 28: // up to 3 args, a missing third is a null constant with the domain of the 2nd
				// The added null constant gets the second argument's domain, so every later step
				// sees a typed third argument.
				if ( arg3 == null ) {
					ExprConstant constant = new ExprConstant( getErrorOffset() );
					constant.setDomain( arg2.getDomain() );
					arg3 = new ExprList( constant );
					arg2.setRight( arg3 );
					}
				verifyEndOfArgs( p, arg3, this );
				num_args = 3;
				break;

			case 29: // size is the sum of both arg sizes
				// Sizes are added before getVarcharSize: arguments of size 10 and 20 give
				// getVarcharSize(30).
				funcDomain = JrDomain.makeDomain(9, JrDomain.getVarcharSize
											(arg_list.getDomain().getSize() + arg2.getDomain().getSize()));
				break;

			case 30: // size 8 for a type 2 arg, else 16
				funcDomain = JrDomain.makeDomain(9, arg_list.getDomain().getType() == 2 ? 8 : 16);
				break;

			case 31: // two string args and an optional third arg, defaults to 0
				castOperand( arg_list, (short) 9, p );
				castOperand( arg2, (short) 9, p );

				if ( arg3 == null )
					arg3 = createSLongOptionalArg( this, arg2, 0 );
				else
					castOperand( arg3, (short) 2, p );

				verifyEndOfArgs( p, arg3, this );
				break;

			case 32: // verify typecheck: any are comparable to first
				{
				JrDomain lhs_domain = arg_list.getDomain();
				// If the first argument's type is 0, nothing is cast; otherwise every later
				// argument is cast to the first argument's exact domain.
				if ( lhs_domain.getType() != 0 ) {
					ExprList options = arg_list;
					while ( true ) {
						options = options.getRightList();
						if ( options == null )
							break;
						castOperand(options, lhs_domain, p);
						}
					}
				}
				break;

			case 33: // Func domain is type specified, just like remainder, must compute numerics
				domain_type = SqlSemantics.getPrototypeDomainResult( prototype );
				// For a type 3 result, the numeric domains of the first two arguments go through
				// getRemainderDomain; any other result type gets a plain domain of that type.
				if ( domain_type == 3 ) {
					JrDomain lhs_domain = arg_list.getNumericDomain(p);
					JrDomain rhs_domain = arg2.getNumericDomain(p);
					funcDomain = getRemainderDomain(lhs_domain, rhs_domain);
					}
				else
					funcDomain = JrDomain.makeDomain(domain_type);
				break;

			case 34: // Func domain is type specified, add a digit in case of negative int/long arg
				// Precision grows by 1 only for a constant second argument of type 1, 2 or 20 that
				// is negative; a non-constant expression leaves the domain unchanged. funcDomain
				// must already be set by an earlier action.
				if ( funcDomain.getType() == 3 ) {
					Expr possible_negative = arg2.getLeft();
					if ( possible_negative instanceof ExprConstant )
						switch( possible_negative.getDomain().getType() ) {
							case 1:
							case 2:
							case 20: 
								if ( possible_negative.getValue().getLong() < 0 ) {
									int scale = funcDomain.getScale();
									int prec = funcDomain.getPrecision() + 1;
									funcDomain = JrDomain.makeDomain(3, prec, scale);
									}
								break;
							}
					}
				break;

			case 35: // any number of args
				prototype = verifyArgCount( function_index, 0 );
			    break;

			case 36: // size is the sum of all arg sizes
				{
				// Sums the sizes and counts the arguments: sizes 5, 10 and 20 give
				// getVarcharSize(35) and num_args 3.
				int total_size = 0;
				ExprList scan = arg_list;
				num_args = 0;
				while ( scan != null ) {
					total_size += scan.getDomain().getSize();
					num_args++;
					scan = scan.getRightList();
					}
				short zero_based_size = JrDomain.getVarcharSize(total_size);
				funcDomain = JrDomain.makeDomain(SqlSemantics.getPrototypeDomainResult(
												prototype), zero_based_size);
				}
				break;

			case 37: // cast three operands
				// Casts by position, and verifyEndOfArgs raises -154 if a fourth argument follows.
				castOperand( arg_list, (short) 5, p );
				castOperand( arg2, (short) 5, p );
				castOperand( arg3, (short) 2, p );
				verifyEndOfArgs(p, arg3, this );
				break;

			case 38: // result size 128
				funcDomain = JrDomain.makeDomain(SqlSemantics.getPrototypeDomainResult(
					prototype), 128);
				break;

			case 39: // result size 32
				funcDomain = JrDomain.makeDomain(SqlSemantics.getPrototypeDomainResult(
					prototype), 32);
				break;

			case 40: // result size 256
				funcDomain = JrDomain.makeDomain(SqlSemantics.getPrototypeDomainResult(
					prototype), 256);
				break;

			case 41: // verify 4 args
				prototype = verifyArgCount( function_index, 4 );
				break;

			case 42: // string, start, length, replacement
				{
				// The result starts from the first argument's cast domain and is resized to hold
				// it plus the replacement: sizes 20 and 5 give getVarcharSize(25).
				castOperand( arg_list, (short) 9, p );
				funcDomain = arg_list.getDomain();
				castOperand( arg2, (short) 2, p );
				castOperand( arg3, (short) 2, p );
				ExprList arg4 = arg3.getRightList();
				castOperand( arg4, (short) 9, p );
				funcDomain.setSize( JrDomain.getVarcharSize(funcDomain.getSize() + arg4.getDomain().getSize()) );
				}
				break;

			case 43: // greatest or least, need to create a CASE
				{
				// The name GREATER selects comparison operator 28, any other name 29. References
				// to the analyzed comparison's two operands become the true and false branches of
				// an ExprIf, which replaces the call and ends the actions.
				int cond = ((ExprName)_lhs).getName().equalsIgnoreCase("GREATER") ? 28 : 29;
				ExprBinaryOperator	condition = (ExprBinaryOperator) new ExprBinaryOperator( getErrorOffset(), (short) cond,
												arg_list.getLeft(), arg2.getLeft() ).analyze( p );
				// true branch is arg1, false branch is arg2:
				Expr	arg1_copy = condition.getLeft().createReference();
				Expr	arg2_copy = condition.getRight().createReference();
				replacement_node = new ExprIf( getErrorOffset(), condition, arg1_copy, arg2_copy ).analyze( p );
			    is_done = true;
				end_of_actions = true;
				break;
				}

			case 44: // optional width (default 10) and optional third arg (default 0)
				{
				// The result size is 10 when the width is missing, getVarcharSize of a constant
				// width, and 128 for a non-constant width. The third argument defaults to 0, and
				// nothing may follow it.
				short short_value = 128;
				if ( arg2 == null ) {
					arg2 = createSLongOptionalArg( this, arg_list, 10 );
					short_value = 10;
					}
				else if ( arg2.getLeft() instanceof ExprConstant )
					short_value = setDomainSizeWhenConstant( arg2 );

				if ( arg3 == null )
					arg3 = createSLongOptionalArg( this, arg2, 0 );

				funcDomain = JrDomain.makeDomain(9, short_value);
				verifyEndOfArgs( p, arg3, this );
				num_args = 3;
				}
				break;

			case 45: // optional third arg, defaults to 65535
				if ( arg3 == null ) {
					// Only a missing third argument is filled in; a given one is kept as it is.
					arg3 = createSLongOptionalArg( this, arg2, 65535 );
					}
				verifyEndOfArgs( p, arg3, this );
				break;

			case 46: // result size 16
				funcDomain = JrDomain.makeDomain(SqlSemantics.getPrototypeDomainResult(
					prototype), 16);
				break;

			case 47: // result size 36
				funcDomain = JrDomain.makeDomain(SqlSemantics.getPrototypeDomainResult(
					prototype), 36);
				break;

			case 48: // optional single arg
				// An argument, if present, must be the only one and is cast to type 2; a call with
				// no argument is also accepted.
				if ( arg_list != null ) {
					verifyEndOfArgs( p, arg_list, this );
					castOperand( arg_list, (short) 2, p );
					}
				break;

			default:
				end_of_actions = true;
				break;
		}
		// The index advances only while the loop continues, so it stops on the code that ended it.
		if ( !end_of_actions )
			++action_index;
    }

		// If the node wasn't replaced, it keeps its argument list and takes funcDomain as its
		// result; DISTINCT calls get execution number -2 and others 74.
		if ( !is_done ) {	// use or build replacement left side
			setDomain( funcDomain );
			setExecutionNumber( (_operator == 27) ? -2 : 74 );

			// A non-aggregate call may not be DISTINCT (-156). It gets an ExprFunc with the
			// prototype's exec code and argument count, which evaluate uses to choose its case.
			if ( isAggregate == 0x7F ) {	// then not aggregate
				if ( _operator == 27 )
					throwException( -156 );
				ExprFunc	func = new ExprFunc( num_args, SqlSemantics.getPrototypeExecCode(prototype),
																_lhs.getErrorOffset() );
				setLeft( func );
				}
			else {
				DfoSubQuery select_subquery = p.getCurrentSubQuery();
				// Chooses the owning subquery from the column references in the first argument. A
				// single column from another subquery moves the aggregate there only if that
				// subquery is an aggregate subquery; otherwise it stays in the current one. More
				// than one outer column raises -861. In the remaining cases the subquery of the
				// last column seen is used, or the current one when there are no columns.
				if ( arg_list != null ) {
					int column_count = 0;
					int corr_count = 0;
					ExprIterBottomUp aggchecker = new ExprIterBottomUp( arg_list.getLeft() );
					Expr candidate;
					while( (candidate=aggchecker.next()) != null )
						if ( candidate instanceof ExprColumnRef ) {
							column_count += 1;
							select_subquery = Dfo.getSubQueryForDfo
								    ( ((ExprColumnRef)candidate).getSource() );
							if ( select_subquery != p.getCurrentSubQuery() )
								corr_count += 1;
							}
					if ( column_count == 1 && corr_count == 1 ) {
						// aggregate function applies to parent subquery, reference is correlated
						if ( !select_subquery.isAggregateSubquery() )
							select_subquery = p.getCurrentSubQuery();
						}
					else if ( corr_count > 1 )
						JrException.throwException( -861, arg_list );
					}
				// The owning subquery must allow the aggregate and is marked as containing one
				// before the ExprFuncAgg is bound to it.
				select_subquery.verifyAggregateFunctionAllowed( this );
				select_subquery.markContainingAggregate();
				ExprFuncAgg	func = new ExprFuncAgg( num_args, SqlSemantics.getPrototypeExecCode(prototype),
							_lhs.getErrorOffset(), isAggregate,
							select_subquery );
				setLeft( func );
				}

			//	deduce types for untyped input arguments:
			short	lhs_domain_type = SqlSemantics.getPrototypeDomainLhs( prototype );
			short	rhs_domain_type = SqlSemantics.getPrototypeDomainRhs( prototype );

			ExprList	expr_list = arg_list;
			while ( expr_list != null ) {
				Expr arg = expr_list.getLeft();
				if ( arg instanceof ExprInput &&
					expr_list.getLeft().getDomain() == null ) {
					JrDomain	arg_domain;
					switch ( lhs_domain_type ) {
						case 3:
							arg_domain = arg.getNumericDomain( p );
							break;
						case 9:
							arg_domain = JrDomain.makeDomain(9, 128);
							break;
						case 11:
							arg_domain = JrDomain.makeDomain(11, 16);
							break;
						default:
							arg_domain = JrDomain.makeDomain(lhs_domain_type, p.getDatabase());
							break;
						}
					arg = ((ExprInput)arg).deduceType(p, arg_domain);
					expr_list.setLeft(arg);
					expr_list.setDomain(arg.getDomain());
					}
				lhs_domain_type = rhs_domain_type;
				expr_list = expr_list.getRightList();
				}

			}
				
		} //	ExprName

	return replacement_node;
	}

/**
 * Clones the left side and the arguments through the connection and keeps the operator code, so a
 * DISTINCT marking survives; cloneAssign then copies state from this node.
 */
Expr cloneSelf( JrConnection connection ) throws ULjException {
	Expr lhs = _lhs.cloneSelf( connection );
	Expr rhs = cloneExpr( connection, _rhs );
	Expr fun = new ExprFunCall( _error_offset, _operator, lhs, rhs );
	fun.cloneAssign( this );
	return fun;
	}

	/**
	 * Computes the call's value into _value from the already evaluated arguments. null_indicator
	 * starts true when any argument is null, and most cases then skip the work and leave the
	 * result null. Some cases set it themselves: those that scan for non-null arguments,
	 * accumulate aggregates, or need no arguments.
	 */
	void evaluate( PrepStmtBase stmt ) throws ULjException {
		ExprFunc    fnp = (ExprFunc)_lhs;
		ExprList	first_list = (ExprList)_rhs;
		boolean		null_indicator = false;

		// check for any null's right off
		ExprList	arg = (ExprList)_rhs;
		// Stops at the first null argument; an empty argument list leaves null_indicator false.
		while ( arg != null ) {
			null_indicator = arg.isNull();
			if ( null_indicator )
				break;
			arg = arg.getRightList();
			}

		JrValue result = _value;
		// Switches on the execution number of the ExprFunc that analyze placed on the left side.
		switch ( fnp.getExecutionNumber() ) {
			// Cases 0 to 3 take the absolute value at short, int, float and double width.
			case 0:
				if ( !null_indicator)
					result.set((short)Math.abs( first_list.getValue().getInt() ));
				break;
	
			case 1:
				if ( !null_indicator)
					result.set(Math.abs( first_list.getValue().getInt() ));
				break;

			case 2:
				if ( !null_indicator)
					result.set(Math.abs( first_list.getValue().getFloat() ));
				break;

			case 3:
				if ( !null_indicator)
					result.set(Math.abs( first_list.getValue().getDouble() ));
				break;

			case 4:
				// The sign is tested through getDouble; a negative numeric is negated with
				// NumericValue.negate before being stored, and other values are copied as they
				// are.
				if ( !null_indicator) {
					double check = first_list.getValue().getDouble();
					if ( check < 0.0 ) {
						NumericValue new_value = (NumericValue)first_list.getValue();
						new_value.negate();
						result.set((DecimalNumber)new_value);
						}
					else
						result.set(first_list.getValue());
					}
				break;

			// Ignores the shared null check and picks an argument by index from the first: index n
			// skips n list nodes, so 1 returns the second argument. A null index, an index past
			// the end, or a null chosen argument gives null.
			case 5:
				null_indicator = true;
				if ( !first_list.isNull() ) {
					int	index = first_list.getValue().getInt();
					ExprList	list = first_list;
					while ( index > 0 ) {
						--index;
						list = list.getRightList();
						if ( list == null )
							break;
						}
					if ( list != null ) {
						null_indicator = list.isNull();
						if ( !null_indicator )
							result.set(list.getValue());
						}
					}
				break;

			// Returns the first character's code; an empty string gives 0, and a code of 256 or
			// more gives null.
			case 6:
				if ( !null_indicator ) {
					CharValue cv = (CharValue)first_list.getValue();
					int num = 0;
					if (cv.getSize() > 0)
						num = cv.getData()[0] & 0xFFFF;
					null_indicator = true;
					if ( num < 256 ) {
						result.set(num);
						null_indicator = false;
						}
					}
				break;

			case 7:
				// Accumulates an aggregate: a null input keeps whatever null state _is_null holds,
				// and a non-null input marks the result non-null and adds to it. This relies on
				// initializeAggregateValue having reset _value first.
				if ( null_indicator ) {
					null_indicator = _is_null;
					}
				else {
					result.setNotNull();
					double value = first_list.getValue().getDoubleInternal();
					((DoubleValue)result).add( value );
					}
				break;

			case 8:
				if ( null_indicator ) {
					null_indicator = _is_null;
					}
				else {
					result.setNotNull();
					NumericValue	input_as_new = (NumericValue)first_list.getValue();
					((NumericValue)result).add((NumericValue)result,input_as_new);
					}
				break;

			// The length depends on the first argument's type: type 3 uses
			// NumericValue.dataLength, type 9 the UTF-8 byte size, type 16 the geometry data
			// length, and any other type getSize.
			case 9:
				if ( !null_indicator ) {
					JrDomain domain = first_list.getDomain();
					JrValue value = first_list.getValue();
					int result_val;
					switch( domain.getType() ) {
						case 3:
							result_val = ((NumericValue)value).dataLength();
							break;
						case 9:
							result_val = ((CharValue)value).getUTF8Size();
							break;
						case 16:
							result_val = ((GeometryValue)value).dataLength();
							break;
						default:
							result_val = value.getSize();
							break;
					}
					result.set(result_val);
					}
				break;

			// Slices the bytes by a 1-based position and a length. A negative length takes bytes
			// ending at pos: pos 5 with length -2 becomes pos 4, length 2, giving bytes 4 and 5. A
			// negative pos counts from the end, so -2 on 10 bytes starts at index 8; a pos still
			// below 0 shortens the length by that amount. The length is then cut to the bytes
			// remaining, and a length of 0 gives an empty value.
			case 10:
				if ( !null_indicator ) {
					byte bytes[] = first_list.getValue().getBytes();
					ExprList	pos_len_list = first_list.getRightList();
					JrValue	pos_arg = pos_len_list.getValue();
					int pos = pos_arg.getIntInternal();
					ExprList	last_list = pos_len_list.getRightList();
					int xlen = last_list.getValue().getInt();
					if ( 0 != xlen ) {
						if ( 0 > xlen ) {
							pos += xlen+1;
							xlen = -xlen;
							}

						if ( pos > 0 ) {
							pos--;
							if ( pos >= bytes.length ) {
								xlen = 0;
								pos = bytes.length;
								}
							}
						else
						if ( pos < 0 ) {
							pos += bytes.length;
							if ( pos < 0 ) {
								xlen += pos;
								pos = 0;
								if ( xlen < 0 )
									xlen = 0;
								}
							}
	
						int rest = bytes.length - pos;
						if (xlen > rest)
							xlen = rest;
						}

					BinaryValue bin_val = (BinaryValue)result;
					bin_val.setDataLength(xlen);
					if ( xlen > 0 )
					    System.arraycopy( bytes, pos, bin_val.getDataBytes(), 0, xlen );
					}
				break;

			case 11:
				if ( !null_indicator)
					result.set(Math.ceil(first_list.getValue().getDouble()));
				break;

			// Codes 0 to 255 give a one-character string; any other code gives null.
			case 12:
				if ( !null_indicator) {
					int code = first_list.getValue().getInt();
					null_indicator = true;
					if ( code >= 0 && code <= 255 ) {
						String one_letter = String.valueOf( (char)code );
						result.set(one_letter);
						null_indicator = false;
						}
					}
				break;

			case 13:
				if (!null_indicator) {
					JrValue value = first_list.getValue();
					int len = value.getSize();
					result.set(len);
				}
				break;

			case 14:
				if (!null_indicator) {
					JrValue value = first_list.getValue();
					int len = value.getSize();
					result.set(len);
				}
				break;

			// The character length is counted by a ClobReader over the value, not taken from
			// getSize.
			case 15:
			    if (!null_indicator) {
			        setClobResultLength(result, (ClobValue)first_list.getValue());
			    }
			    break;

			case 16:
				if (!null_indicator) {
					JrValue value = first_list.getValue();
					int len = value.getSize();
					result.set(len);
				}
				break;

			// Finds the first string inside the second and adds 1 to the 0-based index from
			// indexOf, giving a 1-based position.
			case 17:
			    if (!null_indicator) {
			        CharValue find_str = (CharValue)first_list.getValue();
					first_list = first_list.getRightList();
				    CharValue str2 = (CharValue)first_list.getValue();

				    result.set(str2.indexOf( find_str, 0 ) + 1);
				}
				break;

			// Ignores the shared null check and returns the first argument with a non-null value;
			// the result is null only when all are null.
			case 18:
				null_indicator = true;
				for ( ExprList temp = first_list; temp != null; temp = (ExprList)temp.getRight() ) {
					if ( !temp.getValue().isNull() ) {
						result.set(temp.getValue());
						null_indicator = false;
						break;
						}
					}
				break;

			// Reads the style from the second argument. A type 9 value going to a temporal result
			// is parsed with the format for that style, and a temporal value going to a type 9
			// result is formatted with it. When neither path sets done, the first value is copied
			// with set.
			case 19:
				if ( !null_indicator ) {
					short	from_type = first_list.getDomain().getType();
					int style = first_list.getRightList().getValue().getIntInternal();
					boolean	done = false;

					switch ( getDomain().getType() ) {
					case 6:
					case 13:
					case 14:
						switch ( from_type ) {
							case 9:
								TemporalValue temporalValue = (TemporalValue)result;
								temporalValue.setInternal(first_list.getValue().getStringInternal(), temporalValue.getFormatString(style, true));
								done = true;
								break;
								}
					case 9:
						switch ( from_type ) {
							case 6:
							case 13:
							case 14:
								TemporalValue	temporalValue = (TemporalValue)first_list.getValue();
								result.setInternal(temporalValue.getStringInternal(temporalValue.getFormatString(style, false)));
								done = true;
								break;
								}
						}
					if ( !done )
						result.set(first_list.getValue());
					}
				break;

			case 20:
				if ( !null_indicator)
					result.set(Math.cos(first_list.getValue().getDouble()));
				break;

			case 21:
				if ( !null_indicator)
					result.set(1.0 / Math.tan(first_list.getValue().getDouble()));
				break;

			// Adds 1 for each call with no null argument and marks the result non-null;
			// null_indicator is forced false, so the count is never null.
			case 22:
				if ( !null_indicator ) {
					result.setInternal(1+result.getIntInternal());
					result.setNotNull();
					}
				null_indicator = false;
				break;

			case 23:
				JrException.throwException(-134,
				    		"count_upload_rows");
			    break;
			case 24:
				if ( !null_indicator)
					result.set(first_list.getValue());
			break;
			// The first argument holds the DATE_PART code set by convertDatePart, the second the
			// amount, the third the date. A quarter adds 3 months, a week 7 days, an hour 60
			// minutes; seconds and milliseconds go through microseconds at 1,000,000 and 1,000 per
			// unit. A code with no case here leaves the result untouched.
			case 25:
				if ( !null_indicator) {
					ExprList	last_list = first_list.getRightList();
					JrValue value = last_list.getValue();
					int intValue = value.getIntInternal();
					last_list = last_list.getRightList();
					TemporalValue lhs = (TemporalValue)last_list.getValue();
					switch ( first_list.getValue().getInt() ) {
						case DATE_PART_year:
							addYears( value, lhs, result );
							break;
						case DATE_PART_quarter:
							value = new Int32Value(value.getInt() * 3);
							addMonths( value, lhs, result );
							break;
						case DATE_PART_month:
							addMonths( value, lhs, result );
							break;
						case DATE_PART_week:
							lhs.addDays(intValue*7L, result);
							break;
						case DATE_PART_dayofyear:
						case DATE_PART_day:
							lhs.addDays(intValue, result);
							break;
						case DATE_PART_hour:
							lhs.addMins(60*(long)intValue, result);
							break;
						case DATE_PART_minute:
							lhs.addMins(intValue, result);
							break;
						case DATE_PART_second:
							lhs.addMicroSeconds(1000000*(long)intValue, result);
							break;
						case DATE_PART_millisecond:
							lhs.addMicroSeconds(1000*(long)intValue, result);
							break;
						}
				}
				break;

			case 26:
				if ( !null_indicator) {
					TemporalValue start = ((TemporalValue)first_list.getRight().getValue());
					long milliseconds = 0;
					TemporalValue end = ((TemporalValue)((ExprList)first_list.getRight()).
											getRight().getValue());

					// In order to safely compute the difference between two
					// time values, the time values must be expressed in GMT.
					start.addMins( -1 * start._offset, start );
					end.addMins( -1 * end._offset, end );
          
					// Year, quarter and month differences count calendar fields (7 months is 7/3 =
					// 2 quarters); the other parts divide elapsed milliseconds by the unit. The
					// variable holds the count in the chosen unit.
					switch ( first_list.getValue().getInt() ) {
						case DATE_PART_year:
							milliseconds = subYears( start, end );
							break;
						case DATE_PART_quarter:
							milliseconds = subMonths( start, end ) / 3;
							break;
						case DATE_PART_month:
							milliseconds = subMonths( start, end );
							break;
						case DATE_PART_week:
							milliseconds = subDate( DATE_SHIFT_week, start, end );
							break;
						case DATE_PART_dayofyear:
						case DATE_PART_day:
							milliseconds = subDate( DATE_SHIFT_day, start, end );
							break;
						case DATE_PART_hour:
							milliseconds = subDate( DATE_SHIFT_hour, start, end );
							break;
						case DATE_PART_minute:
							milliseconds = subDate( DATE_SHIFT_minute, start, end );
							break;
						case DATE_PART_second:
							milliseconds = subDate( DATE_SHIFT_second, start, end );
							break;
						case DATE_PART_millisecond:
							milliseconds = subDate( DATE_SHIFT_millisecond, start, end );
							break;
					}
					result.set(milliseconds);
				}
			    break;

	// Formats the temporal first argument with the format string given as the second.
	case 27:
		if ( !null_indicator )	{
			String format = first_list.getRight().getValue().getStringInternal();
			TemporalValue timestamp_tz = ((TemporalValue)first_list.getValue());
			result.set(timestamp_tz.getStringInternal(format));
			} 
		    break;
		// Gets the numeric part from datePart, then turns it into text. tzoffset goes through
		// zoneOffsetToString, month uses the month name at month-1 (March 3 gives index 2),
		// weekday and caldayofweek use the day name at day-1, and other parts stay as decimal
		// digits.
		case 28:
			if ( !null_indicator)	{
				int	datenum = datePart( first_list.getValue().getInt(), first_list.getRight().getValue() );
				String result_string = String.valueOf(datenum);

				switch ( first_list.getValue().getInt() ) {
				case DATE_PART_tzoffset:
					result_string = TimestampZoneValue.zoneOffsetToString(datenum);
			    	break;
				case DATE_PART_month:
					result_string = DateValue.getMonthNames()[datenum-1];
			    	break;
			    case DATE_PART_weekday:
			    case DATE_PART_caldayofweek:
					result_string = DateValue.getDayNames()[datenum-1];
			    	break;
					}
				result.set(result_string);
				}
			    break;
		// Returns the numeric date part; the first argument is the DATE_PART code.
		case 29:
			if ( !null_indicator)
				result.set(datePart( first_list.getValue().getInt(), first_list.getRight().getValue() ));
			break;
		case 30:
			if ( !null_indicator)
				result.set(first_list.getValue().getStringInternal());
			break;
			case 31:
	
			// Day of month from the Calendar, 1-based.
			if ( !null_indicator){
				Calendar	cal = Calendar.getInstance();
				cal.setTime( ((TemporalValue)first_list.getValue()).getDateInternal() );
				result.set(cal.get(Calendar.DATE));
			}
		break;
			case 32:
			if ( !null_indicator) {
				Calendar	cal = Calendar.getInstance();
				cal.setTime( ((TemporalValue)first_list.getValue()).getDateInternal() );
				result.set(DateValue.getDayNames()[cal.get(Calendar.DAY_OF_WEEK) - 1]);
			}
			break;
		// Day count as reported by getNumberOfDays.
		case 33:

			if ( !null_indicator)
				result.set(((TemporalValue)first_list.getValue()).getNumberOfDays());
			break;
		// Adds the second argument as whole days through addDate, which raises an overflow error
		// when the millisecond sum wraps.
		case 34:
			if ( !null_indicator)
				result.set(addDate
							(DATE_SHIFT_day, first_list.getValue(), first_list.getRight().getValue()));
			break;
		// Whole days from the first date to the second, truncated toward zero by subDate.
		case 35:
			if ( !null_indicator)
				result.set(subDate
						(DATE_SHIFT_day, first_list.getValue(), first_list.getRight().getValue()));
			break;
		case 36:
			if ( !null_indicator)
				result.set(first_list.getValue().getDouble() * 180 / Math.PI);
			break;
		// Compares the two soundex codes in four bit fields and counts the fields that match,
		// giving 0 to 4.
		case 37:
			if ( !null_indicator) {
				int		diff = 0;
				CharValue param1 = (CharValue)first_list.getValue();
				CharValue param2 = (CharValue)first_list.getRight().getValue();
				short soundex1 = param1.soundex();
				short soundex2 = param2.soundex();
				if ( (soundex1 & 0xE000) == (soundex2 & 0xE000) )
					diff += 1;
				if ( (soundex1 & 0x1000) == (soundex2 & 0x1000) )
					diff += 1;
				if ( (soundex1 & 0x380) == (soundex2 & 0x380) )
					diff += 1;
				if ( (soundex1 & 0x7F) == (soundex2 & 0x7F) )
					diff += 1;
				result.set(diff);
			}
		    break;

		case 38:
			if ( !null_indicator ) {
				Calendar	cal = Calendar.getInstance();
				cal.setTime( ((TemporalValue)first_list.getValue()).getDateInternal() );
				result.set(cal.get(Calendar.DAY_OF_WEEK));
			}
			break;

		// Prepares the argument's SQL text on the statement's connection only to return its plan
		// as a string.
		case 39:
			if ( !null_indicator) {
				String sql = first_list.getValue().getStringInternal();
				JrConnection conn = stmt.getConnection();
				String plan = conn.prepareStatement(sql).getPlan();
				result.set(plan);
			}
			break;

		case 40:
			if ( !null_indicator)
				result.set(Math.floor(first_list.getValue().getDouble()));
			break;
			
		// Sets the current timestamp; the result is never null.
		case 41:
			((TimestampValue)result).setCurrent();
			null_indicator = false;
			break;

		// Parses the string as a base-16 int; any parse failure, including a value above
		// Integer.MAX_VALUE such as FFFFFFFF, raises -735.
		case 43: 
			if ( !null_indicator ) {
				String StringValue = first_list.getValue().getStringInternal();
			    try {
		            result.set(Integer.valueOf(StringValue,16).intValue());
			    } catch (Exception e) {
			        throwException(-735);
			    }
			}
			break;
		case 44:
			if ( !null_indicator){
				Calendar	cal = Calendar.getInstance();
				cal.setTime( ((TemporalValue)first_list.getValue()).getDateInternal() );
				result.set(cal.get(Calendar.HOUR_OF_DAY));
			}
			break;
		// The date's milliseconds plus GETDATE_ADJUST, divided by 3,600,000 ms per hour.
		case 45:
			if ( !null_indicator){
				
				long hours = (((TemporalValue)first_list.getValue()).getDateInternal().getTime() + 
						GETDATE_ADJUST) / DATE_SHIFT_hour;
				result.set(hours);
			}
			break;
		case 46:
			if ( !null_indicator)
				result.set(addDate
							(DATE_SHIFT_hour, first_list.getValue(), first_list.getRight().getValue()));
			break;
		case 47:
			if ( !null_indicator)
				result.set(subDate
							(DATE_SHIFT_hour, first_list.getValue(), first_list.getRight().getValue()));
			break;
		case 48:
			{
			// first arg null: use the second, else the third
			ExprList	chosen;
			// Ignores the shared null check; only the chosen argument's null state decides the
			// result.
			if ( first_list.getValue().isNull() )
				chosen = (ExprList)first_list.getRight();
			else
				chosen = (ExprList)((ExprList)first_list.getRight()).getRight();
			null_indicator = true;
			if ( !chosen.isNull() ) {
				result.set(chosen.getValue());
				null_indicator = false;
				}
			}
		    break;
		// Inserts the third string into the second at the position given by the first, writing
		// into _value.
		case 49:
			if ( !null_indicator) {
				Int32Value start = (Int32Value)first_list.getValue();
				ExprList	last_list = first_list.getRightList();
				CharValue instance = (CharValue)last_list.getValue();
				last_list = last_list.getRightList();
				CharValue insertion = (CharValue)last_list.getValue();
				((CharValue)_value).insertStr( start, instance, insertion );
			}
			break;
		// Formats the integer argument as 8 hex digits through intToHex; the next case uses 16.
		case 50:
			if ( !null_indicator)
				intToHex( _value, first_list, 8 );
			break;
		case 51:
			if ( !null_indicator)
				intToHex( _value, first_list, 16 );
			break;

		// Returns 1 when the string parses as a value of the database's timestamp domain and 0
		// otherwise, including for a null argument, so the result is never null.
		case 52:
			if ( first_list.isNull() )
				result.set(0);
			else {
				TemporalValue test_value = (TemporalValue)JrValue.createValue( stmt.getConnection().getDatabase().getDomainTimestamp() );
				result.set(test_value.setTestInternal(first_list.getValue().getStringInternal()) ? 1 : 0);
			    }
			null_indicator = false;
		    break;

		case 53:
			if ( !null_indicator)
				((CharValue)result).toLowerCase((CharValue)first_list.getValue());
			break;

		case 54:
			if ( !null_indicator)
				((CharValue)result).left( (CharValue)first_list.getValue(), (Int32Value)first_list.getRightList().getValue() );
			break;

		// listAgg's return value sets the null state and replaces the shared null check.
		case 56:
			null_indicator = ((CharValue)result).listAgg
				( (CharValue)first_list.getValue(), (CharValue)first_list.getRightList().getValue() );
			break;
		// A non-negative third argument searches forward from that index. A negative one searches
		// backward from -n-1, so -3 passes 2 to lastIndexOf. The found 0-based index plus 1 is
		// returned.
		case 57: {
			if ( !null_indicator) {
				int	position = 1;
				CharValue param1 = (CharValue)first_list.getValue();
				first_list = first_list.getRightList();
				CharValue param2 = (CharValue)first_list.getValue();
				int index = first_list.getRightList().getValue().getInt();

				if ( index >= 0 )
					position += param1.indexOf( param2, index );
				else
					position += param1.lastIndexOf( param2, -1*index - 1 );
				result.set(position);
				}
			}
			break;

		case 58:
			if ( !null_indicator)
				((CharValue)result).ltrim((CharValue)first_list.getValue());
			break;

		// Keeps a running maximum: a null input keeps the accumulator's null state, the first
		// non-null value is taken as is, and a later one replaces it only if compareValueSameType
		// shows it larger.
		case 59:
			if ( null_indicator ) {
				null_indicator = _is_null;
				}
			else {
				JrValue	candidate = first_list.getValue();
				if ( result.isNull() )
					result.set(candidate);
				else {
					if ( result.compareValueSameType( candidate ) < 0 )
						result.set(candidate);
					}
				}
			break;

		// Same as the previous case but keeps the running minimum, replacing only with a smaller
		// value.
		case 60:
			if ( null_indicator ) {
				null_indicator = _is_null;
				}
			else {
				JrValue	candidate = first_list.getValue();
				if ( result.isNull() )
					result.set(candidate);
				else {
					if ( result.compareValueSameType( candidate ) > 0 )
						result.set(candidate);
					}
				}
			break;

		case 61:
			if ( !null_indicator){
				Calendar	cal = Calendar.getInstance();
				cal.setTime( ((TemporalValue)first_list.getValue()).getDateInternal() );
				result.set(cal.get(Calendar.MINUTE));
			}
			break;
		case 62:
			if ( !null_indicator){
				// The date's milliseconds plus GETDATE_ADJUST, divided by 60,000 ms per minute.
				long minutes = (((TemporalValue)first_list.getValue()).getDateInternal().getTime() + 
							GETDATE_ADJUST) / DATE_SHIFT_minute;
				result.set(minutes);
			}
			break;
		case 63:
			if ( !null_indicator)
				result.set(addDate
							(DATE_SHIFT_minute, first_list.getValue(), first_list.getRight().getValue()));
			break;
		case 64:
			if ( !null_indicator)
				result.set(subDate
							(DATE_SHIFT_minute, first_list.getValue(), first_list.getRight().getValue()));
			break;
		// Integer remainder follows Java's sign rule, so -7 % 3 gives -1; a zero divisor raises
		// -628.
		case 65:
			if ( !null_indicator) {
				int     dividend = first_list.getValue().getInt();
				int divisor = first_list.getRight().getValue().getInt();
				if (divisor == 0)
					divideByZero();
				else
					result.set(dividend % divisor);
				}
			break;
		case 66:
			if ( !null_indicator) {
			    int dividend = first_list.getValue().getInt();
			    int divisor = first_list.getRight().getValue().getInt();
			    if (divisor == 0)
			        divideByZero();
			    else
			        result.set(dividend % divisor);
			}
			break;

		// Numeric remainder through NumericValue.remainder; a zero divisor raises -628.
		case 67:
			if ( !null_indicator) {
				NumericValue divisord = (NumericValue)first_list.getValue();
				NumericValue divisor = (NumericValue)first_list.getRight().getValue();
				if ( divisor.isZero() )
					divideByZero();
				else
					((NumericValue)result).remainder(divisord,divisor);
				}
			break;

			case 68:

			if ( !null_indicator){
			    	Calendar	cal = Calendar.getInstance();
			    	cal.setTime( ((TemporalValue)first_list.getValue()).getDateInternal() );
				result.set(cal.get(Calendar.MONTH) + 1);
			}
			break;
			case 69:

			if ( !null_indicator) {
				Calendar	cal = Calendar.getInstance();
				cal.setTime( ((TemporalValue)first_list.getValue()).getDateInternal() );
				result.set(DateValue.getMonthNames()[cal.get(Calendar.MONTH)]);
			}
			break;
			case 70:

			// Counts months as 12*year plus the zero-based month minus 1: March 2020 gives
			// 24240+2-1 = 24241.
			if ( !null_indicator) {
				Calendar	cal = Calendar.getInstance();
				cal.setTime( ((TemporalValue)first_list.getValue()).getDateInternal() );
				int num = 12 * cal.get(Calendar.YEAR) + cal.get(Calendar.MONTH) - 1;
			        result.set(num);
			}
			break;
			// Adds the second argument as months through addMonths; the next case counts months
			// between two dates with subMonths.
			case 71:
			if ( !null_indicator) {
				JrValue dt = first_list.getValue();
				addMonths( first_list.getRight().getValue(), dt, result );
			}
			break;
	case 72:
		if ( !null_indicator )
			result.set(subMonths(first_list.getValue(), first_list.getRight().getValue()));
			break;
		// A new UUID is generated on every evaluation.
		case 73:
			JrUUIDValue newID = new JrUUIDValue();
			newID.generateNewUUID( null );
			result.set(newID);
			break;

		case 74:
			((TimestampZoneValue)result).setCurrent();
			break;

		// Returns the first argument unless both are non-null and compare equal, in which case the
		// result is null; a null first argument also gives null.
		case 75:
			{
			null_indicator = true;
			JrValue	candidate = first_list.getValue();
			if ( !candidate.isNull() ) {
				ExprList	second = (ExprList)first_list.getRight();
				if ( second.getValue().isNull() ) {
					result.set(candidate);
					null_indicator = false;
					}
				else
				if ( candidate.compareValueSameType(second.getValue()) != 0 ) {
					result.set(candidate);
					null_indicator = false;
					}
				}
			}
			break;

		// When both pattern and expression are non-null, Like.patIndex fills the result; otherwise
		// the result is 0, not null.
		case 76:
				{ JrValue pattern = first_list.getValue();
				JrValue expression = first_list.getRightList().getValue();
				if ( !pattern.isNull() && !expression.isNull() )
					Like.patIndex( result, (CharValue)pattern, (CharValue)expression );
				else {
					result.set(0);
				    null_indicator = false;
				    }
				}
		    break;

		case 77:
			result.set(Math.PI);
			break;

		case 78:
			JrException.throwException(-134, this);
			break;

		case 79:
			if ( !null_indicator){
				Calendar	cal = Calendar.getInstance();
				cal.setTime( ((TemporalValue)first_list.getValue()).getDateInternal() );
				result.set((cal.get(Calendar.MONTH)/3)+1);
			}
			break;
		case 80:
			if ( !null_indicator)
				result.set(first_list.getValue().getDouble() / 180 * Math.PI);
			break;
		// A non-null argument reseeds the connection's random generator before the next double is
		// drawn; a null argument gives null without drawing.
		case 81:
			{
			JrConnection connection = stmt.getConnection();
		    if ( first_list != null && !null_indicator )
		        connection.setRandomSeed( first_list.getValue().getInt() );
		    if ( !null_indicator )
		    	result.set(connection.nextRandomDouble());
			}
			break;
		// Appends the string repeat_count times; a zero or negative count gives an empty string.
		case 82:
			if ( !null_indicator) {
				String	repetition = first_list.getValue().getStringInternal();
				int	repeat_count = first_list.getRight().getValue().getInt();
				StringBuffer	buffer = new StringBuffer();
				while ( repeat_count > 0 ) {
					buffer.append( repetition );
					--repeat_count;
					}
				result.set(buffer.toString());
				}
		    break;

			// Runs in two passes: doReplace with a null target first returns the size needed, then
			// the result is allocated to that size and the replacement is written into it.
			case 83:
				if ( !null_indicator ) {
					CharValue	instance = (CharValue)first_list.getValue();
					first_list = first_list.getRightList();
					CharValue	search = (CharValue)first_list.getValue();
					CharValue	replace = (CharValue)first_list.getRightList().getValue();
					int	needed_size = CharValue.doReplace(null, instance, search, replace);
					JrValue	lhs_value = _value;
					CharValue	lhs_char_value = (CharValue)lhs_value;
					lhs_char_value.allocate(needed_size);
					CharValue.doReplace(lhs_char_value, instance, search, replace);
				}
			break;

		case 84:
			if ( !null_indicator) {
				CharValue param1 = (CharValue)first_list.getValue();
				Int32Value param2 = (Int32Value)first_list.getRightList().getValue();
				((CharValue)result).right(param1, param2);
			}
			break;

		// Scales by 10 to the power |scale| in the right direction, rounds half away from zero,
		// then scales back. So 2.5 with scale 0 gives 3, -2.5 gives -3, and 1250 with scale -2
		// becomes 12.5, then 13, then 1300.
		case 85:
			if ( !null_indicator) {
				double num = first_list.getValue().getDouble();
				int scale = first_list.getRight().getValue().getInt();
				double div = 1.0;
				scale = (scale >= 0) ? scale : -scale;
				while ( scale > 0 ) {
					div *= 10.0;
					--scale;
					}
				scale = first_list.getRight().getValue().getInt();
				num = (scale >= 0) ? num * div : num / div;
				if (num >= 0) {
				    num = Math.floor(num + 0.5);
					}
				else {
				    num = Math.ceil(num - 0.5);
					}
				if (scale >= 0) {
				    num = num / div;
					}
				else {
				    num = num * div;
					}
				result.set(num);
				}
		    break;

		// A non-negative scale smaller than the result's scale rounds a copy to that scale at the
		// result's precision; a larger scale leaves it unchanged. A negative scale whose size is
		// below the result's precision divides by 10 to the power -scale, rounds to an integer
		// with NumericValue.round and multiplies back. So scale -2 turns 1250 into 12.5 before
		// rounding and multiplying by 100.
		case 86:
			if ( !null_indicator) {
				NumericValue  original = (NumericValue)first_list.getValue();
				int scale = first_list.getRight().getValue().getInt();
				int lhs_scale = result.getDomain().getScale();
				int lhs_prec = result.getSize();

				NumericValue rounded = (NumericValue)original.duplicate();
				if ( scale >= 0 ) {
					if ( scale < lhs_scale ) {
						JrDomain temp_domain = JrDomain.makeDomain
					    		(3, lhs_prec, scale);
						rounded.round( temp_domain );
						}
					}
				else if ( -scale < lhs_prec ) {
					NumericValue shift_value = new NumericValue( 127, 6 );
					int shift_int = 1;
					int round_scale = -scale;
					for ( int i = 0; i < round_scale; i++ )
						shift_int *= (short)10;
					shift_value.set( shift_int );
					rounded.divide( original, shift_value );
					JrDomain rhs_domain = JrDomain.makeDomain(3, lhs_prec, 0);
					rounded.round( rhs_domain );
					rounded.multiply( (NumericValue)rounded.duplicate(), shift_value );
					}
				result.set((DecimalNumber)rounded);
				}
		    break;

		case 87:
			if (!null_indicator)
				((CharValue)result).rtrim((CharValue)first_list.getValue());
			break;
		case 88:
			if ( !null_indicator){
				Calendar	cal = Calendar.getInstance();
				cal.setTime( ((TemporalValue)first_list.getValue()).getDateInternal() );
				result.set(cal.get(Calendar.SECOND));
			}
			break;
		case 89:
			if ( !null_indicator){
				// The date's milliseconds plus GETDATE_ADJUST, divided by 1,000 ms per second.
				long seconds =
				(((TemporalValue)first_list.getValue()).getDateInternal().getTime() + GETDATE_ADJUST) /
				 DATE_SHIFT_second;
				result.set(seconds);
			}
			break;
		case 90:
			if ( !null_indicator)
				result.set(addDate
							(DATE_SHIFT_second, first_list.getValue(), first_list.getRight().getValue()));
			break;
		case 91:
			if ( !null_indicator)
				result.set(subDate
							(DATE_SHIFT_second, first_list.getValue(), first_list.getRight().getValue()));
			break;
		// Sign of the value as 1, -1 or 0, computed at double width here and at int and numeric
		// width in the next two cases.
		case 92:
			if ( !null_indicator) {
				double num = first_list.getValue().getDouble();
				if (num > 0)
					result.set(1);
				else if (num < 0)
					result.set(-1);
				else
				    result.set(0);
				}
			break;
		case 93:
			if ( !null_indicator) {
				int num = first_list.getValue().getInt();
				if (num > 0)
					result.set(1);
				else if (num < 0)
					result.set(-1);
				else
			        	result.set(0);
				}
		    break;
		case 94:
			if ( !null_indicator) {
				NumericValue num = (NumericValue)first_list.getValue();
				if (num.isZero())
					result.set(0);
				else if (num.getSign() == 1)
					result.set(1);
				else
					result.set(-1);
			}
			break;

		case 95:
			if ( !null_indicator ) {
				result.set(((CharValue)first_list.getValue()).similar
					( (CharValue)first_list.getRightList().getValue() ));
			}
			break;

		case 96:
			if ( !null_indicator)
				result.set(Math.sin(first_list.getValue().getDouble()));
			break;
			case 97:
			if ( !null_indicator)
				result.set(((CharValue)first_list.getValue()).soundex());
				break;
		// Builds a string of spaces: a negative length becomes 0, and the length is capped at the
		// result domain's size, so 40 with a size of 30 gives 30 spaces.
		case 98:
		if ( !null_indicator) {
			int length = first_list._lhs.getValue().getInt();
			if ( length < 0 )
				length = 0;
			// clip to the size of the result domain
			CharValue	string = (CharValue)getValue();
			short	domain_max = string.getDomain().getSize();
			if ( domain_max < length )
				length = domain_max;
			string.allocate( length );
			char []data = string.getData();
			while ( length > 0 ) {
				--length;
				data[length] = 32;
		    	}
		}
	    break;

		case 99:
			if ( !null_indicator)
				result.set(Math.sqrt(first_list.getValue().getDouble()));
			break;
		case 100:
			if ( !null_indicator) {
				result.set(GeometryStream.toWKB((GeometryValue)first_list.getValue()));
			}
			break;
		case 101:
			if ( !null_indicator) {
				result.set(GeometryStream.toEWKT((GeometryValue)first_list.getValue()));
			}
			break;
		case 102:
			if ( !null_indicator) {
				result.set(GeometryStream.toWKT((GeometryValue)first_list.getValue()));
			}
			break;
		case 103:
			if ( !null_indicator) {
				result.set(((GeometryValue)first_list.getValue()).distance
					( (GeometryValue)first_list.getRightList().getValue() ));
			}
			break;
		// Returns 1 when both geometries have the same SRID and compare equal, otherwise 0.
		case 104:
			if ( !null_indicator) {
				GeometryValue	lhs = (GeometryValue)first_list.getValue();
				GeometryValue	rhs = (GeometryValue)first_list.getRightList().getValue();
				boolean	sameValue = lhs.getSRID() == rhs.getSRID();
				sameValue = sameValue && lhs.compareValueSameType(rhs) == 0;
				result.set(sameValue ? 1 : 0);
			}
			break;
		// Returns 1 only when all three geometries share one SRID, the first compares between the
		// other two, and the X of the first's first point lies between the X values of the others;
		// otherwise 0.
		case 105:
			if ( !null_indicator) {
				int lost = 0;
				GeometryValue	lhs = (GeometryValue)first_list.getValue();
				ExprList	list = first_list.getRightList();
				GeometryValue	rhs1 = (GeometryValue)list.getValue();
				GeometryValue	rhs2 = (GeometryValue)list.getRightList().getValue();
				if ( lhs.getSRID() == rhs1.getSRID() &&
					 lhs.getSRID() == rhs2.getSRID() &&
					 lhs.compareValueSameType(rhs1) >= 0 &&
					 lhs.compareValueSameType(rhs2) <= 0 ) {
					GeometryStream	temp = new GeometryStream();
					temp.initStreamRead(lhs);
					double	lhsX = temp.getNextPoint().getX();
					temp.initStreamRead(rhs1);
					double	rhsX_1 = temp.getNextPoint().getX();
					temp.initStreamRead(rhs2);
					double	rhsX_2 = temp.getNextPoint().getX();
					if ( lhsX >= rhsX_1 && lhsX <= rhsX_2 )
						lost = 1;
					}
				result.set(lost);
			}
			break;
		// Builds a one-point geometry from x, y and an SRID; a negative SRID raises -1409.
		case 106:
			if ( !null_indicator) {
				double x = first_list.getValue().getDouble();
				ExprList	list = first_list.getRightList();
				double y = list.getValue().getDouble();
				int srid = list.getRightList().getValue().getInt();
				if ( srid < 0 ) {
					JrException.throwException(-1409, srid);
					}
				GeometryValue	gv = new GeometryValue(srid);
				GeometryStream	temp = new GeometryStream();
				temp.initStreamWrite(gv);
				Point	point = new Point(x, y);
				if ( !temp.writeNextPoint( point, srid ) )
					throwException(-735);
				result.set(gv);
			}
			break;
		case 107:
			if ( !null_indicator) {
				String ewkt = first_list.getValue().getStringInternal( );
				GeometryValue gv = GeometryStream.fromEWKT(ewkt);
				// A parse that yields a null geometry raises -735, as it also does for the WKT and
				// WKB cases.
				if (gv.isNull()) {
					throwException(-735);
				}
				result.set(gv);
			}
			break;
		case 108:
			if ( !null_indicator) {
				String wkt = first_list.getValue().getStringInternal( );
				int	srid = first_list.getRightList().getValue().getInt();
				if ( srid < 0 ) {
					JrException.throwException(-1409, srid);
					}
				GeometryValue gv = GeometryStream.fromWKT(srid, wkt);
				if (gv.isNull())
					throwException(-735);
				result.set(gv);
			}
			break;
		case 109:
			if ( !null_indicator) {
				BinaryValue wkb = (BinaryValue)first_list.getValue();
				int	srid = first_list.getRightList().getValue().getInt();
				if ( srid < 0 ) {
					JrException.throwException(-1409, srid);
					}
				GeometryValue gv = GeometryStream.fromWKB(srid, wkb);
				if (gv.isNull()) {
					throwException(-735);
				}
				result.set(gv);
			}
			break;
		case 110:
			if ( !null_indicator) {
				result.set(((GeometryValue)first_list.getValue()).getSRID());
			}
			break;
		case 111:
			if ( !null_indicator ) {
				GeometryValue	gv = (GeometryValue)first_list.getValue();
				GeometryStream	stream = new GeometryStream();
				stream.initStreamRead(gv);
				double	x = stream.getNextPoint().getX();
				result.set(x);
			}
			break;
		case 112:
			if ( !null_indicator ) {
				GeometryValue	gv = (GeometryValue)first_list.getValue();
				GeometryStream	stream = new GeometryStream();
				stream.initStreamRead(gv);
				double	y = stream.getNextPoint().getY();
				result.set(y);
			}
			break;
		// ulStr fills the character result from the two integer arguments and returns the null
		// state.
		case 113:
			if ( !null_indicator ) {
				DoubleValue	number = (DoubleValue)first_list.getValue();
				ExprList	last_list = first_list.getRightList();
				null_indicator = number.ulStr( last_list.getValue().getIntInternal(),
						last_list.getRightList().getValue().getIntInternal(), (CharValue)result );
			}
			break;
		// Joins the string forms of the non-null arguments and skips the nulls; the result is null
		// only when every argument is null.
		case 114:
			{
			StringBuffer	buffer = new StringBuffer();
			boolean	all_null = true;
			for ( ExprList temp = first_list; temp != null; temp = (ExprList)temp.getRight() ) {
				if ( !temp.isNull() ) {
					all_null = false;
					buffer.append( temp.getValue().getStringInternal() );
					}
				}
			if ( all_null )
				result.setNull();
			else {
				result.set(buffer.toString());
				null_indicator = false;
				}
			}
			break;
		case 115:
			if ( !null_indicator)
				result.set(first_list.getValue());
			break;
		// Turns the SQL 1-based start into a 0-based one. A negative start or length, or a start
		// past the string's length, gives null; otherwise stuff builds the result from the four
		// arguments.
		case 116:
			if ( !null_indicator) {
				CharValue lhs_char = (CharValue)first_list.getValue();
				int lhs_length = lhs_char.getSize();
				ExprList list2 = first_list.getRightList();
				ExprList list3 = list2.getRightList();
				ExprList list4 = list3.getRightList();
				int start = list2.getValue().getInt() - 1; // SQL to 0 based
				int length = list3.getValue().getInt();
				if ( start >= 0 && length >= 0 && start <= lhs_length ) {
					CharValue rhs_char = (CharValue)list4.getValue();
					((CharValue)result).stuff( lhs_char, start, length, rhs_char );
					}
				else
				    null_indicator = true;
				}
			break;
		case 117:
		if ( !null_indicator) {
			CharValue	instance = (CharValue)first_list.getValue();
			ExprList	last_list = first_list.getRightList();
			instance.substring( last_list.getValue().getIntInternal(), 
					last_list.getRightList().getValue().getIntInternal(), (CharValue)result );
			}
			break;
		// Integer sum accumulation: a null input keeps the accumulator's null state, and a
		// non-null one is added to the Int32Value result.
		case 118:
			if ( null_indicator ) {
				null_indicator = _is_null;
        		} 
			else {
				result.setNotNull();
				Int32Value	answer = (Int32Value)result;
			    int		temp2 = first_list.getValue().getIntInternal();
				answer.add(temp2);
				}
			break;
		// Moves the value to a new zone: the result takes the source value, is shifted by the new
		// offset minus the old one in minutes, then gets the new offset. This case parses the
		// offset from a string; the next takes minutes and rejects invalid ones with -735.
		case 119:
			if ( !null_indicator) {
				TemporalValue	source = (TemporalValue)first_list.getValue();
				short offset = TimestampZoneValue.stringToZoneOffset
					(first_list.getRight().getValue().getStringInternal());
				result.set(first_list.getValue());
				source.addMins( offset - source.getOffset(), result );
				((TimestampZoneValue)result).setOffset( offset );
				}
			break;

		case 120:
			if ( !null_indicator) {
				TemporalValue	source = (TemporalValue)first_list.getValue();
				short offset = (short) first_list.getRight().getValue().getIntInternal();
				if ( !TimestampZoneValue.isValidOffset(offset) ) {
					throwException(-735);
					}
				result.set(first_list.getValue());
				source.addMins( offset - source.getOffset(), result );
				((TimestampZoneValue)result).setOffset( offset );
				}
			break;

		case 121:
			if ( !null_indicator)
				result.set(Math.tan(first_list.getValue().getDouble()));
			break;

		// Only replaces the offset, parsed from a string, without shifting the time; the next case
		// does the same from minutes after checking them.
		case 122:
			if ( !null_indicator) {
				short offset = TimestampZoneValue.stringToZoneOffset
					(first_list.getRight().getValue().getStringInternal());
				result.set(first_list.getValue());
				((TimestampZoneValue)result).setOffset( offset );
				}
			break;

		case 123:
			if ( !null_indicator) {
				short offset = (short) first_list.getRight().getValue().getIntInternal();
				if ( !TimestampZoneValue.isValidOffset(offset) ) {
					throwException(-735);
					}
				result.set(first_list.getValue());
				((TimestampZoneValue)result).setOffset( offset );
				}
			break;

		// Sets the result from the current time; the argument null check is not consulted.
		case 124:
			result.set(new Date());
			break;

		case 125:
			if ( !null_indicator)
				((CharValue)result).trim((CharValue)first_list.getValue());
			break;

		// Works like the rounding case but cuts toward zero: 2.349 with scale 2 becomes 234.9,
		// then 234, then 2.34.
		case 126:
			if ( !null_indicator) {
				double num = first_list.getValue().getDouble();
				int scale = first_list.getRight().getValue().getInt();
				double div = 1.0;
				for ( int i = (scale >= 0) ? scale : -scale; i > 0; i-- )
					div *= 10.0;
				num = (scale >= 0) ? num * div : num / div;
				if (num >= 0) {
				    num = Math.floor(num);
					}
				else {
				    num = Math.ceil(num);
					}
				result.set((scale >= 0) ? num / div : num * div);
				}
			break;

		// A non-negative scale above the value's own scale adds the difference to the precision
		// before truncating. A negative scale divides by 10 to the power -scale, truncates to an
		// integer and multiplies back, so -2 turns 1299 into 1200.
		case 127:
			if ( !null_indicator) {
				NumericValue  original = (NumericValue)first_list.getValue();
				int scale = first_list.getRight().getValue().getInt();
				int size = original.getSize();
				int original_scale = original.getDomain().getScale();

				NumericValue truncated = (NumericValue)original.duplicate();
				if ( scale >= 0 ) {
					if ( scale > original_scale )
						size += scale - original_scale;
					truncated.truncate( JrDomain.makeDomain(3, size, scale) );
					}
				else {
					NumericValue shift_value = new NumericValue( 127, 6 );
					int shift_int = 1;
					int round_scale = -scale;
					for ( int i = 0; i < round_scale; i++ )
						shift_int *= 10;
					shift_value.set( shift_int );
					truncated.divide( original, shift_value );
					truncated.truncate( JrDomain.makeDomain(3, size, 0) );
					truncated.multiply( (DecimalNumber)truncated.duplicate(), shift_value );
					}
				result.set((DecimalNumber)truncated);
				}
			break;

		case 128:
			if ( !null_indicator)
				((CharValue)result).toUpperCase((CharValue)first_list.getValue());
			break;

		case 129:
			if ( !null_indicator)
				result.set(first_list.getValue());
			break;
	
		case 130:

			if ( !null_indicator )
				result.set(((TemporalValue)first_list.getValue()).getNumberOfWeeks());
			break;
		
		case 131:
			if ( !null_indicator) {		
				result.set(addDate
								(DATE_SHIFT_week, first_list.getValue(), first_list.getRight().getValue()));
			}
			break;
		
		case 132:
			if ( !null_indicator) {
				
				result.set(subDate
							(DATE_SHIFT_week, first_list.getValue(), first_list.getRight().getValue()));
			}
			break;
		case 133:
			if ( !null_indicator){
				Calendar	cal = Calendar.getInstance();
				cal.setTime( ((TemporalValue)first_list.getValue()).getDateInternal() );
				result.set(cal.get(Calendar.YEAR));
			}
			break;
		case 134:
			if ( !null_indicator) {
				JrValue dt = first_list.getValue();
				addYears( first_list.getRight().getValue(), dt, result );
			}
			break;
		case 135:
			if ( !null_indicator)
				result.set(subYears(first_list.getValue(), first_list.getRight().getValue()));
		break;
		// Reads year, month and day from three arguments in order, moving first_list forward as it
		// goes, and builds the date with ymd, whose months count from 0.
		case 136:
			if ( !null_indicator) {
				int year = first_list.getValue().getInt(), month = (first_list = first_list.getRightList()).getValue().getInt(), day = (first_list = first_list.getRightList()).getValue().getInt();
				((DateValue)result).ymd( year,  month - 1, day);
			}
			break;
		// An execution number with no case raises -134.
		default:
			JrException.throwException(-134,this);
			break;
			}

		// The null state is stored on both the node and the value, so callers that read either one
		// agree.
		setNullIndicator( null_indicator );
		result.setNull( null_indicator );
		}

//	generate whatever, then attach a value for the aggregate function
void	generate( Preparer parser ) throws ULjException {
	super.generate( parser );

	// After the base class generates, an aggregate call also gets its value created for this
	// call's result domain.
	if ( _lhs instanceof ExprFuncAgg )
	    ((ExprFuncAgg)_lhs).generateValue( parser, _domain );
	}
}
