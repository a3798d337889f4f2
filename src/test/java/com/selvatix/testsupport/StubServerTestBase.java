package com.selvatix.testsupport;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selvatix.core.manager.DownloadManagerImpl;
import com.selvatix.core.manager.domain.GameItem;
import com.selvatix.mobile.market.handler.EnvCheckUtils;
import com.selvatix.stubserver.MarketStubServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Tests against a stand-in server of their own, reached through the proxy setting, and its data. */
public abstract class StubServerTestBase {

	/** Where the stand-in server serves the game files. */
	protected static final String GAME = "http://cdn.gamestore.example/game/";

	protected MarketStubServer server;

	@Before
	public void startServer() {
		server = MarketStubServer.start(0);
		server.useAsProxy();
	}

	@After
	public void stopServer() throws Exception {
		server.release();
		server.stop();
	}

	/** A game of the server's list (stubs/data/market.json). */
	protected static JsonObject gameJson(int index) throws Exception {
		String data = new String(Files.readAllBytes(Paths.get("stubs/data/market.json")), StandardCharsets.UTF_8);
		return JsonParser.parseString(data).getAsJsonObject().getAsJsonArray("games").get(index).getAsJsonObject();
	}

	protected static GameItem game(int index) throws Exception {
		return new Gson().fromJson(gameJson(index), GameItem.class);
	}

	/** As the detail screen does once the checks pass: pick the download point, then start. */
	protected static GameItem start(int index) throws Exception {
		GameItem item = game(index);
		EnvCheckUtils.downloadInit(item);
		DownloadManagerImpl.getInstance(RuntimeEnvironment.getApplication()).start(item);
		return item;
	}

	/** The bytes the server serves at url. */
	protected static byte[] served(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}
}
