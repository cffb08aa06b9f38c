/*
 * Splits a byte range into tokens at each match of a regular expression, after decoding the bytes
 * with the platform default charset. split returns a Result that is both the enumeration and the
 * current token. Each nextElement returns the same instance, and its bytes change on the next
 * step. hasMoreElements searches from start and records the token and separator bounds;
 * nextElement moves start past the separator.
 */
package com.milerio.datareader;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Implementation of {@link DataSplitter} using a java.util.regex.Pattern
 * to split the string passed by {@link DataSplitterRegExp#split(byte[], int, int)}.
 *
 */
public class DataSplitterRegExp implements DataSplitter {
    /**
     * Compiled once, so an invalid pattern fails in the constructor with a PatternSyntaxException.
     */
    private Pattern separatorPattern;

    public DataSplitterRegExp(String pattern) {
        separatorPattern = Pattern.compile(pattern);
    }



    @Override
    public Enumeration<Token> split(byte[] buff, int offset, int len) {
        return new Result(buff, offset, len);
    }


    private class Result implements Token, Enumeration<Token> {
        private String data;
        private Matcher matcher;

        /**
         * Where the next search begins. -1 means the current bounds are already computed, so
         * repeated hasMoreElements calls do not advance.
         */
        private int start;

        private  int posTokenStart;
        private  int posTokenEnd;
        private  int posSeparatorEnd;

        public Result(byte[] buff, int offset, int len) {
            data = new String(buff, offset, len);
            matcher = separatorPattern.matcher(data);

            start = 0;
            posTokenStart = -1;
            posTokenEnd = -1;
            posSeparatorEnd = -1;
        }


        /**
         * Example with "," on "a,b": the first call finds the token [0,1) and the separator [1,2),
         * and nextElement sets start to 2. The next search fails, giving the token [2,3) with no
         * separator. Start then becomes 3, which clears data and ends the enumeration.
         */
        @Override
        public boolean hasMoreElements() {
            boolean res = true;

            if (data == null) {
                res = false;
            }  else if (start < 0) {

            } else {
                if (matcher.find(start)) {
                    posTokenStart = start;
                    posTokenEnd = matcher.start();
                    posSeparatorEnd = matcher.end();
                } else {
                    posTokenStart = start;
                    posTokenEnd = data.length();
                    posSeparatorEnd = -1;
                    if (posTokenStart >= posTokenEnd) {
                        posTokenStart = -1;
                        data = null;
                    }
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

            // After the last token, start becomes the length, so the next check finds nothing left
            // and ends. A trailing separator therefore adds no empty final token.
            start = (posSeparatorEnd < 0) ? data.length() : posSeparatorEnd;

            return this;
        }

        @Override
        public byte[] getBytes() {
            // An empty token between two adjacent separators gives null, not an empty array.
            return (posTokenStart < posTokenEnd) ?  data.substring(posTokenStart, posTokenEnd).getBytes() : null;
        }

        @Override
        public byte[] getSeparatorBytes() {
            // Null for the final token, which has no separator after it.
            return (posSeparatorEnd < 0) ?  null : data.substring(posTokenEnd, posSeparatorEnd).getBytes();
        }

    }

}
