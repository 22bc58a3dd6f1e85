/*
 * A value set: a url, an optional version and a list of includes. SimpleWorkerContext caches it by
 * url and by url|version, and its validateCode accepts a coding when an include's system matches
 * and the code is listed.
 */
package org.hl7.fhir.r4.model;

import java.util.ArrayList;
import java.util.List;

public class ValueSet extends Base {

  /** The listed codes of a code system, or the whole system when no codes are listed */
  public record Include(String system, List<String> codes) {
  }

  private final String url;
  private String version;
  private final List<Include> include = new ArrayList<>();

  public ValueSet(String url) {
    this.url = url;
  }

  public String getUrl() {
    return url;
  }

  public String getVersion() {
    return version;
  }

  public ValueSet setVersion(String version) {
    this.version = version;
    return this;
  }

  public List<Include> getInclude() {
    return include;
  }

  /**
   * List.of copies the codes into an immutable list; passing no codes includes the whole system.
   */
  public ValueSet addInclude(String system, String... codes) {
    include.add(new Include(system, List.of(codes)));
    return this;
  }

  @Override
  public String fhirType() {
    return "ValueSet";
  }
}
