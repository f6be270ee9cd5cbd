/*
 * Tests RestProcessor against a real local HTTP server started before each test and stopped after
 * it. Each test sets the status and JSON body the server will answer with, calls process to POST
 * an entity built through RestRequestBundleBuilder, then checks the result Bundle. It also checks
 * what the server captured of the request, and the debug or error log lines written under the
 * processor's tag. The server's handler and the tests share the m-prefixed fields, so mStatus and
 * mResponseBody must be set before process runs.
 */
package com.calrinia.restclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import de.akquinet.android.androlog.Log;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.util.FileCopyUtils;

@RunWith(RobolectricTestRunner.class)
public class RestProcessorTest {

  /**
   * logs keeps only ShadowLog entries under this tag, so every checked message must come from
   * RestProcessor's own logging.
   */
  private static final String TAG = RestProcessor.class.getCanonicalName();

  /** The body read from a JSON object; the server's extra fields are ignored. */
  public static class Item implements Serializable {
    private static final long serialVersionUID = 1L;
    public String name;
    public int count;
  }

  private HttpServer mServer;
  private String mUrl;
  private int mStatus;
  private String mResponseBody;
  private String mRequestLine;
  private String mRequestBody;

  @Before
  public void startServer() throws Exception {
    // Lowers the log level so that RestProcessor's debug-level request and response dumps reach
    // ShadowLog; the log-checking tests read them.
    Log.setDefaultLogLevel(android.util.Log.DEBUG);
    // Port 0 lets the system pick a free port; mUrl is built from the port actually bound.
    mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // The handler records the request body and a summary line, then answers with mStatus and
    // mResponseBody; a null mResponseBody would fail inside the handler.
    mServer.createContext("/", exchange -> {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      FileCopyUtils.copy(exchange.getRequestBody(), body);
      mRequestBody = body.toString("UTF-8");
      // Method, URI and three headers go into one string so a test can compare them in a single
      // assertion; an absent header shows as "null".
      mRequestLine = exchange.getRequestMethod() + " " + exchange.getRequestURI()
          + " Accept: " + exchange.getRequestHeaders().getFirst("Accept")
          + " Accept-Encoding: " + exchange.getRequestHeaders().getFirst("Accept-Encoding")
          + " Content-Type: " + exchange.getRequestHeaders().getFirst("Content-Type");
      byte[] bytes = mResponseBody.getBytes("UTF-8");
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(mStatus, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    mServer.start();
    mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/items";
  }

  @After
  public void stopServer() {
    mServer.stop(0);
  }

  /**
   * Every call is a POST; only the URL, return type and entity vary.
   */
  private Bundle process(String url, Class<?> returnType, Serializable entity) throws IntentValidationException {
    return new RestProcessor().processRequest(new RestRequestBundleBuilder()
        .putUrl(url)
        .putHttpMethod(HttpMethod.POST)
        .putReturnType(returnType)
        .putRequestEntity(entity)
        .getBundle());
  }

  /**
   * Filters on the Android log priority, for example android.util.Log.DEBUG or ERROR.
   */
  private List<String> logs(int type) {
    List<String> messages = new ArrayList<String>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(TAG)) {
      if (item.type == type) {
        messages.add(item.msg);
      }
    }
    return messages;
  }

  @Test
  public void sendsTheEntityAndReadsTheBody() throws Exception {
    mStatus = 201;
    mResponseBody = "{\"name\":\"pen\",\"count\":2,\"colour\":\"red\"}";
    Item entity = new Item();
    entity.name = "cup";
    entity.count = 1;

    Bundle result = process(mUrl, Item.class, entity);

    assertEquals("POST /items Accept: application/json, application/xml Accept-Encoding: gzip"
        + " Content-Type: application/json;charset=UTF-8", mRequestLine);
    assertEquals("{\"name\":\"cup\",\"count\":1}", mRequestBody);
    assertEquals(HttpStatus.CREATED, result.getSerializable(RestParams.EXTRA_HTTP_STATUS));
    Item item = (Item) result.getSerializable(RestParams.EXTRA_RESPONSE_DATA);
    assertEquals("pen", item.name);
    assertEquals(2, item.count);
  }

  @Test
  public void logsRequestAndResponse() throws Exception {
    mStatus = 200;
    mResponseBody = "{\"name\":\"pen\"}";
    Item entity = new Item();
    entity.name = "cup";

    process(mUrl, Item.class, entity);

    String log = logs(android.util.Log.DEBUG).toString();
    assertTrue(log, log.contains("Request data --header \"Accept: application/json, application/xml\" "));
    assertTrue(log, log.contains("\"" + mUrl + "\""));
    // The logged body is pretty-printed, so its length is 35, not the 24 characters of the compact
    // JSON sent.
    assertTrue(log, log.contains("request body \n--data-utf8 \"\n buffer len:35 part:1/1\n"
        + "{\n   \"name\": \"cup\",\n   \"count\": 0\n}\""));
    assertTrue(log, log.contains("Response headers --header \"Date: "));
    // Content-length 14 is the compact {"name":"pen"} as sent; the pretty-printed response body
    // below has 20 characters.
    assertTrue(log, log.contains("--header \"Content-length: 14\" --http status: \"HTTP/1.1 200 OK\" "));
    assertTrue(log, log.contains("Response body \n--data-utf8 \"\n buffer len:20 part:1/1\n"
        + "{\n   \"name\": \"pen\"\n}\""));
  }

  @Test
  public void reportsFailuresByStatus() throws Exception {
    mStatus = 404;
    mResponseBody = "{}";
    Bundle notFound = process(mUrl, Item.class, new Item());
    assertEquals(HttpStatus.NOT_FOUND, notFound.getSerializable(RestParams.EXTRA_HTTP_STATUS));
    // A non-success status leaves no response data in the Bundle and logs one error line.
    assertFalse(notFound.containsKey(RestParams.EXTRA_RESPONSE_DATA));
    assertEquals(Arrays.asList("Got non success response from server 404"), logs(android.util.Log.ERROR));

    // Binding and then closing a socket yields a port with no listener, so the connection is
    // refused and the result carries SERVICE_UNAVAILABLE.
    ServerSocket socket = new ServerSocket(0, 0, mServer.getAddress().getAddress());
    int closedPort = socket.getLocalPort();
    socket.close();
    Bundle noConnection = process("http://127.0.0.1:" + closedPort + "/items", Item.class, new Item());
    assertEquals(HttpStatus.SERVICE_UNAVAILABLE, noConnection.getSerializable(RestParams.EXTRA_HTTP_STATUS));
    assertNull(noConnection.getSerializable(RestParams.EXTRA_RESPONSE_DATA));
  }

  @Test
  public void reportsAnUnreadableBodyAsUnavailableAndLogsItUnchanged() throws Exception {
    mStatus = 200;
    mResponseBody = "not json";
    Bundle result = process(mUrl, Item.class, new Item());
    assertEquals(HttpStatus.SERVICE_UNAVAILABLE, result.getSerializable(RestParams.EXTRA_HTTP_STATUS));
    // A body that is not JSON is logged as received, 8 characters, and the status reported is
    // SERVICE_UNAVAILABLE, not the server's 200.
    assertTrue(logs(android.util.Log.DEBUG).contains("Response body \n--data-utf8 \"\n buffer len:8 part:1/1\nnot json\""));
  }

  @Test
  public void logsAJsonArrayUnchanged() throws Exception {
    mStatus = 200;
    mResponseBody = "[1, 2]";
    // With ArrayList as the return type, the JSON numbers come back as Integers, so the result
    // equals Arrays.asList(1, 2).
    Bundle result = process(mUrl, ArrayList.class, new Item());
    assertEquals(Arrays.asList(1, 2), result.getSerializable(RestParams.EXTRA_RESPONSE_DATA));
    assertTrue(logs(android.util.Log.DEBUG).contains("Response body \n--data-utf8 \"\n buffer len:6 part:1/1\n[1, 2]\""));
  }

  @Test
  public void logsLongBodiesInParts() throws Exception {
    // 4498 letters plus two quotes give a 4500-character JSON string, which the log splits into
    // 2000-character parts. Part 1 is the quote and 1999 letters, part 2 is 2000 letters, and part
    // 3 is 499 letters and the quote.
    char[] letters = new char[4498];
    Arrays.fill(letters, 'a');
    String text = new String(letters);
    mStatus = 200;
    mResponseBody = "\"" + text + "\"";

    // The text itself is the entity, so the request body has the same 4500-character form as the
    // response and both sides are checked alike.
    Bundle result = process(mUrl, String.class, text);

    assertEquals(text, result.getSerializable(RestParams.EXTRA_RESPONSE_DATA));
    List<String> log = logs(android.util.Log.DEBUG);
    for (String side : new String[] {"request body", "Response body"}) {
      String head = side + " \n--data-utf8 \"\n buffer len:4500 part:";
      assertTrue(log.contains(head + "1/3\n\"" + text.substring(0, 1999) + "\""));
      assertTrue(log.contains(head + "2/3\n" + text.substring(0, 2000) + "\""));
      assertTrue(log.contains(head + "3/3\n" + text.substring(0, 499) + "\"\""));
    }
  }
}
