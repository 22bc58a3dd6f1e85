package org.hl7.fhir.r4.fhirpath;

import java.util.List;

import org.hl7.fhir.exceptions.FHIRException;
import org.hl7.fhir.exceptions.PathEngineException;
import org.hl7.fhir.r4.model.Base;
import org.hl7.fhir.r4.model.Identifier;
import org.hl7.fhir.r4.model.ValueSet;
import org.hl7.fhir.utilities.fhirpath.FHIRPathConstantEvaluationMode;

/**
 * In order to evaluate FHIRPath statements, some functionality must be
 * drawn from the host application.
 */
public interface IHostApplicationServices {


  /**
   * Get a constant used in the host application. 
   */
	List<Base> resolveConstant(FHIRPathEngine engine, Object appContext, String name, FHIRPathConstantEvaluationMode mode) throws PathEngineException;

	/**
	 * For a constant reference give the type.
	 */
	TypeDetails resolveConstantType(FHIRPathEngine engine, Object appContext, String name, FHIRPathConstantEvaluationMode mode) throws PathEngineException;

  /**
   * Log a message returned by trace()
   * 
   * @param name
   * @param contextOfCurrent 
   * @return input to pass to the output (return false to not do this)
   */
	boolean log(String name, List<Base> contextOfCurrent);


  /**
   * Call out to the host application for additional functionality
   * 
   * @param functionName
   * @return the function details
   */
  FHIRPathUtilityClasses.FunctionDetails resolveFunction(FHIRPathEngine engine, String functionName);

  /**
   * Check the function parameters, and return the required type for the function output
   */
  TypeDetails checkFunction(FHIRPathEngine engine, Object appContext, String functionName, TypeDetails focus, List<TypeDetails> parameters) throws PathEngineException;
  
  /**
   * Execute the function 
   */
  List<Base> executeFunction(FHIRPathEngine engine, Object appContext, List<Base> focus, String functionName, List<List<Base>> parameters);

  /**
   * Try to resolve a reference.
   * 
   * @param url - the internal reference, or a full url.
   * @param source - where the reference occurred 
   * @throws FHIRException 
   */
  Base resolveReference(FHIRPathEngine engine, Object appContext, String url, Identifier identifier, Base source) throws FHIRException;
  
  /**
   * Whether the item conforms to the profile at the given url
   * 
   * @throws FHIRException 
   */
  boolean conformsToProfile(FHIRPathEngine engine, Object appContext, Base item, String url) throws FHIRException;

  /**
   * Locate a value set given a URL (optionally with a version|version).
   * 
   * If there's no value set nominated by the url, return null.
   */
  ValueSet resolveValueSet(FHIRPathEngine engine, Object appContext, String url);
  
  boolean paramIsType(String name, int index);
  
}
