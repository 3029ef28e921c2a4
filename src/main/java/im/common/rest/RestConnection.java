package im.common.rest;

import im.common.Result;
import im.common.io.Filename;

import java.io.InputStream;

/** One request to the REST server, and the ways to answer it. */
public interface RestConnection {

  RestResult fileNotFound();

  RestPost post();

  RestResult sendFile(Filename fileToSend);

  /**
   * startPosition gives where in the file sending begins.
   */
  RestResult sendFile(Filename fileToSend, int startPosition);

  RestResult sendResult(Result result);

  /**
   * mimeType describes the content of the stream being sent.
   */
  RestResult sendStream(String mimeType, InputStream stream);

  RestResult sendString(String mimeType, String data);

  RestUrl url();

}
