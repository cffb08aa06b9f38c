/*
 * Carries a conversion failure message together with the input value that failed, which getMessage
 * appends along with its runtime class name.
 */
package com.milerio.commons.util;

public class ConverterException extends Exception {

    private static final long serialVersionUID = 1L;

    private Object value;

    public ConverterException(String msg, Object value) {
        super(msg);
        this.value = value;
    }

    public ConverterException(String msg, Object value, Throwable ex) {
        super(msg, ex);
        this.value = value;
    }

    @Override
    public String getMessage () {
        // For example, message "No long value" with value "abc" gives "No long value abc
        // [java.lang.String]".
        return (value == null)
                ? super.getMessage () + " null"
                : super.getMessage () + " " + value + " ["
                        + value.getClass ().getName () + "]";
    }

    public Object getValue() {
        return value;
    }

}
