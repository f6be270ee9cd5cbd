/*
 * Bundle keys shared by the builder and the processor: EXTRA_RESPONSE_DATA and EXTRA_HTTP_STATUS
 * label results, the others label request inputs.
 */
package com.calrinia.restclient;

public interface RestParams {

  public static final String EXTRA_RESPONSE_DATA = "EXTRA_RESPONSE_DATA";
  public static final String EXTRA_ENTITY = "EXTRA_ENTITY";
  public static final String EXTRA_HTTP_STATUS = "EXTRA_HTTP_STATUS";

  public static final String EXTRA_URL = "EXTRA_URL";
  public static final String EXTRA_HTTP_METHOD = "EXTRA_METHOD";
  public static final String EXTRA_RETURN_TYPE = "EXTRA_RETURN_TYPE";

}
