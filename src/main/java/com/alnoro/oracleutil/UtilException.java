package com.alnoro.oracleutil;

/**
 * A failure inside the utility layer (transliteration, sockets, security contexts); the driver
 * turns it into an SQLException.
 */
public class UtilException extends Exception
{
    public UtilException(String message)
    {
        super(message);
    }

    public UtilException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
