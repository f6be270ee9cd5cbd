/*
 * Runs one HTTP call described by a request Bundle and reports the outcome in a new Bundle.
 * processRequest reads the URL, method, return type and body under the RestParams keys, adds
 * Accept and Accept-Encoding headers, and passes everything to executeRequest. executeRequest
 * calls exchange on the held RestOperations and stores the status and, on success, the body. The
 * default RestTemplate sends through an Apache HttpClient with 30-second connect and read timeouts
 * and an interceptor that logs each request and response. It reads bodies with one Jackson
 * converter that logs the raw text before parsing.
 */
package com.calrinia.restclient;

import android.os.Bundle;

import de.akquinet.android.androlog.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.DeserializationConfig;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.ContentCodingType;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.json.MappingJacksonHttpMessageConverter;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestOperations;
import org.springframework.web.client.RestTemplate;

public class RestProcessor {

  private final static String TAG = RestProcessor.class.getCanonicalName();
  /**
   * Milliseconds, so 30 000 ms, applied to both the connect and the read timeout.
   */
  private static final int DEF_TIMEOUT = 30 * 1000;

  /**
   * All HTTP goes through this; the package-private constructor lets code in this package supply
   * another RestOperations instead of the default template.
   */
  private RestOperations mRestOperations;

  public RestProcessor() {
    mRestOperations = setupDefaultRestTemplate();
  }

  RestProcessor(RestOperations restOperations) {
    mRestOperations = restOperations;
  }

  public Bundle processRequest(final Bundle intentParams) {
    final String extraUrl = intentParams.getString(RestParams.EXTRA_URL);
    // getSerializable hands back whatever was stored, so a value of another type under these keys
    // fails here with ClassCastException; a key never put reads as null and that null is passed on
    // to exchange.
    final HttpMethod extraHttpMethod = (HttpMethod) intentParams.getSerializable(RestParams.EXTRA_HTTP_METHOD);
    final Class<?> extraReturnType = (Class<?>) intentParams.getSerializable(RestParams.EXTRA_RETURN_TYPE);
    final Serializable extraEntitySerializable = intentParams.getSerializable(RestParams.EXTRA_ENTITY);

    // A new HttpHeaders per call, so headers never carry over from an earlier request.
    HttpHeaders headers = new HttpHeaders();
    prepareCommonHeaders(headers);

    return executeRequest(headers, extraUrl, extraHttpMethod, extraEntitySerializable, extraReturnType);
  }

  private static RestTemplate setupDefaultRestTemplate() {
    RestTemplate restTemplate = new RestTemplate(getClientHttpRequestFactory());
    // Replaces the template's built-in converters with the single-element list, so every body is
    // written and read by the logging Jackson converter.
    restTemplate.setMessageConverters(getDefaultHttpMessageConverters());
    return restTemplate;
  }

  private static HttpComponentsClientHttpRequestFactory getClientHttpRequestFactory() {
    HttpComponentsClientHttpRequestFactory clientHttpRequestFactory = new HttpComponentsClientHttpRequestFactory(getHttpClient());
    clientHttpRequestFactory.setConnectTimeout(DEF_TIMEOUT);
    clientHttpRequestFactory.setReadTimeout(DEF_TIMEOUT);
    return clientHttpRequestFactory;
  }

  private static List<HttpMessageConverter<?>> getDefaultHttpMessageConverters() {
    MappingJacksonHttpMessageConverter jacksonHttpMessageConverter = new LoggingJacksonHttpMessageConverter();
    // Unknown JSON fields are skipped instead of failing deserialization, so extra fields in a
    // response do not stop the body from being mapped.
    jacksonHttpMessageConverter.getObjectMapper().configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    List<HttpMessageConverter<?>> converters = new ArrayList<HttpMessageConverter<?>>(1);
    converters.add(jacksonHttpMessageConverter);
    return converters;
  }

  private static DefaultHttpClient getHttpClient() {
    DefaultHttpClient httpClient = new DefaultHttpClient();
    // One instance serves as both request and response interceptor, since it implements both
    // interfaces.
    LogInterceptor interceptor = new LogInterceptor();
    httpClient.addRequestInterceptor(interceptor);
    httpClient.addResponseInterceptor(interceptor);
    return httpClient;
  }

  private static void prepareCommonHeaders(HttpHeaders headers) {
    List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
    acceptableMediaTypes.add(MediaType.APPLICATION_JSON);
    acceptableMediaTypes.add(MediaType.APPLICATION_XML);

    headers.setAccept(acceptableMediaTypes);
    headers.setAcceptEncoding(ContentCodingType.GZIP);
  }

  /**
   * Reads the whole entity as text and passes it to the String overload; on a parse or I/O failure
   * it prints the stack trace and returns null.
   */
  protected static String getEntityReadableString(HttpEntity entity) {
    try {
      return getEntityReadableString(EntityUtils.toString(entity));
    } catch (ParseException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Text that parses as a JSON object comes back re-rendered with three-space indentation;
   * anything else, such as plain text or a JSON array, fails the parse and is returned unchanged.
   */
  protected static String getEntityReadableString(String entityString) {
    try {
      JSONObject jsonObject = new JSONObject(entityString);
      return jsonObject.toString(3);
    } catch (JSONException e) {
      //not a json
      e.printStackTrace();
    }
    return entityString;
  }

  /**
   * Every case caught here leaves EXTRA_HTTP_STATUS set; EXTRA_RESPONSE_DATA is set only on
   * success, and the cast there requires the body type to be Serializable.
   */
  private Bundle executeRequest(HttpHeaders headers, String extraUrl, HttpMethod extraHttpMethod, Serializable entity, Class<?> extraReturnType) {
    ResponseEntity<?> responseEntity;
    Bundle bundle = new Bundle();

    try {
      // Fully qualified because org.apache.http.HttpEntity is also imported; a null entity gives a
      // request with headers only.
      org.springframework.http.HttpEntity<Serializable> httpEntity = new org.springframework.http.HttpEntity<Serializable>(entity, headers);
      responseEntity = mRestOperations.exchange(extraUrl, extraHttpMethod, httpEntity, extraReturnType);
      bundle.putSerializable(RestParams.EXTRA_HTTP_STATUS, responseEntity.getStatusCode());
      bundle.putSerializable(RestParams.EXTRA_RESPONSE_DATA, (Serializable) responseEntity.getBody());
    } catch (HttpStatusCodeException e) {
      bundle.putSerializable(RestParams.EXTRA_HTTP_STATUS, e.getStatusCode());
      Log.e(TAG, "Got non success response from server " + e.getStatusCode().toString());
    } catch (RestClientException | HttpMessageNotReadableException e) {
      // Any other client failure, such as no connection, a timeout or an unreadable body (which
      // Jackson's converter throws outside RestClientException), is reported as 503 even though
      // no server sent it.
      bundle.putSerializable(RestParams.EXTRA_HTTP_STATUS, HttpStatus.SERVICE_UNAVAILABLE);
      Log.e(TAG, "Got generic connection error, related to network/proxy/etc " + e.toString());
    }
    return bundle;
  }

  /**
   * Logs the headers, URL and body of each outgoing request, and the headers and status line of
   * each response, at debug level without altering either message.
   */
  private static class LogInterceptor implements HttpRequestInterceptor, HttpResponseInterceptor {

    @Override
    public void process(HttpRequest httpRequest, HttpContext httpContext) throws HttpException, IOException {
      // The cast relies on HttpClient passing an HttpUriRequest; a RequestWrapper is one.
      HttpUriRequest request = (HttpUriRequest) httpRequest;
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("Request data ");
      logHeaders(stringBuilder, request.getAllHeaders());
      URI url = request.getURI();
      // When HttpClient has wrapped the request, the original request's URI is logged instead of
      // the wrapper's.
      if (request instanceof RequestWrapper) {
        HttpRequest wrapped = ((RequestWrapper) request).getOriginal();
        if (wrapped instanceof HttpUriRequest) {
          url = ((HttpUriRequest) wrapped).getURI();
        }
      }
      stringBuilder.append("\"").append(url).append("\"");
      Log.d(TAG, stringBuilder.toString());
      if (request instanceof HttpEntityEnclosingRequest) {
        HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest) request;
        HttpEntity entity = entityRequest.getEntity();
        // The body is logged in slices of 2000 characters: for 4500 characters partCount is
        // ceil(4500/2000) = 3, giving slices 0-2000, 2000-4000 and 4000-4500.
        int partSize = 2000;
        String requestBuffer = getEntityReadableString(entity);
        int bufferLen = requestBuffer.length();
        int partCount = (int) Math.ceil((double) bufferLen / partSize);
        for (int i = 0; i < partCount; i++) {
          int step = i * partSize;
          // The end index is clamped to the string length, so only the last slice can be shorter
          // than partSize.
          Log.d(TAG, "request body \n--data-utf8 \"\n buffer len:" + bufferLen + " part:" + (i + 1) + "/" + partCount + "\n" + requestBuffer.substring(step, step + partSize > requestBuffer.length() ? requestBuffer.length() : step + partSize) + "\"");
        }
      }
    }

    @Override
    public void process(HttpResponse httpResponse, HttpContext httpContext) throws HttpException, IOException {
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("Response headers ");
      logHeaders(stringBuilder, httpResponse.getAllHeaders());
      stringBuilder.append("--http status: \"").append(httpResponse.getStatusLine().toString()).append("\" ");
      Log.d(TAG, stringBuilder.toString());
    }

    /**
     * Appends each header, trimmed and quoted, after a --header marker, all on one line.
     */
    private void logHeaders(StringBuilder stringBuilder, Header[] headers) {
      for (Header header : headers) {
        stringBuilder
            .append("--header \"")
            .append(header.toString().trim())
            .append("\" ");
      }
    }
  }

  /**
   * Buffers the whole response body in memory, logs it in 2000-character slices like the request
   * interceptor, then lets Jackson parse a fresh stream over the same bytes, because the original
   * stream can be read only once.
   */
  private static class LoggingJacksonHttpMessageConverter extends MappingJacksonHttpMessageConverter {
    @Override
    protected Object readInternal(Class<?> clazz, final HttpInputMessage inputMessage) throws IOException, HttpMessageNotReadableException {
      final ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
      // FileCopyUtils.copy closes both streams when it finishes, so inputMessage's body cannot be
      // read again after this.
      FileCopyUtils.copy(inputMessage.getBody(), bufferStream);
      int partSize = 2000;
      // toString decodes with the platform default charset; that text is used only for logging,
      // while parsing uses the raw bytes.
      String responseBuffer = getEntityReadableString(bufferStream.toString());
      int bufferLen = responseBuffer.length();
      int partCount = (int) Math.ceil((double) bufferLen / partSize);
      for (int i = 0; i < partCount; i++) {
        int step = i * partSize;
        Log.d(TAG, "Response body \n--data-utf8 \"\n buffer len:" + bufferLen + " part:" + (i + 1) + "/" + partCount + "\n" + responseBuffer.substring(step, step + partSize > responseBuffer.length() ? responseBuffer.length() : step + partSize) + "\"");
      }
      // Keeps the original headers, so Jackson still sees the content type, and serves the
      // buffered bytes; each getBody call starts a new stream at the first byte.
      return super.readInternal(clazz, new HttpInputMessage() {
        @Override
        public HttpHeaders getHeaders() {
          return inputMessage.getHeaders();
        }

        @Override
        public InputStream getBody() throws IOException {
          return new ByteArrayInputStream(bufferStream.toByteArray());
        }
      });
    }
  }

}
