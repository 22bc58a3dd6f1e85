/*
 * A concept with a changeable list of codings, which castToCodeableConcept fills from an element
 * tree.
 */
package org.hl7.fhir.r4.model;

import java.util.ArrayList;
import java.util.List;

public class CodeableConcept extends Base {

  private final List<Coding> coding = new ArrayList<>();

  public List<Coding> getCoding() {
    return coding;
  }

  @Override
  public String fhirType() {
    return "CodeableConcept";
  }
}
