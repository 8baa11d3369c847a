package unnamed;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.ResourceFactory;

/** A local web server (Jetty over a temporary folder) and the page server stand-in, both on 127.0.0.1. */
final class Web {
	static Path dir;
	static int port;
	static String pageServer;

	static void start() throws Exception {
		dir = Files.createTempDirectory("web");
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ResourceHandler files = new ResourceHandler();
		files.setBaseResource(ResourceFactory.of(files).newResource(dir));
		server.setHandler(files);
		server.start();
		// The connector was given no port, so it binds a free one, and the actual number is known
		// only after start.
		port = connector.getLocalPort();
		pageServer = "Browser-PageServer: http://127.0.0.1:" + pageserver.PageServer.start(0).getAddress().getPort() + "/?url=";
	}

	static String page(String name, String html) throws Exception {
		Files.writeString(dir.resolve(name), html);
		return "http://127.0.0.1:" + port + "/" + name;
	}

	/** A root folder of the emulator's file system, emptied when first asked for in this JVM. */
	static File root(String name) throws Exception {
		File f = new File(System.getProperty("user.home"), ".microemulator/filesystem/" + name);
		if (emptied.add(name) && f.exists()) {
			try (java.util.stream.Stream<Path> all = Files.walk(f.toPath())) {
				// Reverse order puts every path after its children, so each folder is already
				// empty when it is deleted.
				all.sorted(java.util.Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		f.mkdirs();
		return f;
	}

	private static final java.util.Set<String> emptied = new java.util.HashSet<>();
}
