/*
 * Cuts a byte stream into fixed-size packets, optionally splitting first at a separator pattern,
 * and forwards them to a wrapped listener. Reads go through parse, which appends bytes or
 * separator-delimited tokens to a shared Packet buffer and asks it to send. Packet emits every
 * complete packet of the configured size and holds the rest until a separator ends a token or a
 * timer fires after the data timeout. Connection events pass straight through. The reading thread
 * and the timer thread share the Packet and serialize on its monitor; dispose stops the timer.
 */
package com.milerio.datareader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

public class DataDispatcher implements DataReader.Listener {

    private DataReader.Listener listener;
    private DataSplitter dataSplitter;
    private Packet packet;
    private DataConfiguration configuration;

    /**
     * Options fill a default configuration directly, and any failure, including an option missing
     * its value, ends in the catch below.
     */
    static public void main(String[] args) {
        DataDispatcher dataDispatcher = null;
        MyDataConfiguration config = new MyDataConfiguration();
        InputStream input = System.in;

        try {
            // Parse arguments
            for (int i = 0; i < args.length; i++)
                if (args[i].equals("-s") || args[i].equals("--separator"))
                    config.dataSeparator = args[++i];
                else if (args[i].equals("-i")
                    || args[i].equals("--separator-include"))
                    config.includeSeparator = true;
                else if (args[i].equals("-c") || args[i].equals("--count"))
                    config.dataPacketSize = Integer.parseInt(args[++i]);
                else if (args[i].equals("-t") || args[i].equals("--timeout"))
                    config.dataTimeout = Long.parseLong(args[++i]);
                else if (args[i].equals("-h") || args[i].equals("--help")) {
                    System.out.println("Usage:");
                    System.out.println("  -h|--help                # this help");
                    System.out.println("  -s|--separator s         # regexp separator");
                    System.out.println("  -i|--separator-include   # include separator");
                    System.out.println("  -c|--count n             # data packet size");
                    System.out.println("  -t|--timeout n           # data timeout [ms]");
                    System.exit(0);
                } else if (i != args.length - 1)
                    throw new Exception("Invalid option " + args[i]);
                else {
                    // Only the last argument may be a non-option; it names an input file if one
                    // exists, otherwise its own bytes become the input.
                    String string = args[i];
                    File file = new File(string);
                    if (file.exists())
                        input = new FileInputStream(file);
                    else
                        input = new ByteArrayInputStream(string.getBytes());
                }

            System.out.println("Configuration=" + config);

            // Prints each packet with a millisecond timestamp, so packets flushed by the timeout
            // show up later than those cut by size or separator.
            dataDispatcher = new DataDispatcher(new DataReader.Listener() {

                @Override
                public void disconnected(DatasourceException cause) {}

                @Override
                public void connecting(int counter) {}

                @Override
                public void connection(DatasourceException cause) {}

                @Override
                public void read(byte[] buff, int offset, int len) {
                    System.out.print(System.currentTimeMillis());
                    String s = new String(buff, offset, len);
                    System.out.println(" [" + s + "]");
                }

                @Override
                public void read(DatasourceException cause) {}
            }, config);

            // On an interactive console each read ends with the typed line break, so one byte is
            // dropped from every chunk in that case.
            boolean isUserInput = (input == System.in && System.console() != null);

            // Process input
            byte[] buff = new byte[128];
            for (;;) {
                int len = input.read(buff);
                // End of stream (-1) or a zero-length read ends the loop.
                if (len <= 0)
                    break;
                else
                    dataDispatcher.read(buff, 0, len - (isUserInput ? 1 : 0));
            }
            // Waits past the data timeout so the timer can flush a trailing partial packet before
            // dispose cancels it.
            Thread.sleep(config.getDataTimeout() + 2000);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (dataDispatcher != null)
                dataDispatcher.dispose();
        }
    }

    public DataDispatcher(DataReader.Listener listener) {
        this(listener, null);
    }

    /**
     * configuration starts null so setDataConfiguration treats the given one as new, and the first
     * configuration always decides the splitter.
     */
    public DataDispatcher(DataReader.Listener listener, DataConfiguration configuration) {
        this.listener = listener;
        this.dataSplitter = null;
        this.packet = new Packet();
        this.configuration = null;
        setDataConfiguration(configuration);
    }

    public DataReader.Listener getListener() {
        return listener;
    }

    private boolean isEmpty(String s) {
        return (s == null || s.length() == 0);
    }

    /**
     * Matches the separator as escaped text, as typed on a command line; the default holds real CR
     * and LF characters, does not match, and goes to the regexp splitter.
     */
    private boolean isSeparatorTelnet(String s) {
        return s.equals("\\r") || s.equals("\\n") || s.equals("(\\r|\\n)")
            || s.equals("(\\n|\\r)");
    }

    /**
     * Returns false only when the same instance is already set; null means fresh defaults. The
     * splitter is rebuilt only when the separator text differs from the previous one, so a new
     * configuration with the same separator keeps the current splitter. An empty separator removes
     * it, leaving data cut only by size and timeout.
     */
    public boolean setDataConfiguration(DataConfiguration configuration) {
        if (configuration == null) {
            configuration = new MyDataConfiguration();
        }

        if (this.configuration == configuration)
            return false;

        String regexp = configuration.getDataSeparator();
        if (isEmpty(regexp))
            dataSplitter = null;
        else if (this.configuration == null
            || !regexp.equals(this.configuration.getDataSeparator()))
            if (isSeparatorTelnet(regexp))
                dataSplitter = new DataSplitterTelnet();
            else
                dataSplitter = new DataSplitterRegExp(regexp);

        this.configuration = configuration;

        return true;
    }

    /**
     * Cancelling the timer stops its non-daemon thread, and clearing packet makes later reads and
     * pending timeouts do nothing.
     */
    public void dispose() {
        if (packet != null) {
            packet.dispose();
            packet = null;
        }
    }

    @Override
    public void connecting(int counter) {
        listener.connecting(counter);
    }

    @Override
    public void connection(DatasourceException cause) {
        listener.connection(cause);
    }

    @Override
    public void disconnected(DatasourceException cause) {
        listener.disconnected(cause);
    }

    /**
     * Payload reaches the wrapped listener only through Packet.send, in packet-sized pieces.
     */
    @Override
    public void read(byte[] buff, int offset, int len) {
        parse(buff, offset, len);
    }

    @Override
    public void read(DatasourceException cause) {
        listener.read(cause);
    }

    /**
     * Holds the packet monitor for the whole batch, so a timeout cannot flush between a token and
     * its separator. Returns false once disposed.
     */
    private boolean parse(byte[] buff, int offset, int len) {
        boolean ok = false;

        if (packet != null) {
            synchronized (packet) {
                if (dataSplitter == null) {
                    packet.add(buff, offset, len);
                    // false keeps a short remainder buffered until more data or the timeout
                    // arrives.
                    packet.send(this, false);
                } else {
                    boolean bSeparatorInclude = configuration
                        .includeSeparator();
                    Enumeration<DataSplitter.Token> enumeration = dataSplitter.split(buff,
                        offset, len);
                    while (enumeration.hasMoreElements()) {
                        DataSplitter.Token token = enumeration.nextElement();
                        packet.add(token.getBytes());
                        byte[] separator = token.getSeparatorBytes();
                        if (separator != null && bSeparatorInclude)
                            packet.add(separator);
                        // A token ending in a separator flushes the remainder as a short packet; a
                        // trailing token without one stays buffered for the next read or the
                        // timeout. Included separator bytes count toward the packet size.
                        packet.send(this, (separator != null));
                    }
                }
                ok = true;
            }
        }
        return ok;
    }

    /**
     * Flushes everything buffered; send ignores an instance that is no longer the current timeout.
     */
    private class PacketTimeout extends TimerTask {
        @Override
        public void run() {
            if (packet != null)
                packet.send(this, true);
        }
    }

    /**
     * offset counts bytes of data already passed on; those bytes stay in the buffer until all are
     * consumed, then add resets it.
     */
    private class Packet {

        private Timer timer;
        private PacketTimeout timeout;
        private ByteArrayOutputStream data;
        private int offset;

        public Packet() {
            this.timer = new Timer("Packet timeout", false);
            this.timeout = null;
            this.data = new ByteArrayOutputStream();
            this.offset = 0;
        }

        public void dispose() {
            timer.cancel();
            timer = null;
        }

        private boolean add(byte[] buff) {
            return (buff == null ? false : add(buff, 0, buff.length));
        }

        private synchronized boolean add(byte[] buff, int offset, int len) {
            boolean ok = true;

            if (timer == null || len < 1)
                ok = false;
            else {
                // Reset only when everything has been emitted, e.g. offset 20 of 20; with offset
                // 20 of 25 the unsent 5 bytes stay and new bytes append after them.
                if (this.offset > 0 && this.offset == data.size()) {
                    this.offset = 0;
                    data.reset();
                }
                try {
                    // The timer starts with the first byte of a fresh buffer, so the timeout
                    // counts from when a packet began, not from the latest read. Timer.schedule
                    // throws once the timer is cancelled, which the catch absorbs.
                    if (timer != null && data.size() == 0 &&
                        configuration.getDataTimeout() > 0) {
                        timeout = new PacketTimeout();
                        timer.schedule(timeout, configuration.getDataTimeout());
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
                data.write(buff, offset, len);
            }
            return ok;
        }

        private boolean send(Object caller, boolean lastPartial) {
            boolean ok = false;

            if (timer != null)
                synchronized (this) {
                    // A timeout replaced by a newer one returns without sending.
                    if (caller instanceof PacketTimeout) {
                        if (caller != timeout)
                            return ok;
                        else
                            timeout = null;
                    }
                    // toByteArray returns a copy, so listeners see a snapshot that later writes do
                    // not change.
                    byte[] buff = data.toByteArray();

                    // With size 10 and 25 unsent bytes from offset 0, the loop emits bytes 0-9 and
                    // 10-19, leaving offset 20; if lastPartial, bytes 20-24 go out as a 5-byte
                    // packet. A size below 1 disables chunking and sends everything pending at
                    // once.
                    int len = configuration.getDataPacketSize();

                    if (len < 1)
                        lastPartial = true;
                    else
                        while (len > 0 && offset + len <= data.size()) {
                            listener.read(buff, offset, len);
                            offset += len;
                        }
                    if (lastPartial) {
                        len = data.size() - offset;
                        if (len > 0) {
                            listener.read(buff, offset, len);
                            offset += len;
                        }
                    }
                    ok = true;
                }
            return ok;
        }
    }

    /**
     * Defaults for main and for a null configuration: one-second data timeout, 10-byte packets,
     * split at CR or LF, separator dropped.
     */
    private static class MyDataConfiguration implements DataConfiguration {

        private long retriesTimeout;
        private int retriesAttempts;
        private long dataTimeout;
        private int dataPacketSize;
        private String dataSeparator;
        private boolean includeSeparator;

        public MyDataConfiguration() {
            this.retriesTimeout = 1000L;
            this.retriesAttempts = 10;
            this.dataTimeout = 1000L;
            this.dataPacketSize = 10;
            this.dataSeparator = "(\r|\n)";
            this.includeSeparator = false;
        }

        @Override
        public long getRetriesTimeout() {
            return retriesTimeout;
        }

        @Override
        public int getRetriesAttempts() {
            return retriesAttempts;
        }

        @Override
        public long getDataTimeout() {
            return dataTimeout;
        }

        @Override
        public int getDataPacketSize() {
            return dataPacketSize;
        }

        @Override
        public String getDataSeparator() {
            return dataSeparator;
        }

        @Override
        public boolean includeSeparator() {
            return includeSeparator;
        }

        @Override
        public String toString() {
            return "retriesTimeout=" + retriesTimeout + ",retriesAttempts="
                + retriesAttempts + ",dataTimeout=" + dataTimeout
                + ",dataPacketSize=" + dataPacketSize + ",dataSeparator="
                + dataSeparator + ",includeSeparator=" + includeSeparator;
        }
    }
}
