package eu.dallevo.android.myvizeo.corelibrary.util;

/**
 * This exception should arise only when some operation cannot be performed on
 * a view because it is already detached from the window manager.
 */
public class ViewDetachedException extends Exception {}
