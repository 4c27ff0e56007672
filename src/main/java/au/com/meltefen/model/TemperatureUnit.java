package au.com.meltefen.model;

import au.com.meltefen.util.DataUtil;
import au.com.meltefen.util.EnumId;
import au.com.meltefen.util.EnumIdMap;

/**
 * TemperatureUnit is an enumeration of units used to measure temperature.
 * Temperature is real value measurement in degrees Kelvin, degrees Celsius or
 * degrees Fahrenheit.
 * 
 */
public enum TemperatureUnit implements EnumId, DataUnit
{

   //--// Enumerators //--//

   CELSIUS( 0, "Celsius", "\u00B0C" ), FAHRENHEIT( 1, "Fahrenheit", "\u00B0F" ), KELVIN( 2, "Kelvin", "K" );

   //--// Constants //--//

   /**
    * The system unit for temperature.
    */
   public static final TemperatureUnit SYSTEM_UNIT = CELSIUS;

   //--// Static Fields //--//

   private static final EnumIdMap<TemperatureUnit> idMap = EnumIdMap.newInstance( TemperatureUnit.class );

   //--// Fields //--//

   private final int id;
   private final String description;
   private final String symbol;

   //--// Constructors //--//

   private TemperatureUnit( int id, String description, String symbol )
   {
      this.id = id;
      this.description = description;
      this.symbol = symbol;
   }

   //--// Methods //--//

   @Override
   public int getId( )
   {
      return id;
   }

   @Override
   public String getDescription( )
   {
      return description;
   }

   @Override
   public String getSymbol( )
   {
      return symbol;
   }

   @Override
   public double getResolution( DataType dataType )
   {
      // 0.2 for Fahrenheit, otherwise 0.1
      //CHECKSTYLE:OFF: MagicNumber
      return this == FAHRENHEIT ? 0.2 : 0.1;
      //CHECKSTYLE:ON
   }

   @Override
   public int getDecimalPlaces( DataType dataType )
   {
      //CHECKSTYLE:OFF: MagicNumber
      return 1;
      //CHECKSTYLE:ON
   }

   //CHECKSTYLE:OFF: MagicNumber

   @Override
   public int toSystemValue( double value )
   {
      assert DataType.TEMPERATURE.getSystemUnit( ) == CELSIUS;

      if ( Double.isNaN( value ) )
         throw new IllegalArgumentException( "value is not a number" );

      switch ( this )
      {
         case CELSIUS:
            break;
         case FAHRENHEIT:
            value = ( value - 32.0 ) * 5.0 / 9.0;
            break;
         case KELVIN:
            value -= 273.15;
            break;
         default:
            throw new UnsupportedOperationException( toString( ) );
      }

      // System values are stored in thousandths of a degree Celsius, so 21.5 degrees Celsius
      // becomes 21500.
      long l = Math.round( value * 1000 );

      // clamp into the range of storable system values
      if ( l > Integer.MAX_VALUE )
         l = Integer.MAX_VALUE;
      else if ( l < -2147483632L )
         l = -2147483632L;

      return (int) l;
   }

   @Override
   public int toRelativeSystemValue( double value )
   {
      if ( this == FAHRENHEIT )
         value += 32.0;
      else if ( this == KELVIN )
         value += 273.15;

      return toSystemValue( value );
   }

   @Override
   public double fromSystemValue( int value )
   {
      assert DataType.TEMPERATURE.getSystemUnit( ) == CELSIUS;

      // Symbol codes are not temperatures and have no conversion.
      if ( DataValues.isSymbol( value ) )
         throw new IllegalArgumentException( "value=0x" + DataUtil.toHexString( value, 4 ) );

      double t = value / 1000.0;

      switch ( this )
      {
         case CELSIUS:
            return t;
         case FAHRENHEIT:
            return t * 9.0 / 5.0 + 32.0;
         case KELVIN:
            return t + 273.15;
         default:
            throw new UnsupportedOperationException( toString( ) );
      }
   }

   @Override
   public double fromRelativeSystemValue( int value )
   {
      if ( this == FAHRENHEIT )
         return fromSystemValue( value ) - 32.0;
      else if ( this == KELVIN )
         return fromSystemValue( value ) - 273.15;
      else
         return fromSystemValue( value );
   }

   //CHECKSTYLE:ON

   @Override
   public String toString( )
   {
      return description + " (" + symbol + ")";
   }

   /**
    * Returns the TemperatureUnit with the given ID.
    * 
    * @param id  the ID of the TemperatureUnit to return
    * @return the TemperatureUnit with the given ID
    * @see #getId()
    */
   public static TemperatureUnit valueForId( int id )
   {
      return idMap.valueForId( id );
   }

   /**
    * Returns an EnumIdMap for the TemperatureUnits in this enumeration.
    * 
    * @return an EnumIdMap for the TemperatureUnits in this enumeration
    */
   public static EnumIdMap<TemperatureUnit> getIdMap( )
   {
      return idMap;
   }
}
