package com.brirotra.eform;

/**
 * This exception class is used specifically for eForm messages.
 *
 */
public class EFormException extends Exception
{
	/**
	 * Builds an exception with no message and no cause.
	 */
	public EFormException()
	{
		super();
	}
	
	public EFormException(String message)
	{
		super(message);
	}

	/**
	 * Wraps another exception as the cause, so its message and stack trace travel with this one.
	 */
	public EFormException(Exception exception) {
		super(exception);
	}

}
