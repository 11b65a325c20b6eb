/*
 * Replacement for the app's server (not available here): a small HTTP server on loopback over a
 * data folder. The app's host names reach it as an HTTP proxy (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=N), so every URL it hands out keeps the host the request named.
 *
 * The data folder:
 *   MAC/USER/name.txt     a bound user's nickname (the folder name without it)
 *   MAC/USER/head.png     the user's head picture
 *   MAC/USER/pics/*       the user's pictures, newest (last modified) first; a user without
 *                         any is left out of the answer
 *   promotion.json        the "Tc"/"xt" promotion: title, time, tc, downlink, picture_xc, picture_xt
 *   update.json           the "Tc"/"update" entry: number, name, downlink
 * File names in the two JSON files are relative to the folder. Every answer is
 * {"status":1,"data":…} or {"status":0,"msg":…}.
 */
package com.fentetix.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import javax.imageio.ImageIO;

public class GalleryServer {
	private final File root;
	private final HttpServer server;

	public GalleryServer(File root, int port) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
		String path = exchange.getRequestURI().getPath();
		try {
			if ("POST".equals(exchange.getRequestMethod())) {
				JsonObject request = JsonParser.parseReader(
						new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
				JsonObject params = request.getAsJsonObject("params");
				String action = request.get("module").getAsString() + "/" + request.get("method").getAsString();
				send(exchange, 200, answer(host, action, params).toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/qrcode/")) {
				send(exchange, 200, qrcode(host + "/bind?mac=" + path.substring(8, path.length() - 4)));
			} else {
				File file = new File(root, path.substring(1));
				if (file.isFile()) {
					send(exchange, 200, Files.readAllBytes(file.toPath()));
				} else {
					send(exchange, 404, new byte[0]);
				}
			}
		} catch (Exception e) {
			send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private JsonObject answer(String host, String action, JsonObject params) throws IOException {
		String mac = params != null && params.has("mac") ? params.get("mac").getAsString() : null;
		switch (action) {
		case "Gallery/qrcode":
			return mac == null ? failure("no mac") : success(host + "/qrcode/" + mac + ".png");
		case "Gallery/userInfo":
			return mac == null ? failure("no mac") : success(users(host, mac));
		case "Gallery/delete":
			String[] pid = params.get("pid").getAsString().split("/");
			File picture = new File(root, mac + "/" + pid[0] + "/pics/" + pid[1]);
			return picture.isFile() && picture.delete() ? success(null) : failure("no such picture");
		case "Tc/xt":
			return entry(host, new File(root, "promotion.json"), "downlink", "picture_xc", "picture_xt");
		case "Tc/update":
			return entry(host, new File(root, "update.json"), "downlink");
		default:
			return failure("unknown request " + action);
		}
	}

	/** Each user folder of this MAC with its pictures, newest first. */
	private JsonObject users(String host, String mac) throws IOException {
		JsonObject users = new JsonObject();
		File[] folders = new File(root, mac).listFiles(File::isDirectory);
		if (folders == null) {
			return users;
		}
		Arrays.sort(folders);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		for (File user : folders) {
			File name = new File(user, "name.txt");
			String nickName = name.isFile() ? new String(Files.readAllBytes(name.toPath()), StandardCharsets.UTF_8).trim()
					: user.getName();
			String base = host + "/" + mac + "/" + user.getName() + "/";
			File[] pictures = new File(user, "pics").listFiles();
			if (pictures != null && pictures.length > 0) {
				JsonArray list = new JsonArray();
				Arrays.sort(pictures, Comparator.comparingLong(File::lastModified).thenComparing(File::getName).reversed());
				for (File picture : pictures) {
					JsonObject bean = new JsonObject();
					bean.addProperty("picUrl", base + "pics/" + picture.getName());
					bean.addProperty("time", format.format(new Date(picture.lastModified())));
					bean.addProperty("nickName", nickName);
					bean.addProperty("userHeadUrl", base + "head.png");
					bean.addProperty("pid", user.getName() + "/" + picture.getName());
					list.add(bean);
				}
				users.add(user.getName(), list);
			}
		}
		return users;
	}

	/** A JSON file of the folder as data, its file fields made URLs; status 0 without it. */
	private JsonObject entry(String host, File file, String... files) throws IOException {
		if (!file.isFile()) {
			return failure("none");
		}
		JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
				.getAsJsonObject();
		for (String field : files) {
			if (data.has(field)) {
				data.addProperty(field, host + "/" + data.get(field).getAsString());
			}
		}
		return success(data);
	}

	private static byte[] qrcode(String content) throws Exception {
		BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 300, 300);
		BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < matrix.getWidth(); x++) {
			for (int y = 0; y < matrix.getHeight(); y++) {
				image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private static JsonObject success(Object data) {
		JsonObject reply = new JsonObject();
		reply.addProperty("status", 1);
		if (data instanceof JsonObject) {
			reply.add("data", (JsonObject) data);
		} else {
			reply.addProperty("data", (String) data);
		}
		return reply;
	}

	private static JsonObject failure(String msg) {
		JsonObject reply = new JsonObject();
		reply.addProperty("status", 0);
		reply.addProperty("msg", msg);
		return reply;
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
