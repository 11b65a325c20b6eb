package com.fentetix.gallery;

import com.fentetix.net.Urls;
import com.fentetix.stub.GalleryServer;
import com.fentetix.stub.Host;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The app from its start, against the server replacement over a data folder that each test makes. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/** Robolectric's Wi-Fi MAC address, as MyApplication reads it. */
	static final String MAC = "02-00-00-00-00-00";
	static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR42mNoaGgAAAMEAYF1LgG8AAAAAElFTkSuQmCC");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	File data;
	GalleryServer server;
	Host host;

	@Before
	public void startServer() throws IOException {
		data = folder.getRoot();
		server = new GalleryServer(data, Integer.getInteger("http.proxyPort"));
		host = new Host(false);
		// static state that a new process starts without
		Urls.picBeans = null;
		Urls.QRCODE = null;
		GalleryActivity.ifUpdate = false;
	}

	@After
	public void stopServer() {
		server.stop();
		ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
	}

	/** A picture of a user bound to this device, with the user's head. */
	File picture(String user, String name) throws IOException {
		File pics = new File(data, MAC + "/" + user + "/pics");
		pics.mkdirs();
		Files.write(new File(pics.getParentFile(), "head.png").toPath(), PNG);
		return Files.write(new File(pics, name).toPath(), PNG).toFile();
	}

	void write(String name, String text) throws IOException {
		Files.write(new File(data, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Starts the app and waits for the gallery with its first user's pictures (focused from two on). */
	GalleryActivity gallery() {
		host.launch();
		host.await(() -> host.top() instanceof GalleryActivity);
		GalleryActivity gallery = (GalleryActivity) host.top();
		host.run(3500);
		host.await(() -> gallery.recyclerView.getChildCount() > 0);
		return gallery;
	}
}
