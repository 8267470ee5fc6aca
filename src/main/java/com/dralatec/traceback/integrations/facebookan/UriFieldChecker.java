/*
 * Picks out a field of an ad when the field is declared as Uri, holds a non-null value and that
 * value's text starts with a prefix built by decodeString; reportImpression uses it to find the
 * ad's destination URI.
 */
package com.dralatec.traceback.integrations.facebookan;

import android.net.Uri;

import com.dralatec.traceback.IntegrationUtils;

final class UriFieldChecker implements IntegrationUtils.ObjectFieldChecker {

  private FacebookNativeAdIntegration owner;

  UriFieldChecker(FacebookNativeAdIntegration owner) {
    this.owner = owner;
  }

  @Override
  public final boolean check(IntegrationUtils.ObjectField objectField) {
    // The declared type must equal Uri exactly, so a field declared with a subclass type is
    // rejected.
    if (!objectField.getField().getType().equals(Uri.class)) {
      return false;
    }
    Uri destinationUrl = (Uri) objectField.getValue();
    if (destinationUrl == null) {
      return false;
    }
    return destinationUrl.toString().startsWith(decodeString(102, 7, 3).intern());
  }

  private static final byte[] encodedBytes = {
      92, -7, -72, -26, 15, 18, 22, -23, 8, 19
  };

  // Decodes the obfuscated prefix the URI is matched against.
  private static String decodeString(int start, int length, int offset) {
    // The first byte is start, and each next byte adds encodedBytes[index] - 19 with index rising
    // from offset + 1; the call in check builds 7 bytes by reading entries 4 through 9.
    byte[] out = new byte[length];
    int last = length - 1;
    int value = start;
    int index = offset;
    int pos = 0;
    while (true) {
      index++;
      out[pos] = (byte) value;
      if (pos == last) {
        return new String(out, 0);
      }
      value = value + encodedBytes[index] - 19;
      pos++;
    }
  }
}
