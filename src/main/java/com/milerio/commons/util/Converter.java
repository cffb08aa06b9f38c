package com.milerio.commons.util;

import java.sql.Time;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * All formatters below use Locale.US and the JVM default time zone, since none sets a zone.
 */
public class Converter {

    /**
     * Char 0 marks "no replacement", so NUL itself cannot be chosen as a replacer through
     * toString(Object, char).
     */
    private static final char REPLACER_NONE = 0;

    /**
     * DateFormatter for standard ISO format.
     */
    public static final SimpleDateFormat ISO_DATE =
            new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * DateFormatter for standard ISO format.
     */
    public static final SimpleDateFormat ISO_TIME =
            new SimpleDateFormat("HH:mm:ss", Locale.US);

    /**
     * DateFormatter for standard ISO format.
     */
    public static final SimpleDateFormat ISO_TIMESTAMP =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

    /**
     * DateFormatter for US and MsExcel format.
     */
    public static final SimpleDateFormat US_DATE =
            new SimpleDateFormat("MM/dd/yyyy", Locale.US);

    /**
     * DateFormatter for US and MsExcel format.
     */
    public static final SimpleDateFormat US_TIME =
            new SimpleDateFormat("HH:mm:ss", Locale.US);

    /**
     * DateFormatter for US and MsExcel format.
     */
    public static final SimpleDateFormat US_TIMESTAMP =
            new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);

    /**
     * Converts to a long. 
     * Dates and calendars are interpreted as UNIX time in milliseconds.
     *
     * @param obj Input object
     * @return Long value
     * @throws ConverterException Any conversion problem.
     */
    public static Long toLong(Object obj) throws ConverterException {
        Long res = null;
        if (obj != null) {
            if (obj instanceof Number) {
                // Fractions are truncated, e.g. 2.9 gives 2.
                res = ((Number) obj).longValue();
            } else if (obj instanceof Date) {
                res = ((Date) obj).getTime();
            } else if (obj instanceof Calendar) {
                res = ((Calendar) obj).getTimeInMillis();
            } else {
                try {
                    String text = obj.toString();
                    // Empty text yields null rather than an error. Text that is not a plain
                    // integer, such as "12.5" or " 5", throws.
                    if (text.length() != 0) {
                        res = Long.parseLong(text);
                    }
                } catch (Throwable ex) {
                    throw new ConverterException("No long value", obj);
                }
            }
        }
        return res;
    }

    public static Number toInteger(Object obj) throws ConverterException {
        return toLong(obj);
    }

    public static Number toDecimal(Object obj) throws ConverterException {
        return toDouble(obj);
    }

    /**
     * Converts to a double.
     *
     * @param obj Input object
     * @return Double value
     * @throws ConverterException Any conversion problem.
     */
    public static Double toDouble(Object obj) throws ConverterException {
        Double res = null;
        if (obj != null) {
            if (obj instanceof Number) {
                res = ((Number) obj).doubleValue();
            } else {
                try {
                    String text = obj.toString();
                    if (text.length() != 0) {
                        // Double.parseDouble also accepts surrounding blanks, exponents and "NaN".
                        res = Double.parseDouble(text);
                    }
                } catch (Throwable ex) {
                    throw new ConverterException("No double value", obj);
                }
            }
        }
        return res;
    }

    public static byte[] toBytes(Object obj) throws ConverterException {
        byte[] res;
        if (obj == null) {
            res = null;
        } else if (obj instanceof byte[]) {
            // The array itself is returned, not a copy. Strings are read as Base64 text.
            res = (byte[]) obj;
        } else if (obj instanceof String) {
            try {
                res = Base64.decode((String) obj);
            } catch (Base64DecoderException e) {
                throw new ConverterException("Invalid base 64 value", obj);
            }
        } else {
            throw new ConverterException("Unsupported conversion from " + obj.getClass().getName(), obj);
        }
        return res;
    }

    public static Boolean toBoolean(Object obj) throws ConverterException {
        Boolean res;
        if (obj == null) {
            res = null;
        } else if (obj instanceof Boolean) {
            res = (Boolean) obj;
        } else if (obj instanceof Number) {
            // Uses intValue, so 0.5 becomes 0 and yields false.
            res = (((Number) obj).intValue() != 0);
        } else {
            try {
                // Only "true", in any case, gives true. Any other text, including "1" or "yes",
                // gives false instead of an exception.
                res = Boolean.parseBoolean(obj.toString());
            } catch (Throwable t) {
                throw new ConverterException("No boolean value", obj);
            }
        }
        return res;
    }


    /**
     * Converts to a timestamp UTC.
     * Numbers are interpreted as UNIX time in milliseconds.
     * Text is parsed by its length:
     * - 8 ISO time.
     * - 10 ISO or US date.
     * - 19 with '/' US timestamp.
     * - otherwise with '-' at the fifth position ISO timestamp.
     * - otherwise the default date format.
     *
     * @param obj Input object.
     * @return Date as long UNIX Timestamp UTC.
     * @throws ConverterException Any conversion problems.
     */
    public static Long toDate(Object obj) throws ConverterException {
        Long res = null;
        if (obj != null) {
            if (obj instanceof Number) {
                res = ((Number) obj).longValue();
            } else if (obj instanceof Date) {
                res = ((Date) obj).getTime();
            } else if (obj instanceof Calendar) {
                res = ((Calendar) obj).getTimeInMillis();
            } else {
                try {
                    String iso = obj.toString();
                    if (iso.length() != 0) {
                        // Length is checked before any character, so 8-character text is always
                        // read as a time of day with no date part of its own. Text of 1 to 4
                        // characters reaches charAt(4), which throws, and the catch below reports
                        // that as ConverterException.
                        if (iso.length() == 8) {
                            synchronized (ISO_TIME) {
                                res = ISO_TIME.parse(iso).getTime();
                            }
                        } else if (iso.length() == 10) {
                            final SimpleDateFormat fmt = (iso.charAt(4) == '-'
                                    ? ISO_DATE
                                    : US_DATE);
                            synchronized (fmt) {
                                res = fmt.parse(iso).getTime();
                            }
                        } else if (iso.length() == 19
                                && iso.charAt(4) == '/')  {
                            synchronized (US_TIMESTAMP) {
                                res = US_TIMESTAMP.parse(iso).getTime();
                            }
                        } else if (iso.length() > 0
                                && iso.charAt(4) == '-') {
                            res = DateUTC.parse(iso).getTimeInMillis();
                        } else {
                            // The fallback uses the default locale's short date-time style,
                            // leniently, so what parses here depends on the JVM locale.
                            DateFormat sdf =
                                    DateFormat.getInstance();
                            sdf.setLenient(true);
                            res = sdf.parse(iso).getTime();
                        }
                    }
                } catch (ConverterException ex) {
                    // A ConverterException raised inside the try keeps its own message instead of
                    // the generic one below.
                    throw ex;
                } catch (Throwable ex) {
                    throw new ConverterException("No date value", obj);
                }
            }
        }
        return res;
    }

    /**
     * Converts to a timestamp.
     *
     * @param obj Input object.
     * @param sdf SimpleDateFormat made of pattern string.
     * @return Timestamp or null.
     * @throws ConverterException Any conversion problems.
     */
    public static Long toDate(Object obj, SimpleDateFormat sdf)
            throws ConverterException {
        Long res;
        if (obj == null) {
            res = null;
        } else if (obj instanceof Long) {
            // Only Long counts as a timestamp here. An Integer, Calendar or other object is turned
            // into text and parsed with sdf, and empty text gives null.
            res = (Long) obj;
        } else if (obj instanceof Date) {
            res = ((Date) obj).getTime();
        } else {
            try {
                String text = obj.toString();
                res = (text.length() == 0)
                        ? null
                        : sdf.parse(text).getTime();
            } catch (Throwable ex) {
                throw new ConverterException("No date value ", obj);
            }
        }
        return res;
    }

    /**
     * @see #toString(Object, char)
     */
    public static String toString(Object obj) throws ConverterException {
        return toString(obj, REPLACER_NONE);
    }

    /**
     * Converts to a string.
     *
     * @param obj Object to be converted, if it is a date.
     * @param replacer Character to replace unsecure characters inside
     * text values.
     * @return String of the converted object.
     * @throws ConverterException Any conversion problems.
     */
    public static String toString(Object obj, char replacer)
            throws ConverterException {
        String res;

        if (obj == null) {
            res = null;
        } else {
            try {
                // Time is tested before Date because java.sql.Time extends Date. Date results
                // return directly and skip the replacer.
                if (obj instanceof Time) {
                    synchronized (ISO_TIME) {
                        return ISO_TIME.format((Time)obj);
                    }
                } else if (obj instanceof Date) {
                    // no timezone, because it's a UTC timestamp
                    return DateUTC.format((Date) obj);
                } else if (obj instanceof Calendar) {
                    // no timezone, because it's a UTC timestamp
                    return DateUTC.format(((Calendar) obj).getTime());
                }
            } catch (Throwable ex) {
                throw new ConverterException("No date value", obj);
            }
            if (obj instanceof Number) {
                // rest away by rounding, if less than 8 decimal places
                double d = ((Number) obj).doubleValue();
                long l = ((Number) obj).longValue();
                // Values within 5e-8 of their long part print as integers: 2.00000001 gives "2",
                // 2.0 gives "2", 2.5 gives "2.5".
                boolean isDecimal = (Math.abs(d - l) > 0.00000005);
                res = (isDecimal
                        ? String.valueOf(d)
                        : String.valueOf(l));
            } else if (obj instanceof byte[]) {
                res = Base64.encode((byte[])obj);
            } else {
                res = obj.toString();
                // Text is cleaned only when a replacer is given; Number and byte[] results never
                // pass through it.
                if (replacer != REPLACER_NONE) {
                    res = toString(res, replacer);
                }
            }
        }
        return res;
    }

    public static String toString(String value, char replacer) {
        String res;
        if (value == null) {
            res = null;
        } else {
            char[] chrs = value.toCharArray();
            boolean changed = false;
            for (int j = 0; j < chrs.length; j++) {
                // check for UNICODE letters, punctuation, currency symbols
                // other symbols, mathematical symbols, modifier symbols, space separators
                // ->always OK, must be taken up as is, even other types, since Java is UNICODE
                // and accept every symbol as an identifier
                switch (Character.getType(chrs[j])) {
                    // Characters of these categories are replaced one for one, so the length never
                    // changes. Tab, CR and LF are CONTROL and get replaced. A character outside
                    // the BMP is two SURROGATE chars and becomes two replacers.
                    case Character.UNASSIGNED:
                    case Character.PARAGRAPH_SEPARATOR:
                    case Character.CONTROL:
                    case Character.FORMAT:
                    case Character.PRIVATE_USE:
                    case Character.SURROGATE:
                        chrs[j] = replacer;
                        changed = true;
                    break;
                }
            }
            // Returns the original instance when nothing was replaced.
            if (changed) {
                res = new String(chrs);
            } else {
                res = value;
            }
        }
        return res;
    }

}
