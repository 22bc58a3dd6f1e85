/*
 * An identifier type with no members; the test host's resolveReference takes one.
 */
package org.hl7.fhir.r4.model;

public class Identifier {
}
