// Stand-in for PathEngineException of the HL7 FHIR utilities library, which this project may not use.
package org.hl7.fhir.exceptions;

public class PathEngineException extends FHIRException {

  /** messageId is the key in Messages.properties that the message was made from */
  public PathEngineException(String message, String messageId) {
    super(message);
  }
}
