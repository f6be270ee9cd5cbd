/*
 * Fills the request Bundle that RestProcessor.processRequest reads, one setter per RestParams
 * request key. Each setter checks its argument, stores it, and returns the builder for chaining,
 * throwing IntentValidationException instead when the check fails. getBundle returns the held
 * Bundle itself, so later setter calls still change it.
 */
package com.calrinia.restclient;

import android.os.Bundle;
import android.webkit.URLUtil;

import java.io.Serializable;

import org.springframework.http.HttpMethod;

/**
 * Use this to simplify Bundle creation
 *
 * throw {@link IntentValidationException} if you do not set valid value
 *
 */
public class RestRequestBundleBuilder {

  private Bundle mBundle;

  public RestRequestBundleBuilder() {
    mBundle = new Bundle();
  }

  public Bundle getBundle() {
    return mBundle;
  }

  public RestRequestBundleBuilder putUrl(final String url) throws IntentValidationException {
    // URLUtil.isValidUrl rejects null and empty strings as well as text without a recognised
    // scheme prefix; nothing is stored on rejection.
    if (URLUtil.isValidUrl(url)) {
      mBundle.putString(RestParams.EXTRA_URL, url);
    } else {
      throw new IntentValidationException("URL is not valid. URL: "+url);
    }
    return this;
  }

  public RestRequestBundleBuilder putHttpMethod(final HttpMethod httpMethod) throws IntentValidationException {
    if (httpMethod != null) {
      mBundle.putSerializable(RestParams.EXTRA_HTTP_METHOD, httpMethod);
    } else {
      throw new IntentValidationException("HttpMethod should not be null");
    }
    return this;
  }

  public RestRequestBundleBuilder putReturnType(final Class<?> returnType) throws IntentValidationException {
    if (returnType != null) {
      mBundle.putSerializable(RestParams.EXTRA_RETURN_TYPE, returnType);
    } else {
      throw new IntentValidationException("ReturnType should not be null");
    }
    return this;
  }

  /**
   * A null entity is rejected, so a request without a body leaves this setter uncalled and
   * processRequest reads the absent key as null.
   */
  public RestRequestBundleBuilder putRequestEntity(final Serializable entity) throws IntentValidationException {
    if (entity != null) {
      mBundle.putSerializable(RestParams.EXTRA_ENTITY, entity);
    } else {
      throw new IntentValidationException("Return entity should not be null");
    }
    return this;
  }
}
