/*
 * Converts between strings and typed values, and each parser returns a caller-supplied default
 * instead of throwing when the input is null or cannot be parsed. parseUuid is the exception and
 * returns null. Most parsers come in pairs: the Object overload turns its argument into text with
 * toString, passes null through, and leaves the outcome to the String overload. Array and set
 * parsers split on a separator, and the serialize methods join with it. The SEP_ constants are the
 * usual separators.
 */
package com.milerio.android.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class TTypeConverter {

    public static final String SEP_COMMA = ",";
    public static final String SEP_SEMICOLON = ";";

    /**
     * Only static members exist, and the private constructor keeps callers from creating
     * instances.
     */
    private TTypeConverter() {}

    public static Boolean parseBoolean(String sValue, Boolean bDefault) {
        Boolean bResult;
        // Boolean.valueOf gives true only for "true" in any letter case; "yes" or "1" give false,
        // so the default applies only to null.
        if (sValue != null)
            bResult = Boolean.valueOf(sValue);
        else
            bResult = bDefault;
        return bResult;
    }

    /**
     * For example, a Boolean.TRUE argument becomes "true" and parses to true.
     */
    public static Boolean parseBoolean(Object oValue, Boolean bDefault) {
        return parseBoolean((oValue == null) ? null : oValue.toString(), bDefault);
    }

    public static Integer parseInt(String sValue, Integer iDefault) {
        Integer iResult;
        if (sValue != null) {
            try {
                // Needs plain digits with an optional sign; " 5", "5.0" or the out-of-range
                // "3000000000" all fall back to iDefault.
                iResult = Integer.valueOf(sValue);
            } catch (NumberFormatException e) {
                iResult = iDefault;
            }
        } else
            iResult = iDefault;
        return iResult;
    }

    public static Integer parseInt(Object oValue, Integer iDefault) {
        return parseInt((oValue == null) ? null : oValue.toString(), iDefault);
    }

    public static Long parseLong(String sValue, Long lDefault) {
        Long lResult;
        if (sValue != null) {
            try {
                // Values beyond the 64-bit range, or text with spaces or a decimal point, fall
                // back to lDefault.
                lResult = Long.valueOf(sValue);
            } catch (NumberFormatException e) {
                lResult = lDefault;
            }
        } else
            lResult = lDefault;
        return lResult;
    }

    public static Long parseLong(Object oValue, Long lDefault) {
        return parseLong((oValue == null) ? null : oValue.toString(), lDefault);
    }

    public static Float parseFloat(String sValue, Float fDefault) {
        Float fResult;
        if (sValue != null) {
            try {
                // Float.valueOf trims surrounding whitespace and accepts forms such as "NaN",
                // "Infinity" and "1e3", so " 2.5 " parses to 2.5.
                fResult = Float.valueOf(sValue);
            } catch (NumberFormatException e) {
                fResult = fDefault;
            }
        } else
            fResult = fDefault;
        return fResult;
    }

    public static Float parseFloat(Object oValue, Float fDefault) {
        return parseFloat((oValue == null) ? null : oValue.toString(), fDefault);
    }

    public static Double parseDouble(String sValue, Double dDefault) {
        Double dResult;
        if (sValue != null) {
            try {
                dResult = Double.valueOf(sValue);
            } catch (NumberFormatException e) {
                dResult = dDefault;
            }
        } else
            dResult = dDefault;
        return dResult;
    }

    public static Double parseDouble(Object oValue, Double dDefault) {
        return parseDouble((oValue == null) ? null : oValue.toString(), dDefault);
    }

    public static String[] parseStringArray(String sValue, String sSeparator, String[] asDefault) {
        String[] asResult;
        if (sValue != null) {
            // The separator is a regular expression, and trailing empty entries are dropped:
            // "a;b;;" gives [a, b], while "" gives one empty string.
            asResult = sValue.split(sSeparator);
        } else
            asResult = asDefault;
        return asResult;
    }

    public static String[] parseStringArray(Object oValue, String sSeparator, String[] asDefault) {
        String[] asResult;
        // A String[] argument is returned as the same array, without being split or copied.
        if (oValue instanceof String[])
            asResult = (String[]) oValue;
        else
            asResult = parseStringArray((oValue == null) ? null : oValue.toString(), sSeparator, asDefault);
        return asResult;
    }

    public static String serializeStringArray(String[] asValues, String sSeparator) {
        String sResult;
        if (asValues != null) {
            StringBuilder sb = new StringBuilder();
            boolean bFirst = true;
            // Joining [a, b] with ";" gives "a;b" and an empty array gives "". A null element is
            // written as "null". ["a", ""] becomes "a;", which parseStringArray reads back as just
            // [a].
            for (String sValue : asValues) {
                if (bFirst)
                    bFirst = false;
                else
                    sb.append(sSeparator);
                sb.append(sValue);
            }
            sResult = sb.toString();
        } else
            sResult = null;
        return sResult;
    }

    public static Set<String> parseStringSet(String sValue, String sSeparator, Set<String> setDefault) {
        Set<String> setResult;
        if (sValue != null) {
            // A fresh HashSet collapses duplicates and loses order: "a;b;a" gives {a, b}.
            setResult = new HashSet<>();
            Collections.addAll(setResult, sValue.split(sSeparator));
        } else
            setResult = setDefault;
        return setResult;
    }

    public static Set<String> parseStringSet(Object oValue, String sSeparator, Set<String> setDefault) {
        Set<String> setResult = null;
        boolean bDone = false;
        if (oValue instanceof Set<?>) {
            try {
                // The cast is unchecked, so any Set is returned as it is, whatever its element
                // type.
                setResult = (Set<String>) oValue;
                bDone = true;
            } catch (ClassCastException e) {
            }
        }
        if (!bDone)
            setResult = parseStringSet((oValue == null) ? null : oValue.toString(), sSeparator, setDefault);

        return setResult;
    }

    public static String serializeStringSet(Set<String> setValues, String sSeparator) {
        String sResult;
        if (setValues != null) {
            StringBuilder sb = new StringBuilder();
            boolean bFirst = true;
            // Output order follows the set's iteration order, which for a HashSet is not insertion
            // order.
            for (String sValue : setValues) {
                if (bFirst)
                    bFirst = false;
                else
                    sb.append(sSeparator);
                sb.append(sValue);
            }
            sResult = sb.toString();
        } else
            sResult = null;
        return sResult;
    }

    public static UUID parseUuid(String sValue) {
        UUID uuid;
        if (sValue == null)
            uuid = null;
        else {
            uuid = null;
            try {
                // UUID.fromString throws on malformed text, and that case leaves uuid null, the
                // same result as null input.
                uuid = UUID.fromString(sValue);
            } catch (IllegalArgumentException e) {
            }
        }
        return uuid;
    }

    public static UUID parseUuid(Object oValue) {
        return parseUuid((oValue == null) ? null : oValue.toString());
    }

    public static String serializeUuid(UUID uuid, String sDefault) {
        // sDefault is returned only for a null uuid.
        return (uuid != null) ? uuid.toString() : sDefault;
    }

    public static String serializeUuid(UUID uuid) {
        return serializeUuid(uuid, null);
    }

    public static <T extends Enum<T>> T parseEnum(Class<T> enumType, String sValue, T eValueDefault) {
        T eMode;
        try {
            // The match is against the exact, case-sensitive constant name; an unknown name yields
            // the default, but a null sValue throws NullPointerException, which is not caught
            // here.
            eMode = Enum.valueOf(enumType, sValue);
        } catch (IllegalArgumentException e) {
            eMode = eValueDefault;
        }
        return eMode;

    }

    public static String serializeEnum(Enum en) {
        // Writes name(), the same form that parseEnum reads back, so the two round-trip; a null
        // argument throws NullPointerException.
        return en.name();
    }
}
