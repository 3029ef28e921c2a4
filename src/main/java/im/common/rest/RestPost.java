/*
 * Holds a request body read fully into a string. from reads the exchange's body stream to its end,
 * closes it and turns an IOException into ProgramError. blank is the empty body that the fake
 * connection returns. fromJson decodes the buffered text again on each call.
 */
package im.common.rest;

import com.sun.net.httpserver.HttpExchange;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.io.Streams;
import im.common.json.Json;

import java.io.IOException;
import java.io.InputStream;

public class RestPost {

	public static RestPost blank = new RestPost("");

	public static RestPost from(HttpExchange request) {
		try {
			InputStream in = Ensure.notNull(request.getRequestBody());
			try {
				return new RestPost(Streams.captureString(in));
			}
			finally {
				in.close();
			}
		}
		catch (IOException theException) {
			throw ProgramError.insteadOf(theException);
		}
	}

	private final String _buffer;

	private RestPost(String buffer) {
		_buffer = buffer;
	}

	public String asString() {
		return _buffer;
	}

	public <T> T fromJson(Class<T> theType) {
		// Decodes the stored text each time; the JSON is not cached as an object.
		return Json.decode(_buffer, theType);
	}

	@Override
	public String toString() {
		return "POST: " + asString();
	}

}
