/*
 * Runs a command-line test harness for the TCP datasource. Depending on its options it starts a
 * socket server on its own thread, a DataReader over a TCPClient, or both on the same port. The
 * server accepts connections in a loop and starts two threads for each one. A ClientThread reads
 * from the socket or the console and either answers commands or echoes the data back. A
 * ClientReaderThread drains the socket input into a per-client file or the log. The client side
 * connects, stays up for a fixed number of minutes, and is then disconnected and disposed.
 */
package com.milerio.datareader.tcp;

import com.milerio.datareader.DataDispatcher;
import com.milerio.datareader.DataReader;
import com.milerio.datareader.Datasource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public class TCPServerTest implements Runnable {

	private ServerSocket serverSocket;
	private boolean useStdIn;
	private File outputDir;
	private int clients;

	public static void main(String[] args) {
		try {

			// 'A' is the default when neither -s nor -c is given, and it makes the switch below
			// start both the server and the client.
			char type = 'A';

			int port = 1234;
			int minutes = 2;

			DataDispatcher dispatcher = null;
			boolean useStdIn = false;
			String host = null;
			File outputDir = null;

			// The -h and -o options consume the following argument through ++j. Any other
			// unrecognised argument is taken as the port only when it is the last one, so "-s
			// 4000" listens on 4000 while "4000 -s" throws Invalid option.
			for (int j = 0; j < args.length; j++) {
				if (args[j].equals("-s") || //
						args[j].equals("--server")) {

					type = 'S';
				} else if (args[j].equals("-h") || //
						args[j].equals("--host")) {

					host = args[++j];
				} else if (args[j].equals("-c") || //
						args[j].equals("--client")) {

					type = 'C';
				} else if (args[j].equals("-i") || //
						args[j].equals("--stdin")) {

					useStdIn = true;
				} else if (args[j].equals("-o") || //
						args[j].equals("--output-dir")) {

					outputDir = new File(args[++j]);
					if (!outputDir.isDirectory()) {
						throw new Exception(outputDir + " no directory");
					}

				} else if (args[j].equals("-d") || //
						args[j].equals("--dispatcher")) {

					// The dispatcher replaces the plain console listener that createClient would
					// otherwise use.
					dispatcher = new DataDispatcher(DataReader
							.createConsoleListener());
				} else if (j == args.length - 1) {
					port = Integer.parseInt(args[j]);
				} else {
					throw new Exception("Invalid option");
				}
			}

			TCPServerTest server = null;
			DataReader client = null;

			switch (type) {
			case 'S':
				server = createServer(port, outputDir, useStdIn);
				break;

			case 'C':
				client = createClient(port, host, dispatcher);
				break;

			default:
				server = createServer(port, outputDir, useStdIn);
				client = createClient(port, host, dispatcher);
				break;
			}

			// The server runs on its own thread so that main can go on to start the client against
			// the same port in the default mode.
			if (server != null) {
				Thread serverThread = new Thread(server);
				serverThread.start();
			}

			if (client != null) {
				client.connect();

				System.out
						.println("MAIN> create data reader thread for the TCP client");
				System.out.println("MAIN> waiting " + minutes + " minutes");
				System.out
						.println("MAIN> use system input stream to send data to client");
				// With minutes = 2 this blocks for 2 * 60 * 1000 = 120000 ms, and the long literal
				// keeps the product in long arithmetic.
				Thread.sleep(minutes * 60 * 1000L);

				client.disconnect();
				client.dispose();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static TCPServerTest createServer(int port, File outputDir,
			boolean useStdIn) throws Exception {
		System.out.println("MAIN> create server thread listing at port " + port);
		return new TCPServerTest(port, outputDir, useStdIn);
	}

	private static DataReader createClient(int port, String host,
			DataDispatcher dispather) throws Exception {
		// A null dispatcher falls back to a console listener, so the DataReader always gets a
		// listener.
		DataReader.Listener listener = dispather==null ? DataReader.createConsoleListener() : dispather; 

		Datasource datasource = new TCPClient("My TCP", host, port, false);
		DataReader dataReader = new DataReader(datasource, listener);
		return dataReader;
	}

	public TCPServerTest(int port, File outputDir, boolean useStdIn) throws IOException {
		serverSocket = new ServerSocket(port);
		this.useStdIn = useStdIn;
		this.outputDir = outputDir;
	}

	/**
	 * Accepts connections until dispose sets serverSocket to null. Any exception from accept or
	 * from setting up a client is printed, and the loop then re-checks the field.
	 */
	public void run() {
		Socket clientSocket = null;
		InputStream in = null;
		Thread thread;

		while (serverSocket != null) {
			try {
				clientSocket = serverSocket.accept();
				// In console mode in stays null, which makes ClientThread read System.in instead
				// of the socket.
				if (!useStdIn) {
					in = clientSocket.getInputStream();
				}

				System.out.println("SERVER> found client: create new working thread");

				// The counter is increased before it is used, so clients are numbered from 1 and
				// the first output file is named client1 inside outputDir.
				clients++;
				FileOutputStream fos = null;
				if (outputDir != null) {
					fos = new FileOutputStream(outputDir+File.separator+"client"+clients);
				}

				ClientThread client = new ClientThread(clients, clientSocket, in, fos);
				thread = new Thread(client);
				thread.start();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Closing the socket makes a blocked accept throw, and run's loop ends once it sees the
	 * cleared field.
	 */
	public void dispose() {
		try {
			serverSocket.close();
			serverSocket = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void debug(int clientId, String msg) {
		System.out.println("SERVER THREAD #" + clientId + "> " + msg);
	}


	/**
	 * Handles the sending side of one connection: each chunk read from its input is either run as
	 * a command or echoed back to the client socket.
	 */
	private class ClientThread implements Runnable {
		private Socket clientSocket = null;
		private OutputStream out = null;
		private InputStream in = null;
		private int id;
		private int extraChars;

		public ClientThread(int id, Socket clientSocket, InputStream in, OutputStream outFile) throws IOException {
			this.id = id;
			this.in = in;

			// Without a client stream the data comes from the console, which adds a line terminator
			if (this.in == null) {
				this.in = System.in;
				// One trailing byte is removed from each read, so typing "quit" plus Enter gives a
				// 5-byte read and a 4-character string.
				extraChars = 1;
			} else {
				extraChars = 0;
			}

			this.clientSocket = clientSocket;
			out = clientSocket.getOutputStream();

			// The reader thread consumes the socket input in parallel and, when outFile is given,
			// writes to it and closes it.
			Thread thread = new Thread(new ClientReaderThread(id, clientSocket.getInputStream(), outFile));
			thread.start();

		}

		public void run() {
			byte[] buff = new byte[4096];
			String data;
			int size;
			boolean close = false;

			debug(id, "start thread");

			while (!close) {
				try {
					// At end of stream read returns -1, so size becomes -1 or -2 and the
					// connection is treated as closed.
					size = in.read(buff)-extraChars;
					if (size < 0) {
						data = null;
					} else {
						data = new String(buff, 0, size);
					}

					if (data == null) {
						debug(id, "client closed the connection");
						close = true;
					} else if (data.startsWith("shutdown")) {
						debug(id, "executing the command server shutdown...");

						dispose();
						System.exit(0);
					} else if (data.startsWith("quit") || //
							data.startsWith("exit")) {

						debug(id, "executing the command close connection");
						close = true;
					} else if (data.startsWith("get ")) {
						debug(id, "executing the command send file ...");
						out.write(sendFile(data.substring(4)));
						out.flush();
					} else {
						debug(id, "sending data [" + data + "]...");
						// Echoes the raw bytes; in console mode the stripped terminator is not
						// sent.
						out.write(buff, 0, size);
						out.flush();
					}
				} catch (SocketException ex) {
					ex.printStackTrace();
					close = true;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			try {
				clientSocket.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			debug(id, "end thread");
		}

		/**
		 * Reads the whole file into memory and returns its bytes. Failures come back as an error
		 * message in bytes rather than as an exception, so the caller always has something to
		 * write.
		 */
		private byte[] sendFile(String fileName) {
			byte[] data;
			File baseDir = new File(System.getProperty("java.io.tmpdir"));
			File file = new File(baseDir + File.separator + fileName);

			try {
				// A name that resolves outside the temp directory gets the same message as a
				// missing file, and an I/O error while resolving paths gives "Error I/O".
				if (!isInsideDirectory(baseDir, file)) {
					throw new FileNotFoundException(file.getPath());
				}
				FileInputStream fis = new FileInputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				int size;
				byte[] buff = new byte[4096];

				try {
					while ((size = fis.read(buff)) >= 0) {
						bos.write(buff, 0, size);
					}
				} finally {
					fis.close();
				}

				data = bos.toByteArray();

			} catch (FileNotFoundException e) {
				data = new String("Error: file " + file + " doesn't exist").getBytes();
			} catch (IOException e) {
				data = new String("Error I/O").getBytes();
			}
			return data;
		}

		/**
		 * Compares canonical paths, which resolves "." and ".." segments. The appended separator
		 * stops a sibling such as /tmpx/a from matching the directory /tmp.
		 */
		private boolean isInsideDirectory(File dir, File file) throws IOException {
			String dirPath = dir.getCanonicalPath();
			if (!dirPath.endsWith(File.separator)) {
				dirPath += File.separator;
			}
			return file.getCanonicalPath().startsWith(dirPath);
		}
	}


	/**
	 * Drains the socket input for one connection. Each chunk is written to the output file
	 * followed by a newline when there is a file, and logged otherwise.
	 */
	private class ClientReaderThread implements Runnable {
		private InputStream is;
		private OutputStream out;
		private int id;
		
		public ClientReaderThread(int id, InputStream is, OutputStream out) {
			this.is = is;
			this.out = out;
			this.id = id;
		}
		
		public void run() {
			byte[] buff = new byte[4096];
			int size;
			
			// Reading stops when the stream ends or an I/O error occurs
			while (true) {
				try {
					while ((size=is.read(buff))>=0) {
						if (out!=null) {
							out.write(buff, 0, size);
							out.write('\n');
						} else {
							TCPServerTest.this.debug(id, "received ["+new String(buff, 0, size)+"]");
						}
					}
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
					return;
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

}
