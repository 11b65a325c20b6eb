/*
 * Drives the gallery through key presses and push messages against the stub server, with pictures
 * laid out in the temporary data folder by picture(). Each test reaches the gallery through
 * gallery(). It then checks the head row, the picture adapter, focus movement, the delete flow and
 * push handling, using the activity's fields, toasts and the top activity.
 */
package com.fentetix.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.fentetix.net.Urls;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4-6 and 8: heads and pictures, navigation, delete, and pushes in the gallery. */
public class GalleryTest extends AppTest {
	@Test
	public void headsShowEachUsersPictures() throws Exception {
		picture("alice", "1.png");
		picture("alice", "2.png");
		picture("bob", "1.png");
		// carol has a pics folder but no pictures; the test expects only two heads for these three
		// users.
		new File(data, MAC + "/carol/pics").mkdirs();
		GalleryActivity gallery = gallery();
		assertEquals(2, gallery.layout_heads.getChildCount());
		// The first head is expected to carry id 999 and the second to be tagged with its user
		// name.
		assertEquals(999, gallery.layout_heads.getChildAt(0).getId());
		assertEquals("bob", gallery.layout_heads.getChildAt(1).getTag());
		assertEquals(2, gallery.adapter.getItemCount());
		TextView name = gallery.recyclerView.getChildAt(0).findViewById(R.id.name);
		assertEquals("alice", name.getText().toString());
		assertFalse(gallery.show);

		View bob = gallery.layout_heads.getChildAt(1);
		bob.performClick();
		// Clicking a head is expected to swap the adapter's list to that exact user's list in
		// Urls.picBeans, not a copy.
		assertSame(Urls.picBeans.get("bob"), gallery.adapter.getList());
		Object adapter = gallery.adapter;
		// A second click on the already selected head must keep the same adapter instance.
		bob.performClick();
		assertSame(adapter, gallery.adapter);
	}

	@Test
	public void keysMoveFocusBetweenHeadsAndPictures() throws Exception {
		picture("alice", "1.png");
		picture("alice", "2.png");
		GalleryActivity gallery = gallery();
		host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		host.run(500);
		View second = gallery.recyclerView.getChildAt(1);
		assertTrue(second.isFocused());
		// The focus box is expected to record the focused item's x plus the list's x, less 33.
		assertEquals(second.getX() + gallery.recyclerView.getX() - 33, gallery.focusBox.beforeX, 0.1);

		// Right on the last picture keeps focus there and is expected to animate last_info into
		// view.
		host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(second.isFocused());
		assertNotNull(gallery.last_info.getAnimation());
		assertEquals(View.VISIBLE, gallery.last_info.getVisibility());

		// Up moves focus to the first head and shows head_focus. Down returns to the first
		// picture, and left from there is expected to set show.
		host.key(KeyEvent.KEYCODE_DPAD_UP);
		assertTrue(gallery.layout_heads.getChildAt(0).isFocused());
		assertEquals(View.VISIBLE, gallery.head_focus.getVisibility());
		host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertTrue(gallery.recyclerView.getChildAt(0).isFocused());
		host.run(500);
		host.key(KeyEvent.KEYCODE_DPAD_LEFT);
		host.run(500);
		assertTrue(gallery.show);
	}

	@Test
	public void menuThenOkDeletesFocusedPicture() throws Exception {
		File first = picture("alice", "1.png");
		File second = picture("alice", "2.png");
		// Makes 1.png the newer file; the test expects that file to be the one deleted first.
		first.setLastModified(second.lastModified() + 1000);
		GalleryActivity gallery = gallery();
		// MENU toggles delete mode. The first press shows layout_delete with the press-OK prompt,
		// and the second hides it and restores the menu prompt.
		host.key(KeyEvent.KEYCODE_MENU);
		assertEquals(View.VISIBLE, gallery.layout_delete.getVisibility());
		assertEquals("按OK键删除", gallery.tv_menu.getText().toString());
		host.key(KeyEvent.KEYCODE_MENU);
		assertEquals(View.GONE, gallery.layout_delete.getVisibility());
		assertEquals("按菜单键编辑", gallery.tv_menu.getText().toString());

		host.key(KeyEvent.KEYCODE_MENU);
		// OK in delete mode is expected to remove the file through the server, toast success and
		// drop one adapter row.
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		host.await(() -> "图片删除成功".equals(host.toast()));
		assertFalse(first.exists());
		assertEquals(1, gallery.adapter.getItemCount());

		host.run(1000);
		// Removing the file behind the server's back makes the next delete fail with a toast, and
		// the row must stay.
		second.delete();
		host.key(KeyEvent.KEYCODE_MENU);
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		host.await(() -> "图片删除失败".equals(host.toast()));
		assertEquals(1, gallery.adapter.getItemCount());
	}

	@Test
	public void pushesRefreshAndUnbind() throws Exception {
		picture("alice", "1.png");
		picture("alice", "2.png");
		GalleryActivity gallery = gallery();
		// An upload push toasts at once. The new third picture is expected in Urls.picBeans once
		// the timers have run, and the adapter and focus follow.
		host.push(MAC, "上传图片推送");
		assertEquals("检测到有新的图片上传", host.toast());
		picture("alice", "3.png");
		host.run(5000);
		host.await(() -> Urls.picBeans.get("alice").size() == 3);
		host.run(3500);
		host.await(() -> gallery.adapter.getItemCount() == 3 && gallery.recyclerView.findFocus() != null);

		// While the viewer is on top, an upload push only sets ifUpdate. The toast is expected
		// once the gallery is back on top.
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(host.top() instanceof ShowPicActivity);
		host.push(MAC, "上传图片推送");
		assertTrue(GalleryActivity.ifUpdate);
		host.key(KeyEvent.KEYCODE_BACK);
		assertSame(gallery, host.top());
		assertEquals("检测到有新的图片上传", host.toast());

		// An unbind push is expected to show exactly one toast and return to MainActivity.
		int toasts = ShadowToast.shownToastCount();
		host.push(MAC, "解绑推送");
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals("设备解绑!", host.toast());
		assertTrue(host.top() instanceof MainActivity);
	}
}
