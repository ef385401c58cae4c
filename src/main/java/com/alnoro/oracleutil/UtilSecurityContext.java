package com.alnoro.oracleutil;

/**
 * A type 2 (NTLM) security context held by the native security library. The library is loaded by
 * UtilSecurityContextCreator before a context is made.
 *
 * Native contract: nativeCreate returns a non-zero handle, or 0 when no context can be made;
 * nativeToken returns the next token to send (serverToken is null for the first one), or null on
 * failure; nativeFree releases the handle. Any of them may also throw a Java exception.
 */
public class UtilSecurityContext
{
    private long handle;

    UtilSecurityContext(String user, int type) throws UtilException
    {
        try
        {
            handle = nativeCreate(user, type);
        }
        catch (Exception | LinkageError e)
        {
            throw new UtilException("Cannot create the security context: " + e.getMessage(), e);
        }
        if (handle == 0)
            throw new UtilException("The security library could not create a security context");
    }

    /**
     * Returns the next token for the server, given the server's last token (null for the first
     * call) and the context flags.
     */
    public byte[] getSecurityToken2(byte[] serverToken, int flags) throws UtilException
    {
        if (handle == 0)
            throw new UtilException("The security context has been released");
        byte[] token;
        try
        {
            token = nativeToken(handle, serverToken, flags);
        }
        catch (Exception | LinkageError e)
        {
            throw new UtilException("The security library failed to make a token: " + e.getMessage(), e);
        }
        if (token == null)
            throw new UtilException("The security library returned no token");
        return token;
    }

    /**
     * Releases the native context; later calls do nothing.
     */
    public void cleanup() throws UtilException
    {
        if (handle == 0)
            return;
        long h = handle;
        handle = 0;
        try
        {
            nativeFree(h);
        }
        catch (Exception | LinkageError e)
        {
            throw new UtilException("The security library failed to release the context: " + e.getMessage(), e);
        }
    }

    private native long nativeCreate(String user, int type);

    private native byte[] nativeToken(long handle, byte[] serverToken, int flags);

    private native void nativeFree(long handle);
}
