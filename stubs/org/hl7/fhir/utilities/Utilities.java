// Stand-in for Utilities of the HL7 FHIR utilities library, which this project may not use.
package org.hl7.fhir.utilities;

import java.util.regex.Pattern;

public class Utilities {

  private static final Pattern ABSOLUTE_URL = Pattern.compile("[A-Za-z][A-Za-z0-9+.-]*:\\S+");

  /** A URI scheme, ':', and a rest with no spaces */
  public static boolean isAbsoluteUrl(String ref) {
    return ref != null && ABSOLUTE_URL.matcher(ref).matches();
  }
}
