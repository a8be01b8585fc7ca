// Stand-in for the phone that the extension runs on, as the Robolectric device: an emulator
// running a debug build of the app (so the Facebook SDK skips its signature check of the Facebook
// apps, which are not signed by Facebook here), with the app's INTERNET permission granted and no
// Google Play services. It may have the Facebook app (com.facebook.katana) and Messenger
// (com.facebook.orca): each is installed with the activity that the SDK's native dialogs start
// (action com.facebook.platform.PLATFORM_ACTIVITY) and the provider that tells the SDK which
// protocol versions it speaks. What the user does in those activities is FacebookUser's part.
package standin;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.facebook.internal.NativeProtocol;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class Device
{
	public static final String	FACEBOOK	= "com.facebook.katana";
	public static final String	MESSENGER	= "com.facebook.orca";


	/** Sets the device up, with these Facebook apps. */
	public static void setUp( String... facebookApps )
	{
		ShadowBuild.setBrand( "generic" );
		Application app = RuntimeEnvironment.getApplication();
		app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		shadowOf( app ).grantPermissions( Manifest.permission.INTERNET );
		shadowOf( app ).declareActionUnbindable( "com.google.android.gms.ads.identifier.service.START" );
		for (String packageName : facebookApps)
			install( packageName );
	}


	private static void install( String packageName )
	{
		ProviderInfo provider = new ProviderInfo();
		provider.authority = packageName + ".provider.PlatformProvider";
		provider.name = PlatformProvider.class.getName();
		provider.packageName = packageName;
		PackageInfo app = new PackageInfo();
		app.packageName = packageName;
		app.applicationInfo = new ApplicationInfo();
		app.applicationInfo.packageName = packageName;
		app.providers = new ProviderInfo[] { provider };
		ShadowPackageManager packageManager = shadowOf( RuntimeEnvironment.getApplication().getPackageManager() );
		packageManager.installPackage( app );

		ComponentName activity = new ComponentName( packageName, packageName + ".PlatformActivity" );
		packageManager.addActivityIfNotPresent( activity );
		IntentFilter filter = new IntentFilter( "com.facebook.platform.PLATFORM_ACTIVITY" );
		filter.addCategory( Intent.CATEGORY_DEFAULT );
		packageManager.addIntentFilterForActivity( activity, filter );
		Robolectric.buildContentProvider( PlatformProvider.class ).create( provider );
	}


	/** The app's protocol versions: all that the SDK knows. */
	public static class PlatformProvider extends ContentProvider
	{
		@Override
		public boolean onCreate()
		{
			return true;
		}


		@Override
		public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder )
		{
			// Every query gets every version that the SDK knows, whatever its uri, projection or
			// selection, whereas the Facebook apps' own providers list only the versions they
			// support.
			MatrixCursor versions = new MatrixCursor( new String[] { "version" } );
			for (Integer version : ReflectionHelpers.<List<Integer>> getStaticField( NativeProtocol.class, "KNOWN_PROTOCOL_VERSIONS" ))
				versions.addRow( new Object[] { version } );
			return versions;
		}


		@Override
		public String getType( Uri uri )
		{
			return null;
		}


		@Override
		public Uri insert( Uri uri, ContentValues values )
		{
			return null;
		}


		@Override
		public int delete( Uri uri, String selection, String[] selectionArgs )
		{
			return 0;
		}


		@Override
		public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs )
		{
			return 0;
		}
	}
}
