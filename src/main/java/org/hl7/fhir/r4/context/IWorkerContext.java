/*
 * The engine's view of definitions and terminology: the FHIR version, the resource type names,
 * resources fetched by uri, checks of a CodeableConcept against a value set, and message texts
 * built from a key and arguments.
 */
package org.hl7.fhir.r4.context;

import java.util.Set;

import org.hl7.fhir.r4.model.Base;
import org.hl7.fhir.r4.model.CodeableConcept;
import org.hl7.fhir.r4.model.ValueSet;
import org.hl7.fhir.r4.terminologies.ValueSetExpander.TerminologyServiceErrorClass;
import org.hl7.fhir.utilities.validation.ValidationOptions;

/**
 * What the FHIRPath engine needs of the FHIR definitions and terminology it works with.
 */
public interface IWorkerContext {

  String getVersion();

  Set<String> getResourceNamesAsSet();

  <T extends Base> T fetchResource(Class<T> class_, String uri);

  ValidationResult validateCode(ValidationOptions options, CodeableConcept code, ValueSet vs);

  String formatMessage(String theMessage, Object... theMessageArguments);

  /**
   * Immutable; SimpleWorkerContext leaves message and errorClass null when the code is found.
   */
  class ValidationResult {
    private final boolean ok;
    private final String message;
    private final TerminologyServiceErrorClass errorClass;

    public ValidationResult(boolean ok, String message, TerminologyServiceErrorClass errorClass) {
      this.ok = ok;
      this.message = message;
      this.errorClass = errorClass;
    }

    public boolean isOk() {
      return ok;
    }

    public String getMessage() {
      return message;
    }

    public TerminologyServiceErrorClass getErrorClass() {
      return errorClass;
    }
  }
}
