/*
 * Answers one request by choosing a reply from the connection's methods.
 */
package im.common.rest;

public interface RestHandler {

  RestResult handle(RestConnection connection);

}
