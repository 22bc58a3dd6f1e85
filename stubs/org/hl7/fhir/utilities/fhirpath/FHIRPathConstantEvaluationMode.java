// Stand-in for FHIRPathConstantEvaluationMode of the HL7 FHIR utilities library, which this project may not use.
package org.hl7.fhir.utilities.fhirpath;

public enum FHIRPathConstantEvaluationMode {
  EXPLICIT
}
