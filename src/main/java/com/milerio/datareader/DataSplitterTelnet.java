/*
 * Splits a byte range into lines at each '\r' or '\n' byte. It reads the caller's array directly
 * and copies bytes only in getBytes, so the array must not change during the enumeration. As with
 * the regex splitter, Result is both the enumeration and the single token instance, and
 * hasMoreElements fixes the bounds that nextElement then consumes.
 */
package com.milerio.datareader;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/** Implementation of {@link DataSplitter} that splits the data in lines.
 * Each single '\r' or '\n' byte is a separator, so "\r\n" yields an additional
 * empty token (with null bytes) whose separator is '\n'.
 *
 */
public class DataSplitterTelnet implements DataSplitter {

    @Override
    public Enumeration<Token> split(byte[] buff, int offset, int len) {
        return new Result(buff, offset, len);
    }



    private class Result implements Token, Enumeration<Token> {
        private byte[] data;
        private int start;
        /**
         * The exclusive end index, offset + len, not a length.
         */
        private int len;

        private int posTokenStart;
        private int posTokenEnd;
        private int posSeparator;


        public Result(byte[] buff, int offset, int len) {
            data = buff;
            start = offset;
            this.len = offset + len;

            posTokenStart = -1;
            posTokenEnd = -1;
            posSeparator = -1;
        }

        @Override
        public boolean hasMoreElements() {
            boolean res = true;

            if (data == null) {
                res = false;
            }   else if (start < 0) {

            }  else {
                if (start < len) {
                    posTokenStart = start;
                    // Stays -1 when the token begins with a separator, so getBytes sees start >
                    // end and returns null.
                    posTokenEnd = -1;
                    posSeparator = -1;

                    byte b;
                    // Stops at the first separator, leaving posTokenEnd on the last byte before it
                    // (inclusive). For "ab\ncd" from 0, the end becomes 1 and the separator is at
                    // 2; getBytes copies 1 - 0 + 1 = 2 bytes, "ab".
                    for (int j = posTokenStart; j < len && posSeparator < 0; j++) {
                        b = data[j];
                        if (b == '\n' || b == '\r') {
                            posSeparator = j;
                        } else {
                            posTokenEnd = j;
                        }
                    }
                } else {
                    data = null;
                    posTokenStart = -1;
                }

                start = -1;
                if (posTokenStart < 0)
                    res = false;
            }

            return res;
        }

        @Override
        public Token nextElement() {
            if (!hasMoreElements())
                throw new NoSuchElementException();

            // Moves past the single separator byte, or to the end when there is none, so a
            // trailing '\n' does not produce an empty last token.
            start = (posSeparator < 0) ? len : posSeparator + 1;

            return this;
        }

        @Override
        public byte[] getBytes() {
            byte[] res;

            if (posTokenStart > posTokenEnd)
                res = null;
            else {
                int size = posTokenEnd - posTokenStart + 1;
                res = new byte[size];
                System.arraycopy(data, posTokenStart, res, 0, size);
            }

            return res;
        }

        @Override
        public byte[] getSeparatorBytes() {
            return (posSeparator < 0) ?  null : new byte[] { data[posSeparator] };
        }

    }
}
