/*
 * Stand-in for the browser's page server, the renderer that turns a web page into the record
 * stream the browser's RecordReader reads. GET /?url=<address> fetches the page from a web server
 * on this machine (127.0.0.1 or localhost only) and answers with: version byte 6, the header
 * RecordReader.readHeader reads (counts, then the page title), one 'T' record per text run, for
 * each link 'L' ("0/" + absolute address), 'Y', 'T' (the link text) and 'E' (a tag without payload
 * that closes the link, the byte BookmarkManager.loadBookmarks steps over), for each <select> an 's'
 * record (name, multiple, count) and its 'o' options (value, label, selected), and 'Q'.
 * Run: java -cp target/classes pageserver.PageServer [port]   (default 8090, on 127.0.0.1)
 */
package pageserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

public final class PageServer {
	private static final Pattern TOKEN = Pattern.compile("(?is)<a\\s[^>]*?href\\s*=\\s*[\"']([^\"']*)[\"'][^>]*>(.*?)</a>"
			+ "|<select([^>]*)>(.*?)</select>|<(title|script|style)[^>]*>.*?</\\5>|<[^>]*>");
	private static final Pattern OPTION = Pattern.compile("(?is)<option([^>]*)>([^<]*)");

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		System.out.println("page server on http://127.0.0.1:" + server.getAddress().getPort() + "/?url=");
	}

	/** Starts the server on 127.0.0.1 (port 0: any free port). */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			String address = query != null && query.startsWith("url=") ? query.substring(4) : "";
			byte[] body;
			int code = 200;
			try {
				URL url = new URL(address);
				if (!url.getHost().equals("127.0.0.1") && !url.getHost().equals("localhost")) {
					throw new IOException("only pages of this machine are served");
				}
				try (InputStream in = url.openStream()) {
					body = convert(new String(in.readAllBytes(), StandardCharsets.UTF_8), url);
				}
			} catch (IOException e) {
				body = e.toString().getBytes(StandardCharsets.UTF_8);
				code = 502;
			}
			exchange.sendResponseHeaders(code, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	/** The record stream of an HTML page. */
	public static byte[] convert(String html, URL base) throws IOException {
		Matcher title = Pattern.compile("(?is)<title[^>]*>(.*?)</title>").matcher(html);
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(records);
		Matcher m = TOKEN.matcher(html);
		int last = 0;
		while (m.find()) {
			if (m.group(1) == null && m.group(3) == null && m.group(5) == null) continue; // other tags: part of the text
			text(out, html.substring(last, m.start()));
			last = m.end();
			if (m.group(1) != null) {
				byte[] href = ("0/" + new URL(base, m.group(1).trim())).getBytes(StandardCharsets.UTF_8);
				out.writeByte('L');
				out.writeShort(href.length);
				out.write(href);
				out.writeByte('Y');
				out.writeByte(0);
				String label = plain(m.group(2));
				text(out, label.isEmpty() ? m.group(1) : label);
				out.writeByte('E');
			} else if (m.group(3) != null) {
				Matcher o = OPTION.matcher(m.group(4));
				ByteArrayOutputStream options = new ByteArrayOutputStream();
				DataOutputStream opt = new DataOutputStream(options);
				int count = 0;
				for (; o.find(); count++) {
					opt.writeByte('o');
					opt.writeUTF(attribute(o.group(1), "value", plain(o.group(2))));
					opt.writeUTF(plain(o.group(2)));
					opt.writeByte(o.group(1).toLowerCase().contains("selected") ? 1 : 0);
				}
				if (count > 0) {
					out.writeByte('s');
					out.writeUTF(attribute(m.group(3), "name", ""));
					out.writeByte(m.group(3).toLowerCase().contains("multiple") ? 1 : 0);
					out.writeShort(count);
					options.writeTo(out);
				}
			}
		}
		text(out, html.substring(last));
		out.writeByte('Q');
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream header = new DataOutputStream(stream);
		header.writeByte(6);
		header.writeInt(records.size());
		for (int i = 0; i < 4; i++) header.writeShort(0);
		header.writeShort(0);
		header.writeInt(0);
		for (int i = 0; i < 6; i++) header.writeShort(0);
		header.writeByte(0);
		header.writeUTF(title.find() ? plain(title.group(1)) : base.toString());
		records.writeTo(header);
		return stream.toByteArray();
	}

	// A 'T' record per text run of at most 500 characters.
	private static void text(DataOutputStream out, String html) throws IOException {
		String text = plain(html);
		for (int i = 0; i < text.length(); i += 500) {
			byte[] b = text.substring(i, Math.min(text.length(), i + 500)).getBytes(StandardCharsets.UTF_8);
			out.writeByte('T');
			out.writeShort(b.length);
			out.write(b);
		}
	}

	private static String plain(String html) {
		return html.replaceAll("<[^>]*>", " ").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&quot;", "\"").replace("&amp;", "&").replaceAll("\\s+", " ").trim();
	}

	private static String attribute(String tag, String name, String otherwise) {
		Matcher a = Pattern.compile("(?i)" + name + "\\s*=\\s*[\"']?([^\"'\\s>]*)").matcher(tag);
		return a.find() ? a.group(1) : otherwise;
	}
}
