package com.milerio.datareader;

import java.util.Enumeration;

public interface DataSplitter {

    /**
     * One element of a split: its content bytes and the separator bytes that ended it.
     */
    public interface Token {
        public byte[] getBytes();
        public byte[] getSeparatorBytes();
    }

    /** Splits the given bytes into multiple elements. */
    public Enumeration<Token> split(byte[] buff, int offset, int len);
}
