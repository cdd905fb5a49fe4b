/*
 * Looks up a string resource by field name through reflection on the app's R$string class. It
 * returns the default when the class, field or resource cannot be found or read.
 */
package com.ralnevan.android.sdk;

import android.content.Context;
import android.content.res.Resources;

import java.lang.reflect.Field;

class ResourceStrings {

	private static Class stringResourceClass;

	public static String getResourceString(Context context, String name, String defaultValue)
	{
		String result;
		try
		{
			// Cached in a static field after the first successful load, so later calls reuse the
			// class of the first context's package.
			if (stringResourceClass == null) {
				stringResourceClass = Class.forName(context.getPackageName() + ".R$string");
			}

			Field field = stringResourceClass.getField(name);
			// The resource id is held in a static field, so getInt is given null.
			result = context.getResources().getString(field.getInt(null));
		}
		catch (ClassNotFoundException e)
		{
			result = defaultValue;
		}
		catch (SecurityException e)
		{
			result = defaultValue;
		}
		catch (NoSuchFieldException e)
		{
			result = defaultValue;
		}
		catch (Resources.NotFoundException e)
		{
			result = defaultValue;
		}
		catch (IllegalArgumentException e)
		{
			result = defaultValue;
		}
		catch (IllegalAccessException e)
		{
			result = defaultValue;
		}

		return result;
	}
}
