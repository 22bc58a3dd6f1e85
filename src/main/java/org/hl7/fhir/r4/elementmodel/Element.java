package org.hl7.fhir.r4.elementmodel;

import java.util.ArrayList;
import java.util.List;

import org.hl7.fhir.r4.model.Base;
import org.hl7.fhir.r4.model.ResourceType;

/**
 * A node of the generic tree that documents are built from: a resource, a complex element, or a
 * primitive (a type that starts lower-case) with its value.
 */
public class Element extends Base {

  private final String name;
  private final String type;
  private String value;
  private final List<Element> children = new ArrayList<>();

  public Element(String name, String type) {
    this(name, type, null);
  }

  public Element(String name, String type, String value) {
    this.name = name;
    this.type = type;
    this.value = value;
  }

  /** Adds a complex child and returns it */
  public Element addElement(String name, String type) {
    Element child = new Element(name, type);
    children.add(child);
    return child;
  }

  /** Sets the named primitive child, adding it when absent */
  public Element setChildValue(String name, String value) {
    for (Element child : children) {
      if (child.name.equals(name)) {
        child.value = value;
        return this;
      }
    }
    children.add(new Element(name, "string", value));
    return this;
  }

  @Override
  public String fhirType() {
    return type;
  }

  @Override
  public String primitiveValue() {
    return value;
  }

  @Override
  public boolean isPrimitive() {
    return Character.isLowerCase(type.charAt(0));
  }

  @Override
  public boolean isResource() {
    try {
      ResourceType.valueOf(type);
      return true;
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  @Override
  public String getIdBase() {
    return childValue(this, "id");
  }

  @Override
  public Base[] listChildrenByName(String name, boolean checkValid) {
    List<Base> result = new ArrayList<>();
    for (Element child : children) {
      if (child.name.equals(name)) {
        result.add(child);
      }
    }
    return result.toArray(new Base[0]);
  }
}
