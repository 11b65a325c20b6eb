/*
 * Opens the full-screen viewer from the gallery and checks browsing, slideshow timing and the
 * promotion banner. The stub server serves the banner from promotion.json in the data folder.
 * Viewer state is read from its public fields, and the banner from the private mSpreadWindow field
 * by reflection.
 */
package com.fentetix.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.KeyEvent;
import android.widget.TextView;

import com.fentetix.window.SpreadWindow;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 7 and 11: the full-screen viewer, its slideshow and its promotion banner. */
public class ViewerTest extends AppTest {
	@Test
	public void viewerBrowsesAndPlaysSlideshow() throws Exception {
		for (int i = 1; i <= 3; i++) {
			picture("alice", i + ".png");
		}
		gallery();
		host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		// Right then OK is expected to open the viewer on the second picture, at position 1.
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		ShowPicActivity viewer = (ShowPicActivity) host.top();
		assertEquals(1, viewer.pos);
		// Left twice from position 1 is expected to stop at 0 without wrapping.
		host.key(KeyEvent.KEYCODE_DPAD_LEFT);
		host.key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(0, viewer.pos);

		// OK starts the slideshow and changes the label; one step is expected within 2 s.
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("开始幻灯片", viewer.big_pic_tv.getText().toString());
		host.run(2000);
		assertEquals(1, viewer.pos);
		// A second OK stops it, and the position must not move during the next 4 s.
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("结束幻灯片", viewer.big_pic_tv.getText().toString());
		host.run(4000);
		assertEquals(1, viewer.pos);

		// Started again from position 1, the slideshow is expected to reach the last picture, stop
		// itself and show the last-picture text. Further right presses keep position 2.
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		host.run(4000);
		assertEquals(2, viewer.pos);
		assertFalse(viewer.playState);
		assertEquals("最后一张图", viewer.big_pic_tv.getText().toString());
		host.key(KeyEvent.KEYCODE_DPAD_LEFT);
		host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(2, viewer.pos);
		assertEquals("最后一张图", viewer.big_pic_tv.getText().toString());
	}

	@Test
	public void viewerShowsPromotionAfterItsDelayAndGalleryAgainAfterIt() throws Exception {
		write("promotion.json", "{\"title\":\"推荐\",\"time\":30,\"tc\":1,\"downlink\":\"a.apk\"}");
		picture("alice", "1.png");
		picture("alice", "2.png");
		GalleryActivity gallery = gallery();
		host.run(1000);
		host.await(() -> host.dialog() != null);
		SpreadWindow galleryWindow = (SpreadWindow) host.dialog();
		// Back closes the gallery's own banner before the viewer opens.
		host.key(KeyEvent.KEYCODE_BACK);
		assertNull(host.dialog());

		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		ShowPicActivity viewer = (ShowPicActivity) host.top();
		host.run(3000);
		host.await(() -> ReflectionHelpers.getField(viewer, "mSpreadWindow") != null);
		// The viewer's banner must stay hidden for 28 s after its window exists and is expected to
		// show within the next 3 s, with the title from promotion.json.
		host.run(28000);
		assertNull(host.dialog());
		host.run(3000);
		SpreadWindow banner = (SpreadWindow) host.dialog();
		assertEquals("推荐", ((TextView) banner.findViewById(R.id.content)).getText().toString());
		host.key(KeyEvent.KEYCODE_BACK);
		assertNull(host.dialog());

		// Back to the gallery, whose own banner is expected to return after 30 s as the same
		// window object.
		host.key(KeyEvent.KEYCODE_BACK);
		assertSame(gallery, host.top());
		host.run(30000);
		assertSame(galleryWindow, host.dialog());
	}

	@Test
	public void viewerLeftAndReturnedToShowsOneBanner() throws Exception {
		write("promotion.json", "{\"title\":\"推荐\",\"time\":30,\"tc\":1,\"downlink\":\"a.apk\"}");
		picture("alice", "1.png");
		picture("alice", "2.png");
		gallery();
		host.await(() -> host.dialog() != null);
		host.key(KeyEvent.KEYCODE_BACK);
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		ShowPicActivity viewer = (ShowPicActivity) host.top();
		host.run(3000);
		host.await(() -> ReflectionHelpers.getField(viewer, "mSpreadWindow") != null);
		SpreadWindow first = ReflectionHelpers.getField(viewer, "mSpreadWindow");
		// Leaving and returning to the viewer is expected to build a new window. The first window
		// must end up closed, so only the new one shows.
		host.leaveAndReturn();
		host.run(3000);
		host.await(() -> ReflectionHelpers.getField(viewer, "mSpreadWindow") != first);
		host.run(30000);
		assertFalse(first.isShowing());
		assertSame(ReflectionHelpers.getField(viewer, "mSpreadWindow"), host.dialog());
	}
}
