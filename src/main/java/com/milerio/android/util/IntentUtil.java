package com.milerio.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Class containing static methods using Intents
 */
public class IntentUtil
{
	/** Open the app */
	public static boolean openApp(Context context, String sPackageName)
	{
		PackageManager manager = context.getPackageManager();
		Intent intent = manager.getLaunchIntentForPackage(sPackageName);
		final boolean bApp = (intent != null);
		if (bApp)
			context.startActivity(intent);
		return bApp;
	}
	
	/**
	 * Generate an enum name for an intent paramter.
	 * Ex. genParameterName(MyEnum.class, "NAME1") ==> "my.package.MyEnum.NAME1"
	 * 
	 * @param clsEnum	- The enum class
	 * @param sName		- The name of the enum constant
	 */
	public static String genParameterName(Class clsEnum, String sName)
	{
		return String.format("%s.%s", clsEnum.getCanonicalName(), sName);
	}
	
	/** Converts an enum to a parameter of an intent
	 * Ex: enumToParameter(MyEnum.NAME1) ==> "my.package.MyEnum.NAME1"
	 * 
	 * @param enm	The enum to be converted.
	 * @return		The enum name including the package as string. 
	 */
	public static String enumToParameter(Enum enm)
	{
		return genParameterName(enm.getDeclaringClass(), enm.name());
	}
	
	/** 
	 * Converts an intent parameter to an enum - parameter enumType is needed, because Java is not able to support
	 * "Class<T>.valueOf"
	 * Example: parameterToEnum(MyEnum.class, "my.package.MyEnum.NAME1") ==> MyEnum.NAME1
	 * 
	 * @param enumType	- The class of the enum
	 * @param sParam	- The parameter
	 */
	public static <T extends Enum<T>> T parameterToEnum(Class<T> enumType, String sParam)
	{
		if (enumType == null)
			throw new NullPointerException("enumType == null");
		if (sParam == null)
			throw new NullPointerException("sParam == null");
		// Check and split prefix/name
		int nPos = sParam.lastIndexOf('.');
		if (nPos < 0 || nPos >= sParam.length() - 1)
			throw new IllegalArgumentException(String.format("Invalid parameter: %s", sParam));
		// Split prefix and enum-name
		String sType = sParam.substring(0, nPos);
		String sValue = sParam.substring(nPos + 1);
		// Check if the type is correct
		if (!sType.equals(enumType.getCanonicalName()))
			throw new IllegalArgumentException(String.format("Invalid parameter: %s", sParam));
		// valueOf the enum
		return Enum.valueOf(enumType, sValue);
	}
}
