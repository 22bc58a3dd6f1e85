/*
 * Decides what counts as a resource. Element.isResource calls valueOf on an element's type and
 * treats the element as a resource exactly when that type is a constant here, and
 * SimpleWorkerContext offers the constant names as its set of resource names. The match is exact
 * and case-sensitive, so an element typed patient is not a resource, while one typed Bundle is,
 * including a document's root.
 */
package org.hl7.fhir.r4.model;

/** The FHIR R4 resource types */
public enum ResourceType {
  /**
   * The constants are looked up by name, so each must keep its FHIR type spelling; removing one
   * makes elements of that type stop counting as resources. Only values(), name() and valueOf are
   * used, so their order carries no meaning.
   */
  Account, ActivityDefinition, AdverseEvent, AllergyIntolerance, Appointment, AppointmentResponse, AuditEvent,
  Basic, Binary, BiologicallyDerivedProduct, BodyStructure, Bundle, CapabilityStatement, CarePlan, CareTeam,
  CatalogEntry, ChargeItem, ChargeItemDefinition, Claim, ClaimResponse, ClinicalImpression, CodeSystem,
  Communication, CommunicationRequest, CompartmentDefinition, Composition, ConceptMap, Condition, Consent,
  Contract, Coverage, CoverageEligibilityRequest, CoverageEligibilityResponse, DetectedIssue, Device,
  DeviceDefinition, DeviceMetric, DeviceRequest, DeviceUseStatement, DiagnosticReport, DocumentManifest,
  DocumentReference, EffectEvidenceSynthesis, Encounter, Endpoint, EnrollmentRequest, EnrollmentResponse,
  EpisodeOfCare, EventDefinition, Evidence, EvidenceVariable, ExampleScenario, ExplanationOfBenefit,
  FamilyMemberHistory, Flag, Goal, GraphDefinition, Group, GuidanceResponse, HealthcareService, ImagingStudy,
  Immunization, ImmunizationEvaluation, ImmunizationRecommendation, ImplementationGuide, InsurancePlan, Invoice,
  Library, Linkage, List, Location, Measure, MeasureReport, Media, Medication, MedicationAdministration,
  MedicationDispense, MedicationKnowledge, MedicationRequest, MedicationStatement, MedicinalProduct,
  MedicinalProductAuthorization, MedicinalProductContraindication, MedicinalProductIndication,
  MedicinalProductIngredient, MedicinalProductInteraction, MedicinalProductManufactured,
  MedicinalProductPackaged, MedicinalProductPharmaceutical, MedicinalProductUndesirableEffect,
  MessageDefinition, MessageHeader, MolecularSequence, NamingSystem, NutritionOrder, Observation,
  ObservationDefinition, OperationDefinition, OperationOutcome, Organization, OrganizationAffiliation,
  Parameters, Patient, PaymentNotice, PaymentReconciliation, Person, PlanDefinition, Practitioner,
  PractitionerRole, Procedure, Provenance, Questionnaire, QuestionnaireResponse, RelatedPerson, RequestGroup,
  ResearchDefinition, ResearchElementDefinition, ResearchStudy, ResearchSubject, RiskAssessment,
  RiskEvidenceSynthesis, Schedule, SearchParameter, ServiceRequest, Slot, Specimen, SpecimenDefinition,
  StructureDefinition, StructureMap, Subscription, Substance, SubstanceNucleicAcid, SubstancePolymer,
  SubstanceProtein, SubstanceReferenceInformation, SubstanceSourceMaterial, SubstanceSpecification,
  SupplyDelivery, SupplyRequest, Task, TerminologyCapabilities, TestReport, TestScript, ValueSet,
  VerificationResult, VisionPrescription
}
