/*
 * Describes the column data types of the database layer: each domain object holds an integer type
 * code and a size, and reports its sync-protocol type, printed width, storage traits and a handle
 * score. Factory methods turn a type code plus precision, scale, table or database into a domain.
 * Fixed types get shared singletons, sized types are interned in static lists, and long string and
 * binary domains are bound to one table inside per-database lists. checkDomain validates a type
 * code with its size and scale, a bitmask table built at class load answers which types widen into
 * which, and releaseDomainsForTable drops a table's long domains from the database lists.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ml16.uljprotocol.SyncType;
import com.welredex.ultralitej16.Domain;

public abstract class JrDomain implements Domain {

static final int VARYING_MAX  = 0x7fff;
static final short ANY       = 0;
private short _domainType;
protected short _domainSize;
protected static final DomainInteger32 domInt32 = new DomainInteger32(); //shared singleton instances
protected static final DomainInteger64 domInt64 = new DomainInteger64();
protected static final DomainBit domBit = new DomainBit();
protected static final DomainReal domReal = new DomainReal();
protected static final DomainDouble domDouble = new DomainDouble();
protected static final DomainShort domShort = new DomainShort();
protected static final DomainUnsignedInteger32 domUnsignedInt32 = new DomainUnsignedInteger32();
protected static final DomainUnsignedInteger16 domUnsignedInt16 = new DomainUnsignedInteger16();
protected static final DomainUnsignedInteger64 domUnsignedInt64 = new DomainUnsignedInteger64();
protected static final DomainTiny domTiny = new DomainTiny();
protected static final DomainUUID domUUID = new DomainUUID();
/**
 * Interning caches for sized domains, one per family. They are static, so every database shares
 * the same VARCHAR(n), ST_GEOMETRY(srid), BINARY(n) and NUMERIC(p,s) instances, and nothing in
 * this class removes entries.
 */
private static JrArray _varchar_domains = new JrArray();
private static JrArray _geometry_domains = new JrArray();
private static JrArray _binary_domains = new JrArray();
private static JrArray _numeric_domains = new JrArray();
/**
 * Returned by makeDomain for type 0; it shares the type code of NULL but has size 0 and reports
 * its own name.
 */
static final DomainConditional CONDITIONAL = new DomainConditional();
/**
 * No factory method in this class returns this instance; makeDomain hands out CONDITIONAL for type
 * 0.
 */
static final DomainNull NULL = new DomainNull();

static final short VARCHAR_MIN                  = 1;
static final int   VARCHAR_MAX                  = 32767;
static final short VARCHAR_DEFAULT              = 1;
static final short BINARY_MAX                   = 32767;
static final short BINARY_MIN                   = 1;
static final short UNDEF_SRID                   = -1;
/**
 * SRID stored in a geometry domain's size when a column has none given; makeDomain(int) uses it by
 * default, and checkGeometryDomain accepts it alongside WGS84 and DEFAULT_SRID.
 */
static final short UNDEF_COL_SRID               = Short.MAX_VALUE;
static final double WGS84_MAJOR             = 6378137;
static final double WGS84_MINOR             = 6356752.3142;
static final short DEFAULT_SRID                 = 0;
static final short WGS84                        = 4326;
static final double MAX_PLANAR_COORD        = 1E7;
static final double MIN_PLANAR_COORD        = -1E7;
static final double MAX_LAT                 = (double)90;
static final double MIN_LAT                 = (double)-90;
static final double MAX_LON                 = (double)180;
static final double MIN_LON                 = (double)-180;

static final short BINARY_DEFAULT               = 1;
static final short LONGBINARY_MIN               = 1;
static final short LONGVARCHAR_MIN              = 1;
static final short PRECISION_MIN                = 1;
static final short PRECISION_MAX                = 127;
static final short PRECISION_DEFAULT            = 30;
static final short SCALE_MIN                    = 0;
static final short SCALE_MAX                    = 255;
static final short SCALE_DEFAULT                = 6;

static final int UINT16_MAX = 65535; //max value for an unsigned int16


/**
 * Display names indexed by type code; codes without an entry stay null, so getName and error
 * messages show null for them.
 */
private static String[] dom_names = new String[31];
static final int MASK_DOMAIN_ANY 		= 0x00000000;
static final int MASK_DOMAIN_SHORT 		= 0x00000001;  //  short         2 bytes
static final int MASK_DOMAIN_LONG 		= 0x00000002;  //  integer       4 bytes
static final int MASK_DOMAIN_NUMERIC 	= 0x00000004;  //  numeric
static final int MASK_DOMAIN_REAL 		= 0x00000008;  //  real          4 bytes
static final int MASK_DOMAIN_DOUBLE 	= 0x00000010;  //  double        8 bytes
static final int MASK_DOMAIN_DATE 		= 0x00000020;  //  date          4 bytes
static final int MASK_DOMAIN_VARCHAR 	= 0x00000040;  
static final int MASK_DOMAIN_LONGVARCHAR 	= 0x00000080;  
static final int MASK_DOMAIN_BINARY 	= 0x00000100;  
static final int MASK_DOMAIN_LONGBINARY 	= 0x00000200; 
static final int MASK_DOMAIN_TIMESTAMP 	= 0x00000400;   //  timestamp     4 bytes
static final int MASK_DOMAIN_TIME 		= 0x00000800;   //  time          4 bytes
static final int MASK_DOMAIN_TINY 		= 0x00001000;  //  tiny          1 byte
static final int MASK_DOMAIN_BIG 		= 0x00002000;  //  big integer   8 bytes
static final int MASK_DOMAIN_ULONG 		= 0x00004000;  //  unsigned int32  
static final int MASK_DOMAIN_USHORT 	= 0x00008000;  //  unsigned int16  
static final int MASK_DOMAIN_UBIG 		= 0x00010000;  //  unsigned int64  
static final int MASK_DOMAIN_UUID 		= 0x00020000;  //  16 bytes
static final int MASK_DOMAIN_BIT 		= 0x00040000;  //  bit           1 byte
static final int MASK_DOMAIN_ST_GEOMETRY 	= 0x00080000;
static final int MASK_DOMAIN_TIMESTAMP_ZONE 	= 0x00100000;
static final int MASK_DOMAIN_LONGBINARYFILE 	= 0x00200000;  
/**
 * Both arrays are indexed by type code: domain_masks gives each type its own bit, and
 * domain_supertypes gives the OR of that bit with the bits of every type it widens into.
 */
static int[] domain_masks;	
static int[] domain_supertypes;

static {
	dom_names[0] = "NULL";
	dom_names[2] = "INTEGER";
	dom_names[1] = "SHORT";
	dom_names[3] = "NUMERIC";
	dom_names[4] = "REAL";
	dom_names[5] = "DOUBLE";
	dom_names[6] = "DATE";
	dom_names[9] = "VARCHAR";
	dom_names[10] = "LONGVARCHAR";
	dom_names[11] = "BINARY";
	dom_names[12] = "LONGBINARY";
	dom_names[13] = "TIMESTAMP";
	dom_names[14] = "TIME";
	dom_names[19] = "TINY";
	dom_names[20] = "BIG";
	dom_names[21] = "UNSIGNED-INTEGER";
	dom_names[22] = "UNSIGNED-SHORT";
	dom_names[23] = "UNSIGNED-BIG";
	dom_names[29] = "UUID";
	dom_names[24] = "BIT";
	dom_names[16] = "ST_GEOMETRY";
	dom_names[26] = "TIMESTAMP WITH TIME ZONE";
	dom_names[17] = "LONGBINARYFILE";
	domain_masks = new int[32];
	domain_supertypes = new int[32];
	// NULL gets every bit set, so it matches any supertype entry that is non-zero.
	domain_masks[0]	=	0xFFFFFFFF;
	domain_masks[1]		=	MASK_DOMAIN_SHORT;
	domain_masks[2]	=	MASK_DOMAIN_LONG;
	domain_masks[3]	=	MASK_DOMAIN_NUMERIC;
	domain_masks[4]	=	MASK_DOMAIN_REAL;
	domain_masks[5]	=	MASK_DOMAIN_DOUBLE;
	domain_masks[6]	=	MASK_DOMAIN_DATE;
	domain_masks[9]	=	MASK_DOMAIN_VARCHAR;
	domain_masks[10]	=	MASK_DOMAIN_LONGVARCHAR;
	domain_masks[11]	=	MASK_DOMAIN_BINARY;
	domain_masks[12]	=	MASK_DOMAIN_LONGBINARY;
	domain_masks[13]	=	MASK_DOMAIN_TIMESTAMP;
	domain_masks[14]	=	MASK_DOMAIN_TIME;
	domain_masks[19]	=	MASK_DOMAIN_TINY;
	domain_masks[20]	=	MASK_DOMAIN_BIG;
	domain_masks[21]	=	MASK_DOMAIN_ULONG;
	domain_masks[22]	=	MASK_DOMAIN_USHORT;
	domain_masks[23]	=	MASK_DOMAIN_UBIG;
	domain_masks[29]	=	MASK_DOMAIN_UUID;
	domain_masks[24]	=	MASK_DOMAIN_BIT;
	domain_masks[16] = MASK_DOMAIN_ST_GEOMETRY;
	domain_masks[26] = MASK_DOMAIN_TIMESTAMP_ZONE;
	domain_masks[17] = MASK_DOMAIN_LONGBINARYFILE;
	
	// Order matters: each entry ORs in an entry already built, so a type's supertypes must be
	// assigned before any narrower type refers to them; assigning REAL before DOUBLE would leave
	// REAL without the DOUBLE bit.
	domain_supertypes[5] = domain_masks[5];
	domain_supertypes[13] = domain_masks[13];
	domain_supertypes[12] = domain_masks[12];
	domain_supertypes[10] = domain_masks[10];
	domain_supertypes[29] = domain_masks[29];
	domain_supertypes[4]	= domain_masks[4] | domain_supertypes[5];
	domain_supertypes[3] = domain_masks[3];
	domain_supertypes[20]	= domain_masks[20] | domain_supertypes[3];
	domain_supertypes[23]	= domain_masks[23] | domain_supertypes[3];
	domain_supertypes[2]	= domain_masks[2] | domain_supertypes[20];
	domain_supertypes[21]	= domain_masks[21] | domain_supertypes[23];
	// The resulting signed chain is BIT to TINY to SHORT to INTEGER to BIG to NUMERIC, and the
	// unsigned chain is UNSIGNED-SHORT to UNSIGNED-INTEGER to UNSIGNED-BIG to NUMERIC.
	domain_supertypes[1]	= domain_masks[1] | domain_supertypes[2];
	domain_supertypes[22]	= domain_masks[22] | domain_supertypes[21];
	domain_supertypes[19]	= domain_masks[19] | domain_supertypes[1];
	domain_supertypes[24]	= domain_masks[24] | domain_supertypes[19];
	// TIME, DATE and TIMESTAMP WITH TIME ZONE widen into TIMESTAMP, BINARY into LONGBINARY and
	// VARCHAR into LONGVARCHAR; ST_GEOMETRY and LONGBINARYFILE widen into nothing but themselves.
	domain_supertypes[14] = domain_masks[14]	| domain_supertypes[13];
	domain_supertypes[6] = domain_masks[6] | domain_supertypes[13];
	domain_supertypes[11] = domain_masks[11] | domain_supertypes[12];
	domain_supertypes[9] = domain_masks[9] | domain_supertypes[10];
	domain_supertypes[16] = domain_masks[16];
	domain_supertypes[26] = domain_masks[26] | domain_supertypes[13];
	domain_supertypes[17] = domain_masks[17];
	
}

/**
 * True when the first type's bit is in the second type's supertype set, meaning the first type is
 * the second or a type it widens into. Example: (INTEGER=2, SHORT=1) tests LONG against
 * SHORT|LONG|BIG|NUMERIC and is true, while (SHORT, INTEGER) tests SHORT against LONG|BIG|NUMERIC
 * and is false. Codes outside 0..31 throw ArrayIndexOutOfBoundsException.
 */
static boolean domainIsSuperType(int domainType, int domainSupertype) {
	return ((domain_masks[domainType] & domain_supertypes[domainSupertype]) != 0);
}


/**
 * Both values are narrowed to short. The size means byte width for fixed types, maximum length for
 * VARCHAR and BINARY, precision for NUMERIC, SRID for ST_GEOMETRY, and 0 for long types.
 */
JrDomain(int dom, int size) {
	_domainType = (short)dom;
	_domainSize = (short)size;
}

JrDomain(int dom) {
	this(dom, 0);
}

/**
 * No-op here; among the subclasses in this class only DomainLongString overrides it, to bind to a
 * table.
 */
void addTable(JrTable tab) { }

/**
 * Printed width; -1 here means none, and subclasses override it with their own widths.
 */
int CharCount() {return -1;}


/**
 * Bounds are inclusive; a failure throws error -1275 with a message such as VARCHAR(0).
 */
private static void checkSizedDomain(int type, int size, int min, int max) throws JrException {
	if (size < min || size > max) {
		JrException.throwException(-1275, dom_names[type] + '(' + size + ')');
	}
}

/**
 * For ST_GEOMETRY the size argument carries the SRID, which must be exactly UNDEF_COL_SRID
 * (32767), WGS84 (4326) or DEFAULT_SRID (0); any other value, such as -1, throws -1275.
 */
private static void checkGeometryDomain(int srid) throws JrException {
	if (srid != UNDEF_COL_SRID && srid != WGS84 && srid != DEFAULT_SRID ) {
		JrException.throwException(-1275, dom_names[16] + '(' + srid + ')');
	}
}

/**
 * Fixed-size and long types accept any size and scale. Only VARCHAR, BINARY, NUMERIC and
 * ST_GEOMETRY are checked, and an unknown code throws with the message type=<code>.
 */
static void checkDomain(int type, int size, int scale) throws JrException {
	switch (type) {
		case 2:  // INTEGER
		case 1:  // SHORT
		case 19: // TINY
		case 24: // BIT
		case 4:  // REAL
		case 5:  // DOUBLE
		case 6:  // DATE
		case 14: // TIME
		case 13: // TIMESTAMP
		case 20: // BIG
		case 21: // UNSIGNED-INTEGER
		case 22: // UNSIGNED-SHORT
		case 23: // UNSIGNED-BIG
		case 29: // UUID
		case 10: // LONGVARCHAR
		case 12: // LONGBINARY
		case 17: // LONGBINARYFILE
		case 26: // TIMESTAMP WITH TIME ZONE
			break;
		case 9:  // VARCHAR
			checkSizedDomain(type, size, VARCHAR_MIN, VARCHAR_MAX);
			break;
		case 11: // BINARY
			checkSizedDomain(type, size, BINARY_MIN, BINARY_MAX);
			break;
		case 3:  // NUMERIC
			// Precision must be 1..127, scale 0..255, and scale may not exceed precision:
			// NUMERIC(10,12) throws, NUMERIC(10,10) passes.
			if (size < PRECISION_MIN || size > PRECISION_MAX || scale < SCALE_MIN || scale > SCALE_MAX || size < scale) {
				JrException.throwException(-1275, dom_names[3] + '(' + size + ',' + scale + ')');
			}
			break;
		case 16: // ST_GEOMETRY
			checkGeometryDomain(size);
			break;
		default: JrException.throwException(-1275, "type=" + type);
	}
}

static void checkDomain(int type, int size) throws JrException {
	checkDomain(type, size, 0);
}

/**
 * Table-independent domains are shared, so the same object serves any table; DomainLongString
 * overrides this to get a domain bound to the new table.
 */
JrDomain cloneForTable(JrTable tab) {
	return this;
}

/**
 * NUMERIC packs precision in the low byte and scale above it, matching
 * DomainNumeric.getEncodedLength; other types keep the value unchanged. Example: 1566 decodes to
 * length 30.
 */
static int decodeLength(int type, int encoded) {
	if (type == 3) { // NUMERIC
		encoded &= 0x000000FF;
	}
	return encoded;
}

/**
 * Counterpart of decodeLength: for NUMERIC, 1566 >> 8 gives scale 6; any other type has scale 0.
 */
static int decodeScale(int type, int encoded) {
	int scale = 0;
	if (type == 3) { // NUMERIC
		scale = encoded >> 8;
	}
	return scale;
}

/**
 * Scans from the end and matches the table by identity, returning the first hit or null. Every
 * element must be a DomainLongString or the cast throws ClassCastException.
 */
static JrDomain findLongStringDomain(JrArray domains, JrTable tab) {
	JrDomain res;
	for (int i = domains.count(); i != 0; ) {
		res = (JrDomain)domains.elementAt(--i);
		if (tab == ((DomainLongString)res).getTable()) {
			return res;
		}
	}
	return null;
}

/**
 * Only table-bound and temporal subclasses override this; shared domains return null.
 */
JrDatabase getDatabase() {
	return null;
}

/**
 * Appends the size for sized types: VARCHAR of size 20 gives VARCHAR(20), and NUMERIC with
 * precision 30 and scale 6 gives NUMERIC(30,6). The NUMERIC branch relies on type 3 objects being
 * DomainNumeric, as makeDomain creates them. CONDITIONAL prints NULL here, unlike getName().
 */
String getString() {
    String s = dom_names[_domainType];
	switch (_domainType) {
		case 16: // ST_GEOMETRY
		case 9:  // VARCHAR
		case 11: // BINARY
			s += "(" + _domainSize + ')';
			break;
		case 3:  // NUMERIC
		{
			DomainNumeric dn = (DomainNumeric)this;
			s += "(" + dn.getPrecision() + ',' + dn.getScale() + ')';
		}
		break;
		default:
			break;
	}
	return s;
}

JrTable getTable() {
	return null;
}

/**
 * Clamps widths above 32767 so the short cast cannot wrap: 40000 becomes 32767. Smaller values,
 * including zero or negative ones, pass unchanged.
 */
static short getVarcharSize(int width) {
	if (width > VARCHAR_MAX) {
		width = VARCHAR_MAX;
	}
	return (short)width;
}

boolean isBLOB() {
	return false;
}

boolean isBlobOrClob() {
	return false;
}

boolean isCLOB() {
	return false;
}

/**
 * Only the BLOB, BLOBFILE and CLOB subclasses return false.
 */
boolean isComparable() {
	return true;
}

/**
 * The same object is always identical. Otherwise the types must match, along with the sizes for
 * VARCHAR, BINARY and ST_GEOMETRY, or the precision and scale for NUMERIC. For any other type, two
 * distinct objects of the same type are not identical, e.g. two DomainDate objects built with a
 * null database.
 */
boolean isIdentical(JrDomain other) {
	boolean res = (this == other);
	if (!res && _domainType == other.getType()) {
		switch (_domainType) {
			case 16: // ST_GEOMETRY
			case 9:  // VARCHAR
			case 11: // BINARY
				res = _domainSize == other.getSize();
				break;
			case 3:  // NUMERIC
			{
				DomainNumeric me = (DomainNumeric)this;
				DomainNumeric domain = (DomainNumeric)other;
				res = me.getPrecision() == domain.getPrecision()
					&& me.getScale() == domain.getScale();
			}
				break;
			default:
				break;
		}
	}
	return res;
}

boolean isIntegral() {
	return false;
}

boolean isVariableLength() {
	return false;
}

/**
 * Returns the plain size for every type but NUMERIC, whose override packs the scale in.
 */
int getEncodedLength() {
	return _domainSize;
}

/**
 * Base prefix bit count of 0; several integer, temporal and geometry domains override it with 1,
 * and BIT adds 1 to this value.
 */
int getPrefixBitSize() {
    return 0;
}

public short getSize() {
	return _domainSize;
}

/**
 * Passes a null table, so temporal types get a domain with no database and long types get a new,
 * unregistered domain.
 */
static JrDomain makeDomainColumn(int type) throws JrException {
	JrDomain domain = makeDomain(type, (JrTable)null);
	return domain;
}

/**
 * Routes temporal and long types, which depend on a database or table, through the table overload,
 * and every other type through the precision and scale overload.
 */
static JrDomain makeDomain(int type, int precision, int scale, JrTable tab) {
	JrDomain ret_val = null;
	switch (type) {
		case 14: // TIME
		case 6:  // DATE
		case 13: // TIMESTAMP
		case 26: // TIMESTAMP WITH TIME ZONE
		case 10: // LONGVARCHAR
		case 12: // LONGBINARY
		case 17: // LONGBINARYFILE
			ret_val = makeDomain(type, tab);
			break;
		default: 
			ret_val = makeDomain(type, precision, scale);
			break;
	}
	return ret_val;
}

/**
 * Performs no validation itself; checkDomain is the separate check. Fixed types return their
 * shared singleton, so two requests for the same fixed type compare equal by ==.
 */
static JrDomain makeDomain(int type, int precision, int scale) {
	JrDomain dom;
	switch (type) {
		case 0:  // NULL
			dom = CONDITIONAL;
			break;
		case 1:  // SHORT
			dom = domShort;
			break;
		case 2:  // INTEGER
			dom = domInt32;
			break;
		case 3:  // NUMERIC
		{
        	// Interning: an existing NUMERIC with the same precision and scale is returned, so
        	// NUMERIC(10,2) requested twice yields one object; otherwise a new one is appended to
        	// the static list.
        	for (int i = _numeric_domains.count(); i != 0; ) {
        		dom = (JrDomain)_numeric_domains.elementAt(--i);
        		if (dom.getSize() == precision && dom.getScale() == scale) {
        			return dom;
        		}
            }
        	dom = new DomainNumeric(precision, scale);
        	_numeric_domains.append(dom);
   		}
        	break;
		case 20: // BIG
			dom = domInt64;
			break;
		case 21: // UNSIGNED-INTEGER
			dom = domUnsignedInt32;
			break;
		case 22: // UNSIGNED-SHORT
			dom = domUnsignedInt16;
			break;
		case 23: // UNSIGNED-BIG
			dom = domUnsignedInt64;
			break;
		case 19: // TINY
			dom = domTiny;
			break;
		case 24: // BIT
			dom = domBit;
			break;
		case 4:  // REAL
			dom = domReal;
			break;
		case 5:  // DOUBLE
			dom = domDouble;
			break;
		case 9:  // VARCHAR
        {
            // Same interning, keyed by size alone, since strings carry no scale.
            for (int i = _varchar_domains.count(); i != 0; ) {
                dom = (JrDomain)_varchar_domains.elementAt(--i);
                if(dom.getSize() == precision) {
                    return dom;
                }
            }
            dom = new DomainCharacter(precision);
            _varchar_domains.append(dom);
        }
        	break;
		case 11: // BINARY
        {
            for (int i = _binary_domains.count(); i != 0; ) {
                dom = (JrDomain)_binary_domains.elementAt(--i);
                if(dom.getSize() == precision) {
                    return dom;
                }
            }
            dom = new DomainBinary(precision);
            _binary_domains.append(dom);
        }
        	break;
		case 10: // LONGVARCHAR
		case 12: // LONGBINARY
			dom = null; //must determine in relation to a specific table.
			break;
		case 16: // ST_GEOMETRY
        {
            // Geometry domains are interned by SRID, which is stored as the size.
            for (int i = _geometry_domains.count(); i != 0; ) {
                dom = (JrDomain)_geometry_domains.elementAt(--i);
                if(dom.getSize() == precision) {
                    return dom;
                }
            }
            dom = new DomainGeometry(precision);
            _geometry_domains.append(dom);
        }
        	break;
		case 29: // UUID
			dom = domUUID;
			break;
		// Temporal types need a database, so this overload yields null for them just as for
		// unknown codes; makeDomain(int, JrDatabase) builds them.
		case 26: // TIMESTAMP WITH TIME ZONE
		case 14: // TIME
		case 6:  // DATE
		case 13: // TIMESTAMP
		default: //unsupported types return null
			dom = null;
			break;
	}
	return dom;
}

static JrDomain makeDomain(int type, int precision) {
	return makeDomain(type, precision, 0); //no scale for this domain generator
}

/**
 * Fills in defaults where the type needs them: NUMERIC becomes NUMERIC(30,6), and ST_GEOMETRY gets
 * SRID 32767. Every other type gets precision and scale 0.
 */
static JrDomain makeDomain(int type) {
	int precision = 0;
	int scale     = 0;
	switch (type) {
		case 3:  // NUMERIC
			precision = PRECISION_DEFAULT;
			scale     = SCALE_DEFAULT;
			break;
		case 16: // ST_GEOMETRY
			precision = UNDEF_COL_SRID;
			break;
		default:;
	}
	return makeDomain(type, precision, scale);
}

/**
 * Long types get one domain per table within a database. An existing domain bound to this table is
 * reused; otherwise a new one is created and appended to the database's list of that kind. With a
 * null table, db stays null, so the new domain is left unregistered. Example: two CLOB columns of
 * one table share one DomainCLOB.
 */
static JrDomain makeDomain(int type, JrTable tab) {
	JrDomain dom = null;
	JrDatabase db = null;
	if (tab != null) {
		db = tab.getDatabase();
	}
	JrArray domains = null;
	switch (type) {
		case 13: // TIMESTAMP
		case 26: // TIMESTAMP WITH TIME ZONE
		case 14: // TIME
		case 6:  // DATE
			dom = makeDomain(type, db);
			break;
		case 10: // LONGVARCHAR
			if (db != null) {
				domains = db.getClobDomains();
				dom = findLongStringDomain(domains, tab);
			}
			if (dom == null) {
				dom = new DomainCLOB(tab);
			} else {
				// Clearing domains stops the reused domain from being appended a second time
				// below.
				domains = null;
			}
			break;
		case 12: // LONGBINARY
			if (db != null) {
				domains = db.getBlobDomains();
				dom = findLongStringDomain(domains, tab);
			}
			if (dom == null) {
				dom = new DomainBLOB(tab);
			} else {
				domains = null;
			}
			break;
		case 17: // LONGBINARYFILE
			if (db != null) {
				domains = db.getBlobFileDomains();
				dom = findLongStringDomain(domains, tab);
			}
			if (dom == null) {
				dom = new DomainBLOBFILE(tab);
			} else {
				domains = null;
			}
			break;
		default:
			dom = null;
			break;
	}
	// a newly created domain is registered with the database
	if (domains != null) {
		domains.append(dom);
	} 
	return dom;
}

/**
 * Temporal domains: with no database each call builds a fresh instance. With a database, its
 * stored domain is returned, or a new one bound to that database when it has none. Other codes
 * fall back to makeDomain(int) and its defaults.
 */
static JrDomain makeDomain(int type, JrDatabase db) {
	JrDomain dom;
	switch (type) {
		case 13: // TIMESTAMP
			if (db == null) {
				dom = new DomainTimestamp((JrDatabase)null);
			} else {
				dom = db.getDomainTimestamp();
				if (dom == null) {
					dom = new DomainTimestamp(db);
				}
			}
			break;
		case 26: // TIMESTAMP WITH TIME ZONE
			if (db == null) {
				dom = new DomainTimestampZone((JrDatabase)null);
			} else {
				dom = db.getDomainTimestampzone();
				if (dom == null) {
					dom = new DomainTimestampZone(db);
				}
			}
			break;
		case 14: // TIME
			if (db == null) {
				dom = new DomainTime((JrDatabase)null);
			} else {
				dom = db.getDomainTime();
				if (dom == null) {
					dom = new DomainTime(db);
				}
			}
			break;
		case 6:  // DATE
			if (db == null) {
				dom = new DomainDate((JrDatabase)null);
			} else {
				dom = db.getDomainDate();
				if (dom == null) {
					dom = new DomainDate(db);
				}
			}
			break;
		default: 
			dom = makeDomain(type);
			break;
	}
	return dom;
}

static String getName(int type) {
	return dom_names[type];
}

/**
 * BIT columns default to not nullable; every other code, including unknown ones, defaults to
 * nullable.
 */
static boolean getDefaultDomainNullability(int type) {
	switch (type) {
		case 24: // BIT
			return false;
		default:
			return true;
	}
}

/**
 * Storage size in bytes for fixed-size types; long types report 4, and ST_GEOMETRY reports -1 as a
 * marker. NUMERIC, VARCHAR, BINARY, NULL and unknown codes reach the default branch, where size 0
 * fails checkDomain for each of them, so the method never returns 0.
 */
static int getConstantDomainSize(int type) throws JrException {
	int res = 0;
	switch (type) {
		case 14: // TIME
		case 6:  // DATE
		case 13: // TIMESTAMP
		case 2:  // INTEGER
		case 21: // UNSIGNED-INTEGER
		case 4:  // REAL
		case 10: // LONGVARCHAR
		case 12: // LONGBINARY
		case 17: // LONGBINARYFILE
		case 26: // TIMESTAMP WITH TIME ZONE
			res = 4;
			break;
		case 23: // UNSIGNED-BIG
		case 20: // BIG
		case 5:  // DOUBLE
			res = 8;
			break;
		case 19: // TINY
		case 24: // BIT
			res = 1;
			break;
		case 1:  // SHORT
		case 22: // UNSIGNED-SHORT
			res = 2;
			break;
		case 29: // UUID
			res = 16;
			break;
		case 16: // ST_GEOMETRY
			res = -1; //indicates geometry column
			break;
		default:
			//sized or unknown domains: throws, since the size cannot be known here
			checkDomain(type, 0, 0);
			break;
	}
	return res;
}

/**
 * Score from each concrete domain: 0 for NULL and CONDITIONAL, 1 for integers, floats and temporal
 * types, 2 for numeric, string, binary, geometry, UUID and long binary domains, and 4 for CLOB.
 */
abstract int getHandleScore();

/**
 * Null in the base; each concrete subclass in this class returns its protocol type instead.
 */
public SyncType getSyncType() {
	return null;
}

/**
 * Runs only for tables that report BLOB or CLOB columns, then purges this table's domains from all
 * three long-domain lists of its database.
 */
static void releaseDomainsForTable(JrTable tab) {
	if (tab.hasBlobOrClob()) {
		JrDatabase db = tab.getDatabase();
		releaseDomainsForTable(tab, db.getBlobDomains());
		releaseDomainsForTable(tab, db.getBlobFileDomains());
		releaseDomainsForTable(tab, db.getClobDomains());
	}
}

/**
 * Iterates downwards so that removing index i leaves the lower, unvisited indices in place; every
 * match is removed, not only the first.
 */
private static void releaseDomainsForTable(JrTable table, JrArray domains) {
	for (int i = domains.count(); i != 0;) {
		if(table == ((DomainLongString)(domains.elementAt(--i))).getTable()) {
			domains.remove(i);
		}
	}
}

public int getPrecision() {
	return 0;
}
public int getScale() {
	return 0;
}
public short getType() {
	return _domainType;
}
/**
 * CONDITIONAL shares type code 0 with NULL but reports its own name.
 */
public String getName() {
	return this == CONDITIONAL ? "CONDITIONAL" : getName(_domainType);
}
/**
 * Narrowed to short without a range check; DomainReal and DomainDouble keep returning their fixed
 * getSize regardless.
 */
public void setSize(int size) {
	_domainSize = (short)size;
}

/**
 * Type 0 with size 1 and a printed width of one character.
 */
private static class DomainNull extends JrDomain {
    public DomainNull() {
    	super(0, 1);
    }

	public final SyncType getSyncType() {
		return SyncType.INT;
	}

	public final int CharCount() {
		return 1;
	}

    final int getHandleScore() {
    	return 0;
    }
}

/**
 * Common base for all integer domains, including BIT and TINY: each has handle score 1 and reports
 * itself integral.
 */
private static class DomainInteger extends JrDomain {
    public DomainInteger(int type, int size) {
    	super(type, size);
    }
    
    final int getHandleScore() {
    	return 1;
    }
    
    boolean isIntegral() {
        return true;
    }
}

private static class DomainInteger32 extends DomainInteger {
    public DomainInteger32() {
    	super(2, 4);
    }

	public final int getPrefixBitSize() {
		return 1;
	}

	public final SyncType getSyncType() {
		return SyncType.INT;
	}

	/**
	 * Width of the most negative value with its sign: 11 characters.
	 */
	public final int CharCount() {
		return "-2147483648".length();
	}
}

private static class DomainUnsignedInteger32 extends DomainInteger {
    public DomainUnsignedInteger32() {
    	super(21, 4);
    }

	public final SyncType getSyncType() {
		return SyncType.UINT;
	}

	public final int CharCount() {
		return "2147483647".length();
	}
}

private static class DomainUnsignedInteger16 extends DomainInteger {
    public DomainUnsignedInteger16() {
    	super(22, 2);
    }

	public final SyncType getSyncType() {
		return SyncType.USHORT;
	}

	public final int CharCount() {
		return 10;
	}
}

private static class DomainUnsignedInteger64 extends DomainInteger {
    public DomainUnsignedInteger64() {
    	super(23, 8);
    }

	public final SyncType getSyncType() {
		return SyncType.ULONG;
	}

	public final int CharCount() {
		// 20 characters, the digit count of 2^64 - 1.
		return "18446744073709551615".length();
	}
}

private static class DomainShort extends DomainInteger {
    public DomainShort() {
    	super(1, 2);
    }

	public final int getPrefixBitSize() {
		return 1;
	}

	public final SyncType getSyncType() {
		return SyncType.SHORT;
	}

	/**
	 * A sign plus five digits: 6 characters.
	 */
	public final int CharCount() {
		return 1 + "32767".length();
	}
}

/**
 * The size field holds the SRID, so ST_GEOMETRY(4326) and ST_GEOMETRY(0) are distinct interned
 * domains, and each passes its SRID to the sync type.
 */
private static class DomainGeometry extends JrDomain {
    public DomainGeometry(int size) {
    	super(16, size);
    }

	final int getHandleScore() {
		return 2;
	}
	
	public final int getPrefixBitSize() {
		return 1;
	}

	public final SyncType getSyncType() {
		return SyncType.ST_GEOMETRY(_domainSize);
	}
}

private static class DomainTiny extends DomainInteger {
    public DomainTiny() {
    	super(19, 1);
    }

	public final SyncType getSyncType() {
		return SyncType.TINY;
	}

	public final int CharCount() {
		return 3;
	}
}

private static class DomainInteger64 extends DomainInteger {
    public DomainInteger64() {
    	super(20, 8);
    }

	public final int getPrefixBitSize() {
		return 1;
	}

	public final SyncType getSyncType() {
		return SyncType.LONG;
	}

	public final int CharCount() {
		return 20;
	}
}

private static class DomainBit extends DomainInteger {
    public DomainBit() {
    	super(24, 1);
    }

	public final SyncType getSyncType() {
		return SyncType.BIT;
	}

	/**
	 * DomainInteger does not override getPrefixBitSize, so this evaluates to 1 + 0 = 1.
	 */
	public final int getPrefixBitSize() {
		return 1 + super.getPrefixBitSize();
	}

	public final int CharCount() {
		return 1;
	}
}

/**
 * The size field holds the precision and _scale holds the scale; makeDomain creates instances
 * through the NUMERIC interning list.
 */
private static class DomainNumeric extends JrDomain {
    int _scale;
    public DomainNumeric(int precision, int scale) {
    	super(3, precision);
    	_scale = scale;
    }
    /**
     * Packs scale into bits 8 and up: precision 30 with scale 6 gives 30 + 1536 = 1566, which
     * decodeLength and decodeScale split back apart.
     */
    int getEncodedLength(){
        return _domainSize + (_scale << 8);
    }
    public final int getPrecision() {
        return _domainSize;
    }
    
    public final int getScale() {
        return _scale;
    }

    final int getHandleScore() {
    	return 2;
    }
    
	public final SyncType getSyncType() {
		return SyncType.NUMERIC((byte)_domainSize, (byte)_scale);
	}

	/**
	 * Digits plus a sign, plus a decimal point when scale is positive: NUMERIC(10,2) gives 12, and
	 * NUMERIC(5,0) gives 6.
	 */
	public final int CharCount() {
		int res = getSize() + 1;  //include negative/positive sign
		if (_scale > 0) {
			res += 1; //plus one for the period/decimal point
		}
		return res;
	}

	public final boolean isVariableLength() {
		return true;
	}
}

/**
 * Base for character and binary domains, where the size is the maximum length and also the printed
 * width.
 */
private static class DomainString extends JrDomain {
    public DomainString(int type, int size) {
    	super(type, size);
    }

    int getHandleScore() {
    	return 2;
    }

	public final int CharCount() {
		return getSize();
	}

	public final boolean isVariableLength() {
		return true;
	}
}

private static class DomainCharacter extends DomainString {
    public DomainCharacter(int size) {
    	super(9, size);
    }

	final int getHandleScore() {
		return 2;
	}

	public final SyncType getSyncType() {
		return SyncType.STRING(_domainSize);
	}
}

private static class DomainBinary extends DomainString {
    public DomainBinary(int size) {
    	super(11, size);
    }

	final int getHandleScore() {
		return 2;
	}

	public final SyncType getSyncType() {
		return SyncType.BINARY(_domainSize);
	}
}

/**
 * Long string or binary domain tied to one table. It is created with size 0 and found again in the
 * database lists by table identity.
 */
private static abstract class DomainLongString extends DomainString {
    JrTable _table;
    DomainLongString(int type, JrTable table) {
    	super(type, 0);
    	_table = table;
    }
    
    /**
     * Rebinds to the given table and appends itself to that database's list of its kind; it does
     * not remove itself from any earlier list.
     */
    void addTable(JrTable table) {
    	_table = table;
    	getDbArray(table.getDatabase()).append(this);
    }

    abstract JrArray getDbArray(JrDatabase db);

    /**
     * Reaches the database through the bound table.
     */
    JrDatabase getDatabase() {
    	return _table.getDatabase();
    }

    JrTable getTable() {
    	return _table;
    }

	/**
	 * Goes through makeDomain(int, JrTable), so the result is the target table's existing domain
	 * of this type, or a new one registered with its database.
	 */
	JrDomain cloneForTable(JrTable tab) {
		return JrDomain.makeDomain(getType(), tab);
	}
}

private static class DomainBLOB extends DomainLongString {
    public DomainBLOB(JrTable table) {
    	super(12, table);
    }

	JrArray getDbArray(JrDatabase db) {
		return db.getBlobDomains();
	}

	int getHandleScore() {
		return 2;
	}

	public final SyncType getSyncType() {
		return SyncType.LONGBINARY;
	}

	public final boolean isBLOB() {
		return true;
	}

	boolean isBlobOrClob() {
		return true;
	}

	boolean isComparable() {
		return false; //for blobs and clobs, this denotes for any comparison operator
	}
}

/**
 * Shares the LONGBINARY sync type with DomainBLOB but keeps its own database list; it inherits
 * handle score 2, and isBLOB stays false.
 */
private static class DomainBLOBFILE extends DomainLongString {
    public DomainBLOBFILE(JrTable table) {
    	super(17, table);
    }

	JrArray getDbArray(JrDatabase db) {
		return db.getBlobFileDomains();
	}

	public final SyncType getSyncType() {
		return SyncType.LONGBINARY;
	}

	boolean isBlobOrClob() {
		return true;
	}

	boolean isComparable() {
		return false; //for blobs and clobs, this denotes for any comparison operator
	}
}

private static class DomainCLOB extends DomainLongString {
    public DomainCLOB(JrTable table) {
    	super(10, table);
    }

	JrArray getDbArray(JrDatabase db) {
		return db.getClobDomains();
	}

	final int getHandleScore() {
		return 4;
	}

	public final SyncType getSyncType() {
		return SyncType.LONGSTRING;
	}

	boolean isBlobOrClob() {
		return true;
	}

	public final boolean isCLOB() {
		return true;
	}

	boolean isComparable() {
		return false; //for blobs and clobs, this denotes for any comparison operator
	}
}

//Domains which cannot be resized
private static class DomainReal extends JrDomain {
    public DomainReal() {
    	super(4, 4);
    }

    /**
     * Returns the constant 4 whatever setSize stored, though getEncodedLength still reads the
     * field.
     */
    public final short getSize() {
    	return 4;
    }

	final int getHandleScore() {
		return 1;
	}

	public final SyncType getSyncType() {
		return SyncType.REAL;
	}

	public final int CharCount() {
		return 1 + "3.40282e+38".length();
	}
}

private static class DomainDouble extends JrDomain {
    public DomainDouble() {
    	super(5, 8);
    }

    public final short getSize() {
    	return 8;
    }

	final int getHandleScore() {
		return 1;
	}

	public final SyncType getSyncType() {
		return SyncType.DOUBLE;
	}

	public final int CharCount() {
		return "1.79769e+308".length();
	}
}

/**
 * Temporal domains remember the database they were made for, or null when built without one.
 */
private static abstract class DomainTemporal extends JrDomain {
    JrDatabase _db;
    DomainTemporal(int type, int size, JrDatabase db) {
    	super(type, size);
    	_db = db;
    }

    JrDatabase getDatabase() {
        return _db;
    }
}

private static class DomainDate extends DomainTemporal {
    public DomainDate(JrDatabase db) {
    	// Four bytes, the size of the shared INTEGER domain.
    	super(6, domInt32.getSize(), db);
    }

	final int getHandleScore() {
		return 1;
	}

	public final SyncType getSyncType() {
		return SyncType.DATE;
	}
}

private static class DomainTime extends DomainTemporal {
    public DomainTime(JrDatabase db) {
    	// Twice the INTEGER size: 8 bytes.
    	super(14, 2 * domInt32.getSize(), db);
    }

	final int getHandleScore() {
		return 1;
	}

	public SyncType getSyncType() {
		return SyncType.TIME;
	}
}

private static class DomainTimestamp extends DomainTemporal {
    public DomainTimestamp(JrDatabase db) {
    	super(13, 2 * domInt32.getSize(), db);
    }

	final int getHandleScore() {
		return 1;
	}

	public final SyncType getSyncType() {
		return SyncType.TIMESTAMP;
	}
}

private static class DomainTimestampZone extends DomainTemporal {
    public DomainTimestampZone(JrDatabase db) {
    	// Two INTEGER widths plus one SHORT width: 4 + 4 + 2 = 10 bytes.
    	super(26, 2 * domInt32.getSize() + domShort.getSize(), db);
    }

	public final int getPrefixBitSize() {
		return 1;
	}

	final int getHandleScore() {
		return 1;
	}

	public final SyncType getSyncType() {
		return SyncType.TIMESTAMP_ZONE;
	}
}

private static class DomainUUID extends JrDomain {
    public DomainUUID() {
    	super(29, 16);
    }
	/**
	 * Length of the hyphenated textual form of a UUID: 8-4-4-4-12 hex digits plus four hyphens.
	 */
	public final int CharCount() {
		return 36;
	}

	final int getHandleScore() {
		return 2;
	}

	public final SyncType getSyncType() {
		return SyncType.UUID;
	}
}



/**
 * Type 0 with size 0, returned by makeDomain for the NULL code; it prints zero characters and maps
 * to the BIT sync type.
 */
private static class DomainConditional extends JrDomain {
	DomainConditional() {
		super(0, 0);
	}

	final int CharCount() {
		return 0;
	}

    final int getHandleScore() {
    	return 0;
    }

	public final SyncType getSyncType() {
		return SyncType.BIT;
	}
}

}
