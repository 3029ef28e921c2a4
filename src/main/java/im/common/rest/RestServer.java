/*
 * Runs a JDK HttpServer that dispatches requests to RestHandlers. The constructor binds the given
 * port on all interfaces, starts the server at once and records the local host name for building
 * URLs. Each context added wraps the exchange in RestConnectionReal, asks the handler for a
 * RestResult and sends it, then closes the body and the exchange even if the handler throws.
 * Testing offers a server on a free port, or a way to run a handler against a fake connection
 * without any network.
 */
package im.common.rest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.Safe;
import im.common.io.Sockets;
import im.common.io.Web;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;

import javax.annotation.Nullable;

public class RestServer implements AutoCloseable {

  public static class Testing {

    public static RestServer create() {
      return RestServer.onPort(Sockets.freePort());
    }

    public static RestConnectionFake.FakeRestResult run(String url, RestHandler handler) {
      RestConnectionFake connection = RestConnectionFake.create(url);
      // The cast holds because a fake connection yields FakeRestResult from each of its methods.
      return (RestConnectionFake.FakeRestResult) handler.handle(connection);
    }
  }

  public static RestServer onPort(int port) {
    return new RestServer(port);
  }

  private String _host;
  private final int _port;
  private HttpServer _server;

  public RestServer(int port) {
    _port = port;
    try {
      // Backlog 0 asks for the system default queue length.
      _server = Ensure.notNull(HttpServer.create(new InetSocketAddress(port), 0));
      // A null executor makes HttpServer use its default executor, which runs each handler on the
      // server's dispatcher thread.
      _server.setExecutor(null);
      _server.start();
      _host = Ensure.notNull(InetAddress.getLocalHost().getHostName());
    }
    catch (IOException theError) {
      throw ProgramError.insteadOf(theError);
    }
  }

  public void add(String context, final RestHandler handler) {
    _server.createContext(context, new HttpHandler() {

      @Override
      public void handle(@Nullable HttpExchange exchange) throws IOException {
        // A null exchange is ignored and no response is sent.
        if (exchange == null)
          return;

        try {
          RestResult result = handler.handle(RestConnectionReal.wrapping(Ensure.notNull(exchange)));
          result.sendTo(Ensure.notNull(exchange));
        }
        finally {
          exchange.getResponseBody().close();
          exchange.close();
        }
      }
    });
  }

  @Override
  public void close() {
    // lets an answer being sent, such as /stopServer's, finish first
    _server.stop(1);
  }

  public URL url(String path) {
    return Web.makeUrl(Safe.format("http://%s%s%s", _host, _port == 80 ? "" : (":" + _port), path.startsWith("/") ? path : "/" + path));
  }
}
