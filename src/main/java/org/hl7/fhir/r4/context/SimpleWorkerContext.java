package org.hl7.fhir.r4.context;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.hl7.fhir.r4.model.Base;
import org.hl7.fhir.r4.model.CodeableConcept;
import org.hl7.fhir.r4.model.Coding;
import org.hl7.fhir.r4.model.ResourceType;
import org.hl7.fhir.r4.model.ValueSet;
import org.hl7.fhir.r4.terminologies.ValueSetExpander.TerminologyServiceErrorClass;
import org.hl7.fhir.utilities.validation.ValidationOptions;

/**
 * The worker context a caller creates: the FHIR version, the value sets it has been given, and the
 * message texts. It holds no code systems, so it can only check codes that a value set lists.
 */
public class SimpleWorkerContext implements IWorkerContext {

  private static final Set<String> RESOURCE_NAMES = Arrays.stream(ResourceType.values()).map(Enum::name).collect(Collectors.toUnmodifiableSet());

  private String version = "4.0.1";
  private final Map<String, ValueSet> valueSets = new HashMap<>();
  private final Properties messages = new Properties();

  public SimpleWorkerContext() {
    try (Reader reader = new InputStreamReader(getClass().getResourceAsStream("/Messages.properties"), StandardCharsets.UTF_8)) {
      messages.load(reader);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  /** The value set is found again by its url, and by url|version when it has a version */
  public void cacheResource(ValueSet vs) {
    valueSets.put(vs.getUrl(), vs);
    if (vs.getVersion() != null) {
      valueSets.put(vs.getUrl() + "|" + vs.getVersion(), vs);
    }
  }

  @Override
  public Set<String> getResourceNamesAsSet() {
    return RESOURCE_NAMES;
  }

  @Override
  public <T extends Base> T fetchResource(Class<T> class_, String uri) {
    ValueSet vs = valueSets.get(uri);
    return class_.isInstance(vs) ? class_.cast(vs) : null;
  }

  @Override
  public ValidationResult validateCode(ValidationOptions options, CodeableConcept code, ValueSet vs) {
    String wholeSystem = null;
    for (Coding coding : code.getCoding()) {
      for (ValueSet.Include include : vs.getInclude()) {
        if (include.system().equals(coding.getSystem())) {
          if (include.codes().contains(coding.getCode())) {
            return new ValidationResult(true, null, null);
          }
          if (include.codes().isEmpty()) {
            wholeSystem = coding.getSystem();
          }
        }
      }
    }
    if (wholeSystem != null) {
      // the answer needs the code system itself, which is not held here
      return new ValidationResult(false, formatMessage("TERMINOLOGY_CODESYSTEM_UNSUPPORTED", wholeSystem, vs.getUrl()),
        TerminologyServiceErrorClass.CODESYSTEM_UNSUPPORTED);
    }
    return new ValidationResult(false, formatMessage("TERMINOLOGY_NOT_IN_VALUESET", vs.getUrl()), TerminologyServiceErrorClass.UNKNOWN);
  }

  @Override
  public String formatMessage(String theMessage, Object... theMessageArguments) {
    return MessageFormat.format(messages.getProperty(theMessage, theMessage), theMessageArguments);
  }
}
