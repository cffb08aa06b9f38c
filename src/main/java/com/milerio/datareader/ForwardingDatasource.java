package com.milerio.datareader;

import com.milerio.android.commons.Producer;
import com.milerio.datareader.android.service.DataPacket;
import com.milerio.datareader.http.HTTPClient;
import com.milerio.license.ILicense;
import com.milerio.license.RandomDemo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Datasource implementation that uses another datasource to send the data. As to
 * avoid hanging up the writing methods it uses a consumer queue based on a new
 * thread and consume the data asynchronously.
 * 
 * @see DataPacket
 * @see HTTPClient
 */
public class ForwardingDatasource implements Datasource, Datasource.Info {

    /** The type name of this datasource. */
    public static final String TYPE = "Forward";

    public interface Listener {
        /**
         * The id is the running count of packets consumed, starting at 1; countTotal is the number
         * still queued; e is null when the packet was handled without error.
         */
        void redirection(int id, int countTotal, DatasourceException e);
    }

    /**
     * Datasource consume task: it gets data from the internal queue and writes
     * it to the external Datasource, in case it is connected.
     */
    private class DatasourceConsumer extends Producer<DataPacket> implements Runnable {

        /** The current ID of the consumed packet. */
        private int queueId = 0;

        /**
         * {@inheritDoc} *
         * <p>
         * Get the elements from the queue and write them to the Wrapped
         * datasource if it is connected
         * </p>
         */
        public void run() {
            DataPacket packet;
            // One list is reused for every HTTP write and cleared before each packet.
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            // The loop ends only when get() returns null.
            while ((packet = super.get()) != null) {
                DatasourceException exception = null;
                try {
                    if (datasource == null) {
                        continue;
                    }

                    if (!datasource.isConnected()) {
                        // While the wrapped datasource is disconnected, the current packet and
                        // everything queued behind it are discarded rather than held for a later
                        // reconnection.
                        super.clear();
                        continue;
                    }

                    if (datasource instanceof HTTPClient) {
                        HTTPClient client = (HTTPClient) datasource;
                        String data = (client.isHexadecimalOutput()) ? packet.getTextHexadecimal() : packet.getTextUtf8();
                        parameters.clear();
                        // The names come from setParameterNames and are null if a blank name was
                        // given there.
                        parameters.add(new BasicNameValuePair(paramData, data));
                        parameters.add(new BasicNameValuePair(paramTimestamp, String.valueOf(packet.getTimestamp())));
                        client.write(parameters);
                    } else {
                        // Datasources other than HTTPClient receive the raw packet bytes.
                        byte[] data = packet.getBytes();
                        datasource.write(data, 0, data.length);
                    }
                } catch (DatasourceException exc) {
                    exception = exc;
                } catch (Throwable exc1) {
                    // Any other failure is wrapped with code 201 so it reaches the listener and
                    // the consumer loop goes on with the next packet.
                    exception = new DatasourceException(201, exc1);
                } finally {
                    // This runs for every packet taken from the queue, including those skipped or
                    // dropped by the continue statements above, so the listener sees every packet;
                    // the exception is null when nothing failed.
                    listener.redirection(++queueId, super.size(), exception);
                }
            }
        }
    }

    /** The name of the parameter holding the data. */
    private String paramData = "data";

    /** The name of the parameter holding the timestamp. */
    private String paramTimestamp = "timestamp";

    /** The wrapped datasource used to store the data. */
    private Datasource datasource;

    private DatasourceConsumer consumer;

    /** Simple listener to publish the queue events. */
    private Listener listener;

    private ILicense<?> license;

    private RandomDemo randomDemo;

    private String demoText;

    /**
     * Builds a new datasource.
     * 
     * @param license
     *            the license used to decide whether demo text is sent.
     * @param datasource
     *            the datasource that will consume the data.
     * @param listener
     *            a listener to publish the queue events.
     */
    public ForwardingDatasource(ILicense<?> license, Datasource datasource, Listener listener) {

        this.datasource = datasource;
        this.listener = listener;
        this.consumer = new DatasourceConsumer();
        this.license = license;
        this.randomDemo = new RandomDemo(8, 15, -2L, false);

        // The consumer thread starts as soon as the object is built, so packets can be consumed
        // before the constructor's caller continues.
        Thread t = new Thread(consumer, "ForwardingDatasource");
        t.start();
    }

    /**
     * Test function for using the writing methods.
     * 
     * @param args
     *            the command line arguments.
     */
    public static void main(String args[]) {

        try {
            String URI = "http://localhost:8080/GetBlue/acquisition?data2=1";
            InputStream in = System.in;
            byte[] buff = new byte[4096];
            if (args.length > 0) {
                URI = args[0];
            }

            // Creates the HTTP client datasource
            System.out.println("Connecting to " + URI + "...");
            Datasource ds = new HTTPClient("forwarding", URI, false);
            // One permit for each packet the consumer has handled
            final Semaphore handled = new Semaphore(0);
            // With a null license, add() uses -2 as the expiration date.
            ForwardingDatasource test = new ForwardingDatasource(null, ds, new Listener() {
                public void redirection(int i, int size, DatasourceException e) {
                    if (e != null) {
                        e.printStackTrace();
                    }
                    handled.release();
                }
            });
            test.setParameterNames("data", "timestamp");
            test.openConnection();

            // Program loop to read from stdin and send to the server.
            System.out.println("Reading data from stdin...");
            int count = 0;
            for (;;) {
                int size = in.read(buff);
                if (size < 0) {
                    break;
                }
                test.add(new DataPacket(buff, 0, size, true));
                count++;
            }

            // waits until every packet is sent, as dispose closes the wrapped datasource
            handled.acquire(count);

            // disposes the queue datasource
            System.out.println("Dispose...");
            test.dispose();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * The name is derived from the name of the wrapped datasource.
     * </p>
     */
    public String getName() {
        return "Forward to " + datasource.getInfo().getName();
    }

    /**
     * {@inheritDoc}
     * <p>
     * Returns {@link #TYPE}.
     * </p>
     */
    public String getType() {
        return TYPE;
    }

    public void setDemoText(String demoText) {
        this.demoText = demoText;
    }

    public void setParameterNames(String paramData, String paramTimestamp) {

        // Null or whitespace-only names are stored as null.
        this.paramData = (isEmpty(paramData)) ? null : paramData;
        this.paramTimestamp = (!isEmpty(paramTimestamp)) ? paramTimestamp : null;
    }

    /**
     * Checks whether the text is null or blank.
     * 
     * @param text
     *            the text string.
     * 
     * @return <code>true</code> if the text is null or contains only whitespace.
     */
    public static boolean isEmpty(String text) {
        // A string of only spaces, such as "  ", counts as empty.
        return (text == null) || text.trim().length() == 0;
    }

    /**
     * Close the wrapped datasource connection. Calls method of the wrapped
     * datasource.
     * 
     * @throws DatasourceException
     */
    public void closeConnection() throws DatasourceException {
        if (datasource != null) {
            datasource.closeConnection();
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * The info returned is the datasource itself.
     * </p>
     */
    public Info getInfo() {
        return this;
    }

    /**
     * Disposes the consumer and the wrapped datasource.
     * 
     * {@inheritDoc}
     */
    public void dispose() throws DatasourceException {

        // The consumer is disposed before the wrapped datasource. Afterwards datasource is null,
        // so write() throws code 85 and isEnabled() returns false.
        if (consumer != null) {
            consumer.dispose();
            consumer = null;
        }

        if (datasource != null) {
            datasource.dispose();
            datasource = null;
        }
    }

    /**
     * To establish the connection, this datasource needs the wrapped
     * datasource.
     */
    public boolean isEnabled() {
        return (datasource != null);
    }

    /**
     * {@inheritDoc}
     * <p>
     * If this datasource is disabled, returns 0. Otherwise, returns the status
     * of the wrapped datasource.
     * </p>
     */
    public int getStatus() {
        return (datasource == null) ? 0 : datasource.getStatus();
    }

    /**
     * {@inheritDoc}
     * <p>
     * This is connected when the wrapped datasource is connected.
     * </p>
     */
    public boolean isConnected() throws DatasourceException {
        if (datasource != null) {
            return datasource.isConnected();
        }
        return false;
    }

    /**
     * Connects the wrapped datasouce.
     * 
     * @throws DatasourceException
     */
    public void openConnection() throws DatasourceException {
        if (datasource != null) {
            datasource.openConnection();
        }
    }

    /**
     * Reads data from the wrapped datasouce.
     * 
     * @see Datasource#read(byte[], int, int)
     * @see InputStream#read(byte[], int, int)
     */
    public int read(byte[] buff, int offset, int len) throws DatasourceException {

        // Without a wrapped datasource this returns -1, the same end-of-stream value
        // InputStream.read uses.
        return (datasource != null) ? datasource.read(buff, offset, len) : -1;
    }

    /**
     * Adds data to the internal queue consumer, which will write to the wrapped
     * datasource asynchronously.
     * 
     * @see Datasource#write(byte[], int, int)
     */
    public void write(byte[] buff, int offset, int len) throws DatasourceException {

        // Code 85 is thrown when there is no wrapped datasource, either because null was passed to
        // the constructor or after dispose().
        if (datasource == null) {
            // null datasource
            throw new DatasourceException(85);
        }

        // Adds the data to the queue
        add(new DataPacket(buff, offset, len, false));
    }

    /**
     * Returns current size of the data queue.
     */
    public int getQueueSize() {
        return consumer.size();
    }

    /**
     * Adds a packet to the consumer queue. Without a valid license the packet
     * may be replaced by a packet holding the demo text.
     * 
     * @param packet
     *            the data packet to be added to the queue.
     * @return true if the packet was added to the queue.
     */
    private boolean add(DataPacket packet) throws IllegalArgumentException {

        boolean plainData;
        // When randomDemo.next() is true the packet passes unchanged. Otherwise the license
        // expiration date, or -2 without a license, is handed to randomDemo, and the packet passes
        // only if that date is above 10000; if not, the demo text is queued in its place.
        if (randomDemo.next()) {
            plainData = true;
        } else {
            long dateValue = (license == null) ? -2L : license.getExpirationDate();
            randomDemo.setExpirationDate(dateValue);
            plainData = (dateValue > 10000L);
        }

        // The demo packet holds whatever text was last set through setDemoText.
        DataPacket p = plainData ? packet : new DataPacket(demoText, false);

        return consumer.put(p);
    }
}
