/*
 * Adapts a JDK HttpExchange to RestConnection. Each send method only builds a RestResult that
 * describes the response; nothing is written until RestServer's handler calls sendTo with the same
 * exchange. sendFile and sendResult read a callback query parameter and, when it is a valid
 * JavaScript name, wrap the output as JSONP. Every sendTo turns checked failures into
 * ProgramError.
 */
package im.common.rest;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.Result;
import im.common.io.FileInput;
import im.common.io.Filename;
import im.common.io.Streams;
import im.common.json.Json;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RestConnectionReal implements RestConnection {

  private class RestResultFileNotFound implements RestResult {

    @Override
    public void sendTo(HttpExchange connection) {
      try {
        // Length 0 tells HttpServer that the body length is not known in advance; closing the body
        // at once ends the response with no content.
        connection.sendResponseHeaders(404, 0);
        connection.getResponseBody().close();
      }
      catch (Exception theException) {
        throw ProgramError.insteadOf(theException);
      }
    }

  }

  private class RestResultSendFile implements RestResult {

    private final Filename _file;
    private final int _startPosition;

    public RestResultSendFile(Filename file, int startPosition) {
      _file = file;
      _startPosition = startPosition;
    }

    @Override
    public void sendTo(HttpExchange connection) {
    	Headers response = connection.getResponseHeaders();
	    // Headers must be set before sendResponseHeaders, because that call commits them.
	    response.set("Content-type", "text/html");
      try {
        // A fixed length is announced: for a 1000-byte file with start 200, 800 bytes are
        // promised, and skipping 200 bytes below makes the copy match that count.
        connection.sendResponseHeaders(200, _file.length() - _startPosition);
      }
      catch (Exception theException) {
        throw ProgramError.insteadOf(theException);
      }

      FileInput input = _file.openForInput();

      if (_startPosition != 0)
        input.skip(_startPosition);
      
      try {
        OutputStream output = connection.getResponseBody();
        input.copyTo(Ensure.notNull(output));
        output.close();
      }
      catch (IOException e) {
        throw ProgramError.insteadOf(e);
      }
      finally {
        // Closes the file even when the copy or the close of the output fails.
        input.close();
      }
    }

  }

  private static class RestResultSendFileJson implements RestResult {

    private final String _callback;
    private final Filename _file;
    private final int _startPosition;

    public RestResultSendFileJson(Filename fileToSend, int startPosition, String callback) {
      _file = fileToSend;
      _startPosition = startPosition;
      _callback = callback;
    }

    @Override
    public void sendTo(HttpExchange connection) {
      try {
      	Headers response = connection.getResponseHeaders();
      	response.set("Content-type", "application/javascript");
        // Length 0 gives an open-ended body, because escaping changes the size and it is not known
        // beforehand.
        connection.sendResponseHeaders(200, 0);
        FileInputStream input = new FileInputStream(_file.asFile());
        if (_startPosition != 0)
          input.skip(_startPosition);
        try {
          OutputStream output = connection.getResponseBody();
          // For callback f and file contents ab, the bytes written are (f("ab")); in total.
          output.write(("(" + _callback + "(\"").getBytes());
          // Reads one byte at a time and escapes backslash, newline, carriage return and double
          // quote, so the file becomes a JavaScript string literal. For example, the two bytes a"
          // become a\". Every other byte, including bytes of multi-byte characters, is passed
          // through unchanged.
          while (true) {
            int i = input.read();
            if (i == -1)
              break;
            if (i == '\\') {
              output.write('\\');
              output.write('\\');
              continue;
            }
            if (i == '\n') {
              output.write('\\');
              output.write('n');
              continue;
            }
            if (i == '\r') {
              output.write('\\');
              output.write('r');
              continue;
            }
            if (i == '"') {
              output.write('\\');
              output.write('"');
              continue;
            }
            output.write(i);
          }
          output.write("\"));".getBytes());
          output.close();
        }
        finally {
          input.close();
        }
      }
      catch (Exception theException) {
        throw ProgramError.insteadOf(theException);
      }
    }

  }

  private static class ResultSendStream implements RestResult {

    private final String _mimeType;

    private final int _startPosition;

    private final InputStream _stream;

    public ResultSendStream(InputStream stream, String mimeType, int startPosition) {
      _stream = stream;
      _mimeType = mimeType;
      _startPosition = startPosition;
    }

    @Override
    public void sendTo(HttpExchange connection) {
      Headers response = connection.getResponseHeaders();
      response.set("Content-type", _mimeType);
      // No-cache plus an Expires date in the past makes clients fetch the data again on every
      // request.
      response.set("Cache-Control", "no-cache");
      response.set("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");
      try {
        // The body length is left open, since a stream's size is not known.
        connection.sendResponseHeaders(200, 0);
        if (_startPosition != 0)
          _stream.skip(_startPosition);
        try {
          // The nested finally blocks close the output first and then the source stream, even when
          // the copy fails.
          OutputStream output = Ensure.notNull(connection.getResponseBody());
          try {
            Streams.copy(_stream, output);
          }
          finally {
            output.close();
          }
        }
        finally {
          _stream.close();
        }
      }
      catch (Exception theException) {
        throw ProgramError.insteadOf(theException);
      }
    }

  }

  public static RestConnection wrapping(HttpExchange underlying) {
    return new RestConnectionReal(underlying);
  }

  // Only plain JavaScript names are accepted as JSONP callbacks; anything else is ignored
  private static String validCallback(String callback) {
    if (callback == null || !callback.matches("[A-Za-z_$][A-Za-z0-9_$.]*"))
      return null;
    return callback;
  }

  private final HttpExchange _underlying;

  private RestConnectionReal(HttpExchange underlying) {
    _underlying = underlying;
  }

  @Override
  public RestResult fileNotFound() {
    return new RestResultFileNotFound();
  }

  @Override
  public RestPost post() {
    return RestPost.from(_underlying);
  }

  @Override
  public RestResult sendFile(Filename fileToSend) {
    return sendFile(fileToSend, 0);
  }

  @Override
  public RestResult sendFile(Filename fileToSend, int startPosition) {
    // A missing or malformed callback gives null, and the plain file is sent.
    String callback = validCallback(url().optionalString("callback"));
    if (callback != null)
      return new RestResultSendFileJson(fileToSend, startPosition, callback);
    
    return new RestResultSendFile(fileToSend, startPosition);
  }

  @Override
  public RestResult sendResult(Result result) {
    String output = Json.encode(result);
    String callback = validCallback(url().optionalString("callback"));
    // With callback f the JSON becomes f({...}); and without one it is the bare JSON, both
    // labelled application/javascript.
    String toSend = (callback == null) ? output : callback + "(" + output + ");";
    return sendString("application/javascript", toSend);
  }

  @Override
  public RestResult sendStream(String mimeType, InputStream stream) {
    return new ResultSendStream(stream, mimeType, 0);
  }

  @Override
  public RestResult sendString(String mimeType, String data) {
    // Encoded with the platform default charset; the bytes are sent through the same no-cache
    // stream path as sendStream.
    InputStream reader = new ByteArrayInputStream(data.getBytes());
    return new ResultSendStream(reader, mimeType, 0);
  }

  @Override
  public RestUrl url() {
    // Parsed again from the request URI on every call, so the callback lookups above each build
    // their own RestUrl.
    return RestUrl.from(Ensure.notNull(_underlying.getRequestURI()));
  }

}
