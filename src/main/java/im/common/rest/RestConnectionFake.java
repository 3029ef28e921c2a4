package im.common.rest;

import com.sun.net.httpserver.HttpExchange;

import im.common.Result;
import im.common.io.Filename;
import im.common.io.Streams;

import java.io.InputStream;

public class RestConnectionFake implements RestConnection {

  public class FakeRestResult implements RestResult {

    /**
     * Payload as text, such as the file name, the result's toString or the captured stream
     * contents.
     */
    public final String data;
    /**
     * Short description of which send method produced this result.
     */
    public final String message;

    public FakeRestResult(String message, String data) {
      this.message = message;
      this.data = data;
    }

    @Override
    public void sendTo(HttpExchange connection) {
      // do nothing
    }

  }

  public static RestConnectionFake create() {
    // A placeholder address, used when a test does not care about the request URL.
    return create("http://notreal");
  }

  public static RestConnectionFake create(String url) {
    return new RestConnectionFake(url);
  }

  private final RestUrl _url;

  public RestConnectionFake(String url) {
    _url = RestUrl.from(url);
  }

  @Override
  public RestResult fileNotFound() {
    return new FakeRestResult("File not found", "");
  }

  @Override
  public RestPost post() {
    return RestPost.blank;
  }

  @Override
  public RestResult sendFile(Filename fileToSend) {
    return new FakeRestResult("sendFile", fileToSend.toString());
  }

  @Override
  public RestResult sendFile(Filename fileToSend, int startPosition) {
    return new FakeRestResult("sendFile starting at " + startPosition, fileToSend.toString());
  }

  @Override
  public RestResult sendResult(Result result) {
    return new FakeRestResult("result", result.toString());
  }

  @Override
  public RestResult sendStream(String mimeType, InputStream stream) {
    // The whole stream is read into a string at once, unlike the real connection, which copies it
    // only when the result is sent.
    return new FakeRestResult("sent " + mimeType, Streams.captureString(stream));
  }

  @Override
  public RestResult sendString(String mimeType, String data) {
    return new FakeRestResult("returning string as " + mimeType, data);
  }

  @Override
  public RestUrl url() {
    return _url;
  }

}
