/*
 * Tests how FHIRPathEngine calls back into the caller's IHostApplicationServices for constants,
 * trace logging, profile checks, an extra function, reference resolution and value sets. A single
 * Composition c1 with a Problems section pointing to Condition/x1 is the root of every path. The
 * Condition is not inside it and can be reached only through Host.resolveReference. Each test gets
 * a fresh instance, so the logged list and the engine are its own.
 */
package org.hl7.fhir.r4.fhirpath;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.hl7.fhir.r4.context.SimpleWorkerContext;
import org.hl7.fhir.r4.elementmodel.Element;
import org.hl7.fhir.r4.fhirpath.FHIRPathUtilityClasses.FunctionDetails;
import org.hl7.fhir.r4.model.Base;
import org.hl7.fhir.r4.model.Identifier;
import org.hl7.fhir.r4.model.ValueSet;
import org.hl7.fhir.utilities.fhirpath.FHIRPathConstantEvaluationMode;
import org.junit.jupiter.api.Test;

class HostServicesTest {

  /** The caller's part: a constant, a log, ofType(type), a profile per type, and the resources and value sets it holds */
  class Host implements IHostApplicationServices {
    /**
     * Only %today is known; null for any other name makes the engine report an unknown constant,
     * as resolveConstant expects for %tomorrow.
     */
    public List<Base> resolveConstant(FHIRPathEngine engine, Object appContext, String name, FHIRPathConstantEvaluationMode mode) {
      return name.equals("today") ? List.of(new Element("today", "date", "2026-12-11")) : null;
    }

    public TypeDetails resolveConstantType(FHIRPathEngine engine, Object appContext, String name, FHIRPathConstantEvaluationMode mode) {
      return null;
    }

    /**
     * Records the trace name and how many items reached it; the return value decides whether the
     * items pass on, so drop gives an empty result.
     */
    public boolean log(String name, List<Base> contextOfCurrent) {
      logged.add(name + " " + contextOfCurrent.size());
      return !name.equals("drop");
    }

    /**
     * Only ofType is offered, with exactly one parameter; null for other names leads to Unknown
     * function, as for ofKind.
     */
    public FunctionDetails resolveFunction(FHIRPathEngine engine, String functionName) {
      return functionName.equals("ofType") ? new FunctionDetails("the items of a type", 1, 1) : null;
    }

    public TypeDetails checkFunction(FHIRPathEngine engine, Object appContext, String functionName, TypeDetails focus, List<TypeDetails> parameters) {
      return null;
    }

    /**
     * Keeps focus items whose fhirType equals the first parameter's first value; for example,
     * ofType(Composition) on c1 keeps it.
     */
    public List<Base> executeFunction(FHIRPathEngine engine, Object appContext, List<Base> focus, String functionName, List<List<Base>> parameters) {
      List<Base> result = new ArrayList<>();
      for (Base item : focus) {
        if (item.fhirType().equals(parameters.get(0).get(0).primitiveValue())) {
          result.add(item);
        }
      }
      return result;
    }

    /**
     * Only Condition/x1 resolves; the identifier and source are ignored.
     */
    public Base resolveReference(FHIRPathEngine engine, Object appContext, String url, Identifier identifier, Base source) {
      return url.equals("Condition/x1") ? condition : null;
    }

    /**
     * A profile conforms when its url is the base followed by the item's type, so c1 matches
     * .../Composition and not .../Patient.
     */
    public boolean conformsToProfile(FHIRPathEngine engine, Object appContext, Base item, String url) {
      return url.equals("http://example.org/profile/" + item.fhirType());
    }

    /**
     * Builds a new value set on each call, listing the one SNOMED code the Condition carries; the
     * worker holds no value sets, so entryIn can find it only here.
     */
    public ValueSet resolveValueSet(FHIRPathEngine engine, Object appContext, String url) {
      return url.equals("http://example.org/vs/hypertension") ? new ValueSet(url).addInclude("http://snomed.info/sct", "38341003") : null;
    }

    /**
     * Marks every parameter of ofType as a type name, so Composition arrives as that text rather
     * than being evaluated as a path.
     */
    public boolean paramIsType(String name, int index) {
      return name.equals("ofType");
    }
  }

  /**
   * Filled by Host.log, one line per trace call.
   */
  final List<String> logged = new ArrayList<>();
  /**
   * Reached only through resolveReference; its code is added in the initializer.
   */
  final Element condition = new Element("Condition", "Condition").setChildValue("id", "x1");
  final Element composition = new Element("Composition", "Composition").setChildValue("id", "c1");
  /**
   * The worker holds no value sets, so value set lookups depend on Host.
   */
  final FHIRPathEngine engine = new FHIRPathEngine(new SimpleWorkerContext());

  {
    DocumentFunctionsTest.code(condition, "code", "http://snomed.info/sct", "38341003");
    DocumentFunctionsTest.section(composition, "Problems", "11450-4", "Condition/x1");
    // Installed after the fixtures are built; conformsToProfile later removes it to test the error
    // for missing services.
    engine.setHostServices(new Host());
  }

  List<String> values(String path) {
    // Evaluates against the composition, reusing the id-or-value mapping of DocumentFunctionsTest.
    return DocumentFunctionsTest.values(engine, composition, path);
  }

  String error(String path) {
    return DocumentFunctionsTest.error(engine, composition, path);
  }

  @Test
  void resolveConstant() {
    // The constant's date element has no id, so its value is returned.
    assertEquals(List.of("2026-12-11"), values("%today"));
    assertEquals("Unknown constant %tomorrow", error("%tomorrow"));
  }

  @Test
  void log() {
    assertEquals(List.of("c1"), values("Composition.trace('keep')"));
    // log returns false for drop, and the result is empty.
    assertEquals(List.of(), values("Composition.trace('drop')"));
    // Each trace logs once with the one Composition, in call order.
    assertEquals(List.of("keep 1", "drop 1"), logged);
  }

  @Test
  void conformsToProfile() {
    assertEquals(List.of("true"), values("conformsTo('http://example.org/profile/Composition')"));
    assertEquals(List.of("false"), values("conformsTo('http://example.org/profile/Patient')"));
    // An empty focus gives an empty result, neither true nor false.
    assertEquals(List.of(), values("Composition.none.conformsTo('http://example.org/profile/Composition')"));
    // Without host services, conformsTo is expected to fail rather than return false.
    engine.setHostServices(null);
    assertEquals("The function conformsTo needs the host application services, and none are set",
      error("conformsTo('http://example.org/profile/Composition')"));
  }

  @Test
  void hostFunction() {
    // %context is the composition passed in, so ofType keeps c1.
    assertEquals(List.of("c1"), values("%context.ofType(Composition)"));
    // The composition is not a Condition, so nothing is kept.
    assertEquals(List.of(), values("ofType( Condition )"));
    assertEquals("Unknown function ofKind", error("ofKind(Composition)"));
    // The counts in the message come from the FunctionDetails that resolveFunction returns.
    assertEquals("The function ofType takes 1 to 1 parameters, but 0 were given", error("ofType()"));
  }

  @Test
  void resolveReference() {
    // The composition is in no Bundle, so Condition/x1 is expected to reach the Condition through
    // resolveReference, whose code then matches.
    assertEquals(List.of("x1"), values("Composition.section.entry('http://snomed.info/sct', '38341003')"));
  }

  @Test
  void resolveValueSet() {
    // The same entry, matched through the value set that resolveValueSet builds.
    assertEquals(List.of("x1"), values("Composition.section.entryIn('http://example.org/vs/hypertension')"));
  }
}
