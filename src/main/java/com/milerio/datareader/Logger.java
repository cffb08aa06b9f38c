package com.milerio.datareader;

/**
 * Simple logger
 */
public class Logger {

    /**
     * Public flag, off by default; debug() prints only while it is true.
     */
    public boolean debug = false;

    /** The name of the logger. */
    private String name;

    /**
     * Builds a logger named after the simple name of the given class.
     * 
     * @param clazz
     *            the class whose simple name is used as logger name.
     */
    public Logger(Class<?> clazz) {
        super();
        // For this class the name would be "Logger".
        this.name = clazz.getSimpleName();
    }

    public Logger(String name) {
        super();
        this.name = name;
    }

    public boolean isDebugEnabled() {
        return debug;
    }

    public void debug(String msg) {
        if (debug) {
            System.out.print("DEBUG ");
            System.out.print(name);
            System.out.print("> ");
            System.out.println(msg);
        }
    }

    /**
     * Errors are printed whatever the debug flag says; ex must not be null.
     */
    public void error(String msg, Throwable ex) {
        System.out.print("ERROR ");
        System.out.print(name);
        System.out.print("> ");
        System.out.println(msg);
        ex.printStackTrace();
    }
}
