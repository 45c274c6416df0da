/*
 * Holds one point geometry: a spatial reference id (srid) and a 21-byte binary body, with
 * distance, ordering, row packing and conversion built on them. Point coordinates are not kept as
 * fields; distance and compareValueSameType re-read both bodies through a GeometryStream on every
 * call. Srid 4326 selects an iterative ellipsoidal distance that uses the private atan, atan2,
 * sphereDistance and ellipseCircumference helpers, and any other srid uses plane distance. pack
 * writes srid, a zero, the length 21 and the body, and both unpack methods read that same sequence
 * back, taking the srid's sign from a null-mask bit.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

import java.io.IOException;
import java.io.InputStream;

final class GeometryValue extends JrValue
{        
	/**
	 * One converter instance is shared by every GeometryValue; the static block below stores it in
	 * slot 15 of the inherited _table.
	 */
	private static JrPrimitiveConverter _geometryConverter = new JrPrimitiveGeometryConverter();
    
	// spatial reference identifier of this value
    private int _srid;
    
    // Geometry is represented internally as a byte array. 
    // Length of 21 for storing points
    private byte _data[];
      
    static final int POINT_ROWPACK_SIZE = 26;
    	

   static
    {		    
		_table[15] = _geometryConverter;
	}    
    /*
     * Constructs a value of the given domain, using the domain size as the srid.
     */
    GeometryValue( JrDomain domain ) throws ULjException {
        super( domain );
        // The domain size doubles as the srid, which is why getSize returns _srid.
        initialize(domain.getSize());
    }    	
 
    GeometryValue( int srid ) throws ULjException {
        // Builds a type-16 domain whose size is the srid, so the domain and this value agree on
        // it.
        super( JrDomain.makeDomain(16,srid) );
        initialize(srid);
    }
    
    private void initialize(int srid) {
        _srid = srid;	
        // storage for the binary representation of a Point
        _data = new byte[21];	
    }
    
	int getSRID() {
		return _srid;
	}
	
	/* 
	 * Compute a distance between two Points. 
	 */
	double distance(GeometryValue geo) {
		// One stream reads both values, so curPoint must be taken before initStreamRead is called
		// again for geo.
		GeometryStream _geoStream = new GeometryStream();
		
		/* Read from this GeometryValue to obtain a Point */
		_geoStream.initStreamRead(this);
		Point curPoint = _geoStream.getNextPoint();
	
		_geoStream.initStreamRead(geo);	
		Point dtPoint = _geoStream.getNextPoint();

		// The code comment calls srid 4326 geo-spatial: X and Y go through Math.toRadians, so they
		// are treated as longitude and latitude in degrees.
		if (_srid == 4326) {	// geo-spatial
			double distance = 0;
			
		    double tolerance = 1e-15; //to handle some cases where points are very near to one and other
		    double f = 0.0033528106718309896; //ellipsoid polar flattening ratio
		    
		    // L is the longitude difference in radians; U1 and U2 are the latitudes reduced by the
		    // flattening f.
		    double L = Math.toRadians(dtPoint.getX() - curPoint.getX());
		    double U1 = atan((1 - f) * Math.tan(Math.toRadians(curPoint.getY())));
		    double U2 = atan((1 - f) * Math.tan(Math.toRadians(dtPoint.getY())));		    
		            
		    double sinU1 = Math.sin(U1);
		    double cosU1 = Math.cos(U1);
		    double sinU2 = Math.sin(U2);
		    double cosU2 = Math.cos(U2);

		    double lambda = L;
		    double lambdaP = 0;
		    int iterLimit = 100;
		    double sinLambda = 0;
		    double cosLambda = 0;
		    double sinSigma = 0;	// Sine of delta-sigma
		    double cosSigma = 0;	// Cosine of delta-sigma
		    double sigma = 0;
		    double sinAlpha = 0;
		    double cosSqAlpha = 0;
		    double cos2SigmaM = 0;
		    double C = 0;
		    double uSq = 0;
		    double A = 0;
		    double B = 0;
		    double deltaSigma = 0;
			  
		    // lambda is refined until it changes by at most 1e-12. iterLimit is decremented only
		    // while that test still fails, so it ends at 0 only when the 100th pass has not
		    // converged.
		    do {		    	
		        sinLambda = Math.sin(lambda);
		        cosLambda = Math.cos(lambda);		        
		        sinSigma = Math.sqrt(
		        		(square(cosU2 * sinLambda) + 
		        		square(cosU1 * sinU2 - sinU1 * cosU2 * cosLambda)));
		        
		        // co-incident points
		        if (sinSigma == 0)	
		            return 0;  
		        // The sinSigma == 0 check above returns before this point, so the division into
		        // sinAlpha below never divides by zero.
		        cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda;
		        sigma = atan2(sinSigma, cosSigma);
		        sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma;
		        cosSqAlpha = 1 - sinAlpha * sinAlpha;
		        // When cosSqAlpha is 0, this branch sets cos2SigmaM to 0 and skips the division by
		        // cosSqAlpha.
		        if (cosSqAlpha == 0) {	// equatorial line: cosSqAlpha = 0
		        	cos2SigmaM = 0;
		        }
		        else {
		        	cos2SigmaM = cosSigma - 2 * sinU1 * sinU2 / cosSqAlpha;
		        }
		        C = f / 16 * cosSqAlpha * (4 + f * (4 - 3 * cosSqAlpha));
		        lambdaP = lambda;
		        lambda = L + (1 - C) * f * sinAlpha * (sigma + C * sinSigma * (cos2SigmaM + C * cosSigma
		                * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
		    // Equations have convergence problem around 180 degrees.
		    } while (Math.abs(lambda - lambdaP) > 1e-12 && --iterLimit > 0);
		
		    // Slow convergence, maybe a large error
		    if (iterLimit == 0) {
		    	// Check if very near to 180 degrees. And return a semi-circumference if true
		    	if (Math.abs(L) ==  Math.PI) {	// Check if points are antipodal
		        	// Without convergence, a longitude gap of exactly pi returns half the ellipse
		        	// circumference built from these two semi-axes.
		        	double a = 6378137;     // Major semi-axis in meters
		        	double b = 6356752.3142; // minor semi-axis in meters
		        	double antipodalDis = ellipseCircumference(a, b) / 2;
		        	return antipodalDis;
		        }
		    	else if ((Math.abs(curPoint.getY()) < tolerance) && (Math.abs(dtPoint.getY()) < tolerance) ) {
		    		// Points are nearly antipodal, two points are on equator line. 
		    		double R =6378137; // radius of equator
		    		// Both latitudes lie within 1e-15 of zero here. The distance on a sphere of
		    		// radius R is returned only if |L| <= lDash or |L| >= lDash + pi; otherwise 0
		    		// is returned.
		    		double lDash = Math.PI * Math.sqrt(1 - square(f));
		    		if ((Math.abs(L) <= lDash) || (Math.abs(L) >= lDash + Math.PI)) {
		    			distance  = sphereDistance(curPoint, dtPoint, R);
		    			return distance;
		    		}
		    		return 0;
		        }
		    	else {
		    		// Every other non-converged case yields 0 rather than a distance.
		    		return 0;
		    	}
		    }
		    
		    // A and B are series coefficients in uSq, deltaSigma corrects sigma, and the result is
		    // scaled by the same minor semi-axis value used for antipodal points.
		    uSq = cosSqAlpha * 2.723316066819453E11 / 4.0408299984087055E13;
		    A = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
		    B = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));
		    deltaSigma = B * sinSigma * (cos2SigmaM + B / 4 * (cosSigma * (-1 + 2 * cos2SigmaM * 
		    		cos2SigmaM) - B / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)));
		
		    distance = 6356752.3142 * A * (sigma - deltaSigma);
		    			    
		    return distance;
		}
		else {
			// cartesian plane
			double distance = 0.0;
			// Plain Euclidean distance: for (0,0) and (3,4), sqrt(9 + 16) = 5.
			distance = Math.sqrt(((dtPoint.getX() - curPoint.getX())*(dtPoint.getX() - curPoint.getX())) +
					((dtPoint.getY() - curPoint.getY())*(dtPoint.getY() - curPoint.getY())));
			return distance;
		}
	}
	
	// Compute spherical distance on a sphere of radius r
	private double sphereDistance(Point p1, Point p2, double r) {		
		double sphereDis = 0;
		
		// diffLongitude holds the cosine of the longitude difference. For two equator points at
		// longitudes 0 and 90: the numerator is sqrt(1 + 0) = 1, the denominator is 0 + 1*1*0 = 0,
		// and atan2(1, 0) = pi/2, giving r*pi/2.
		double diffLongitude = Math.cos(Math.toRadians((p2.getX() - p1.getX())));
		double sLatitude1 = Math.sin(Math.toRadians(p1.getY()));
		double cLatitude1 = Math.cos(Math.toRadians(p1.getY()));
		double sLatitude2 = Math.sin(Math.toRadians(p2.getY()));
		double cLatitude2 = Math.cos(Math.toRadians(p2.getY()));
		
		double sqSphereDis = (square(cLatitude2 * Math.sin(Math.toRadians(p2.getX() - p1.getX()))) + 
				(square((cLatitude1 * sLatitude2) - (sLatitude1 * cLatitude2 * diffLongitude))));
		
		sqSphereDis = Math.sqrt(sqSphereDis);
		
		sphereDis = sLatitude1 * sLatitude2 + cLatitude1 * cLatitude2 * diffLongitude;
		sphereDis = r * atan2(sqSphereDis,sphereDis);

		return sphereDis;
	}
	
	// Calculate atan of input
	private double atan(double input) {
		// Computes atan through an arithmetic-geometric mean started from a = 1/sqrt(1+x^2) and b
		// = 1. It runs at most 20 passes, stopping once a moves by at most 1e-10. For input 1, a
		// settles near 0.9003, so the result is 1/(1.4142*0.9003), about 0.785 (pi/4). The sign of
		// the result follows the input.
		if ((input) == 0) return 0;
		double delta = 1.0;
		int maxIter = 20;
		int iter = 0;
		double output = 0;
		double a = (1 / Math.sqrt(1 + (input * input))); //cos of atan of input
		double b = 1; 
		double c = a;
		
		// arithmetic-geometric mean iteration
		while ((iter < maxIter) && (delta > 1.0E-010)) {
			c = a;
			a = (a + b) * 0.5;
			delta = Math.abs(a - c);
			b = Math.sqrt(a*b);
			iter = iter + 1;
		}
		output = input / (Math.sqrt(1 + (input * input)) * a);
		return output;
	}	
	
	// Function to calculate atan2
	private double atan2(double y, double x) {
		double output = 0;
		double abc = 0;
		// atan(y/x) lies within +/- pi/2, so pi is added or subtracted when x < 0. For x = -1, y =
		// 1: atan(-1) = -pi/4, plus pi gives 3pi/4.
		if ((x != 0) && (y != 0)) {
			abc = y / x;
			// Compute the atan of the value, forcing it to be in the range
			// +/- pi/2
			output = atan(abc);
			if (x < 0) {
				// quadrants 2 and 3
				if (y < 0) {
					// 3rd quadrant
					output -= Math.PI;
				} else {
					// 2nd quadrant
					output += Math.PI;
				}
			}
			
		} else if (y > 0) {
			// Point right on the positive y-axis
			output = Math.PI * 0.5;
		} else if (y < 0) {
			// Point right on the negative y-axis
			output = -Math.PI * 0.5;
		} else {
			// When x and y are both zero, the result is 0.
			if (x < 0) {
				// Point right on the negative x-axis
				output = Math.PI;
			} else {
				// Point right on the positive x-axis
				output = 0;				
			}
		}
		return output;
	}
	
	private double square(double x) {
		return x * x;
	}
	
	// Function to calculate circumference of ellipse
	private double ellipseCircumference(double majorAx, double minorAx) {
		if (majorAx == minorAx ) {
			return 2 * Math.PI * majorAx;
		}
		else {
			// After this swap majorAx holds the smaller axis; h is a square, so the series does
			// not depend on the order.
			if (majorAx > minorAx ) {
				double temp = majorAx;
				majorAx = minorAx;
				minorAx = temp;
			}
			double ellCircum;
			double term;
			double h = square((majorAx - minorAx)/(majorAx + minorAx));
			term = 1;
			ellCircum =0.0;
			double m = 1;
			
			// The loop adds terms, each the previous one times h*((m-1.5)/m)^2 with the first
			// being h/4, until adding a term no longer changes the double sum. The result is
			// pi*(a+b)*(1+sum).
			while( ellCircum != (ellCircum + term) ) {
				term = term * h * square((m - 1.5)/m);
				ellCircum = ellCircum + term;
				m++;
			}
			ellCircum = Math.PI * (majorAx + minorAx) * (1 + ellCircum);
		
			return ellCircum;
		}	
	}
	
    /*
     * Accesses the data in its normal order for on-disk format.
     * Check for NULL before calling!
     */
    protected byte[] getDataBytes() {
        // Returns the live array, not a copy; writes through it change this value.
        return _data;
    }    

	// Set data value in this geometry value	
    protected void setDataBytes( byte[] bytes ) {
        // A null argument only marks the value null and leaves the previous body in place.
        if( bytes == null ){
            setNull( true );
        }
        else {
            setNull( false );
            // Keeps the caller's array reference rather than copying it.
            _data = bytes;
        }
    } 		
    
    int dataLength() {
        return  25;
    }
    
    protected void deepCopyNonNull( JrValue value_to )
    {
        // Writes into the target's existing body array, so that array must already hold at least
        // 21 bytes.
        final GeometryValue gv_value_to = (GeometryValue)value_to;
        gv_value_to._srid = _srid;
        System.arraycopy( _data, 0, gv_value_to._data, 0, 21 );
    }  
       
    byte[] getBytesInternal() throws ULjException {
        // Throws for a null value; otherwise the body is rendered as WKB by GeometryStream.
        verifyNotNull();
        return GeometryStream.toWKB(this);
    }
    
    String getStringInternal() throws ULjException {
        // A null value gives a null string instead of an exception.
        return isNull() ? null : GeometryStream.toEWKT(this);
    }
    
    /**
     * The srid goes into the row image without its sign, and the sign is kept in the null-mask
     * bit. Returns the offset just past the 21 body bytes.
     */
    int pack( byte[] byte_array_to, int byte_offset, int null_mask_offset,
            int null_mask_bit_index ) throws ULjException {
        
        // Pack the sign of the srid into the null indicator array.
        Utility.setBit( byte_array_to, null_mask_offset, null_mask_bit_index, _srid < 0 );
        
        // pack the srid
        byte_offset += Utility.packRowpackedLong( byte_array_to, byte_offset, _srid, true );
        
        // pack an unused value of 0
        byte_offset += Utility.packRowpackedLong( byte_array_to, byte_offset, 0, false );
        
        // pack the length of the byte array containing binary information
        byte_offset += Utility.packRowpackedLong( byte_array_to, byte_offset, 21, false );

        // pack the byte array containing binary information
        byte_offset += Utility.packBytes( byte_array_to, byte_offset, _data, 21 );        
        
        return byte_offset;
    }
    
    /**
     * Every read after the first starts at Utility.getNextOffset(), which depends on the position
     * left by the previous Utility call, so these reads must keep the order pack used. The stored
     * length is skipped, and exactly 21 body bytes are always copied.
     */
    int unpack( byte[] byte_array_from, int byte_offset, int null_mask_offset, 
            int null_mask_bit_index ) {        
        // unpack the srid
        long rp_srid = Utility.unpackRowpackedLong( byte_array_from, byte_offset );
        
        // Unpack the sign of the srid from the null indicator array.
        if( Utility.getBit( byte_array_from, null_mask_offset, null_mask_bit_index ) )
            rp_srid = -rp_srid;        
        _srid = (int)rp_srid;

        // skip the unused value
        Utility.unpackRowpackedLong( byte_array_from, Utility.getNextOffset() );
        
        // skip the length of the byte array containing binary information
        Utility.unpackRowpackedLong( byte_array_from, Utility.getNextOffset() );
        
        // copy the byte array containing binary information
        Utility.unpackBytes( byte_array_from, Utility.getNextOffset(), _data, 21 );              

        return Utility.getNextOffset();
    }
    
    /**
     * Reads the same field order as pack, directly from the stream.
     */
    int unpack( InputStream input_stream,
            byte[] byte_array_from, int null_mask_offset, int null_mask_bit_index
            ) throws ULjException, IOException {
        
        // unpack the srid
        long rp_srid = Utility.unpackRowpackedLong( input_stream );
        
        // Unpack the sign of the srid from the null indicator array.
        if( Utility.getBit( byte_array_from, null_mask_offset, null_mask_bit_index ) )
            rp_srid = -rp_srid;
        _srid = (int)rp_srid;

        // skip the unused value
        Utility.unpackRowpackedLong( input_stream );
        
        // the length of the byte array containing binary information
        long length = Utility.unpackRowpackedLong( input_stream );
        // A stored length other than 21 still consumes 21 bytes from the stream, keeping it
        // aligned, but zeroes the body.
        if (length != 21) {
        	// Invalid geometry value. Bad serialization! 
        	for (int i = 0; i < 21;i++) {
        		input_stream.read();
        		_data[i] = 0;
        	}
        }
        else {
        	for (int i = 0; i < 21;i++) {
        		int ch = input_stream.read();
        		_data[i] = (byte)ch;
        	}
        }        
        
        // the sign of the srid took one prefix bit, as in pack
        return null_mask_bit_index + 1;
    }    
        
    // Compare two points by y, then x, then srid
    int compareValueSameType( JrValue jr_value_to ) {
    	
    	// Orders points by Y, then X, then srid. For example, (1,2) against (5,1) returns 1
    	// because 2 > 1.
    	GeometryStream _geoStream = new GeometryStream();
    	
		/* Read from this GeometryValue to obtain a Point */
		_geoStream.initStreamRead(this);
		Point curPoint = _geoStream.getNextPoint();
	
		_geoStream.initStreamRead((GeometryValue) jr_value_to);	
		Point dtPoint = _geoStream.getNextPoint();
		
		if (curPoint.getY() > dtPoint.getY()) {
			return 1;
		}
		else if (curPoint.getY() == dtPoint.getY()) {
			if (curPoint.getX() > dtPoint.getX()) {
				return 1;
			}
			else if (curPoint.getX() == dtPoint.getX()) {
				if (_srid == ((GeometryValue)jr_value_to)._srid) {
					return 0;
				}
				else {
					if (_srid > ((GeometryValue)jr_value_to)._srid) {
						return 1;
					}
					return -1;
				}
				
			}
			return -1;
		}
		return -1;    	
    }
    
    void setInternal( byte[] data_array_to ) throws ULjException {
        checkReadOnly();
        // The srid is reset to 0 before it is passed to verifyWKB. The result goes through
        // setDataBytes, so a null result marks this value null.
        _srid = 0;
        setDataBytes( GeometryStream.verifyWKB(data_array_to, 
        		data_array_to.length, _srid) );
    }

    void setInternal( String string_to ) throws ULjException {
        checkReadOnly();
        // string_to maybe either in OGC Well-known-Text serialization format, or
        // in Extended Well-known-Text serialization format depending on from where the call was made.        
        GeometryValue wktResult = GeometryStream.fromWKT(0,string_to);
        // Text is parsed as WKT with srid 0 first and then as EWKT. If both parses give null, a
        // conversion error is thrown.
        if (wktResult.isNull()) {
        	// Try Extended Well-known-Text
        	wktResult = GeometryStream.fromEWKT(string_to);
        	if (wktResult.isNull()) {
        		JrException.throwConvErrException(9, 16);
        	}
        }

        // Adopts the parsed srid and the parsed array reference itself.
        _srid = wktResult._srid;
        setDataBytes( wktResult._data );
    }
            
    JrValue duplicate() throws ULjException {
    	GeometryValue gval = null;
        // A non-null source is copied in full and marked not null. A null source gives a fresh
        // value with srid -1.
        synchronized ( DbMgr._databases ) {
            if( !isNull() ) {
                gval = new GeometryValue( this._srid );
                System.arraycopy( this._data, 0, gval._data, 0,
                        this._data.length );
                gval.setNotNull();
            }
            else {
                gval = new GeometryValue( -1 );
            }
        }
        return gval;
    }
    
    // since GeometryValue has no size of its own, get its SRID
    int getSize() {
    	// The srid stands in as the size, matching the constructor that takes the domain size as
    	// the srid.
    	return _srid;
    }
    
private static class JrPrimitiveGeometryConverter extends JrPrimitiveConverter {
        
    public final void convertPrimitive( final JrValue jr_value_from,
            final JrValue jr_value_to ) throws ULjException {
        
        final GeometryValue source = (GeometryValue)jr_value_from;
        saveSrcValue( source );
        
        final boolean isNull = source.isNull();
        // Target type 9 receives the EWKT string, 11 receives the WKB bytes, and 16 is cast to
        // GeometryValue; any other type goes to errorConversion.
        switch( jr_value_to.getType() ) {
            case 9: {
                if (!isNull) {
                    String data_as_string = 
                        source.getStringInternal(); 
                    jr_value_to.setInternal( data_as_string );
                }
                break;
            }            
            case 11: {
                if (!isNull) {
                    jr_value_to.setInternal( source.getBytesInternal() );
                }
                break;
            }
            case 16: {
                if (!isNull) {
                    final GeometryValue gv_value_to = (GeometryValue)jr_value_to;
                    // Throws -1444 if the target srid is -1, or if the two srids differ and the
                    // target srid is not 32767. For example, source 4326 into target 0 throws,
                    // while into target 32767 the target takes srid 4326.
                    if(gv_value_to._srid == -1 ||
                            ((source._srid != gv_value_to._srid) && 
                            (gv_value_to._srid != 32767))) {
                        JrException.throwException( -1444,
                                String.valueOf(source._srid), 
                                String.valueOf(gv_value_to._srid)
                                );
                    }
                    gv_value_to._srid = source._srid;
                    final byte[] value_as_bytes = source.getDataBytes();
                    // Copies as many bytes as the source array holds into the target's array.
                    System.arraycopy( value_as_bytes, 0, gv_value_to.getDataBytes(), 0, value_as_bytes.length );                        
                }
                break;
            }
            default:
                errorConversion();
        }
        // The null state is copied in every case handled above, including cases where nothing else
        // was written.
        jr_value_to.setNull( isNull );
    }
 }    
}
