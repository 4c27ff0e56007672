package au.com.meltefen.model;

import au.com.meltefen.util.CRC16CCITT;
import au.com.meltefen.util.DataUtil;
import au.com.meltefen.util.EnumIdNotPresentException;
import au.com.meltefen.util.StaticFactory;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//CHECKSTYLE:OFF: DesignForExtension

/**
 * Represents a serial number used to uniquely identify a single unit of
 * manufacture. This class represents both v1 serial numbers which are used to
 * identify products of v1 product types, and v2 serial numbers which are used
 * to identify all other products.
 * <p>
 * A v1 serial number is a 10 digit number encoded as follows: YYMMTTNNNN,
 * where YY is the year of production (0 to 63), MM is the two digit month
 * number (1 to 12), TT is the product type, and NNNN is the number that
 * identifies the product instance.
 * <p>
 * A v2 serial number is an 8 or 11 character alpha-numeric string encoded as
 * follows: TTNNNNNN[-CC], where TT is the 2 character alpha code defining the
 * product type (in base 26), NNNNNN is the 6 digit product identifying number,
 * and CC is the 2 character CRC checksum (in base 26) used as a sanity check
 * against data entry errors. See {@link ProductType} for details on product
 * type codes.
 * <p>
 * Object instances are immutable and thread-safe.
 */
public final class SerialNumber implements Comparable<SerialNumber>, Serializable
{
   //--Constants--//

   private static final long serialVersionUID = 1L;

   //CHECKSTYLE:OFF: MagicNumber
   static
   {
      // the product type code must fit in 2 alpha digits (base 26)
      if ( ProductType.getIdMap( ).getMaxId( ) > 26 * 26 - 1 )
         throw new ExceptionInInitializerError( "serial number product type code too high" );
   }
   //CHECKSTYLE:ON

   private static final Pattern SN_PATTERN = Pattern.compile( "([A-Z]{2})([0-9]{6})(?:-([A-Z]{2}))?" );
   /**
    * Two-digit year, two-digit month, two-digit type and four-digit number; the ranges of each
    * field are checked later by the four-argument pack, not by this pattern.
    */
   private static final Pattern SN_PATTERN_V1 = Pattern.compile( "([0-9]{2})([0-9]{2})([0-9]{2})([0-9]{4})" );

   //--Static Methods--//

   /**
    * Parses the given string, and returns the serial number represented by the
    * string. This method support both v1 and v2 formatted serial numbers.
    * 
    * @param sn  a serial number
    * @return a serial number, or null if the given sn is null or empty
    * 
    * @see SerialNumber#toString()
    */
   public static SerialNumber parseSerialNumber( final String sn )
   {
      if ( sn == null || sn.trim( ).isEmpty( ) )
         return null;

      return new SerialNumber( sn );
   }

   /**
    * Parses a v2 serial number from the given 4 byte array.
    * 
    * @param sn  the serial number bytes to parse
    * @return the serial number represented by the given bytes, or null if all
    *         bytes are zero
    */
   public static SerialNumber valueOf( final byte[] sn )
   {
      return valueOf( sn, false );
   }

   /**
    * Parses a serial number from the given 4 byte array. This method supports
    * v2 formatted serial numbers and v1 formatted serial numbers.
    * 
    * @param sn  the serial number bytes to unpack
    * @param v1  true if the serial number encoded as a v1 serial number, false
    *            if encoded as a v2 serial number
    * @return the serial number represented by the given bytes, or null if all
    *         bytes are zero
    */
   public static SerialNumber valueOf( final byte[] sn, final boolean v1 )
   {
      if ( sn.length != 4 )
         throw new IllegalArgumentException( "data.length=" + sn.length );

      return valueOf( sn, 0, v1 );
   }

   /**
    * Parses a serial number from the given byte array. This method supports v2
    * 4 byte serial numbers.
    * 
    * @param sn  the byte array containing a serial number
    * @param offset  the offset within the array the serial number is
    *            located
    * @return the serial number represented by the bytes, or null if all bytes
    *         are zero
    */
   public static SerialNumber valueOf( final byte[] sn, final int offset )
   {
      return valueOf( sn, offset, false );
   }

   /**
    * Parses a serial number from the given byte array. This method supports v1
    * and v2 serial numbers.
    * 
    * @param sn  the byte array containing the serial number
    * @param offset  the offset within the array the serial number is
    *            located
    * @param v1  true if the serial number encoded as a v1 serial number, false
    *            if encoded as a v2 serial number
    * @return the serial number represented by the bytes, or null if all bytes
    *         are zero
    */
   public static SerialNumber valueOf( final byte[] sn, final int offset, final boolean v1 )
   {
      // first check for short array
      if ( sn.length < offset + 4 )
         throw new IllegalArgumentException( String.format( "data.length=%d, offset=%d",
               Integer.valueOf( sn.length ), Integer.valueOf( offset ) ) );

      // null if all bytes are empty
      if ( sn[ offset ] == 0 && sn[ offset + 1 ] == 0 && sn[ offset + 2 ] == 0 && sn[ offset + 3 ] == 0 )
         return null;

      return new SerialNumber( sn, offset, v1 );
   }

   /**
    * Creates a serial number for each of the given serial number values, using
    * the given product type.
    * 
    * @param type  the product type to be applied to all produced serial
    *            numbers
    * @param numbers  the serial number component values
    * @return a list of serial number values
    */
   public static List<SerialNumber> listOf( final ProductType type, final int... numbers )
   {
      final List<SerialNumber> sns = StaticFactory.newArrayList( );

      for ( final int n : numbers )
         sns.add( new SerialNumber( type, n ) );

      return sns;
   }

   /**
    * Creates serial numbers for the range of values starting from the first
    * value to the last, inclusive.
    * 
    * @param type  the product type to be applied to all produced serial
    *            numbers
    * @param from  the first number in the range
    * @param to  the last number in the range
    * @return a list of serial number values
    */
   public static List<SerialNumber> listOfRange( final ProductType type, final int from, final int to )
   {
      final List<SerialNumber> sns = StaticFactory.newArrayList( );

      for ( int i = from; i <= to; i++ )
         sns.add( new SerialNumber( type, i ) );

      return sns;
   }

   //--Fields--//

   // version indicator
   private final boolean v1;

   // serial number bit field
   private final int serialNumber;

   //--Constructors--//

   /**
    * Creates a new v2 serial number value with the given product type and
    * number.
    * <p>
    * Valid values include:
    * <ul>
    * <li>type is not a v1 product type</li>
    * <li>0 &lt;= number &lt;= 999999</li>
    * <li>type and number cannot both be zero</li>
    * </ul>
    * 
    * @param type  a product type
    * @param number  the number within that product type
    */
   public SerialNumber( final ProductType type, final int number )
   {
      this.v1 = false;
      serialNumber = pack( type.getId( ), number );
   }

   /**
    * Creates a new v1 serial number value with the given year, month, product
    * type and number.
    * <p>
    * Valid values include:
    * <ul>
    * <li>0 &lt;= year &lt;= 63</li>
    * <li>1 &lt;= month &lt;= 12</li>
    * <li>type is a v1 product type</li>
    * <li>0 &lt;= number &lt;= 9999</li>
    * </ul>
    * 
    * @param year  the year of production
    * @param month  the month of production
    * @param type  the product type
    * @param number  the number within products in that type, month, and year
    */
   public SerialNumber( final int year, final int month, final ProductType type, final int number )
   {
      this.v1 = true;
      serialNumber = pack( year, month, type.getId( ), number );
   }

   /**
    * Creates a new v2 serial number value from the given 4 byte array.
    * 
    * @param sn  the byte array containing the serial number
    * @see #getBytes()
    */
   public SerialNumber( final byte[] sn )
   {
      this( sn, false );
   }

   /**
    * Creates a new serial number value from the given 4 byte array.
    * 
    * @param sn  the byte array containing a serial number
    * @param v1  true if the serial number encoded as a v1 serial number, false
    *            if encoded as a v2 serial number
    */
   public SerialNumber( final byte[] sn, final boolean v1 )
   {
      this( sn, 0, v1 );
   }

   /**
    * Creates a new v2 serial number value from the given byte array.
    * 
    * @param sn  the byte array containing a serial number
    * @param offset  the offset within the array of the serial number
    */
   public SerialNumber( final byte[] sn, final int offset )
   {
      this( sn, offset, false );
   }

   /**
    * Creates a new serial number value from the given byte array.
    * 
    * @param sn  the byte array containing a serial number
    * @param offset  the offset within the array of the serial number
    * @param v1  true if the serial number encoded as a v1 serial number, false
    *            if encoded as a v2 serial number
    */
   public SerialNumber( final byte[] sn, final int offset, final boolean v1 )
   {
      if ( sn.length < offset + 4 )
         throw new IllegalArgumentException( String.format( "sn.length=%d, offset=%d",
                  Integer.valueOf( sn.length ), Integer.valueOf( offset ) ) );

      this.v1 = v1;

      if ( v1 )
      {
         // extract v1 serial number components
         final int y = ( sn[ offset + 3 ] & 0xFC ) >> 2;
         final int m = ( ( sn[ offset + 3 ] & 0x03 ) << 2 ) | ( ( sn[ offset + 2 ] & 0xC0 ) >> 6 );
         final int t = ( ( sn[ offset + 2 ] & 0x3F ) << 2 ) | ( ( sn[ offset + 1 ] & 0xC0 ) >> 6 );
         final int n = ( ( sn[ offset + 1 ] & 0x3F ) << 8 ) | ( sn[ offset ] & 0xFF );
         // The byte layout puts the year in the top 6 bits of byte 3, the month in 4 bits, the
         // type in 8 bits and the number in 14 bits, little-endian; pack then re-lays these fields
         // into the in-memory layout, which differs from the byte layout.
         serialNumber = pack( y, m, t, n );
      }
      else
      {
         // extract v2 serial number components
         final int t = ( ( sn[ offset + 3 ] & 0xFF ) << 4 ) | ( ( sn[ offset + 2 ] & 0xF0 ) >> 4 );
         final int n =
               ( ( sn[ offset + 2 ] & 0x0F ) << 16 ) | ( ( sn[ offset + 1 ] & 0xFF ) << 8 ) | ( sn[ offset ] & 0xFF );
         serialNumber = pack( t, n );
      }
   }

   /**
    * Parses the given string, and creates a serial number value. A v2 serial
    * number must include the CRC suffix.
    * 
    * @param sn  serial number string
    * @see #toString()
    */
   public SerialNumber( final String sn )
   {
      this( sn, true );
   }

   /**
    * Parses the given string, and creates a serial number value. The CRC
    * suffix of a v2 serial number is checked if present.
    * 
    * @param sn  serial number string
    * @param crcRequired  whether a CRC pair is required
    * @see #toString()
    */
   public SerialNumber( final String sn, final boolean crcRequired )
   {
      Matcher m;
      // Input is trimmed and upper-cased, so lower-case letters and surrounding spaces are
      // accepted, and the message of a failed parse shows the normalised form.
      String s = sn.trim( ).toUpperCase( );

      // The v2 pattern is tried first; the two patterns cannot both match, because v2 needs two
      // letters at the start.
      if ( ( m = SN_PATTERN.matcher( s ) ).matches( ) )
      {
         v1 = false;

         int t = parseAlphaInt( m.group( 1 ) );
         int n = Integer.parseInt( m.group( 2 ) );
         // The fields must be set before the CRC check below, because getBytes reads the packed
         // value.
         serialNumber = pack( t, n );

         if ( m.group( 3 ) == null )
         {
            if ( crcRequired )
               throw new IllegalArgumentException( "missing crc" );
         }
         else
         {
            int c = parseAlphaInt( m.group( 3 ) );
            CRC16CCITT crc = new CRC16CCITT( );
            crc.update( getBytes( ) );
            // The check is the CRC-16 of the four packed bytes, reduced modulo 676 so that it fits
            // two base-26 letters; toString derives the suffix the same way, so any change must be
            // made in both places.
            if ( c != crc.getValue( ) % ( 26 * 26 ) )
               throw new IllegalArgumentException( "invalid crc" );
         }
      }
      else if ( ( m = SN_PATTERN_V1.matcher( s ) ).matches( ) )
      {
         v1 = true;

         int y = Integer.parseInt( m.group( 1 ) );
         int mo = Integer.parseInt( m.group( 2 ) );
         int t = Integer.parseInt( m.group( 3 ) );
         int n = Integer.parseInt( m.group( 4 ) );
         serialNumber = pack( y, mo, t, n );
      }
      else
         throw new IllegalArgumentException( "sn=" + s );
   }

   //--Methods--//

   /**
    * Packs the given v2 serial number components into a bit-wise encoded integer
    * value.
    * 
    * @param type  product type
    * @param number  product number within the product type
    * @return a packed integer
    */
   private int pack( final int type, final int number )
   {
      try
      {
         // An all-zero value is kept free, because four zero bytes are read back as null by
         // valueOf.
         if ( type == 0 && number == 0 )
            throw new IllegalArgumentException( "zero type/number is reserved for representing null" );

         //CHECKSTYLE:OFF: MagicNumber
         if ( ProductType.valueForId( type ).isV1( ) )
            throw new IllegalArgumentException( "type=" + type );
         if ( number < 0 || number > 999999 )
            throw new IllegalArgumentException( "number=" + number );
         //CHECKSTYLE:ON
      }
      catch ( EnumIdNotPresentException ex )
      {
         throw new IllegalArgumentException( "type=" + type );
      }

      // The type sits above bit 20 and the number fills the low 20 bits; 999999 fits within 20
      // bits (0xFFFFF is 1048575). The type can reach 675, which fits in the top 12 bits.
      return ( type << 20 ) | number;
   }

   /**
    * Packs the given v1 serial number components into a bit-wise encoded integer
    * value.
    * 
    * @param year  two digit year of production
    * @param month  two digit month of production
    * @param type  product type
    * @param number  product number within the year and product type
    * @return a packed integer
    */
   private int pack( final int year, final int month, final int type, final int number )
   {
      try
      {
         if ( year == 0 && month == 0 && type == 0 && number == 0 )
            throw new IllegalArgumentException( "zero year/month/type/number is reserved for representing null" );

         //CHECKSTYLE:OFF: MagicNumber
         if ( year < 0 || year > 63 )
            throw new IllegalArgumentException( "year=" + year );
         if ( month < 1 || month > 12 )
            throw new IllegalArgumentException( "month=" + month );
         if ( !ProductType.valueForId( type ).isV1( ) )
            throw new IllegalArgumentException( "type=" + type );
         if ( number < 0 || number > 9999 )
            throw new IllegalArgumentException( "number=" + number );
         //CHECKSTYLE:ON
      }
      catch ( EnumIdNotPresentException ex )
      {
         throw new IllegalArgumentException( "type=" + type );
      }

      // The layout is year in bits 26 to 31, month in bits 22 to 25, type in bits 14 to 21 and
      // number in bits 0 to 13. A year of 32 or more sets the sign bit, which is why compareTo
      // compares the values as unsigned.
      return ( year << 26 ) | ( month << 22 ) | ( type << 14 ) | number;
   }

   /**
    * Indicates whether this serial number is a v1 serial number.
    * 
    * @return true if v1 serial number, false if a v2 serial number.
    */
   public boolean isV1( )
   {
      return v1;
   }

   /**
    * Returns the year of production of a v1 serial number.
    * 
    * @return the year of production, with value 0 &lt;= year &lt;= 63
    */
   public int getYear( )
   {
      if ( !v1 )
         throw new UnsupportedOperationException( );

      // The value is masked after the shift because a year of 32 or more makes the packed int
      // negative, and the arithmetic shift would otherwise carry the sign bits in.
      return ( serialNumber >> 26 ) & 0x3F;
   }

   /**
    * Returns the month of production of a v1 serial number.
    * 
    * @return the month of production, with value 1 &lt;= month &lt;= 12
    */
   public int getMonth( )
   {
      if ( !v1 )
         throw new UnsupportedOperationException( );

      return ( serialNumber >> 22 ) & 0x0F;
   }

   /**
    * Returns the serial number product type.
    * 
    * @return the serial number product type
    */
   public ProductType getProductType( )
   {
      // The v2 path needs no mask, because the packed value tops out at 675 shifted by 20, which
      // leaves the sign bit clear.
      int t = v1 ? ( serialNumber >> 14 ) & 0xFF : serialNumber >> 20;

      return ProductType.getIdMap( ).valueForId( t );
   }

   /**
    * Returns the number within the product type and period of production.
    * 
    * @return a number within the product type and period of production
    */
   public int getNumber( )
   {
      return v1 ? serialNumber & 0x3FFF : serialNumber & 0xFFFFF;
   }

   /**
    * Returns this serial number as 4 bytes.
    * 
    * @return the byte array representation of this serial number
    */
   public byte[] getBytes( )
   {
      // The bytes returned here are the in-memory packed layout; for v1 this is not the byte
      // layout that the byte-array constructor reads.
      return DataUtil.toBytes( serialNumber, 4 );
   }

   /**
    * Returns true if this serial number equals the provided serial number.
    * 
    * @param o  a serial number
    * @return true if the serial numbers are equal
    */
   @Override
   public boolean equals( final Object o )
   {
      if ( !( o instanceof SerialNumber ) )
         return false;

      final SerialNumber other = (SerialNumber) o;
      // The version flag takes part in equality, so a v1 and a v2 value with the same packed bits
      // are not equal.
      return v1 == other.v1 && serialNumber == other.serialNumber;
   }

   /**
    * Returns the hash code of this serial number.
    * 
    * @return a hash code
    */
   //CHECKSTYLE:OFF: MagicNumber
   @Override
   public int hashCode( )
   {
      int hash = 17;
      hash = 31 * hash + ( v1 ? 1 : 0 );
      hash = 31 * hash + serialNumber;

      return hash;
   }
   //CHECKSTYLE:ON

   /**
    * Returns the string representation of this serial number, which includes
    * year, month, and product information for a v1 serial number, and product
    * information with a CRC suffix for a v2 serial number.
    * 
    * @return string representation
    */
   @Override
   //CHECKSTYLE:OFF: MagicNumber
   public String toString( )
   {
      if ( v1 )
      {
         int y = ( serialNumber >> 26 ) & 0x3F;
         int m = ( serialNumber >> 22 ) & 0x0F;
         int t = ( serialNumber >> 14 ) & 0xFF;
         int n = ( serialNumber ) & 0x3FFF;
         return String.format( "%02d%02d%02d%04d", Integer.valueOf( y ), Integer.valueOf( m ), Integer.valueOf( t ),
               Integer.valueOf( n ) );
      }
      else
      {
         int t = serialNumber >> 20;
         int n = serialNumber & 0xFFFFF;
         CRC16CCITT crc = new CRC16CCITT( );
         crc.update( DataUtil.toBytes( serialNumber, 4 ) );
         // The modulo keeps the value in the range 0 to 675, so toAlphaInt yields exactly two
         // letters.
         int c = (int) crc.getValue( ) % ( 26 * 26 );
         return String.format( "%2s%06d-%2s", toAlphaInt( t, 2 ), Integer.valueOf( n ), toAlphaInt( c, 2 ) );
      }
   }
   //CHECKSTYLE:ON

   /**
    * Returns the short string representation of this serial number, which for
    * a v2 serial number does not include the CRC suffix.
    * 
    * @return string representation
    */
   public String toShortString( )
   {
      // The v2 form is always eight characters plus a dash and two CRC letters, so the first eight
      // characters drop the suffix.
      return v1 ? toString( ) : toString( ).substring( 0, 8 );
   }

   //CHECKSTYLE:OFF: MagicNumber

   /**
    * Compares this object with the specified object for order. v1 serial
    * numbers are ordered before v2 serial numbers; serial numbers of the same
    * version are ordered by their unsigned packed value.
    * 
    * @param sn  a serial number
    * @return a negative integer, zero, or a positive integer as this serial
    *         number is less than, equal to, or greater than the specified
    *         serial number
    */
   @Override
   public int compareTo( final SerialNumber sn )
   {
      if ( v1 != sn.v1 )
         return v1 ? -1 : 1;

      // The values are widened to unsigned longs so that v1 values with the sign bit set sort
      // after the smaller years, and so that the subtraction cannot overflow.
      long lsn = serialNumber & 0xffffffffL;
      long lsn2 = sn.serialNumber & 0xffffffffL;

      return Long.signum( lsn - lsn2 );
   }

   /**
    * Saves the state of this serial number to a stream (that is, serializes
    * it).
    */
   private void writeObject( final ObjectOutputStream s ) throws IOException
   {
      s.defaultWriteObject( );
   }

   /**
    * Reconstitutes this serial number from a stream (that is, deserializes
    * it), validating its components.
    */
   private void readObject( final ObjectInputStream s ) throws IOException, ClassNotFoundException
   {
      s.defaultReadObject( );

      try
      {
         // Deserialised fields bypass the constructors, so the packed value is re-validated
         // through the same range checks; an invalid type also fails inside getProductType.
         if ( v1 )
            pack( getYear( ), getMonth( ), getProductType( ).getId( ), getNumber( ) );
         else
            pack( getProductType( ).getId( ), getNumber( ) );
      }
      catch ( IllegalArgumentException ex )
      {
         throw new InvalidObjectException( ex.getMessage( ) );
      }
   }

   // parses the given alphabetical number (base 26)
   private int parseAlphaInt( String s )
   {
      int i = 0;

      for ( int j = 0; j < s.length( ); j++ )
      {
         i *= 26;
         // This assumes the characters A to Z, which the regex groups guarantee. For example, "BA"
         // gives 1*26 + 0 = 26.
         i += s.charAt( j ) - 'A';
      }

      return i;
   }

   // returns the given number as an alphabetical number (base 26)
   private String toAlphaInt( int i, int n )
   {
      StringBuilder sb = new StringBuilder( );

      for ( int j = 0; j < n; j++ )
      {
         // Digits are produced least significant first and then reversed at the end; a value that
         // needs more than n digits is silently truncated to its low n digits.
         sb.append( (char) ( i % 26 + 'A' ) );
         i /= 26;
      }

      return sb.reverse( ).toString( );
   }
   //CHECKSTYLE:ON
}
//CHECKSTYLE:ON
