/*
 * Reads and writes single string values in private SharedPreferences files named by the caller,
 * swallowing any exception.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper
{
	public static SharedPreferences.Editor editor;

	public static String getPreference(String name, String key, String defValue, Context context)
	{
		// Gives an empty string if reading throws; a missing key gives defValue instead.
		String value = "";
		try
		{
			SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
			value = preferences.getString(key, defValue);
		}
		catch (Exception e)
		{
		}
		return value;
	}

	public static void putPreference(String name, String itemName, String value, Context context)
	{
		try
		{
			SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
			editor = preferences.edit();
			editor.putString(itemName, value);
			// commit writes synchronously, so the call blocks until the value is stored.
			editor.commit();
		}
		catch (Exception e)
		{
		}
	}
}
