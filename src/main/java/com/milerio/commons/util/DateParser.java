/*
 * Reads a date or time text left to right as a sequence of numeric elements, all sharing one
 * cursor. Each readElement call consumes digits and leaves the cursor on the first character after
 * them. Callers read elements in text order. The separator variant checks the character that
 * stopped the digits, and the next call's first next() steps past it. The element id only selects
 * the error label and the range check.
 */
package com.milerio.commons.util;

/**
 * Date parser utility.
 * 
 */
public class DateParser {

    public static final int YEAR = 1;
    public static final int MONTH = 2;
    public static final int DAY = 5;
    public static final int HOUR = 11;
    public static final int MINUTE = 12;
    public static final int SECOND = 13;
    public static final int MILLISECOND = 14;
    public static final int TIMEZONE_HOUR = 9999990;
    public static final int TIMEZONE_MINUTE = 9999991;
    
    private String text;
    private char[] chars;
    private int pos;

    
    public DateParser(String text) {
        this.text = text;
        this.chars = text.toCharArray();
        // The cursor starts before the first character, so the first next() returns chars[0], and
        // current() returns 0 until then.
        this.pos = -1;
    }
    
    
    public boolean hasNext() {
        return ((pos + 1) < chars.length);
    }
    
    public char next() {
        pos++;
        return current();
    }
    
    public char current() {
        // Char 0 marks a cursor before the start or past the end; readElement treats it like any
        // other non-digit and stops there.
        return (pos < 0 || pos >= chars.length) 
                ? (char)0
                : chars[pos];
    }
    
    public int readElement(int elementId, int length, char separator) 
            throws ConverterException {
        int res = readElement(elementId, length);
        // After the digits, the cursor sits on the character that ended them; 0 means the text
        // ended, which is accepted with no separator check.
        char chr = current();
        if (chr != 0) {
            // A separator as the last character is rejected: for "12:" the hour reads 12, the
            // cursor stops on ':' and nothing follows it.
            if (!hasNext()) {
                throw new ConverterException("Missing value after " + getElementName(elementId), text);
            }
            if (chr != separator) {
                throw new ConverterException("Invalid separator for " + getElementName(elementId), text);
            }
        }
        return res;
    }
    
    public int readElement(int elementId, int length) 
            throws ConverterException {
        int index;
        int value;
        boolean digit;
        char chr;
        
        index = 0;
        value = 0;
        // With no characters left, the element is 0 and neither the length nor the range is
        // checked.
        if (!hasNext()) {
            value = 0;
        } else {
            index = 0;
            digit = true;
            // read digits until the first non-digit character
            while (digit) {
                // For "12:34" read from the start, '1' and '2' build 12, then ':' stops the loop
                // with the cursor on it.
                chr = next();
                switch (chr) {
                    default:  
                        digit = false;
                        // The stopping character is not a digit, so this decrement cancels the
                        // increment below and index ends as the digit count.
                        index--;
                    break;
                    case '0':
                        value *= 10;
                    break;
                    case '1':
                        value = (value * 10) + 1;
                    break;
                    case '2':
                        value = (value * 10) + 2;
                    break;
                    case '3':
                        value = (value * 10) + 3;
                    break;
                    case '4':
                        value = (value * 10) + 4;
                    break;
                    case '5':
                        value = (value * 10) + 5;
                    break;
                    case '6':
                        value = (value * 10) + 6;
                    break;
                    case '7':
                        value = (value * 10) + 7;
                    break;
                    case '8':
                        value = (value * 10) + 8;
                    break;
                    case '9':
                        value = (value * 10) + 9;
                    break;
                }
                index++;
            }
            // A length of 0 or less accepts any number of digits, even none, which yields 0.
            if (length > 0 && index != length) {
                throw new ConverterException("Wrong length of " + getElementName(elementId), text);
            }
            // Only minutes, seconds and hours are range checked, so hour 24 passes and 25 throws.
            // Year, month, day and millisecond are returned as read.
            switch (elementId) {
                case MINUTE:
                case SECOND:
                case TIMEZONE_MINUTE:
                    if (value > 59) {
                        throw new ConverterException("Invalid " + getElementName(elementId), text);
                    }
                    // integer second of leap seconds not checked yet 
                break;
                case HOUR:
                case TIMEZONE_HOUR:
                    if (value > 24) {
                        throw new ConverterException("Invalid " + getElementName(elementId), text);
                    }
                break;
            }
        }
        
        return value;
    }
    
    private String getElementName(int id) {
        String txt;
        switch (id) {
            case DAY:
                txt = "day";
            break;
            case MONTH:
                txt = "month";
            break;
            case YEAR:
                txt = "year";
            break;
            case HOUR:
                txt = "hour";
            break;
            case MINUTE:
                txt = "minute";
            break;
            case SECOND:
                txt = "second";
            break;
            case MILLISECOND:
                txt = "millisecond";
            break;
            case TIMEZONE_MINUTE:
                txt = "timezone minute";
            break;
            case TIMEZONE_HOUR:
                txt = "timezone hour";
            break;
            default:
                // Ids without a case are named by their number in messages.
                txt = "element " + id;
            break;
        }
        return txt;
    }
    
}
