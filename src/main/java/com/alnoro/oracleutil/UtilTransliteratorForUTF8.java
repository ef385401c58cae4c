package com.alnoro.oracleutil;

import java.nio.charset.StandardCharsets;

/**
 * The UTF-8 transliterator, used for the Unicode database character sets.
 */
public class UtilTransliteratorForUTF8 extends UtilTransliterator.CharsetTransliterator
{
    public UtilTransliteratorForUTF8()
    {
        super(StandardCharsets.UTF_8);
    }
}
