// Stand-in for the AIR runtime (not shipped with the extension): an ActionScript value handed to
// or returned by an extension function. Only strings, booleans and numbers are modelled.
package com.adobe.fre;

public class FREObject
{
	final Object	value;


	FREObject( Object value )
	{
		this.value = value;
	}


	public static FREObject newObject( String value )
	{
		return new FREObject( value );
	}


	public static FREObject newObject( boolean value )
	{
		return new FREObject( value );
	}


	public static FREObject newObject( double value )
	{
		return new FREObject( value );
	}


	/**
	 * The getters on a value of another type throw ClassCastException here, whereas AIR throws
	 * FRETypeMismatchException.
	 */
	public String getAsString()
	{
		return (String) value;
	}


	public boolean getAsBool()
	{
		return (Boolean) value;
	}


	public double getAsDouble()
	{
		return ((Number) value).doubleValue();
	}
}
