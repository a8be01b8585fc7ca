// Stand-in for the AIR runtime (not shipped with the extension): a function that ActionScript
// calls by name through ExtensionContext.call.
package com.adobe.fre;

public interface FREFunction
{
	FREObject call( FREContext context, FREObject[] args );
}
