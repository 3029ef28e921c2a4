package im.common.rest;

import com.sun.net.httpserver.HttpExchange;

/** An answer, ready to be sent. */
public interface RestResult {

  void sendTo(HttpExchange connection);

}
