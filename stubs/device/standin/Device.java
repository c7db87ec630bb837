/*
 * Stand-in for the device, the hi-fi receiver that the app streams to: the device is not rebuilt.
 * It serves, on one address, what the app asks of the device: its info page, firmware upload and
 * admin page over HTTP (80), the raw-audio stream (PCM on 44100, control on 44101, written to WAV
 * files), the internet radio's commands (44105) and the home Wi-Fi hand-over (UDP 44099). Its
 * state comes from its start options and from what the app sends it.
 *
 *   java standin.Device [host=127.0.0.1] [wav=DIR] [speed=16] [password=admin] [KEY=value ...]
 *
 * KEY=value sets a line of the info page at the start, e.g. SW_BUILD=40 or SHAIRPORT_STATE=PLAY;
 * password is the admin account's, which firmware upload asks for.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Merges the default info lines with the start options, later ones winning, then binds the HTTP
 * pages, the three TCP listeners and the UDP socket on the one address, with each listener and the
 * UDP socket served from daemon threads; if a bind fails, it closes whatever was already bound.
 * The servers share state through fields. Control and radio commands and the Wi-Fi hand-over write
 * the info map, which the info page reports and which the PCM reader checks so that it holds back
 * while paused. A SETUP on the control port sets the format that the PCM reader paces by and
 * writes into the WAV header. A caller that started it in-process can read commands, wavs,
 * firmware and info, and stop frees the ports.
 */
public class Device {
	public final Map<String, String> info = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	/** Every command the app sent, as it arrived less its protocol suffix. */
	public final List<String> commands = new CopyOnWriteArrayList<String>();
	/** The WAV files written, one a stream. */
	public final List<File> wavs = new CopyOnWriteArrayList<File>();
	public volatile byte[] firmware;

	private final InetAddress address;
	private final File wavDir;
	private final List<AutoCloseable> servers = new ArrayList<AutoCloseable>();
	private volatile int[] format = { 44100, 2, 16 };
	private int speed = 16;
	private String password = "admin";
	private volatile String radioUrl;
	private volatile long radioStart;
	private volatile Map<String, String> radioInfo;

	public static Device start(String... args) throws Exception {
		return new Device(args);
	}

	public static void main(String[] args) throws Exception {
		Device device = start(args);
		System.out.println("Device stand-in on " + device.address.getHostAddress() + ", WAV files in " + device.wavDir);
		Thread.currentThread().join();
	}

	private Device(String[] args) throws Exception {
		String host = "127.0.0.1";
		File wav = null;
		String[] defaults = { "HW=GBX1", "SW_BUILD=48", "Build time=2026-08-01 12:00", "GO_CHANNEL=6",
				"BOARD_ID=1", "STA_LINK=UNLINK", "UPLINK_SSID=", "RAD44100_STATE=STOP", "NETRADIO_STATE=STOP",
				"SHAIRPORT_STATE=STOP", "A2DPD_STATE=STOP", "AIRPLAYD_STATE=STOP", "DMR_UPLINK_STATE=STOP",
				"DMR_DOWNLINK_STATE=STOP", "AUDIO_DEVICE_HIJACK=0" };
		List<String> options = new ArrayList<String>(List.of(defaults));
		options.addAll(List.of(args));
		for (String option : options) {
			int eq = option.indexOf('=');
			String key = option.substring(0, eq), value = option.substring(eq + 1);
			if (key.equals("host"))
				host = value;
			else if (key.equals("speed"))
				speed = Integer.parseInt(value);
			else if (key.equals("wav"))
				wav = new File(value);
			else if (key.equals("password"))
				password = value;
			else
				info.put(key, value);
		}
		address = InetAddress.getByName(host);
		wavDir = wav != null ? wav : Files.createTempDirectory("device").toFile();
		wavDir.mkdirs();

		try {
			HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 0);
			http.createContext("/cgi-bin/info", this::infoPage);
			http.createContext("/cgi-bin/FwUpgrade", this::firmwareUpload);
			http.createContext("/cgi-bin/Admin", this::adminPage);
			http.start();
			servers.add(() -> http.stop(0));
			listen(44100, this::pcm, false);
			listen(44101, this::control, false);
			listen(44105, this::radio, true);
			DatagramSocket udp = new DatagramSocket(new InetSocketAddress(address, 44099));
			servers.add(udp);
			daemon(() -> smartConfig(udp));
		} catch (IOException e) {
			// a port still held, e.g. by a client's closed connection in TIME_WAIT: free the others
			stop();
			throw e;
		}
	}

	public void stop() throws Exception {
		for (AutoCloseable server : servers)
			server.close();
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "device");
		t.setDaemon(true);
		t.start();
	}

	private interface Handler {
		void handle(Socket s) throws Exception;
	}

	/** Serves each connection on its own thread, or, inOrder, one at a time as they arrive. */
	private void listen(int port, Handler handler, boolean inOrder) throws IOException {
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.setReceiveBufferSize(65536);
		server.bind(new InetSocketAddress(address, port));
		servers.add(server);
		daemon(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					Runnable serve = () -> {
						try (s) {
							handler.handle(s);
						} catch (Exception e) {
							System.err.println("device: " + e);
						}
					};
					if (inOrder)
						serve.run();
					else
						daemon(serve);
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	private static void answer(HttpExchange x, int status, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		x.sendResponseHeaders(status, b.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(b);
		}
	}

	private void infoPage(HttpExchange x) throws IOException {
		StringBuilder sb = new StringBuilder();
		synchronized (info) {
			info.forEach((k, v) -> sb.append(k).append(':').append(v).append('\n'));
		}
		answer(x, 200, sb.toString());
	}

	private void adminPage(HttpExchange x) throws IOException {
		answer(x, 200, "<html><body><h1>Admin</h1><p>HW " + info.get("HW") + ", build " + info.get("SW_BUILD")
				+ "</p></body></html>");
	}

	private void firmwareUpload(HttpExchange x) throws IOException {
		String auth = x.getRequestHeaders().getFirst("Authorization");
		String admin = "Basic " + Base64.getEncoder().encodeToString(("admin:" + password).getBytes());
		byte[] body = x.getRequestBody().readAllBytes();
		if (auth == null || !auth.trim().equals(admin)) {
			answer(x, 401, "Unauthorized");
			return;
		}
		String type = x.getRequestHeaders().getFirst("Content-Type");
		byte[] part = type == null ? null : multipartPart(body, type.substring(type.indexOf("boundary=") + 9), "fw");
		if (part == null) {
			answer(x, 400, "No fw part");
			return;
		}
		firmware = part;
		answer(x, 200, "Upgrading");
	}

	/** The content of the form part with that name. */
	private static byte[] multipartPart(byte[] body, String boundary, String name) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary.split(";")[0].replace("\"", "");
		for (String part : text.split(delimiter)) {
			int head = part.indexOf("\r\n\r\n");
			if (head > 0 && part.substring(0, head).contains("name=\"" + name + "\"")) {
				String content = part.substring(head + 4, part.length() - 2);
				return content.getBytes(StandardCharsets.ISO_8859_1);
			}
		}
		return null;
	}

	/** Takes the PCM as a player would, paced: speed times as fast as it plays; none while paused. */
	private void pcm(Socket s) throws IOException, InterruptedException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		long start = System.currentTimeMillis();
		for (int n; (n = s.getInputStream().read(buf)) > 0;) {
			data.write(buf, 0, n);
			for (; "PAUSE".equals(info.get("RAD44100_STATE")); start += 20)
				Thread.sleep(20);
			int[] f = format;
			long due = start + data.size() * 1000L / ((long) f[0] * f[1] * f[2] / 8 * speed);
			Thread.sleep(Math.max(0, due - System.currentTimeMillis()));
		}
		if (data.size() > 0)
			writeWav(data.toByteArray(), format);
	}

	private void writeWav(byte[] data, int[] f) throws IOException {
		File file = new File(wavDir, "stream-" + (wavs.size() + 1) + ".wav");
		writeWav(file, data, f);
		wavs.add(file);
	}

	/** A WAV file of this PCM in the format { rate, channels, bits }. */
	public static void writeWav(File file, byte[] data, int[] f) throws IOException {
		int blockAlign = f[1] * f[2] / 8;
		ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		h.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) f[1]).putInt(f[0]).putInt(f[0] * blockAlign).putShort((short) blockAlign)
				.putShort((short) f[2]).put("data".getBytes()).putInt(data.length);
		try (FileOutputStream o = new FileOutputStream(file)) {
			o.write(h.array());
			o.write(data);
		}
	}

	private void control(Socket s) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
		try {
			for (String line; (line = in.readLine()) != null;) {
				String cmd = line.replaceFirst(" *RawAudio/1\\.[01]$", "");
				commands.add(cmd);
				String[] t = cmd.split(" +");
				switch (t[0]) {
				case "SETUP":
					format = new int[] { Integer.parseInt(t[2]), Integer.parseInt(t[3]), Integer.parseInt(t[4]) };
				case "PLAY":
					info.put("RAD44100_STATE", "PLAY");
					break;
				case "PAUSE":
					info.put("RAD44100_STATE", "PAUSE");
					break;
				case "STOP":
				case "FINAL":
				case "FINAL_TEARDOWN":
				case "TEARDOWN":
					info.put("RAD44100_STATE", "STOP");
					break;
				}
			}
		} finally {
			info.put("RAD44100_STATE", "STOP");
		}
	}

	private void radio(Socket s) throws IOException {
		String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
		if (line == null)
			return;
		String cmd = line.replaceFirst(" *NETRADIO/1\\.0$", "");
		commands.add(cmd);
		if (cmd.startsWith("Play ")) {
			String url = cmd.substring(5).trim();
			radioInfo = learn(url);
			radioStart = System.currentTimeMillis() / 1000;
			radioUrl = url;
			info.put("NETRADIO_STATE", "PLAY");
		} else if (cmd.equals("Stop") || cmd.equals("Teardown")) {
			radioUrl = null;
			info.put("NETRADIO_STATE", "STOP");
		} else if (cmd.startsWith("Info_")) {
			StringBuilder sb = new StringBuilder();
			String url = radioUrl;
			if (url == null) {
				sb.append("NETRADIO/1.0 404 Not_Playing\n");
			} else {
				sb.append("NETRADIO/1.0 200 OK\n");
				if (cmd.equals("Info_All")) {
					sb.append("url : ").append(url).append('\n');
					sb.append("start_time : ").append(radioStart).append('\n');
					radioInfo.forEach((k, v) -> sb.append(k).append(" : ").append(v).append('\n'));
				} else {
					sb.append("title : ").append(radioInfo.get("title")).append('\n');
				}
			}
			sb.append('\n');
			s.getOutputStream().write(sb.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** What the stream's HTTP answer head tells of it, else what its URL does. */
	private static Map<String, String> learn(String url) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		String host = url;
		try {
			host = new URL(url).getHost();
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(1500);
			c.setReadTimeout(1500);
			c.setRequestProperty("Icy-MetaData", "1");
			c.getResponseCode();
			put(m, "title", c.getHeaderField("icy-description"));
			put(m, "organization", c.getHeaderField("icy-name"));
			put(m, "genre", c.getHeaderField("icy-genre"));
			String type = c.getContentType();
			put(m, "codec", type == null ? null : type.startsWith("audio/mpeg") ? "MPEG-1 layer 3"
					: type.startsWith("audio/aac") ? "MPEG Audio" : type);
			String br = c.getHeaderField("icy-br");
			put(m, "bitrate", br == null ? null : Integer.parseInt(br.trim()) * 1000 + "");
			c.disconnect();
		} catch (Exception e) {
			// not reachable: the URL is all it knows
		}
		put(m, "title", url);
		put(m, "organization", host);
		return m;
	}

	private static void put(Map<String, String> m, String key, String value) {
		if (value != null && !m.containsKey(key))
			m.put(key, value);
	}

	private void smartConfig(DatagramSocket udp) {
		byte[] buf = new byte[1024];
		while (!udp.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				udp.receive(p);
				byte[] d = p.getData();
				int len = d[3] & 0xff;
				String ssid = new String(d, 4, len, StandardCharsets.UTF_8);
				int security = d[4 + len];
				String key = new String(d, 5 + len, p.getLength() - 5 - len, StandardCharsets.UTF_8);
				commands.add("SMARTCONFIG " + (char) d[2] + " " + ssid + " " + security + " " + key);
				info.put("STA_LINK", "CONNECTED");
				info.put("UPLINK_SSID", ssid);
				byte[] ok = "TTT".getBytes();
				udp.send(new DatagramPacket(ok, ok.length, p.getSocketAddress()));
			} catch (IOException e) {
				return;
			}
		}
	}
}
