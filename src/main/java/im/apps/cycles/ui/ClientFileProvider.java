/*
 * Maps each request to a classpath resource by the URL's file name and streams it back with a
 * content type guessed from that name.
 */
package im.apps.cycles.ui;

import im.common.StringEx;
import im.common.rest.RestConnection;
import im.common.rest.RestHandler;
import im.common.rest.RestResult;

import java.io.InputStream;
import java.net.URLConnection;

/** Serves the web client's files from the classpath folder client/ beside this class: "/" is index.html. */
public class ClientFileProvider implements RestHandler {

	public static ClientFileProvider create() {
		return new ClientFileProvider();
	}

	private ClientFileProvider() {
	}

	@Override
	public RestResult handle(RestConnection connection) {
		String filename = connection.url().filename();
		String name = filename.isEmpty() ? "index.html" : filename;
		// The path is relative to this class's package, so client/ sits beside the class; an
		// unknown name gives null and a not found reply.
		InputStream file = ClientFileProvider.class.getResourceAsStream("client/" + name);
		if (file == null)
			return connection.fileNotFound();
		// When no type can be guessed from the name, text/html is used; utf-8 is added to every
		// type, so index.html gives "text/html; charset=utf-8".
		return connection.sendStream(StringEx.denull(URLConnection.guessContentTypeFromName(name), "text/html") + "; charset=utf-8", file);
	}
}
