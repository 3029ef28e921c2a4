/*
 * Parses a request URI once into a map of decoded query parameters, then answers lookups by name
 * and gives the path's last segment.
 */
package im.common.rest;

import im.common.Ensure;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/** A request's URL: its path and its query parameters. */
public class RestUrl {

  public static RestUrl from(String url) {
    return from(Ensure.notNull(URI.create(url)));
  }

  public static RestUrl from(URI uri) {
    return new RestUrl(uri);
  }

  private final Map<String, String> _parameters = new HashMap<String, String>();
  private final URI _uri;

  private RestUrl(URI uri) {
    _uri = uri;
    // The raw query is used so that an encoded & or = inside a value does not split pairs before
    // decoding.
    String query = uri.getRawQuery();
    if (query != null) {
      for (String pair : query.split("&")) {
        int equals = pair.indexOf('=');
        // A pair without = becomes a name with an empty value; a repeated name keeps its last
        // value, e.g. a=1&a=2 gives a=2.
        String name = equals == -1 ? pair : pair.substring(0, equals);
        String value = equals == -1 ? "" : pair.substring(equals + 1);
        _parameters.put(decode(name), decode(value));
      }
    }
  }

  private static String decode(String text) {
    return URLDecoder.decode(text, StandardCharsets.UTF_8);
  }

  /** The last segment of the path. */
  public String filename() {
    String path = Ensure.notNull(_uri.getPath());
    // With no slash, lastIndexOf gives -1 and the whole path is returned; a path ending in / gives
    // an empty string.
    return path.substring(path.lastIndexOf('/') + 1);
  }

  public int optionalInt(String name, int defaultValue) {
    String value = _parameters.get(name);
    return value == null ? defaultValue : Integer.parseInt(value);
  }

  @Nullable
  public String optionalString(String name) {
    return _parameters.get(name);
  }

  @Override
  public String toString() {
    return _uri.toString();
  }

}
