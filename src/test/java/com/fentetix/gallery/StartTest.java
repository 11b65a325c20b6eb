/*
 * Launches the app on its first screen and checks the QR flow. It covers the MAC read at start,
 * the QR address fetched from the stub server, failure toasts, the switch to the gallery once a
 * bound user has pictures, and how push messages are relayed as the app broadcast.
 */
package com.fentetix.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.fentetix.net.Urls;

import java.io.File;
import java.util.List;

import org.junit.Test;

/** Jobs 1-3 and 12: the QR screen, its way to the gallery, and push delivery. */
public class StartTest extends AppTest {
	@Test
	public void startShowsTheBindingQrCode() {
		MainActivity main = (MainActivity) host.launch();
		host.await(() -> main.ic_qrcode.getDrawable() != null);
		assertEquals(MAC, Urls.MAC);
		// Urls.QRCODE is expected to hold the stub server's QR address for this MAC.
		assertEquals("http://api.gallery.example/qrcode/" + MAC + ".png", Urls.QRCODE);
	}

	@Test
	public void withoutMacOnlyToasts() {
		WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi.getConnectionInfo()).setMacAddress(null);
		// onCreate is run again after the Wi-Fi shadow's MAC is cleared, so Urls.MAC is read again
		// as null.
		host.app.onCreate(); // the process start on a box without one
		host.launch();
		assertNull(Urls.MAC);
		// Without a MAC the screen only toasts, and no QR address is expected to arrive.
		assertEquals("无法获取MAC地址，请检查网络。", host.toast());
		host.run(1000);
		assertNull(Urls.QRCODE);
	}

	@Test
	public void failedQrRequestToastsItsMessage() {
		// With the server stopped, NetWorkUtils turns the exception into text with toString, so
		// the toast starts with the exception's class name.
		server.stop();
		host.launch();
		host.await(() -> host.toast() != null);
		assertTrue(host.toast(), host.toast().startsWith("java.net.ConnectException"));
	}

	@Test
	public void boundUserWithPicturesOpensGallery() throws Exception {
		picture("alice", "1.png");
		Activity main = host.launch();
		host.await(() -> host.top() instanceof GalleryActivity);
		assertTrue(main.isFinishing());
		// Each pid is expected as user/file, as the stub server reports it.
		assertEquals("alice/1.png", Urls.picBeans.get("alice").get(0).pid);
	}

	@Test
	public void boundUserWithoutPicturesKeepsQrCode() {
		// A bound user whose pics folder is empty is expected to give an empty map, and the QR
		// screen stays on top.
		new File(data, MAC + "/bob/pics").mkdirs();
		Activity main = host.launch();
		host.await(() -> Urls.picBeans != null);
		assertTrue(Urls.picBeans.isEmpty());
		host.run(1000);
		assertSame(main, host.top());
	}

	@Test
	public void pushOnQrScreenToastsAndQueriesAgainLater() throws Exception {
		Activity main = host.launch();
		host.await(() -> Urls.picBeans != null);
		// A bind push for another MAC is expected to be ignored with no toast.
		host.push("00-11-22-33-44-55", "绑定推送");
		assertNull(host.toast());
		host.push(MAC, "绑定推送");
		assertEquals("设备绑定成功！", host.toast());
		host.push(MAC, "上传图片推送");
		assertEquals("检测到有新的图片上传", host.toast());
		picture("alice", "1.png");
		// Nothing is expected to change within 4.9 s of the upload push. After 200 ms more, the
		// user query runs and the gallery opens.
		host.run(4900);
		assertSame(main, host.top());
		host.run(200);
		host.await(() -> host.top() instanceof GalleryActivity);
	}

	@Test
	public void pushServiceMessageBecomesTheAppBroadcast() {
		// The push helper's message for this MAC is expected to arrive unchanged as msg, with the
		// push type as type.
		host.push(MAC, "解绑推送");
		List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
		Intent update = sent.get(sent.size() - 1);
		assertEquals("com.fentetix.gallery.pic.update", update.getAction());
		assertEquals("{\"mac\":\"" + MAC + "\"}", update.getStringExtra("msg"));
		assertEquals("解绑推送", update.getStringExtra("type"));
	}
}
