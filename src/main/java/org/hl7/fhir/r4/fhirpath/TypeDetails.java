package org.hl7.fhir.r4.fhirpath;

/** The type of a FHIRPath expression, for static type checking, which this part of the library does not hold */
public class TypeDetails {
}
