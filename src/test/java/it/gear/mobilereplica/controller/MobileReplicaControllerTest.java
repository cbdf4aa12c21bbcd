/*
 * Runs MobileReplicaController.activateApp against an in-process HTTP server on a system-chosen
 * loopback port. Its /activate handler answers with whatever text the test put in mAnswer. The
 * tests check where a base URL from the answer ends up: in DataHolder.sBaseExternalUrl and in the
 * app database, read back by storedBaseUrl. setUp points the activation setting at the server and
 * clears both cached base URLs.
 */
package it.gear.mobilereplica.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import it.gear.mobilereplica.model.db.MRDBAdapter;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** activateApp against a local activation server. */
@RunWith(RobolectricTestRunner.class)
public class MobileReplicaControllerTest {
	/**
	 * Read when the class loads, before any setUp rewrites the static setting, so tearDown can
	 * restore it for later tests.
	 */
	private static final String ORIGINAL_URL = MRConstants.ACTIVATION_URL;

	private HttpServer mServer;
	private String mAnswer;
	private Context mContext;

	@Before
	public void setUp() throws Exception {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/activate", exchange -> {
			byte[] body = mAnswer.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		mServer.start();
		// Port 0 in create lets the system pick the port, so the URL is built from the address the
		// server bound.
		MRConstants.ACTIVATION_URL = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/activate?key=§&appname=";
		DataHolder.mBaseUrl = null;
		DataHolder.sBaseExternalUrl = null;
		mContext = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		mServer.stop(0);
		MRConstants.ACTIVATION_URL = ORIGINAL_URL;
	}

	@Test
	public void storesTheBaseUrlAndReusesItWhenTheServerSaysKo() {
		mAnswer = "ok>http://127.0.0.1:1/api/";
		MobileReplicaController.getNewInstance().activateApp(mContext);
		assertEquals("http://127.0.0.1:1/api/", DataHolder.sBaseExternalUrl);
		assertEquals("http://127.0.0.1:1/api/", storedBaseUrl());

		mAnswer = "ko";
		// With the field cleared, the database is the only place the earlier URL can come from
		// when the answer is ko.
		DataHolder.sBaseExternalUrl = null;
		MobileReplicaController.getNewInstance().activateApp(mContext);
		assertEquals("http://127.0.0.1:1/api/", DataHolder.sBaseExternalUrl);
		assertEquals("http://127.0.0.1:1/api/", storedBaseUrl());
	}

	@Test
	public void storesNothingWithoutAnyBaseUrl() {
		mAnswer = "ko";
		MobileReplicaController.getNewInstance().activateApp(mContext);
		assertNull(DataHolder.sBaseExternalUrl);
		assertNull(storedBaseUrl());
	}

	private String storedBaseUrl() {
		MRDBAdapter dbAdapter = new MRDBAdapter();
		dbAdapter.createOrOpenDB(mContext);
		String baseUrl = dbAdapter.getBaseUrl();
		dbAdapter.close();
		return baseUrl;
	}
}
