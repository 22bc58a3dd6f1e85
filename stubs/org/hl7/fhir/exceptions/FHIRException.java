// Stand-in for FHIRException of the HL7 FHIR utilities library, which this project may not use.
package org.hl7.fhir.exceptions;

public class FHIRException extends RuntimeException {

  public FHIRException(String message) {
    super(message);
  }
}
