/*
 * Holds FunctionDetails, the inclusive range of parameter counts that FHIRPathEngine checks before
 * any call; for example section accepts 2 to 4 parameters.
 */
package org.hl7.fhir.r4.fhirpath;

public class FHIRPathUtilityClasses {

  public static class FunctionDetails {
    private final String description;
    private final int minParameters;
    private final int maxParameters;

    public FunctionDetails(String description, int minParameters, int maxParameters) {
      this.description = description;
      this.minParameters = minParameters;
      this.maxParameters = maxParameters;
    }

    public int getMinParameters() {
      return minParameters;
    }

    public int getMaxParameters() {
      return maxParameters;
    }
  }
}
