/*
 * Parses a FHIRPath expression and evaluates it in the same pass. Each evaluate call builds a new
 * Evaluation that holds the read position; it reads a term, then applies each dot-separated
 * invocation to the whole current list. A bare name selects children, or the item itself when the
 * name is its type. A name with brackets calls a built-in from FUNCTIONS, most of which pass to
 * DocumentFunctions, or else a function the host services resolve. Failures are
 * PathEngineExceptions whose text the worker formats from a message key.
 */
package org.hl7.fhir.r4.fhirpath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hl7.fhir.exceptions.PathEngineException;
import org.hl7.fhir.r4.context.IWorkerContext;
import org.hl7.fhir.r4.elementmodel.Element;
import org.hl7.fhir.r4.fhirpath.DocumentFunctions.Bounds;
import org.hl7.fhir.r4.fhirpath.FHIRPathUtilityClasses.FunctionDetails;
import org.hl7.fhir.r4.model.Base;
import org.hl7.fhir.utilities.fhirpath.FHIRPathConstantEvaluationMode;
import org.hl7.fhir.utilities.validation.ValidationOptions;

/**
 * Evaluates FHIRPath expressions of these forms, with the document functions:
 * <pre>
 * expression := term ('.' invocation)*
 * term       := literal | '%' name | invocation
 * invocation := name ['(' [expression (',' expression)*] ')']
 * </pre>
 */
public class FHIRPathEngine {

  /** The functions, by their FHIRPath name, with the number of parameters they take */
  private static final Map<String, FunctionDetails> FUNCTIONS = Map.of(
    "section", new FunctionDetails("the sections with a code", 2, 4),
    "entry", new FunctionDetails("the section entries with a code", 2, 4),
    "entryIn", new FunctionDetails("the section entries with a code in a value set", 1, 3),
    "resources", new FunctionDetails("the document resources with a code", 2, 3),
    "resourcesIn", new FunctionDetails("the document resources with a code in a value set", 1, 2),
    "sameSubject", new FunctionDetails("whether the subject is that of another resource", 0, 1),
    "hasCoding", new FunctionDetails("whether there is a coding with a system and code", 2, 3),
    "trace", new FunctionDetails("the input, logged by the host", 1, 1),
    "conformsTo", new FunctionDetails("whether the item conforms to a profile", 1, 1));

  /**
   * Each pattern skips leading white space and is run with lookingAt from the current position, so
   * it only matches text that starts there.
   */
  private static final Pattern NAME = Pattern.compile("\\s*([A-Za-z_][A-Za-z0-9_]*)");
  /**
   * A backslash escapes the next character, so a quote after a backslash does not end the string.
   */
  private static final Pattern STRING = Pattern.compile("\\s*'((?:[^'\\\\]|\\\\.)*)'");
  private static final Pattern INTEGER = Pattern.compile("\\s*([0-9]+)");
  /**
   * The lookahead needs a comma or closing bracket next but does not consume it, so Patient counts
   * as a type name and Patient.name does not.
   */
  private static final Pattern TYPE_NAME = Pattern.compile("\\s*([A-Za-z_][A-Za-z0-9_]*)\\s*(?=[,)])");

  private final IWorkerContext worker;
  /**
   * Optional; when null there are no host functions or constants, trace passes its input through,
   * and conformsTo fails.
   */
  private IHostApplicationServices hostServices;
  /**
   * One options object, shared by every value-set check this engine makes.
   */
  private final ValidationOptions terminologyServiceOptions = new ValidationOptions();

  public FHIRPathEngine(IWorkerContext worker) {
    this.worker = worker;
  }

  public IWorkerContext getWorker() {
    return worker;
  }

  public IHostApplicationServices getHostServices() {
    return hostServices;
  }

  public void setHostServices(IHostApplicationServices hostServices) {
    this.hostServices = hostServices;
  }

  /** Evaluates the path against base, which is also the resource and the root resource */
  public List<Base> evaluate(Base base, String path) throws PathEngineException {
    // appContext is null, so any host call made during this evaluation receives null.
    return evaluate(null, base, base, base, path);
  }

  public List<Base> evaluate(Object appContext, Base focusResource, Base rootResource, Base base, String path) throws PathEngineException {
    return new Evaluation(appContext, focusResource, rootResource, base, path).run();
  }

  /**
   * The unformatted key is kept next to the text; SimpleWorkerContext formats an unknown key as
   * the key itself.
   */
  private PathEngineException error(String msg, Object... args) {
    return new PathEngineException(worker.formatMessage(msg, args), msg);
  }

  /**
   * Null gives an empty list, so a null %resource yields an empty result, not an error.
   */
  private static List<Base> list(Base item) {
    List<Base> result = new ArrayList<>();
    if (item != null) {
      result.add(item);
    }
    return result;
  }

  /** A boolean result; null is empty */
  private static List<Base> bool(Boolean value) {
    return list(value == null ? null : new Element("boolean", "boolean", value.toString()));
  }

  /** One evaluation: a recursive-descent parser that evaluates as it reads */
  private class Evaluation {
    private final Object appContext;
    private final Base focusResource;
    private final Base rootResource;
    private final Base base;
    private final String path;
    private final DocumentFunctions doc = new DocumentFunctions(FHIRPathEngine.this);
    /**
     * Index of the next unread character of path; only match and next move it, and only forward.
     */
    private int pos;

    private Evaluation(Object appContext, Base focusResource, Base rootResource, Base base, String path) {
      this.appContext = appContext;
      this.focusResource = focusResource;
      this.rootResource = rootResource;
      this.base = base;
      this.path = path;
    }

    private List<Base> run() {
      List<Base> result = expression();
      // Text left after the expression is an error: for Bundle.entry) reading stops before the
      // bracket, which then fails here.
      if (!path.substring(pos).isBlank()) {
        throw syntaxError();
      }
      return result;
    }

    private List<Base> expression() {
      List<Base> focus = term();
      // Each step takes the whole list, so Bundle.entry.resource gives the resource of every
      // entry.
      while (next('.')) {
        focus = invocation(focus);
      }
      return focus;
    }

    private List<Base> term() {
      Matcher m = match(STRING);
      if (m != null) {
        // Each backslash pair collapses to its second character, so an escaped quote becomes a
        // plain quote.
        return list(new Element("string", "string", m.group(1).replaceAll("\\\\(.)", "$1")));
      }
      if ((m = match(INTEGER)) != null) {
        return list(new Element("integer", "integer", m.group(1)));
      }
      if (next('%')) {
        return constant(name());
      }
      // Any other term is a name invoked on the context, so a leading Bundle is compared with the
      // type of base.
      return invocation(list(base));
    }

    private List<Base> constant(String name) {
      switch (name) {
      case "resource":
        return list(focusResource);
      case "rootResource":
        return list(rootResource);
      case "context":
        return list(base);
      default:
        // A host answer of null is an unknown constant, but an empty list is accepted as an empty
        // result.
        List<Base> value = hostServices == null ? null
          : hostServices.resolveConstant(FHIRPathEngine.this, appContext, name, FHIRPathConstantEvaluationMode.EXPLICIT);
        if (value == null) {
          throw error("FHIRPATH_UNKNOWN_CONSTANT", name);
        }
        return value;
      }
    }

    private List<Base> invocation(List<Base> focus) {
      String name = name();
      if (!next('(')) {
        return select(focus, name);
      }
      FunctionDetails details = FUNCTIONS.get(name);
      // Built-in names win; the host is asked only about names missing from FUNCTIONS, and its
      // answer supplies the parameter counts.
      boolean hosted = details == null && hostServices != null;
      if (hosted) {
        details = hostServices.resolveFunction(FHIRPathEngine.this, name);
      }
      if (details == null) {
        throw error("FHIRPATH_UNKNOWN_FUNCTION", name);
      }
      List<List<Base>> params = new ArrayList<>();
      if (!next(')')) {
        do {
          // Parameters are evaluated before the call, and each starts from the context base, not
          // from the focus.
          params.add(hosted ? hostParam(name, params.size()) : expression());
        } while (next(','));
        if (!next(')')) {
          throw syntaxError();
        }
      }
      // For section('a', 'b', 2, 1) the count is 4, inside 2 to 4; a fifth parameter fails with
      // the minimum, maximum and actual counts.
      if (params.size() < details.getMinParameters() || params.size() > details.getMaxParameters()) {
        throw error("FHIRPATH_WRONG_PARAM_COUNT", name, details.getMinParameters(), details.getMaxParameters(), params.size());
      }
      return hosted ? hostServices.executeFunction(FHIRPathEngine.this, appContext, focus, name, params) : function(focus, name, params);
    }

    /** A parameter that the host takes as a type, and that is a plain name, is handed on as a string of the name */
    private List<Base> hostParam(String name, int index) {
      // If the text is not a bare name followed by a comma or bracket, match leaves the position
      // alone and the parameter is read as an expression.
      Matcher m = hostServices.paramIsType(name, index) ? match(TYPE_NAME) : null;
      return m != null ? list(new Element("string", "string", m.group(1))) : expression();
    }

    /** For each item, the item itself when the name is its type, else its children of that name */
    private List<Base> select(List<Base> focus, String name) {
      List<Base> result = new ArrayList<>();
      for (Base item : focus) {
        // Only a capitalised name is compared with the type, so a lower-case name always selects
        // children.
        if (Character.isUpperCase(name.charAt(0)) && name.equals(item.fhirType())) {
          result.add(item);
        } else {
          Collections.addAll(result, item.listChildrenByName(name, false));
        }
      }
      return result;
    }

    private List<Base> function(List<Base> focus, String name, List<List<Base>> params) {
      // The count check has already made sure that trace and conformsTo have exactly one
      // parameter.
      if (name.equals("trace")) {
        // log returns false to keep the input out of the output
        return hostServices == null || hostServices.log(doc.string(params.get(0)), focus) ? focus : new ArrayList<>();
      }
      if (name.equals("conformsTo")) {
        // conformsTo cannot be answered without a host, so it fails instead of returning empty.
        if (hostServices == null) {
          throw error("FHIRPATH_NO_HOST", name);
        }
        // A focus of more or fewer than one item gives empty, and so does a null answer from the
        // host, through bool.
        return focus.size() != 1 ? new ArrayList<>()
          : bool(hostServices.conformsToProfile(FHIRPathEngine.this, appContext, focus.get(0), doc.string(params.get(0))));
      }
      // When the collection check holds for the parameters, the result is empty and no function
      // runs.
      if (DocumentFunctions.anyCollection(params)) {
        return new ArrayList<>();
      }
      List<Base> p0 = param(params, 0);
      List<Base> p1 = param(params, 1);
      List<Base> p2 = param(params, 2);
      List<Base> p3 = param(params, 3);
      switch (name) {
      case "section":
        // section takes Bounds.ONE as its default bounds, while entry and entryIn take Bounds.ANY.
        return doc.section(focus, doc.string(p0), doc.string(p1), doc.bounds(name, p2, p3, Bounds.ONE));
      case "entry":
        return doc.entry(appContext, rootResource, focusResource, focus, doc.string(p0), doc.string(p1), doc.bounds(name, p2, p3, Bounds.ANY));
      case "entryIn":
        return doc.entryIn(appContext, terminologyServiceOptions, rootResource, focusResource, focus, name, doc.valueSet(name, p0),
          doc.bounds(name, p1, p2, Bounds.ANY));
      case "resources":
        return doc.resources(rootResource, focusResource, focus, doc.string(p0), doc.string(p1), doc.resourceType(name, p2));
      case "resourcesIn":
        return doc.resourcesIn(appContext, terminologyServiceOptions, rootResource, focusResource, focus, name, doc.valueSet(name, p0),
          doc.resourceType(name, p1));
      case "sameSubject":
        return bool(doc.sameSubject(rootResource, focusResource, focus, p0));
      default:
        // Only hasCoding reaches here: trace and conformsTo have returned, and FUNCTIONS names no
        // other function.
        return bool(doc.hasCoding(focus, doc.string(p0), doc.string(p1), doc.string(p2)));
      }
    }

    /** The parameter at the index, or null when it is absent */
    private List<Base> param(List<List<Base>> params, int index) {
      return index < params.size() ? params.get(index) : null;
    }

    private String name() {
      Matcher m = match(NAME);
      if (m == null) {
        throw syntaxError();
      }
      return m.group(1);
    }

    /** The pattern's match at the position, which then moves past it; or null */
    private Matcher match(Pattern pattern) {
      Matcher m = pattern.matcher(path).region(pos, path.length());
      if (!m.lookingAt()) {
        return null;
      }
      pos = m.end();
      return m;
    }

    /** Whether the next character, after white space, is ch; if so, the position moves past it */
    private boolean next(char ch) {
      while (pos < path.length() && Character.isWhitespace(path.charAt(pos))) {
        pos++;
      }
      if (pos < path.length() && path.charAt(pos) == ch) {
        pos++;
        return true;
      }
      return false;
    }

    private PathEngineException syntaxError() {
      // The message gets the whole path and the position where reading stopped.
      return error("FHIRPATH_SYNTAX", path, pos);
    }
  }
}
