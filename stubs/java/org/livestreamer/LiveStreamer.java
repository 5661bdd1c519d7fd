package org.livestreamer;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Stand-in for the native P2P streaming engine, which no registry serves. It fetches no stream:
 * while started it answers its control port on this machine, where /ctrl/play?streamid= sets the
 * stream it would play and /ctrl/stop clears it.
 */
public class LiveStreamer implements HttpHandler {
	public static final String TAG = "LiveStreamer";
	public static final int ControlPort = 18021;

	private static LiveStreamer instance;
	private HttpServer mServer;
	private String mStreamId;

	public static synchronized LiveStreamer getInstance() {
		if (instance == null) {
			instance = new LiveStreamer();
		}
		return instance;
	}

	public void enableLogConsole() {
	}

	public synchronized void start(String stunServer, String liveServer, String userName, String userPassword) {
		if (mServer != null) {
			return;
		}
		try {
			mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", ControlPort), 0);
			mServer.createContext("/ctrl/", this);
			mServer.start();
		} catch (IOException e) {
			mServer = null;
			Log.e(TAG, e.toString());
		}
	}

	public synchronized void stop() {
		if (mServer != null) {
			mServer.stop(0);
			mServer = null;
		}
		mStreamId = null;
	}

	public synchronized String getStreamId() {
		return mStreamId;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		int status = 200;
		synchronized (this) {
			if (path.equals("/ctrl/play") && query != null && query.startsWith("streamid=")) {
				mStreamId = query.substring("streamid=".length());
			} else if (path.equals("/ctrl/stop")) {
				mStreamId = null;
			} else {
				status = 404;
			}
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}
}
