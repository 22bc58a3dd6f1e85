// Stand-in for ValidationOptions of the HL7 FHIR utilities library, which this project may not use.
package org.hl7.fhir.utilities.validation;

public class ValidationOptions {
}
