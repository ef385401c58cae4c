package com.alnoro.oracleutil;

/**
 * Debug checks. An assertion that fails is reported on standard error and execution goes on, so
 * the callers' fallbacks run.
 */
public class UtilDebug
{
    public static void DDTek_assert(String message, boolean condition)
    {
        if (!condition)
            System.err.println("assertion failed: " + message);
    }
}
