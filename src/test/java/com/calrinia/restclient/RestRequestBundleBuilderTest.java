/*
 * Checks that RestRequestBundleBuilder stores each value under its key and rejects bad input. A
 * valid chain of puts must give back the same objects from the Bundle. Each invalid value must
 * throw IntentValidationException and store nothing.
 */
package com.calrinia.restclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.springframework.http.HttpMethod;

@RunWith(RobolectricTestRunner.class)
public class RestRequestBundleBuilderTest {

  @Test
  public void putsEachValueUnderItsKey() throws Exception {
    ArrayList<String> entity = new ArrayList<String>();
    Bundle bundle = new RestRequestBundleBuilder()
        .putUrl("http://example.com/items")
        .putHttpMethod(HttpMethod.POST)
        .putReturnType(String.class)
        .putRequestEntity(entity)
        .getBundle();

    assertEquals("http://example.com/items", bundle.getString(RestParams.EXTRA_URL));
    assertSame(HttpMethod.POST, bundle.getSerializable("EXTRA_METHOD"));
    assertSame(String.class, bundle.getSerializable(RestParams.EXTRA_RETURN_TYPE));
    // assertSame shows the entity is stored as the same reference, not a copy.
    assertSame(entity, bundle.getSerializable(RestParams.EXTRA_ENTITY));
  }

  @Test
  public void refusesInvalidValuesAndKeepsTheBundle() {
    RestRequestBundleBuilder builder = new RestRequestBundleBuilder();
    try {
      builder.putUrl("not a url");
      fail();
    } catch (IntentValidationException expected) {
    }
    try {
      // An empty string is rejected as well as a malformed URL.
      builder.putUrl("");
      fail();
    } catch (IntentValidationException expected) {
    }
    try {
      builder.putHttpMethod(null);
      fail();
    } catch (IntentValidationException expected) {
    }
    try {
      builder.putReturnType(null);
      fail();
    } catch (IntentValidationException expected) {
    }
    try {
      builder.putRequestEntity(null);
      fail();
    } catch (IntentValidationException expected) {
    }
    // All five calls threw, and the bundle is still empty, so a rejected value is never stored.
    assertTrue(builder.getBundle().isEmpty());
  }
}
