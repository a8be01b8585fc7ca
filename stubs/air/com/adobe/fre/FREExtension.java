// Stand-in for the AIR runtime (not shipped with the extension): the interface of the class that
// AIR loads from an extension's extension.xml.
package com.adobe.fre;

public interface FREExtension
{
	void initialize();

	FREContext createContext( String contextType );

	void dispose();
}
