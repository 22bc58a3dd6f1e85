package org.hl7.fhir.r4.terminologies;

public class ValueSetExpander {

  public enum TerminologyServiceErrorClass {
    UNKNOWN, CODESYSTEM_UNSUPPORTED;

    /** Whether the error is a failure to get an answer, rather than an answer */
    public boolean isInfrastructure() {
      return this == CODESYSTEM_UNSUPPORTED;
    }
  }
}
