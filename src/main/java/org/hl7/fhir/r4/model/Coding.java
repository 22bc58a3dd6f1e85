/*
 * An immutable system, version and code; any of them may be null when castToCodeableConcept finds
 * no matching child.
 */
package org.hl7.fhir.r4.model;

public class Coding {

  private final String system;
  private final String version;
  private final String code;

  public Coding(String system, String version, String code) {
    this.system = system;
    this.version = version;
    this.code = code;
  }

  public String getSystem() {
    return system;
  }

  public String getVersion() {
    return version;
  }

  public String getCode() {
    return code;
  }
}
