package org.hl7.fhir.r4.model;

import org.hl7.fhir.exceptions.FHIRException;

/**
 * The base of every FHIR element and resource.
 */
public abstract class Base {

  public abstract String fhirType();

  public String primitiveValue() {
    return null;
  }

  public boolean isPrimitive() {
    return false;
  }

  public boolean isResource() {
    return false;
  }

  public String getIdBase() {
    return null;
  }

  public Base[] listChildrenByName(String name, boolean checkValid) throws FHIRException {
    return new Base[0];
  }

  /** b itself when it is a CodeableConcept, or one built from the coding children of an element of that type */
  public CodeableConcept castToCodeableConcept(Base b) throws FHIRException {
    if (b instanceof CodeableConcept) {
      return (CodeableConcept) b;
    }
    if (!"CodeableConcept".equals(b.fhirType())) {
      throw new FHIRException("Unable to convert a " + b.fhirType() + " to a CodeableConcept");
    }
    CodeableConcept cc = new CodeableConcept();
    for (Base c : b.listChildrenByName("coding", false)) {
      cc.getCoding().add(new Coding(childValue(c, "system"), childValue(c, "version"), childValue(c, "code")));
    }
    return cc;
  }

  /** The value of the first child of that name, or null */
  protected static String childValue(Base item, String name) {
    Base[] values = item.listChildrenByName(name, false);
    return values.length == 0 ? null : values[0].primitiveValue();
  }
}
