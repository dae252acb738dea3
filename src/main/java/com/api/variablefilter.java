/*
 * Hands back the given string unchanged, null included.
 */
package com.api;

public class variablefilter {
    public static final String string_filter(String Input)
	{
	   return Input;
	}
}
