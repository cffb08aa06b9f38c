/*
 * Runs a Datasource's connect, read and reconnect cycle on background threads and reports each
 * step to a Listener. connect() starts a ConnectionThread, which calls openConnection and retries
 * as the DataConfiguration allows. On success it calls connected(), which starts a WorkThread that
 * reads in a loop and passes the bytes to the listener. When that loop ends, disconnected() either
 * calls connect() again or stops the threads. The fields workThread, connThread and status are
 * shared between the caller and both threads, and a thread that is no longer the one referenced by
 * its field quits.
 */
package com.milerio.datareader;

import com.milerio.datareader.tcp.TCPClient;
import com.milerio.datareader.util.ProxyDatasource;

public class DataReader {
    /**
     * Static, so it is shared by every DataReader instance.
     */
    private static Logger logger = new Logger(DataReader.class);

    /**
     * These callbacks are invoked from the connection and work threads, not from the thread that
     * called connect(). The attempt number starts at 1, and a null exception means success or a
     * closing without error.
     */
    public interface Listener {
        public void connecting(int attempt);
        public void connection(DatasourceException ex);
        public void disconnected(DatasourceException ex);

        public void read(DatasourceException ex);
        public void read(byte[] buff, int offset, int len);
    }


    private Datasource datasource;
    private Listener listener;

    private DataConfiguration configuration;

    private WorkThread workThread;
    private ConnectionThread connThread;

    /**
     * Holds one of the three STATUS_ constants below; connect() is accepted only while it is
     * STATUS_NONE.
     */
    private int status;
    private static final int STATUS_NONE = -1;
    private static final int STATUS_CONNECTING = 0;
    private static final int STATUS_CONNECTED = 1;



    /**
     * Without a configuration, the connection thread gives up after the first failed attempt,
     * because the retry check treats a null configuration as no retries.
     */
    public DataReader(Datasource datasource, Listener listener) throws IllegalArgumentException {
        this(datasource, null, listener);
    }

    public DataReader(Datasource datasource, DataConfiguration conf, Listener listener) throws IllegalArgumentException {
        if (datasource == null)
            throw new IllegalArgumentException("No datasource");
        if (listener == null)
            throw new IllegalArgumentException("No listener");

        this.datasource = datasource;
        this.listener = listener;
        this.configuration = conf;
        this.workThread = null;
        this.connThread = null;
        this.status = STATUS_NONE;

        // The logger is static, so this turns debug output off for all instances, including ones
        // already built.
        logger.debug = false;
    }


    public int getStatus() {
        return status;
    }

    /**
     * A null argument is ignored. The connection thread reads the field again after each failed
     * attempt, so a change affects retries that are already in progress. A DataDispatcher listener
     * gets the same configuration.
     */
    public void setDataConfiguration(DataConfiguration configuration) {
        if (configuration != null) {
            if (logger.isDebugEnabled())
                logger.debug("change configuration...");
            this.configuration = configuration;

            if (listener instanceof DataDispatcher) {
                if (logger.isDebugEnabled())
                    logger.debug("change configuration to DataDispatcher...");
                ((DataDispatcher) listener).setDataConfiguration(configuration);
            }
        }
    }

    /**
     * Returns false after dispose() has cleared the datasource, and for a ProxyDatasource.
     */
    public boolean supportForwarding() {
        return datasource != null && !(datasource instanceof ProxyDatasource);
    }

    public Listener getListener() {
        return listener;
    }

    public Datasource.Info getDatasourceInfo() {
        return datasource != null ? datasource.getInfo() : null;
    }


    private synchronized void setStatus(int status) {
        if (logger.isDebugEnabled())
            logger.debug("change status: " + this.status + " -> " + status);
        this.status = status;
    }

    /**
     * Cancelling and then clearing the field are both needed. Each thread checks whether its field
     * still points to itself and quits when it does not. WorkThread.cancel() also closes the
     * connection and turns reconnecting off.
     */
    private void stopThreads() {
        if (workThread != null) {
            if (logger.isDebugEnabled())
                logger.debug("cancel working thread");
            workThread.cancel();
            workThread = null;
        }

        if (connThread != null) {
            if (logger.isDebugEnabled())
                logger.debug("cancel connecting thread");
            connThread.cancel();
            connThread = null;
        }
    }


    /**
     * Returns at once, and the outcome reaches the listener later. Old threads are stopped before
     * the new ConnectionThread is stored, so the new thread is the only current one.
     */
    public synchronized boolean connect() {
        boolean res = false;
        if (status != STATUS_NONE) {
            logger.debug("Unable to connected: current status is " + status);
        } else {

            logger.debug("Stops running threads...");
            stopThreads();

            logger.debug("Starting connection thread...");
            connThread = new ConnectionThread();
            connThread.start();
            setStatus(STATUS_CONNECTING);
            res = true;
        }
        return res;
    }

    /**
     * Called by the ConnectionThread after it has cleared connThread. Starts the reader loop and
     * marks the reader connected.
     */
    private void connected() {
        if (logger.isDebugEnabled())
            logger.debug("connected");

        stopThreads();
        workThread = new WorkThread();
        workThread.start();
        setStatus(STATUS_CONNECTED);
    }

    /**
     * Resetting the status first is what lets the following connect() pass its STATUS_NONE check.
     */
    private void disconnected(boolean reconnecting) {
        if (logger.isDebugEnabled())
            logger.debug("disconnected reconnecting=" + reconnecting);

        setStatus(STATUS_NONE);
        if (reconnecting)
            connect();
        else
            stopThreads();
    }

    /**
     * Reads the work thread under the lock but writes outside it, so a slow write does not hold
     * the DataReader monitor. Returns false when there is no work thread or the write throws.
     */
    public boolean sendData(byte[] buff, int offset, int len) {
        WorkThread wt;
        synchronized (this) {
            wt = workThread;
        }

        boolean res;
        if (wt == null) {
            if (logger.isDebugEnabled())
                logger.debug("sendData failed: no working thread");
            res = false;
        } else {
            if (logger.isDebugEnabled())
                logger.debug("send " + len + " bytes");
            res =  wt.sendData(buff, offset, len);
        }

        return res;
    }

    /**
     * Keeps the datasource, so connect() can be called again; dispose() releases it.
     */
    public void disconnect() {
        if (logger.isDebugEnabled())
            logger.debug("disconnect");
        stopThreads();
        setStatus(STATUS_NONE);
    }

    /**
     * Clearing datasource also ends both thread loops, whose conditions test it. A second call
     * does nothing.
     */
    public void dispose() throws DatasourceException {
        if (datasource != null) {
            if (logger.isDebugEnabled())
                logger.debug("dispose...");
            stopThreads();
            setStatus(STATUS_NONE);

            if (listener instanceof DataDispatcher)
                ((DataDispatcher) listener).dispose();
            datasource.dispose();

            this.datasource = null;
        }
    }





    /** Private class used to connect/disconnection to the datasource without block */
    private class ConnectionThread extends Thread {
        /**
         * Counts attempts made so far, incremented before each try; -1 marks the thread as
         * cancelled.
         */
        private int connAttemptsFailed;

        public ConnectionThread() {
            super.setName(datasource.getInfo().getName() + " (connection)");
            connAttemptsFailed = 0;
        }

        public void cancel() {
            if (logger.isDebugEnabled())
                logger.debug("connection thread cancelled");
            connAttemptsFailed = -1;
        }


        /**
         * The local result ends the loop when it is not positive. Its value decides what happens
         * after the loop: 0 calls connected(), -1 resets the status, and other values leave the
         * status alone.
         */
        @Override
        public void run() {
            // 1: keep trying, 0: connected, -1: gave up, -2: replaced or disposed
            int result = 1;

            while (datasource != null && result > 0) {
                // Another connect() or a dispose has replaced this thread, so it stops without
                // touching the status.
                if (connThread != this) {
                    if (logger.isDebugEnabled())
                        logger.debug("connection thread quit by dispose");
                    return;
                }

                if (connAttemptsFailed >= 0) {
                    DatasourceException res = null;

                    if (logger.isDebugEnabled())
                            logger.debug("try to open connection...");
                    // The pre-increment makes the first call report attempt 1.
                    listener.connecting(++connAttemptsFailed);
                    // Any status below USABLE fails the attempt without calling openConnection.
                    // USABLE and any unknown value try to open.
                    switch (datasource.getStatus()) {
                        case Datasource.STATUS_UNAVAILABLE:
                            res = new DatasourceException(DatasourceException.ERR_DEVICE_SERVICE_STOPPED);
                            break;

                        case Datasource.STATUS_AVAILABLE:
                            res = new DatasourceException(DatasourceException.ERR_DEVICE_NOT_FOUND);
                            break;

                        case Datasource.STATUS_REACHABLE:
                            res = new DatasourceException(DatasourceException.ERR_DEVICE_NOT_USABLE);
                            break;

                        case Datasource.STATUS_USABLE:
                        default:
                            // Try to open connection
                            try {
                                datasource.openConnection();
                                result = 0;
                            } catch (DatasourceException ex) {
                                res = ex;
                            }
                            break;
                    }

                    // Receives null when openConnection succeeded.
                    listener.connection(res);

                    // This thread was replaced while it was opening, so a connection it just
                    // opened is closed rather than handed to the work thread.
                    if (connThread != this) {
                        // Close the just opened connection if this thread was replaced or disposed
                        if (result == 0 && datasource != null) {
                            try {
                                datasource.closeConnection();
                            } catch (DatasourceException ex) {
                                ex.printStackTrace();
                            }
                        }
                        result = -2;
                    } else if (result != 0) {
                        // retriesAttempts is the total number of tries. For example, with 3,
                        // attempts 1 and 2 fail and sleep, and attempt 3 fails with 3 >= 3, so the
                        // thread gives up.
                        if (configuration == null || connAttemptsFailed >= configuration.getRetriesAttempts()) {
                            if (logger.isDebugEnabled())
                                logger.debug("connection thread quit by too attempts!");
                            result = -1;
                        } else {
                            try {
                                long timeout = configuration.getRetriesTimeout();
                                if (logger.isDebugEnabled())
                                    logger.debug("waiting " + timeout + " ms");
                                Thread.sleep(timeout);
                            } catch (InterruptedException e) {
                                if (logger.isDebugEnabled())
                                    logger.debug("sleep interrupt");
                                // An interrupted wait is treated like running out of attempts.
                                result = -1;
                            }
                        }
                    }
                } else {
                    if (logger.isDebugEnabled())
                        logger.debug("connection thread quit by cancel");
                    // The thread was cancelled: result stays 1, so the status is neither reset nor
                    // set to connected.
                    break;
                }
            }

            // Only giving up (-1) resets the status to STATUS_NONE so that connect() is accepted
            // again. On success the status is changed by connected().
            synchronized (DataReader.this) {
                connThread = null;
                if (result == -1)
                    setStatus(STATUS_NONE);
            }

            if (result == 0)
                connected();
       }
    }



    /** Private class used to read/write data */
    private class WorkThread extends Thread {
        /**
         * connectionClosed is set by the first closeConnection call, and the read loop ends on it.
         * reconnecting stays true unless cancel() ran.
         */
        private boolean connectionClosed;
        private boolean reconnecting;

        public WorkThread() {
            super.setName(datasource.getInfo().getName() + " (work)");
            connectionClosed = false;
            reconnecting = true;
        }

        /**
         * Closing the connection sets connectionClosed, so the read loop stops after its current
         * read.
         */
        public void cancel() {
            if (!connectionClosed) {
                if (logger.isDebugEnabled())
                    logger.debug("working thread cancelled");
                reconnecting = false;
                closeConnection(null);
            }
        }


        @Override
        public void run() {
            boolean reconnect = false;
            // This one buffer is reused for every read, so the listener must copy any bytes it
            // keeps after read() returns.
            byte[] buff = new byte[4096];

            while (datasource != null && !connectionClosed) {
                try {
                    if (workThread == this) {
                        int size = datasource.read(buff, 0, buff.length);
                        // A negative size is treated as a lost connection; a size of 0 is skipped
                        // without calling the listener.
                        if (size < 0) {
                            if (logger.isDebugEnabled())
                                logger.debug("lost connection");
                            closeConnection(null);
                        } else {
                            if (size > 0) {
                                if (logger.isDebugEnabled())
                                    logger.debug("received data");
                                listener.read(buff, 0, size);
                            }
                        }
                    } else {
                        // No longer the current thread: the connection is closed and the thread
                        // returns without calling disconnected().
                        if (logger.isDebugEnabled())
                            logger.debug("just disposed!");
                        datasource.closeConnection();
                        return;
                    }
                } catch (DatasourceException ex) {
                    // The exception is passed to the listener through closeConnection, and the
                    // loop then ends on connectionClosed.
                    closeConnection(ex);
                }
            }

            // Cleared before disconnected(), so from here on sendData() finds no work thread. A
            // thread stopped or replaced meanwhile leaves both to the current one, as above.
            synchronized (DataReader.this) {
                if (workThread != this)
                    return;
                workThread = null;
            }

            // Once dispose() has cleared the datasource, the thread never reconnects, even if
            // reconnecting is still true.
            if (datasource != null)
                reconnect = reconnecting;
            disconnected(reconnect);
        }

        /**
         * Synchronized on the WorkThread, so concurrent senders write one at a time. After the
         * connection is closed nothing is written and true is returned.
         */
        public synchronized boolean sendData(byte[] buff, int offset, int len) {
            boolean res = true;

            if (datasource != null && !connectionClosed) {
                try {
                    datasource.write(buff, offset, len);
                } catch (DatasourceException ex) {
                    res = false;
                    listener.disconnected(ex);
                }
            }

            return res;
        }


        /**
         * The flag is set before the close, so a later call does nothing. The listener always
         * receives the original exception, or the close failure when there was none. When both
         * exist, the close failure is only printed.
         */
        private void closeConnection(DatasourceException exception) {
            if (datasource != null && !connectionClosed) {
                try {
                    connectionClosed = true;
                    datasource.closeConnection();
                } catch (DatasourceException ex) {
                    if (exception != null)
                        ex.printStackTrace();
                    else
                        exception = ex;
                } finally {
                    listener.disconnected(exception);
                }
            }
        }
    }




    // For pure Java test
    public static void main(String[] args) {
        DataReader reader = null;
        try {
            Datasource ds = new TCPClient("tcpclient", "localhost", 9999, false);

            Datasource fds = new ForwardingDatasource(null, ds, new ForwardingDatasource.Listener() {
                @Override
                public void redirection(int sizeRead, int sizeSent, DatasourceException exception) {
                    if (exception != null) {
                        System.out.println("redirection error");
                        exception.printStackTrace();
                    } else {
                        System.out.println("redirection ok");
                    }
                }
            });

            Listener listener = new Listener() {
                private void print(String key, DatasourceException ex) {
                    if (ex != null) {
                        System.out.println(key + " error");
                        ex.printStackTrace();
                    } else {
                        System.out.println(key + " ok");
                    }
                }

                private void print(String msg) {
                    System.out.println(msg);
                }



                @Override
                public void connecting(int attempt) {
                    System.out.println("connecting attempt " + attempt);
                }

                @Override
                public void connection(DatasourceException ex) {
                    print("connection ", ex);
                }

                @Override
                public void disconnected(DatasourceException ex) {
                    print("disconnected ", ex);
                }

                @Override
                public void read(byte[] buff, int offset, int len) {
                    print("read [" + new String(buff, offset, len) + "]");
                }

                @Override
                public void read(DatasourceException ex) {
                    print("written ", ex);
                }
            };
            listener = new DataDispatcher(listener);
            reader = new DataReader(fds, listener);
            reader.connect();
            Thread.sleep(30 * 60 * 1000L);
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.dispose();
                } catch (DatasourceException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Prints each callback to standard output. Received bytes are decoded with the platform
     * default charset.
     */
    public static Listener createConsoleListener() {
        return new Listener() {

            @Override
            public void connecting(int attempt) {
                System.out.println("DATA READER> #" + attempt + " attempt connecting...");
            }

            @Override
            public void connection(DatasourceException ex) {
                System.out.print("DATA READER> connection");
                if (ex != null) {
                    System.out.println(" FAILED");
                    ex.printStackTrace();
                } else {
                    System.out.println(" created");
                }
            }

            @Override
            public void disconnected(DatasourceException ex) {
                System.out.print("DATA READER> disconnected");
                if (ex != null) {
                    System.out.println(" caused by " + ex.getMessage());
                    ex.printStackTrace();
                } else {
                    System.out.println();
                }
            }

            @Override
            public void read(byte[] buff, int offset, int len) {
                String data = new String(buff, offset, len);
                System.out.println("DATA READER> readed [" + data + "]");
            }

            @Override
            public void read(DatasourceException ex) {
                System.out.print("DATA READER> written");
                if (ex != null) {
                    System.out.println(" caused by " + ex.getMessage());
                    ex.printStackTrace();
                } else {
                    System.out.println();
                }
            }
        };
    }
}
