package com.smart.yemao;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tvservice.TvServiceServer;

/** A test of the app started by its host, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest {
	protected TvServiceServer server;
	protected Host host;

	@Before
	public void startHost() throws Exception {
		// Each test gets a new server, configured from system properties and stopped afterwards.
		server = TvServiceServer.startFromProperties();
		host = new Host(server);
	}

	@After
	public void stopServer() {
		server.stop();
	}
}
