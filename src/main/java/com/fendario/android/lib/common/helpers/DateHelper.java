/*
 * Declares an empty helper class with no fields or methods.
 */
package com.fendario.android.lib.common.helpers;

public class DateHelper {

}
