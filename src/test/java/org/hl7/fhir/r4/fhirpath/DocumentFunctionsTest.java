/*
 * Tests the document functions of FHIRPathEngine (section, entry, entryIn, resources, resourcesIn,
 * sameSubject, hasCoding) against one Bundle that document() builds once. Each test evaluates a
 * path with values() or error(). These run the engine on that Bundle and turn the results into
 * resource ids or primitive values, or into the message of the expected PathEngineException. With
 * JUnit's default per-method instances, each test gets its own engine and its own
 * SimpleWorkerContext holding two value sets, so a version change in one test does not reach
 * another. DOC itself is only read.
 */
package org.hl7.fhir.r4.fhirpath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.hl7.fhir.exceptions.PathEngineException;
import org.hl7.fhir.r4.context.SimpleWorkerContext;
import org.hl7.fhir.r4.elementmodel.Element;
import org.hl7.fhir.r4.model.Base;
import org.hl7.fhir.r4.model.ValueSet;
import org.junit.jupiter.api.Test;

class DocumentFunctionsTest {

  /**
   * Each system is wrapped in single quotes so it can be spliced straight into a path as a
   * FHIRPath string literal.
   */
  static final String LOINC = "'http://loinc.org'";
  static final String SNOMED = "'http://snomed.info/sct'";
  static final String RXNORM = "'http://www.nlm.nih.gov/research/umls/rxnorm'";
  /**
   * Built once for the class and shared by all tests; no test changes it, so the order in which
   * tests run does not matter.
   */
  static final Element DOC = document();

  final SimpleWorkerContext worker = new SimpleWorkerContext();
  /**
   * Uses this instance's worker, so the value sets cached below and the version set in
   * entryReferences are what the engine works with.
   */
  final FHIRPathEngine engine = new FHIRPathEngine(worker);

  {
    // Versioned 1.0, so cacheResource stores it under both its url and url|1.0, and valueSets
    // relies on the second key; it lists the one SNOMED code that a0 and a1 carry.
    worker.cacheResource(new ValueSet("http://example.org/vs/penicillin").setVersion("1.0").addInclude("http://snomed.info/sct", "91936005"));
    // Includes LOINC with no codes listed, so validateCode cannot answer from the value set and
    // returns CODESYSTEM_UNSUPPORTED for a LOINC coding, which valueSets expects as an error.
    worker.cacheResource(new ValueSet("http://example.org/vs/labs").addInclude("http://loinc.org"));
  }

  /** A document: sections with contained, relative, absolute, versioned and type/id entry references */
  static Element document() {
    // setChildValue returns the element it was called on, so bundle is the Bundle itself, not its
    // type child.
    Element bundle = new Element("Bundle", "Bundle").setChildValue("type", "document");
    Element comp = resource(bundle, "http://example.org/fhir/Composition/c1", "Composition", "c1");
    // The subject carries both a reference and, on the next line, an identifier; sameSubjectRules
    // expects m2, whose subject has only that identifier, to match through it.
    Element subject = comp.addElement("subject", "Reference").setChildValue("reference", "Patient/p1");
    subject.addElement("identifier", "Identifier").setChildValue("system", "urn:oid:1.2.36").setChildValue("value", "12345");
    // Contained resource a0, which the section entry #a0 points to; its code equals a1's, so entry
    // and entryIn expect both.
    code(comp.addElement("contained", "AllergyIntolerance").setChildValue("id", "a0"), "code", "http://snomed.info/sct", "91936005");
    Element allergies = section(comp, "Allergies", "48765-2", "#a0", "AllergyIntolerance/a1");
    // Nested under Allergies because section returns the new section; the section test expects it
    // to be found at that depth by code 10160-0.
    section(allergies, "Medications", "10160-0", "urn:uuid:m1", "MedicationStatement/m2/_history/2");
    // Observation/o1 is a type/id reference, but o1's fullUrl is urn:uuid:o1, so under R4 rules it
    // matches no entry (see entryReferences).
    section(comp, "Results", "30954-2", "Observation/o1");
    resource(bundle, "http://example.org/fhir/Patient/p1", "Patient", "p1");
    Element a1 = resource(bundle, "http://example.org/fhir/AllergyIntolerance/a1", "AllergyIntolerance", "a1");
    // code returns its parent, so the patient reference is added to a1 itself, not to its
    // CodeableConcept.
    code(a1, "code", "http://snomed.info/sct", "91936005").addElement("patient", "Reference").setChildValue("reference", "Patient/p1");
    Element m1 = resource(bundle, "urn:uuid:m1", "MedicationStatement", "m1");
    code(m1, "medication", "http://www.nlm.nih.gov/research/umls/rxnorm", "1191").addElement("subject", "Reference").setChildValue("reference", "Patient/p1");
    Element m2 = resource(bundle, "http://example.org/fhir/MedicationStatement/m2", "MedicationStatement", "m2");
    // versionId 2 matches the _history/2 in the Medications section's reference to m2.
    m2.addElement("meta", "Meta").setChildValue("versionId", "2");
    // m2's subject has no reference, only the identifier urn:oid:1.2.36|12345 that also sits on
    // the Composition's subject.
    code(m2, "medication", "http://www.nlm.nih.gov/research/umls/rxnorm", "161").addElement("subject", "Reference")
      .addElement("identifier", "Identifier").setChildValue("system", "urn:oid:1.2.36").setChildValue("value", "12345");
    Element o1 = resource(bundle, "urn:uuid:o1", "Observation", "o1");
    // Subject Patient/p2 differs from the Composition's Patient/p1, so sameSubject is expected
    // false for o1.
    code(o1, "code", "http://loinc.org", "2345-7").addElement("subject", "Reference").setChildValue("reference", "Patient/p2");
    return bundle;
  }

  static Element resource(Element bundle, String fullUrl, String type, String id) {
    // Each entry gets a fullUrl; the returned element is the resource, not the entry, so callers
    // add fields to the resource.
    Element entry = bundle.addElement("entry", "BackboneElement").setChildValue("fullUrl", fullUrl);
    return entry.addElement("resource", type).setChildValue("id", id);
  }

  static Element code(Element parent, String name, String system, String code) {
    // Adds one CodeableConcept holding a single Coding with no version, and returns parent rather
    // than the concept so that calls can chain on the resource or section.
    parent.addElement(name, "CodeableConcept").addElement("coding", "Coding").setChildValue("system", system).setChildValue("code", code);
    return parent;
  }

  static Element section(Element parent, String title, String code, String... references) {
    // code returns the section it was given, so section stays the new section element.
    Element section = code(parent.addElement("section", "BackboneElement").setChildValue("title", title), "code", "http://loinc.org", code);
    for (String reference : references) {
      // Each reference becomes its own entry child, in the order given.
      section.addElement("entry", "Reference").setChildValue("reference", reference);
    }
    return section;
  }

  /** The ids of the resources the path gives, or the values of primitives */
  static List<String> values(FHIRPathEngine engine, Base base, String path) {
    List<String> result = new ArrayList<>();
    for (Base b : engine.evaluate(base, path)) {
      // Items with no id child, such as titles or boolean results, fall back to primitiveValue; an
      // item with neither adds null.
      result.add(b.getIdBase() != null ? b.getIdBase() : b.primitiveValue());
    }
    return result;
  }

  static String error(FHIRPathEngine engine, Base base, String path) {
    // Fails the test unless evaluation throws PathEngineException, and returns its message for
    // exact comparison.
    return assertThrows(PathEngineException.class, () -> engine.evaluate(base, path)).getMessage();
  }

  List<String> values(String path) {
    return values(engine, DOC, path);
  }

  String error(String path) {
    return error(engine, DOC, path);
  }

  @Test
  void section() {
    // 10160-0 is only on the nested Medications section, so the search has to go below the
    // top-level sections.
    assertEquals(List.of("Medications"), values("Bundle.section(" + LOINC + ", '10160-0').title"));
  }

  @Test
  void entry() {
    // #a0 is expected to resolve to the contained a0, and AllergyIntolerance/a1 to the a1 entry
    // through the Composition's base; both carry the SNOMED code.
    assertEquals(List.of("a0", "a1"), values("Bundle.section(" + LOINC + ", '48765-2').entry(" + SNOMED + ", '91936005')"));
  }

  @Test
  void entryIn() {
    // The same two entries as entry, now matched through the penicillin value set, whose one
    // listed code both carry.
    assertEquals(List.of("a0", "a1"), values("Bundle.section(" + LOINC + ", '48765-2').entryIn('http://example.org/vs/penicillin')"));
  }

  @Test
  void resources() {
    // Two MedicationStatements use RxNorm, but only m2 has code 161.
    assertEquals(List.of("m2"), values("Bundle.resources(" + RXNORM + ", '161', 'MedicationStatement')"));
  }

  @Test
  void resourcesIn() {
    // Only a1 is expected: a0 carries the same code but is contained, not a Bundle entry resource.
    assertEquals(List.of("a1"), values("Bundle.resourcesIn('http://example.org/vs/penicillin', 'AllergyIntolerance')"));
  }

  @Test
  void sameSubject() {
    // m1's subject Patient/p1 equals the Composition's subject reference.
    assertEquals(List.of("true"), values("Bundle.resources(" + RXNORM + ", '1191').sameSubject()"));
  }

  @Test
  void hasCoding() {
    assertEquals(List.of("true"), values("Bundle.resources(" + SNOMED + ", '91936005').code.hasCoding(" + SNOMED + ", '91936005')"));
    // The built Coding has no version, so asking for one gives false.
    assertEquals(List.of("false"), values("Bundle.resources(" + SNOMED + ", '91936005').code.hasCoding(" + SNOMED + ", '91936005', '2020')"));
  }

  @Test
  void bounds() {
    // no code matches all three sections: more than the default one
    assertEquals(List.of(), values("Bundle.section(" + LOINC + ", Bundle.none).title"));
    // With min 0 and max * all three sections come back in document order, the nested Medications
    // right after its parent Allergies; Bundle.none is empty, so any code matches.
    assertEquals(List.of("Allergies", "Medications", "Results"), values("Bundle.section(" + LOINC + ", Bundle.none, 0, '*').title"));
    // 48765-2 matches only Allergies, so one section against a minimum of 2 gives an empty result
    // rather than an error.
    assertEquals(List.of(), values("Bundle.section(" + LOINC + ", '48765-2', 2, 3)"));
    // a0 and a1 both match, so two matches against a maximum of 1 return nothing.
    assertEquals(List.of(), values("Bundle.section(" + LOINC + ", '48765-2').entry(" + SNOMED + ", '91936005', 0, 1)"));
  }

  @Test
  void entryReferences() {
    // absolute fullUrl, and relative to the Composition's base with a _history version
    assertEquals(List.of("m1", "m2"), values("Bundle.section(" + LOINC + ", '10160-0').entry(" + RXNORM + ", Bundle.none)"));
    // type/id against an entry whose fullUrl is not RESTful: only before R4
    String results = "Bundle.section(" + LOINC + ", '30954-2').entry(" + LOINC + ", '2345-7')";
    assertEquals(List.of(), values(results));
    // 3.0.2 has major number 3, so isR4Plus is false and type/id is expected to match by resource
    // type and id; the worker belongs to this instance, so other tests keep 4.0.1.
    worker.setVersion("3.0.2");
    assertEquals(List.of("o1"), values(results));
  }

  @Test
  void valueSets() {
    // Looks the value set up by the url|1.0 key that cacheResource stored.
    assertEquals(List.of("a1"), values("Bundle.resourcesIn('http://example.org/vs/penicillin|1.0')"));
    // The RxNorm codes of m1 and m2 are not in penicillin, and a plain non-member gives an empty
    // result.
    assertEquals(List.of(), values("Bundle.section(" + LOINC + ", '10160-0').entryIn('http://example.org/vs/penicillin')"));
    // fetchResource finds no value set under this url, which is reported as an error, not as a
    // non-match.
    assertEquals("Error in resourcesIn: the value set http://example.org/vs/none is not known", error("Bundle.resourcesIn('http://example.org/vs/none')"));
    // labs gives CODESYSTEM_UNSUPPORTED, whose isInfrastructure is true; the expected message
    // wraps the text validateCode formats with the system and the value set url.
    assertEquals("Error in resourcesIn: membership of the value set http://example.org/vs/labs cannot be determined: The code system "
      + "http://loinc.org is not held here, so membership of http://example.org/vs/labs cannot be checked", error("Bundle.resourcesIn('http://example.org/vs/labs')"));
  }

  @Test
  void sameSubjectRules() {
    // m2 has no subject reference, but its identifier system and value equal those on the
    // Composition's subject, and true is expected.
    assertEquals(List.of("true"), values("Bundle.resources(" + RXNORM + ", '161').sameSubject()"));
    // o1 points to Patient/p2, not to the Composition's Patient/p1.
    assertEquals(List.of("false"), values("Bundle.resources(" + LOINC + ", '2345-7').sameSubject()"));
    // With this argument, the same m1 that gives true in sameSubject yields an empty result.
    assertEquals(List.of(), values("Bundle.resources(" + RXNORM + ", '1191').sameSubject(Bundle.entry.resource.Patient)"));
  }

  @Test
  void parameterErrors() {
    // A max of 1 below a min of 2 is rejected with an error, unlike valid bounds that no count
    // meets, which give an empty result.
    assertEquals("Error in section: the bounds (2, 1) are not valid: min must be a whole number, and max a whole number not below min, or *",
      error("Bundle.section(" + LOINC + ", '48765-2', 2, 1)"));
    // 'not a url' has no scheme and contains spaces, and is expected to be rejected as a canonical
    // URL.
    assertEquals("Error in entryIn: not a url is not a value set canonical URL", error("Bundle.section(" + LOINC + ", '48765-2').entryIn('not a url')"));
    // allergy is not among the ResourceType names the worker reports, and is expected to be
    // rejected.
    assertEquals("Error in resources: allergy is not a resource type name", error("Bundle.resources(" + SNOMED + ", '91936005', 'allergy')"));
    // A system argument given by a path that yields the six entry fullUrls gives an empty result
    // instead of an error.
    assertEquals(List.of(), values("Bundle.resources(Bundle.entry.fullUrl, '91936005')"));
  }

  @Test
  void expressionErrors() {
    // The path is 18 characters long, so position 18 is its end, where the closing parenthesis is
    // missing.
    assertEquals("Syntax error in Bundle.section('x' at position 18", error("Bundle.section('x'"));
    // No constant named patient is known to this engine, which has no host services set.
    assertEquals("Unknown constant %patient", error("%patient"));
    assertEquals("Unknown function nothing", error("Bundle.nothing()"));
    // hasCoding accepts a system, a code and an optional version, as in the hasCoding test.
    assertEquals("The function hasCoding takes 2 to 3 parameters, but 1 were given", error("hasCoding('x')"));
  }
}
