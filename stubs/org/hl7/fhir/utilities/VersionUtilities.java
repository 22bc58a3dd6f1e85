// Stand-in for VersionUtilities of the HL7 FHIR utilities library, which this project may not use.
package org.hl7.fhir.utilities;

public class VersionUtilities {

  /** Whether the version's major number is 4 or more */
  public static boolean isR4Plus(String version) {
    String major = version == null ? "" : version.split("\\.")[0];
    return major.matches("\\d{1,9}") && Integer.parseInt(major) >= 4;
  }
}
