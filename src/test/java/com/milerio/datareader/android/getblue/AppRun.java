package com.milerio.datareader.android.getblue;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milerio.datareader.android.service.DataPacket;
import com.milerio.datareader.android.service.DataReaderService;
import com.milerio.datareader.android.to.TCPClientTO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Runs the data reader app under Robolectric the way the manifest starts it. */
public final class AppRun {

	private AppRun() {
	}

	/**
	 * Robolectric runs no service on bindService: the manifest's DataReaderService is created here (with
	 * the intent, if any) and its binder handed to every bindService of it.
	 */
	public static ServiceController<DataReaderService> service(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<DataReaderService> service = Robolectric.buildService(DataReaderService.class, intent).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DataReaderService.class),
				service.get().onBind(intent));
		return service;
	}

	/** Stores a TCP client to the peer as the input or output, as its editor does. */
	public static TCPClientTO storeTcp(Peer peer, boolean isInput) {
		TCPClientTO to = new TCPClientTO().setName(isInput ? "scanner" : "sink").setHostname("127.0.0.1").setPort(peer.port());
		new Configuration(RuntimeEnvironment.getApplication()).saveDatasourceTO("TCP", isInput, to);
		return to;
	}

	/** Main as the launcher (or an intent) starts it, once the service connection registered the stored input. */
	public static ActivityController<Main> main(Intent intent) throws Exception {
		final ActivityController<Main> controller = Robolectric.buildActivity(Main.class, intent).setup();
		final String none = controller.get().getString(R.string.main_tap_to_select);
		until("the service connection", () -> !none.equals(title(controller.get(), R.id.data_io_control_input)));
		return controller;
	}

	public static String title(Main main, int controlId) {
		return ((TextView) main.findViewById(controlId).findViewById(R.id.data_io_control_title)).getText().toString();
	}

	public static String text(Main main, int viewId) {
		return ((TextView) main.findViewById(viewId)).getText().toString();
	}

	/** The log lines, newest first. */
	public static List<String> logs(Main main) {
		android.widget.ListAdapter adapter = ((LogFragment) main.getDataLogPagerAdapter().getItem(0)).getLogAdapter();
		List<String> res = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			res.add(adapter.getItem(i).toString());
		return res;
	}

	/** The output rows, newest first. */
	public static List<String> output(Main main) {
		android.widget.ListAdapter adapter = ((LogFragment) main.getDataLogPagerAdapter().getItem(1)).getLogAdapter();
		List<String> res = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			res.add(((DataPacket) adapter.getItem(i)).getTextUtf8());
		return res;
	}

	/** Runs the main looper until the condition holds (5 s at most). */
	public static void until(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** The texts of the visible TextViews (buttons included), in layout order. */
	public static String texts(View view) {
		StringBuilder res = new StringBuilder();
		texts(view, res);
		return res.toString();
	}

	private static void texts(View view, StringBuilder res) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			res.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), res);
	}

	/** A TCP peer on this machine's loopback: accepts one connection at a time and keeps what it receives. */
	public static class Peer implements AutoCloseable {
		private final ServerSocket server;
		private final ByteArrayOutputStream received = new ByteArrayOutputStream();
		private volatile Socket socket;
		private volatile boolean closedByClient;

		public Peer() throws IOException {
			this.server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
			this.server.setSoTimeout(5000);
		}

		public int port() {
			return this.server.getLocalPort();
		}

		/** Waits for the next connection and collects what it sends. */
		public Peer accept() throws IOException {
			final Socket s = this.server.accept();
			this.socket = s;
			this.closedByClient = false;
			Thread reader = new Thread("peer " + port()) {
				@Override
				public void run() {
					byte[] buff = new byte[1024];
					try {
						InputStream in = s.getInputStream();
						for (int n; (n = in.read(buff)) > 0;)
							synchronized (received) {
								received.write(buff, 0, n);
							}
						closedByClient = true;
					} catch (IOException e) {
						// closed
					}
				}
			};
			reader.setDaemon(true);
			reader.start();
			return this;
		}

		public void write(String text) throws IOException {
			this.socket.getOutputStream().write(text.getBytes());
			this.socket.getOutputStream().flush();
		}

		/** The client closed the last connection. */
		public boolean closedByClient() {
			return this.closedByClient;
		}

		public String received() {
			synchronized (received) {
				return received.toString();
			}
		}

		@Override
		public void close() throws IOException {
			if (this.socket != null)
				this.socket.close();
			this.server.close();
		}
	}
}
