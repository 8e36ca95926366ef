/*
 * Holds cookies in one of two forms: a name-to-value map parsed from a raw header string, or a
 * list of OkHttp Cookie objects parsed from a response or built for a URL. Each constructor fills
 * only one of the two fields and leaves the other null, and the lookups and toString read
 * whichever is set, the map first.
 */
package app.net;

import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.Cookie;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Response;

public class CookieHeader {

  public List<Cookie> cookieList;
  public Map<String, String> cookieMap;

  public CookieHeader(Response response) {
    final HttpUrl url = response.request().url();
    final Headers headers = response.headers();
    // Set-Cookie headers are parsed against the request URL, which supplies each cookie's default
    // domain and path.
    cookieList = Cookie.parseAll(url, headers);
  }

  public CookieHeader(String cookie) {
    // Example: "a=1; b=x=y; flag" becomes "a=1 b=x=y flag", split into three pieces; "flag" has no
    // '=' and is skipped, and splitting with limit 2 keeps "x=y" whole as b's value.
    cookie = cookie.replace(";", "");
    String[] pairs = cookie.split(" ");
    Map<String, String> tmpCookieMap = null;
    for (int i = 0, len = pairs.length; i < len; i++) {
      String pair = pairs[i];
      if (pair.contains("=")) {
        String[] split = pair.split("=", 2);
        // The map is made only on the first pair; a repeated name keeps its last value, and a
        // header with no pairs yields an immutable empty map.
        if (tmpCookieMap == null) tmpCookieMap = new HashMap<>(len);
        tmpCookieMap.put(split[0], split[1]);
      }
    }

    if (tmpCookieMap == null) {
      tmpCookieMap = Collections.emptyMap();
    }
    this.cookieMap = tmpCookieMap;
  }

  public CookieHeader(HttpUrl url, String cookie) {
    cookie = cookie.replace(";", "");
    String[] pairs = cookie.split(" ");
    List<Cookie> tmpCookieList = null;
    for (int i = 0, len = pairs.length; i < len; i++) {
      String pair = pairs[i];
      if (pair.contains("=")) {
        String[] split = pair.split("=", 2);
        if (tmpCookieList == null) tmpCookieList = new ArrayList<>(len);

        final String name = split[0];
        final String value = split[1];

        // Spaces are already split away, so these checks reject other surrounding whitespace, such
        // as a tab, and fail the whole header.
        if (!StringsKt.trim(name).toString().equals(name)) {
          throw new IllegalArgumentException("name is not trimmed");
        }
        if (!StringsKt.trim(value).toString().equals(value)) {
          throw new IllegalArgumentException("value is not trimmed");
        }

        // Every cookie gets the URL's host, passed through z0, as its domain and the URL's encoded
        // path as its path; a null from z0 rejects the header.
        String domain = url.host();
        String canonicalDomain = g.a.h.a.a.z0(domain);
        if (canonicalDomain == null) {
          throw new IllegalArgumentException("unexpected domain: " + domain);
        }

        String path = url.encodedPath();
        if (!path.startsWith("/")) {
          throw new IllegalArgumentException("path must start with '/'");
        }

        Objects.requireNonNull(name, "builder.name == null");
        Objects.requireNonNull(value, "builder.value == null");
        Objects.requireNonNull(canonicalDomain, "builder.domain == null");

        // expires at the latest supported date; not secure, not http-only, not persistent, not host-only
        tmpCookieList.add(new Cookie.Builder().name(name).value(value).domain(canonicalDomain).path(path).build());
      }
    }

    if (tmpCookieList == null) {
      tmpCookieList = Collections.emptyList();
    }
    this.cookieList = tmpCookieList;
  }

  /**
   * Both lookups use the map when it is set, otherwise scan the list and take the first cookie
   * with that name.
   */
  public boolean hasCookie(final String name) {
    if (cookieMap != null) {
      return cookieMap.containsKey(name);
    }
    if (cookieList != null) {
      for (int i = 0, len = cookieList.size(); i < len; i++) {
        if (cookieList.get(i).name().equals(name)) {
          return true;
        }
      }
    }
    return false;
  }

  public String getCookieValue(final String name) {
    if (cookieMap != null) {
      return cookieMap.get(name);
    }
    if (cookieList != null) {
      for (int i = 0, len = cookieList.size(); i < len; i++) {
        if (cookieList.get(i).name().equals(name)) {
          return cookieList.get(i).value();
        }
      }
    }
    return null;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // Example: a map of a=1 and b=2 gives "a=1; b=2" in the map's iteration order; the trailing
    // ';' is removed, and no cookies give "".
    if (cookieMap != null) {
      boolean first = true;
      for (Map.Entry<String, String> entry : cookieMap.entrySet()) {
        if (first) first = false;
        else sb.append(' ');
        sb.append(entry.getKey());
        sb.append('=');
        sb.append(entry.getValue());
        sb.append(';');
      }
      if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1);
    }
    if (cookieList != null) {
      for (int i = 0, len = cookieList.size(); i < len; i++) {
        if (i > 0) sb.append(' ');
        final Cookie cookie = cookieList.get(i);
        sb.append(cookie.name());
        sb.append('=');
        sb.append(cookie.value());
        sb.append(';');
      }
      if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1);
    }
    return sb.toString();
  }
}
