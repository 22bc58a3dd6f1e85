/*
 * Builds a document Bundle as a tree of generic elements, registers one value set with a worker
 * context, then runs a list of FHIRPath expressions through one engine and prints each result or
 * error message. The helpers append entries, codeable concepts and sections to a parent, so the
 * order of the calls is the order of the children in the tree. No host services are set, so only
 * the engine's built-in functions can be called.
 */
import org.hl7.fhir.exceptions.PathEngineException;
import org.hl7.fhir.r4.context.SimpleWorkerContext;
import org.hl7.fhir.r4.elementmodel.Element;
import org.hl7.fhir.r4.fhirpath.FHIRPathEngine;
import org.hl7.fhir.r4.model.Base;
import org.hl7.fhir.r4.model.ValueSet;

/** Builds a small document Bundle and evaluates the FHIRPath document functions on it. */
public class DocumentExample {

  static final String LOINC = "http://loinc.org";
  static final String SNOMED = "http://snomed.info/sct";
  static final String RXNORM = "http://www.nlm.nih.gov/research/umls/rxnorm";

  public static void main(String[] args) {
    // setChildValue returns the element it was called on, so the bundle itself is kept here, not
    // its type child.
    Element bundle = new Element("Bundle", "Bundle").setChildValue("type", "document");
    Element comp = resource(bundle, "http://example.org/fhir/Composition/c1", "Composition", "c1");
    comp.addElement("subject", "Reference").setChildValue("reference", "Patient/p1");
    // The contained allergy gets id a0, which the #a0 section reference below names; the returned
    // element is not needed.
    code(comp.addElement("contained", "AllergyIntolerance").setChildValue("id", "a0"), "code", SNOMED, "91936005");
    Element allergies = section(comp, "Allergies", "48765-2", "#a0", "AllergyIntolerance/a1");
    // This section is added under the Allergies section, so the sections nest.
    section(allergies, "Medications", "10160-0", "urn:uuid:0b7e5c2a-9f0d-4d52-8a47-4c1f2f5e6a10");
    resource(bundle, "http://example.org/fhir/Patient/p1", "Patient", "p1");
    Element a1 = resource(bundle, "http://example.org/fhir/AllergyIntolerance/a1", "AllergyIntolerance", "a1");
    // The allergy names its patient in a patient child, while the MedicationStatement below uses a
    // subject child.
    code(a1, "code", SNOMED, "91936005").addElement("patient", "Reference").setChildValue("reference", "Patient/p1");
    // This fullUrl is a urn:uuid that the nested section refers to directly; the other entries use
    // http URLs ending in the relative reference Type/id.
    Element m1 = resource(bundle, "urn:uuid:0b7e5c2a-9f0d-4d52-8a47-4c1f2f5e6a10", "MedicationStatement", "m1");
    code(m1, "medication", RXNORM, "1191").addElement("subject", "Reference").setChildValue("reference", "Patient/p1");

    SimpleWorkerContext worker = new SimpleWorkerContext();
    // The value set has no version, so it is cached only under its url, the one the entryIn and
    // resourcesIn expressions pass; its include lists the code, so the worker can answer without a
    // code system.
    worker.cacheResource(new ValueSet("http://example.org/fhir/ValueSet/penicillin").addInclude(SNOMED, "91936005"));
    FHIRPathEngine engine = new FHIRPathEngine(worker);
    for (String path : new String[] {
      "Bundle.section('http://loinc.org', '10160-0').title",
      "Bundle.section('http://loinc.org', '48765-2').entry('http://snomed.info/sct', '91936005')",
      "Bundle.section('http://loinc.org', '48765-2').entryIn('http://example.org/fhir/ValueSet/penicillin')",
      "Bundle.resources('" + RXNORM + "', '1191')",
      "Bundle.resourcesIn('http://example.org/fhir/ValueSet/penicillin', 'AllergyIntolerance')",
      "Bundle.resources('" + RXNORM + "', '1191').sameSubject()",
      "Bundle.resources('" + RXNORM + "', '1191').medication.hasCoding('" + RXNORM + "', '1191')",
      "Bundle.section('http://loinc.org', '48765-2', 2, 1)" }) {
      StringBuilder result = new StringBuilder();
      try {
        // This evaluate call uses the bundle as the context, %resource and %rootResource.
        for (Base b : engine.evaluate(bundle, path)) {
          // Resources print their id; a title or a boolean has no id child, so its value prints
          // instead.
          result.append(result.length() == 0 ? "" : ", ").append(b.getIdBase() != null ? b.getIdBase() : b.primitiveValue());
        }
      } catch (PathEngineException e) {
        result.append("error: ").append(e.getMessage());
      }
      System.out.println(path + "\n  => " + result);
    }
  }

  static Element resource(Element bundle, String fullUrl, String type, String id) {
    Element entry = bundle.addElement("entry", "BackboneElement").setChildValue("fullUrl", fullUrl);
    // The resource child is typed with the resource name, which is how Element.isResource finds it
    // in ResourceType.
    return entry.addElement("resource", type).setChildValue("id", id);
  }

  /**
   * Returns the parent rather than the new CodeableConcept, so calls on the parent can be chained.
   */
  static Element code(Element parent, String name, String system, String code) {
    parent.addElement(name, "CodeableConcept").addElement("coding", "Coding").setChildValue("system", system).setChildValue("code", code);
    return parent;
  }

  static Element section(Element parent, String title, String code, String... references) {
    // Each section gets a title, a LOINC code and one Reference entry for each given reference, in
    // order.
    Element section = code(parent.addElement("section", "BackboneElement").setChildValue("title", title), "code", LOINC, code);
    for (String reference : references) {
      section.addElement("entry", "Reference").setChildValue("reference", reference);
    }
    return section;
  }
}
