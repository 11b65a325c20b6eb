/*
 * The start: the app under Robolectric (its Android host here) against the server replacement on
 * loopback over a data folder. It starts the manifest's launcher activity and runs the main looper
 * in real time. Steps come from the command line or, without any, from standard input, one a line:
 *   left right up down ok menu back    a remote-control key
 *   push TYPE                          a push message of that type for this device's MAC
 *   wait SECONDS                       lets time pass
 * After the launch and after each step it prints the activity in front, any dialog showing and
 * the newest toast, and writes a PNG of the screen to target/screens/.
 */
package com.fentetix.stub;

import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.TextView;

import com.fentetix.net.Urls;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	static final String END = "\u0004";
	static final Map<String, Integer> KEYS = Map.of("left", KeyEvent.KEYCODE_DPAD_LEFT, "right",
			KeyEvent.KEYCODE_DPAD_RIGHT, "up", KeyEvent.KEYCODE_DPAD_UP, "down", KeyEvent.KEYCODE_DPAD_DOWN, "ok",
			KeyEvent.KEYCODE_DPAD_CENTER, "menu", KeyEvent.KEYCODE_MENU, "back", KeyEvent.KEYCODE_BACK);

	public static void main(String[] args) throws Exception {
		// the test below runs in Robolectric's sandbox, with its own copy of this class: it takes
		// the data folder and the steps from system properties
		System.setProperty("start.data", args[0]);
		System.setProperty("start.steps", Arrays.stream(args).skip(1).filter(Objects::nonNull).collect(Collectors.joining(" ")).trim());
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		// the server works on a copy, so that deletes leave the shipped folder as it is
		Path shipped = Paths.get(System.getProperty("start.data"));
		File data = new File("target/data");
		if (data.exists()) {
			// each start begins from an empty copy
			try (Stream<Path> old = Files.walk(data.toPath())) {
				old.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
		try (Stream<Path> files = Files.walk(shipped)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path copy = data.toPath().resolve(shipped.relativize(file));
				if (!Files.isDirectory(copy)) {
					Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
				}
			}
		}
		LinkedBlockingQueue<String> steps = new LinkedBlockingQueue<>();
		String line = System.getProperty("start.steps");
		if (line.isEmpty()) {
			Thread reader = new Thread(() -> {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
					for (String step; (step = in.readLine()) != null;) {
						steps.add(step.trim());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				steps.add(END);
			});
			reader.setDaemon(true);
			reader.start();
		} else {
			// "push TYPE" and "wait N" take the next word
			String[] words = line.split("\\s+");
			for (int i = 0; i < words.length; i++) {
				steps.add(words[i].equals("push") || words[i].equals("wait") ? words[i] + " " + words[++i] : words[i]);
			}
			steps.add(END);
		}
		GalleryServer server = new GalleryServer(data, Integer.getInteger("http.proxyPort"));
		Host host = new Host(true);
		host.launch();
		host.run(2000);
		int n = 0;
		show(host, n++, "start");
		for (String step; !END.equals(step = steps.poll(Host.STEP, TimeUnit.MILLISECONDS));) {
			if (step == null || step.isEmpty()) {
				host.run(Host.STEP);
				continue;
			}
			String[] words = step.split("\\s+");
			if (KEYS.containsKey(words[0])) {
				host.key(KEYS.get(words[0]));
				host.run(1000);
			} else if (words[0].equals("push")) {
				host.push(Urls.MAC, words[1]);
				host.run(1000);
			} else if (words[0].equals("wait")) {
				host.run(Long.parseLong(words[1]) * 1000);
			} else {
				System.out.println("unknown step: " + step);
				continue;
			}
			show(host, n++, step);
			if (host.top() == null) {
				// the app has left: nothing remains to take steps on
				break;
			}
		}
		server.stop();
	}

	static void show(Host host, int n, String step) throws Exception {
		Dialog dialog = host.dialog();
		String shown = dialog == null ? "none" : dialog.getClass().getSimpleName();
		if (dialog != null && dialog.findViewById(com.fentetix.gallery.R.id.content) instanceof TextView) {
			shown += " \"" + ((TextView) dialog.findViewById(com.fentetix.gallery.R.id.content)).getText() + "\"";
		}
		File png = new File("target/screens", String.format("%02d-%s.png", n, step.replace(' ', '-')));
		// once the app has left, there is no screen of it to write
		if (host.top() != null) {
			host.screenshot(png);
		}
		System.out.println("[" + step + "] activity: " + (host.top() == null ? "none" : host.top().getClass().getSimpleName())
				+ ", dialog: " + shown + ", toast: " + host.toast() + ", to other apps: "
				+ (host.others.isEmpty() ? "none" : host.others.get(host.others.size() - 1)) + ", screen: "
				+ (host.top() == null ? "none" : png));
	}
}
