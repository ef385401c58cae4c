package com.alnoro.oracleutil;

import java.io.File;

/**
 * Loads the native security library and creates security contexts from it.
 */
public class UtilSecurityContextCreator
{
    private static final String LIBRARY_NAME = "alnorosspi";

    /**
     * Loads the security library, from loadLibraryPath when it is given and from the system's
     * library path otherwise, and creates a context of the given type for user.
     */
    public static UtilSecurityContext createType2SecurityContext(String user, int type, String loadLibraryPath)
            throws UtilException
    {
        try
        {
            if (loadLibraryPath != null && !loadLibraryPath.isEmpty())
            {
                String path = new File(loadLibraryPath, System.mapLibraryName(LIBRARY_NAME)).getAbsolutePath();
                System.load(path);
            }
            else
            {
                System.loadLibrary(LIBRARY_NAME);
            }
        }
        catch (Exception | LinkageError e)
        {
            throw new UtilException("Cannot load the security library " + LIBRARY_NAME + ": " + e.getMessage(), e);
        }
        return new UtilSecurityContext(user, type);
    }
}
