/*
 * Handles java.util.Locale values, which are stored as three strings: language, country and
 * variant, in that order. The constructor fixes the type id at 11.
 */
package com.fenvedex.conv1.type;

import com.fenvedex.conv.ConvertManager;
import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.o.TYW;

import java.lang.reflect.Field;
import java.util.Locale;

public final class OldLocaleTypeInfo extends OldTypeInfo {

    private static Field ms_localeLanguageField;

    private static Field ms_localeCountryField;

    private static Field ms_localeVariantField;

    private static Field ms_localeHashcodeField;

    static {
        try {
            Class cls = Locale.class;
            ms_localeLanguageField = cls.getDeclaredField("language");
            ms_localeLanguageField.setAccessible(true);

            ms_localeCountryField = cls.getDeclaredField("country");
            ms_localeCountryField.setAccessible(true);

            ms_localeVariantField = cls.getDeclaredField("variant");
            ms_localeVariantField.setAccessible(true);

            ms_localeHashcodeField = cls.getDeclaredField("hashcode");
            ms_localeHashcodeField.setAccessible(true);
        } catch (Throwable e) {
        }
    }

    public OldLocaleTypeInfo(OldTypeManager typeManager) {
        super(typeManager, "java.util.Locale", 11);
    }

    /**
     * Skips the same three strings that convertObject reads, leaving the buffer at the start of
     * the next element.
     */
    public void skipElement(OldBuffer buffer) {
        buffer.skipString();
        buffer.skipString();
        buffer.skipString();
    }

    public void convertObject(OldBuffer buffer, boolean isUserField, ConvertManager conv, TYW writer) {
        String language = buffer.readString();
        String country = buffer.readString();
        String variant = buffer.readString();

        // The locale is rebuilt from the three stored parts and written as a single element, using
        // the type returned by af().
        Locale locale = new Locale(language, country, variant);

        writer.writeElement(conv.getNewTypeManager().af(), locale);
    }
}
