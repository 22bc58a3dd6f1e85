package org.hl7.fhir.r4.fhirpath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hl7.fhir.exceptions.FHIRException;
import org.hl7.fhir.exceptions.PathEngineException;
import org.hl7.fhir.r4.context.IWorkerContext;
import org.hl7.fhir.r4.model.Base;
import org.hl7.fhir.r4.model.CodeableConcept;
import org.hl7.fhir.r4.model.ValueSet;
import org.hl7.fhir.r4.terminologies.ValueSetExpander;
import org.hl7.fhir.utilities.Utilities;
import org.hl7.fhir.utilities.VersionUtilities;
import org.hl7.fhir.utilities.validation.ValidationOptions;

/**
 * Implementation of the FHIRPath document functions (section, entry, resources, sameSubject, hasCoding).
 */
class DocumentFunctions {

  /**
   * Elements of a resource whose codes the functions search.
   */
  private static final String[] CODE_ELEMENTS = {"code", "vaccineCode", "medication"};

  private final FHIRPathEngine engine;
  private final IWorkerContext worker;

  DocumentFunctions(FHIRPathEngine engine) {
    this.engine = engine;
    this.worker = engine.getWorker();
  }

  /** Inclusive cardinality bounds for the result of a function */
  static class Bounds {
    private final int min;
    /**
     * A negative max stands for no upper bound, as in ANY.
     */
    private final int max;
    Bounds(int min, int max) {
      this.min = min;
      this.max = max;
    }
    boolean within(int count) {
      return count >= min && (max < 0 || count <= max);
    }
    static final Bounds ANY = new Bounds(0, -1);
    static final Bounds ONE = new Bounds(1, 1);
  }

  /** Absence of a parameter is the same whether it is an empty or a null collection. */
  private static boolean isOmitted(List<Base> param) {
    return param == null || param.isEmpty();
  }

  /** True if any parameter is a collection of more than one value. */
  static boolean anyCollection(List<List<Base>> params) {
    for (List<Base> p : params) {
      if (p != null && p.size() > 1) {
        return true;
      }
    }
    return false;
  }

  // --- Parameter validation -------------------------------------------------------------------------

  Bounds bounds(String fn, List<Base> min, List<Base> max, Bounds defaults) {
    // An omitted limit takes the default; a given one must be a single value, otherwise single()
    // yields null and the call fails below.
    String smin = isOmitted(min) ? Integer.toString(defaults.min) : single(min);
    String smax = isOmitted(max) ? (defaults.max < 0 ? "*" : Integer.toString(defaults.max)) : single(max);
    Integer imin = nonNegative(smin);
    // Only max may be "*", which becomes -1; a "*" for min fails the digit check. For example, min
    // "2" with max "1" throws, and min "3" with max "*" gives 3 with no upper bound.
    Integer imax = "*".equals(smax) ? Integer.valueOf(-1) : nonNegative(smax);
    if (imin == null || imax == null || (imax >= 0 && imax < imin)) {
      throw error("FHIRPATH_DOC_BOUNDS", fn, smin, smax);
    }
    return new Bounds(imin, imax);
  }

  String valueSet(String fn, List<Base> param) {
    if (isOmitted(param)) {
      return null;
    }
    String url = single(param);
    if (!isCanonical(url)) {
      throw error("FHIRPATH_DOC_VALUESET", fn, url);
    }
    return url;
  }

  String resourceType(String fn, List<Base> param) {
    if (isOmitted(param)) {
      return null;
    }
    String type = single(param);
    if (!isTypeName(type)) {
      throw error("FHIRPATH_DOC_TYPE", fn, type);
    }
    return type;
  }

  String string(List<Base> param) {
    return single(param);
  }

  private String single(List<Base> param) {
    // Null unless there is exactly one non-null item, so a collection of two values is invalid
    // rather than read as its first value.
    return param == null || param.size() != 1 || param.get(0) == null ? null : param.get(0).primitiveValue();
  }

  private static Integer nonNegative(String s) {
    // at most nine digits, so the value always fits an int
    if (s == null || s.isEmpty() || s.length() > 9) {
      return null;
    }
    for (char ch : s.toCharArray()) {
      if (ch < '0' || ch > '9') {
        return null;
      }
    }
    // Leading zeros are accepted: "007" gives 7.
    return Integer.valueOf(s);
  }

  /**
   * Well-formedness check for a canonical URL: a scheme, no whitespace, at most one '|' version
   * separator that is not last, and at most 320 characters.
   */
  static boolean isCanonical(String url) {
    if (url == null || url.length() > 320) {
      return false;
    }
    // <scheme>:<rest>[|<version>]
    int colon = url.indexOf(':');
    // Rejects a missing colon, a leading colon, and a scheme that does not start with a letter.
    if (colon < 1 || !Character.isLetter(url.charAt(0))) {
      return false;
    }
    for (int i = 0; i < colon; i++) {
      char ch = url.charAt(i);
      if (!Character.isLetterOrDigit(ch) && ch != '+' && ch != '.' && ch != '-') {
        return false;
      }
    }
    int bar = url.indexOf('|');
    if (bar >= 0 && (bar == url.length() - 1 || url.indexOf('|', bar + 1) >= 0)) {
      return false;
    }
    // Rejects an empty part between the scheme and the version or the end, as in "urn:" or
    // "urn:|1".
    if (colon == (bar >= 0 ? bar : url.length()) - 1) {
      return false;
    }
    for (char ch : url.toCharArray()) {
      if (Character.isWhitespace(ch)) {
        return false;
      }
    }
    return true;
  }

  static boolean isTypeName(String s) {
    // Must be 2 to 64 ASCII letters with an uppercase first letter: "Observation" passes, while
    // "observation" and "Obs2" fail.
    if (s == null || s.length() < 2 || s.length() > 64 || s.charAt(0) < 'A' || s.charAt(0) > 'Z') {
      return false;
    }
    for (char ch : s.toCharArray()) {
      if ((ch < 'A' || ch > 'Z') && (ch < 'a' || ch > 'z')) {
        return false;
      }
    }
    return true;
  }

  // --- section() -----------------------------------------------------------------------------------

  /**
   * The sections (nested ones included) whose code matches the given system and code, taken from the
   * Composition of each focus item (the item itself, or the first Composition in a Bundle). Each
   * item's matches are kept only if their count is within the bounds.
   */
  List<Base> section(List<Base> focus, String system, String code, Bounds bounds) {
    List<Base> result = new ArrayList<>();
    for (Base item : focus) {
      Base comp = composition(item);
      if (comp == null) {
        continue;
      }
      List<Base> found = new ArrayList<>();
      // Nested sections come depth-first with each parent before its children, so matches follow
      // document order.
      for (Base s : allSections(comp, new ArrayList<>())) {
        if (hasCoding(single(s, "code"), system, code)) {
          found.add(s);
        }
      }
      // Bounds apply per focus item. With ONE, a Composition holding two matching sections
      // contributes none, while other items still contribute theirs.
      if (bounds.within(found.size())) {
        result.addAll(found);
      }
    }
    return result;
  }

  // --- entry() -------------------------------------------------------------------------------------

  List<Base> entry(Object appInfo, Base root, Base focusResource, List<Base> focus, String system, String code, Bounds bounds) {
    List<Base> result = new ArrayList<>();
    for (Base item : focus) {
      List<Base> entries = sectionEntries(appInfo, root, focusResource, item);
      // A focus item that is not section-like contributes nothing and is never checked against the
      // bounds.
      if (entries == null) {
        continue;
      }
      List<Base> found = new ArrayList<>();
      for (Base r : entries) {
        if (hasCode(r, system, code)) {
          found.add(r);
        }
      }
      if (bounds.within(found.size())) {
        result.addAll(found);
      }
    }
    return result;
  }

  List<Base> entryIn(Object appInfo, ValidationOptions options, Base root, Base focusResource, List<Base> focus, String fn, String url, Bounds bounds) {
    List<Base> result = new ArrayList<>();
    if (url == null) {
      return result;
    }
    ValueSet vs = null;
    for (Base item : focus) {
      List<Base> entries = sectionEntries(appInfo, root, focusResource, item);
      if (entries == null) {
        continue;
      }
      // The value set is looked up once, and only when some section has entries, so an unknown URL
      // throws only when there is something to test.
      if (vs == null && !entries.isEmpty()) {
        vs = findValueSet(appInfo, fn, url);
      }
      List<Base> found = new ArrayList<>();
      for (Base r : entries) {
        if (inValueSet(options, fn, url, vs, r)) {
          found.add(r);
        }
      }
      if (bounds.within(found.size())) {
        result.addAll(found);
      }
    }
    return result;
  }

  // --- resources() ---------------------------------------------------------------------------------

  List<Base> resources(Base root, Base focusResource, List<Base> focus, String system, String code, String type) {
    List<Base> result = new ArrayList<>();
    for (Base r : documentResources(root, focusResource, focus, type)) {
      if (hasCode(r, system, code)) {
        result.add(r);
      }
    }
    return result;
  }

  List<Base> resourcesIn(Object appInfo, ValidationOptions options, Base root, Base focusResource, List<Base> focus, String fn, String url, String type) {
    List<Base> result = new ArrayList<>();
    if (url == null) {
      return result;
    }
    List<Base> candidates = documentResources(root, focusResource, focus, type);
    // As in entryIn, an unknown value set throws only if some candidate resource exists.
    if (!candidates.isEmpty()) {
      ValueSet vs = findValueSet(appInfo, fn, url);
      for (Base r : candidates) {
        if (inValueSet(options, fn, url, vs, r)) {
          result.add(r);
        }
      }
    }
    return result;
  }

  // --- sameSubject() -------------------------------------------------------------------------------

  /**
   * Whether the subject of the single focus resource is the subject of the other resource. When it
   * cannot be determined, the result is empty.
   *
   * The other resource is the 'other' parameter; if it is absent, the Composition of the document
   * Bundle (when the Bundle's type is 'document').
   */
  Boolean sameSubject(Base root, Base focusResource, List<Base> focus, List<Base> other) {
    // A focus of zero or several items gives an empty result, not false.
    if (focus.size() != 1 || focus.get(0) == null) {
      return null;
    }
    Base o;
    if (other != null) {
      // An explicit but empty 'other' gives an empty result; only a null 'other' falls back to the
      // document Composition.
      if (other.size() != 1) {
        return null;
      }
      o = other.get(0);
    } else {
      Base doc = document(root, focusResource);
      o = doc != null && "document".equals(primitive(doc, "type")) ? composition(doc) : null;
    }
    Base a = subjectOf(focus.get(0));
    Base b = o == null ? null : subjectOf(o);
    if (a == null || b == null) {
      return null;
    }
    String refA = primitive(a, "reference");
    String refB = primitive(b, "reference");
    // References are compared as plain strings, so "Patient/1" and an absolute URL for the same
    // patient differ.
    if (!isEmpty(refA) && !isEmpty(refB)) {
      return refA.equals(refB);
    }
    Base idA = single(a, "identifier");
    Base idB = single(b, "identifier");
    // At least one side lacks a reference here; without an identifier on both sides, the answer is
    // false rather than empty.
    if (idA == null || idB == null) {
      return false;
    }
    String valueA = primitive(idA, "value");
    // Identifier values must be non-empty and equal, and the systems must both be absent or equal.
    return !isEmpty(valueA) && valueA.equals(primitive(idB, "value"))
      && sameString(primitive(idA, "system"), primitive(idB, "system"));
  }

  // --- hasCoding() ---------------------------------------------------------------------------------

  /**
   * Whether the focus (Coding / CodeableConcept) has a Coding with the given system + code + version
   */
  Boolean hasCoding(List<Base> focus, String system, String code, String version) {
    // An empty focus gives an empty result, while a focus with no Coding or CodeableConcept gives
    // false.
    if (focus.isEmpty()) {
      return null;
    }
    for (Base item : focus) {
      if (item == null) {
        continue;
      }
      if ("Coding".equals(item.fhirType())) {
        if (codingMatches(item, system, code, version)) {
          return true;
        }
      } else if ("CodeableConcept".equals(item.fhirType())) {
        for (Base c : children(item, "coding")) {
          if (codingMatches(c, system, code, version)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  private boolean codingMatches(Base coding, String system, String code, String version) {
    // A null system, code or version matches anything; given values compare exactly and
    // case-sensitively.
    return (system == null || system.equals(primitive(coding, "system")))
      && (code == null || code.equals(primitive(coding, "code")))
      && (version == null || version.equals(primitive(coding, "version")));
  }

  // --- shared --------------------------------------------------------------------------------------

  private Base subjectOf(Base resource) {
    if (resource.isPrimitive()) {
      return null;
    }
    List<Base> list = children(resource, "subject");
    // subject is preferred; patient is read only when there is no subject.
    if (list.isEmpty()) {
      list = children(resource, "patient");
    }
    // No subject, or more than one, means the subject cannot be determined.
    return list.size() == 1 ? list.get(0) : null;
  }

  private static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }

  private static boolean sameString(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }

  /** The item itself if it is a Composition, the first Composition in it if it is a Bundle, or null */
  private Base composition(Base item) {
    if (item == null) {
      return null;
    }
    if ("Composition".equals(item.fhirType())) {
      return item;
    }
    if ("Bundle".equals(item.fhirType())) {
      // Only the first Composition entry is used, even if the Bundle holds several.
      for (Base e : children(item, "entry")) {
        Base r = single(e, "resource");
        if (r != null && "Composition".equals(r.fhirType())) {
          return r;
        }
      }
    }
    return null;
  }

  private List<Base> allSections(Base parent, List<Base> list) {
    for (Base s : children(parent, "section")) {
      list.add(s);
      // Recursion has no depth limit, and a section is added before its children.
      allSections(s, list);
    }
    return list;
  }

  /** The document Bundle: the root if it is a Bundle, else the focus resource if it is one, else null */
  private Base document(Base root, Base focusResource) {
    // The root wins over the focus resource when both are Bundles.
    if (root != null && "Bundle".equals(root.fhirType())) {
      return root;
    }
    if (focusResource != null && "Bundle".equals(focusResource.fhirType())) {
      return focusResource;
    }
    return null;
  }

  /**
   * All the entry resources of the given type (or of any type) in the document Bundles reached from the
   * focus, each Bundle searched once. A focus item that is a Bundle is searched itself; any other item
   * stands for the document Bundle.
   */
  private List<Base> documentResources(Base root, Base focusResource, List<Base> focus, String type) {
    List<Base> result = new ArrayList<>();
    // Uses identity, not equals(): the same Bundle object reached from several focus items is
    // searched once, in entry order.
    Set<Base> seen = Collections.newSetFromMap(new IdentityHashMap<Base, Boolean>());
    for (Base item : focus) {
      Base bundle = item != null && "Bundle".equals(item.fhirType()) ? item : document(root, focusResource);
      if (bundle == null || !seen.add(bundle)) {
        continue; // nothing in the document, or the document has already been searched
      }
      for (Base e : children(bundle, "entry")) {
        Base r = single(e, "resource");
        if (r == null) {
          continue;
        }
        if (type == null || type.equals(r.fhirType())) {
          result.add(r);
        }
      }
    }
    return result;
  }

  // --- resolving a Composition.section.entry against the document ----------------------------------

  /**
   * The resources referenced by a section, in section.entry order; null if the focus item is not a
   * section-like element (a resource or a primitive).
   *
   * A '#' reference resolves to a contained resource of the section's Composition. Other references
   * resolve against the document Bundle when there is one, else through the host services.
   */
  private List<Base> sectionEntries(Object appInfo, Base root, Base focusResource, Base section) {
    // Null means "not applicable" and makes callers skip the item; an empty list means a section
    // with no resolvable entries.
    if (section == null || section.isResource() || section.isPrimitive()) {
      return null;
    }
    Base bundle = document(root, focusResource);
    // the composition the section is in: first a Composition entry of the Bundle, else the root or
    // the focus resource when it is a Composition
    Base comp = null;
    String compFullUrl = null;
    if (bundle != null) {
      for (Base e : children(bundle, "entry")) {
        Base r = single(e, "resource");
        // containsSection matches by object identity, so the section must belong to this very
        // Bundle's object tree.
        if (r != null && "Composition".equals(r.fhirType()) && containsSection(r, section)) {
          comp = r;
          compFullUrl = primitive(e, "fullUrl");
          break;
        }
      }
    }
    if (comp == null) {
      // compFullUrl stays null on this path, so relative references get no base from a Composition
      // found here.
      Base r = root != null && "Composition".equals(root.fhirType()) ? root : focusResource;
      if (r != null && "Composition".equals(r.fhirType()) && containsSection(r, section)) {
        comp = r;
      }
    }
    List<Base> result = new ArrayList<>();
    for (Base ref : children(section, "entry")) {
      String reference = primitive(ref, "reference");
      if (reference == null || reference.isEmpty()) {
        continue;
      }
      Base res = null;
      // A '#' reference is looked up only among the Composition's contained resources; without a
      // Composition it resolves to nothing.
      if (reference.startsWith("#")) {
        if (comp != null) {
          String id = reference.substring(1);
          for (Base c : children(comp, "contained")) {
            if (id.equals(c.getIdBase())) {
              res = c;
              break;
            }
          }
        }
      } else if (bundle != null) {
        res = inBundle(bundle, reference, comp, compFullUrl);
      } else if (engine.getHostServices() != null) {
        try {
          res = engine.getHostServices().resolveReference(engine, appInfo, reference, null, ref);
        } catch (Exception e) {
          // Any failure in the host counts as unresolved, so a bad reference drops one entry
          // instead of failing the expression.
          res = null;
        }
      }
      // Unresolved references are dropped, so the result may be shorter than section.entry but
      // keeps its order.
      if (res != null) {
        result.add(res);
      }
    }
    return result;
  }

  // sections of a composition, cached
  private final Map<Base, Set<Base>> sectionsOf = new IdentityHashMap<>();
  // entry indexes, built lazily per bundle
  private final Map<Base, BundleIndex> bundleIndexes = new IdentityHashMap<>();

  private boolean containsSection(Base comp, Base section) {
    // Cached sets are never removed while this object lives, so a section added to a Composition
    // after its first lookup is not seen.
    Set<Base> sections = sectionsOf.get(comp);
    if (sections == null) {
      sections = Collections.newSetFromMap(new IdentityHashMap<Base, Boolean>());
      sections.addAll(allSections(comp, new ArrayList<Base>()));
      sectionsOf.put(comp, sections);
    }
    return sections.contains(section);
  }

  /** One pass over a bundle's entries, indexed so entry resolution is a hash lookup */
  private class BundleIndex {
    private final Map<String, List<Base>> byFullUrl = new HashMap<>();
    private final Map<String, List<Base>> byTypeAndId = new HashMap<>();

    private BundleIndex(Base bundle) {
      for (Base e : children(bundle, "entry")) {
        String fullUrl = primitive(e, "fullUrl");
        // Entries are indexed by fullUrl even when they have no resource; resourceOf then yields
        // null for them.
        add(byFullUrl, fullUrl, e);
        Base r = single(e, "resource");
        if (r == null) {
          continue;
        }
        String id = r.getIdBase();
        if (id != null) {
          // Keyed as type/id, for example "Patient/123".
          add(byTypeAndId, r.fhirType() + "/" + id, e);
        }
        Base meta = single(r, "meta");
        String versionId = meta == null ? null : primitive(meta, "versionId");
        if (fullUrl != null && versionId != null) {
          // the fullUrl with a _history version matches a versioned reference within the bundle
          add(byFullUrl, fullUrl + "/_history/" + versionId, e);
        }
      }
    }
    private void add(Map<String, List<Base>> map, String key, Base entry) {
      if (key == null) {
        return;
      }
      // Lists keep every entry under a key, so an ambiguous reference can be detected and left
      // unresolved.
      List<Base> l = map.get(key);
      if (l == null) {
        l = new ArrayList<>();
        map.put(key, l);
      }
      l.add(entry);
    }
  }

  /** The Resource a reference identifies within the bundle's entries, or null */
  private Base inBundle(Base bundle, String reference, Base comp, String compFullUrl) {
    // The index is built once per Bundle object and reused while this object lives.
    BundleIndex index = bundleIndexes.get(bundle);
    if (index == null) {
      index = new BundleIndex(bundle);
      bundleIndexes.put(bundle, index);
    }
    // A fragment is dropped before lookup: "Patient/1#x" looks up "Patient/1".
    String ref = reference.contains("#") ? reference.substring(0, reference.indexOf('#')) : reference;
    if (Utilities.isAbsoluteUrl(ref)) {
      // Absolute references must match a fullUrl exactly, with no further fallback.
      return resourceOf(index.byFullUrl.get(ref));
    }
    // a relative reference is resolved against the base of the composition's own fullUrl
    String base = comp == null ? null : restfulBase(compFullUrl, comp.fhirType(), comp.getIdBase());
    if (base != null) {
      List<Base> entries = index.byFullUrl.get(base + ref);
      if (entries != null && !entries.isEmpty()) {
        return resourceOf(entries);
      }
    }
    int slash;
    if ((slash = ref.indexOf('/')) > 0 && !VersionUtilities.isR4Plus(fhirVersion())) {
      // before R4, fall back to matching the entry resources on type/id
      String type = ref.substring(0, slash);
      String rest = ref.substring(slash + 1);
      // "Patient/1/_history/2" yields type "Patient" and id "1"; the type must be a known resource
      // name.
      String id = rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest;
      if (!id.isEmpty() && worker.getResourceNamesAsSet().contains(type)) {
        return resourceOf(index.byTypeAndId.get(type + "/" + id));
      }
    }
    return null;
  }

  private Base resourceOf(List<Base> entries) {
    // Null when no entry or more than one entry matches, so duplicate fullUrls resolve to nothing.
    return entries == null || entries.size() != 1 ? null : single(entries.get(0), "resource");
  }

  /**
   * The base URL implied by a resource at a fullUrl: everything before {@code <type>/<id>}, when the
   * fullUrl ends with the resource's own type and a restful id. The base must be empty, or an http or
   * https URL that ends with '/' and holds only plain URL characters; otherwise null.
   */
  static String restfulBase(String fullUrl, String type, String id) {
    if (fullUrl == null || type == null || id == null || !isRestfulId(id)) {
      return null;
    }
    String own = type + "/" + id;
    if (!fullUrl.endsWith(own)) {
      return null;
    }
    String base = fullUrl.substring(0, fullUrl.length() - own.length());
    if (base.isEmpty()) {
      return base; // no base: the fullUrl is just type/id
    }
    String rest;
    if (base.startsWith("http://")) {
      rest = base.substring(7);
    } else if (base.startsWith("https://")) {
      rest = base.substring(8);
    } else {
      return null;
    }
    // the base must end with '/' so that base + reference is a well-formed URL
    if (rest.isEmpty() || rest.endsWith("/")) {
      for (char ch : rest.toCharArray()) {
        if (!isAsciiLetterOrDigit(ch) && "\\.:%$-_/".indexOf(ch) < 0) {
          return null; // any other character (space etc.) rejects the base
        }
      }
      return base;
    }
    return null;
  }

  /** A restful id: ASCII letters, digits, '-' and '.', 1-64 characters */
  private static boolean isRestfulId(String id) {
    if (id.isEmpty() || id.length() > 64) {
      return false;
    }
    for (char ch : id.toCharArray()) {
      if (!isAsciiLetterOrDigit(ch) && ch != '-' && ch != '.') {
        return false;
      }
    }
    return true;
  }

  /** ASCII only -- Character.isLetterOrDigit accepts non-ASCII letters and digits too */
  private static boolean isAsciiLetterOrDigit(char ch) {
    return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9');
  }

  // --- codes in a resource -------------------------------------------------------------------------

  /** The CodeableConcepts of a resource, whether in code, vaccineCode, or medication (or a CodeableReference) */
  private List<Base> codes(Base resource) {
    List<Base> result = new ArrayList<>();
    for (String name : CODE_ELEMENTS) {
      // Elements are read in the order code, vaccineCode, medication; values of other types, such
      // as a Reference, are ignored.
      for (Base v : children(resource, name)) {
        if ("CodeableConcept".equals(v.fhirType())) {
          result.add(v);
        } else if ("CodeableReference".equals(v.fhirType())) {
          // Only the concept of a CodeableReference is used, not its reference.
          Base c = single(v, "concept");
          if (c != null) {
            result.add(c);
          }
        }
      }
    }
    return result;
  }

  private boolean hasCode(Base resource, String system, String code) {
    for (Base cc : codes(resource)) {
      if (hasCoding(cc, system, code)) {
        return true;
      }
    }
    return false;
  }

  private boolean hasCoding(Base concept, String system, String code) {
    if (concept == null) {
      return false;
    }
    for (Base c : children(concept, "coding")) {
      // Version is not checked here, unlike in the four-argument hasCoding.
      if (codingMatches(c, system, code, null)) {
        return true;
      }
    }
    return false;
  }

  // --- valueset filters ----------------------------------------------------------------------------

  private ValueSet findValueSet(Object appInfo, String fn, String url) {
    // When host services exist, the worker is not consulted, even if the host returns null.
    ValueSet vs = engine.getHostServices() != null
      ? engine.getHostServices().resolveValueSet(engine, appInfo, url)
      : worker.fetchResource(ValueSet.class, url);
    if (vs == null) {
      // An unknown value set is an error, not an empty result.
      throw error("FHIRPATH_DOC_VALUESET_UNKNOWN", fn, url);
    }
    return vs;
  }

  /**
   * Whether any of the resource's CodeableConcepts that has a coding is in the value set. Throws when
   * the terminology check cannot give an answer.
   */
  private boolean inValueSet(ValidationOptions options, String fn, String url, ValueSet vs, Base resource) {
    for (Base cc : codes(resource)) {
      // Concepts without a coding are skipped rather than sent for validation.
      if (children(cc, "coding").isEmpty()) {
        continue;
      }
      CodeableConcept concept = cc.castToCodeableConcept(cc);
      IWorkerContext.ValidationResult vr = worker.validateCode(options, concept, vs);
      if (vr.isOk()) {
        return true;
      }
      // Order matters: a can't-tell result on an earlier concept throws even if a later concept
      // would be a member. Other failures count as not a member, and the loop moves on.
      if (cantTell(vr)) {
        // unknown system, server down -- no answer; a definite "not a member" is not an error
        throw error("FHIRPATH_DOC_VALUESET_NO_ANSWER", fn, url, vr.getMessage());
      }
    }
    return false;
  }

  /** True when the check failed for an infrastructure reason rather than a definite answer */
  private boolean cantTell(IWorkerContext.ValidationResult vr) {
    ValueSetExpander.TerminologyServiceErrorClass ec = vr.getErrorClass();
    return ec != null && ec.isInfrastructure();
  }

  // --- low-level ------------------------------------------------------------------------------------

  private String fhirVersion() {
    return worker.getVersion();
  }

  private PathEngineException error(String msg, Object... args) {
    // msg is a message key; it is used to format the text and is also passed on with it.
    return new PathEngineException(worker.formatMessage(msg, args), msg);
  }

  private List<Base> children(Base item, String name) {
    List<Base> result = new ArrayList<>();
    try {
      Base[] values = item.listChildrenByName(name, false);
      if (values != null) {
        for (Base v : values) {
          // Null values are dropped, so callers never see null children.
          if (v != null) {
            result.add(v);
          }
        }
      }
    } catch (FHIRException e) {
      // a bad document must not fail an expression
    }
    return result;
  }

  private Base single(Base item, String name) {
    List<Base> list = children(item, name);
    // Only the first value is returned; further values are ignored.
    return list.isEmpty() ? null : list.get(0);
  }

  private String primitive(Base item, String name) {
    Base v = single(item, name);
    return v == null ? null : v.primitiveValue();
  }
}
