/*
 * Checks the gallery's update and promotion dialogs against entries the stub server reads from
 * update.json and promotion.json, with text files u.apk and p.apk it can serve for download.
 * galleryWithDialog lays out the files and pictures, starts the gallery and waits for the first
 * dialog. Tests then press OK or Back and check toasts, the dialog on top, and the started intents
 * collected in host.others.
 */
package com.fentetix.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fentetix.window.SpreadWindow;
import com.fentetix.window.UpdateWindow;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 9 and 10: the update dialog and the promotion dialog. */
public class WindowTest extends AppTest {
	/**
	 * Format arguments are tc, then downlink; the title and time are fixed.
	 */
	static final String PROMOTION = "{\"title\":\"推荐\",\"time\":30,\"tc\":%d,\"downlink\":\"%s\"}";

	/** The gallery with these entries (null for none) on the server, and the first dialog it shows. */
	GalleryActivity galleryWithDialog(String update, String promotion) throws Exception {
		// A null argument skips writing the file, so the server has no such entry.
		if (update != null) {
			write("update.json", update);
		}
		if (promotion != null) {
			write("promotion.json", promotion);
		}
		// These files hold plain text, not packages. Signature checks go by the archive info set
		// on the package-manager shadow.
		write("u.apk", "not a package");
		write("p.apk", "not a package");
		picture("alice", "1.png");
		picture("alice", "2.png");
		GalleryActivity gallery = gallery();
		host.await(() -> host.dialog() != null);
		return gallery;
	}

	@Test
	public void updateInstallsApkWhoseSignatureMatches() throws Exception {
		// This number is expected to raise the update dialog, while the lower one in
		// noNewerVersionGoesOnToPromotion is not.
		galleryWithDialog("{\"number\":\"20170101\",\"downlink\":\"u.apk\"}", null);
		UpdateWindow window = (UpdateWindow) host.dialog();
		// the package manager's reading of the downloaded file
		Signature[] signatures = { new Signature("0a0b0c") };
		// Gives the installed app and the downloaded archive the same signature, so the install is
		// expected to go ahead.
		ShadowPackageManager packages = shadowOf(host.app.getPackageManager());
		packages.getInternalMutablePackageInfo(host.app.getPackageName()).signatures = signatures;
		PackageInfo archive = new PackageInfo();
		archive.packageName = host.app.getPackageName();
		archive.signatures = signatures;
		File apk = new File(host.app.getExternalFilesDir(null), "u.apk");
		packages.setPackageArchiveInfo(apk.getPath(), archive);

		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		// The install intent must point at the downloaded file, and the dialog's progress bar must
		// read 100.
		host.await(() -> !host.others.isEmpty());
		assertEquals(Uri.fromFile(apk), host.others.get(0).getData());
		assertEquals(100, ((ProgressBar) window.findViewById(R.id.progress)).getProgress());
	}

	@Test
	public void updateWithOtherSignatureFailsThenPromotionFollows() throws Exception {
		galleryWithDialog("{\"number\":\"20170101\",\"downlink\":\"u.apk\"}", String.format(PROMOTION, 1, "p.apk"));
		// With no matching archive info, the update fails with a toast, no installer starts, and
		// the promotion dialog is expected next.
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		host.await(() -> "更新失败".equals(host.toast()));
		assertTrue(host.others.isEmpty());
		host.await(() -> host.dialog() instanceof SpreadWindow);
	}

	@Test
	public void noNewerVersionGoesOnToPromotion() throws Exception {
		galleryWithDialog("{\"number\":\"20160831\",\"downlink\":\"u.apk\"}", String.format(PROMOTION, 1, "p.apk"));
		// A lower number skips the update dialog and goes straight to the promotion.
		assertTrue(host.dialog() instanceof SpreadWindow);
	}

	@Test
	public void promotionComesBackAfterCancelAndDownloadsToInstaller() throws Exception {
		galleryWithDialog(null, String.format(PROMOTION, 1, "p.apk"));
		SpreadWindow window = (SpreadWindow) host.dialog();
		assertEquals("推荐", ((TextView) window.findViewById(R.id.content)).getText().toString());
		// Back hides the promotion, which is expected to return after 30 s as the same window.
		host.key(KeyEvent.KEYCODE_BACK);
		assertNull(host.dialog());
		host.run(30000);
		assertSame(window, host.dialog());

		// The first OK hides the window, which returns after 3 s. A second OK downloads p.apk,
		// toasts completion and opens the installer on that file.
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertNull(host.dialog());
		host.run(3000);
		assertSame(window, host.dialog());
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		host.await(() -> !host.others.isEmpty() && "下载完成".equals(host.toast()));
		assertEquals(Uri.fromFile(new File(host.app.getExternalFilesDir(null), "p.apk")), host.others.get(0).getData());
	}

	@Test
	public void promotionShowingWhenGalleryEndsStaysClosed() throws Exception {
		galleryWithDialog(null, String.format(PROMOTION, 1, "p.apk"));
		SpreadWindow window = (SpreadWindow) host.dialog();
		// An unbind push ends the gallery, and the window must not come back within 60 s.
		host.push(MAC, "解绑推送");
		host.run(60000);
		assertFalse(window.isShowing());
	}

	@Test
	public void promotionDownloadErrorToasts() throws Exception {
		// A downlink the server lacks makes the download fail with a toast, and no installer
		// starts.
		galleryWithDialog(null, String.format(PROMOTION, 1, "missing.apk"));
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		host.run(3000);
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		host.await(() -> "下载失败".equals(host.toast()));
		assertTrue(host.others.isEmpty());
	}

	@Test
	public void promotionOfInstalledPackageStaysHidden() throws Exception {
		PackageInfo promoted = new PackageInfo();
		promoted.packageName = SpreadWindow.mPackageName;
		// With the promoted package already installed, the window is expected to be built but
		// never shown.
		shadowOf(host.app.getPackageManager()).installPackage(promoted);
		write("promotion.json", String.format(PROMOTION, 1, "p.apk"));
		picture("alice", "1.png");
		GalleryActivity gallery = gallery();
		host.await(() -> ReflectionHelpers.getField(gallery, "mSpreadWindow") != null);
		host.run(1000);
		assertNull(host.dialog());
	}

	@Test
	public void promotionWithTcZeroStaysHidden() throws Exception {
		// tc 0 is expected to stop the promotion window from being built at all.
		write("promotion.json", String.format(PROMOTION, 0, "p.apk"));
		picture("alice", "1.png");
		GalleryActivity gallery = gallery();
		host.run(1000);
		Thread.sleep(500);
		host.run(1000);
		assertNull(host.dialog());
		assertNull(ReflectionHelpers.getField(gallery, "mSpreadWindow"));
	}
}
