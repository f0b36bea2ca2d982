/*
 * Finds PHP declarations that no entry point reaches, as a global inspection over the reference
 * graph. runInspection infers implicit and inherited usages, registers non-persistent entry points
 * (tests, implicitly used functions and constructors, suppressed or out-of-scope elements) and
 * starts phase 1. queryExternalUsagesRequests is then called round after round: each call
 * recomputes reachability from all entry points with CodeScanner and, unless the whole project is
 * in scope, enqueues usage searches whose first hit turns the element into an entry point. Phase 1
 * searches strictly unreferenced elements and phase 2 unreachable ones; myPhase,
 * myProcessedSuspicious and wasGraphFullyTraversed carry this state between calls.
 */
package com.jetbrains.php.lang.inspections.deadcode;

import com.google.common.base.Predicates;
import com.intellij.analysis.AnalysisBundle;
import com.intellij.analysis.AnalysisScope;
import com.intellij.codeInspection.GlobalInspectionContext;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemDescriptionsProcessor;
import com.intellij.codeInspection.ex.GlobalInspectionContextBase;
import com.intellij.codeInspection.ex.JobDescriptor;
import com.intellij.codeInspection.options.OptPane;
import com.intellij.codeInspection.options.OptionController;
import com.intellij.codeInspection.reference.EntryPoint;
import com.intellij.codeInspection.reference.RefElement;
import com.intellij.codeInspection.reference.RefElementImpl;
import com.intellij.codeInspection.reference.RefEntity;
import com.intellij.codeInspection.reference.RefManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.deadcode.coreDeclaration.PhpCoreHandler;
import com.jetbrains.php.lang.inspections.deadcode.filters.PhpCommonRefFilter;
import com.jetbrains.php.lang.inspections.deadcode.filters.PhpRefUnreachableFilter;
import com.jetbrains.php.lang.inspections.deadcode.filters.PhpStrictUnreferencedFilter;
import com.jetbrains.php.lang.inspections.deadcode.local.PhpUnusedSymbolsInspection;
import com.jetbrains.php.lang.inspections.deadcode.magicDeclaration.PhpMagicContext;
import com.jetbrains.php.lang.inspections.reference.PhpEntryPointsManager;
import com.jetbrains.php.lang.inspections.reference.PhpGlobalInspectionContext;
import com.jetbrains.php.lang.inspections.reference.PhpMembersToReportOptionsPanel;
import com.jetbrains.php.lang.inspections.reference.PhpRefManager;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClass;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClassImpl;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClassMember;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClassMemberImpl;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefConstant;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefConstantImpl;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefElement;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefElementImpl;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefField;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefFileImpl;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefFunction;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefFunctionImpl;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefMethod;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefMethodImpl;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefNamespaceImpl;
import com.jetbrains.php.lang.inspections.reference.util.PhpRefScopeUtil;
import com.jetbrains.php.lang.inspections.reference.visitors.PhpRefVisitor;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.codeInspection.options.OptPane.*;

/**
 * Settings come from three sources, the public flags below, the members-to-report panel and the
 * cloned entry point extensions, and all of them are read from and written to the same XML
 * element.
 */
public class PhpUnusedDeclarationInspection extends PhpGlobalInspectionTool {

  @NotNull
  @NonNls
  public static final String SHORT_NAME = "PhpUnused";

  @NotNull
  @NonNls
  public static final String ALTERNATIVE_ID = "PhpUnused";


  @NotNull
  @NonNls
  private static final String DEAD_CODE_TOOL = "com.intellij.phpDeadCode";

  @NotNull
  private static final Logger LOG = Logger.getInstance(PhpUnusedDeclarationInspection.class);

  /**
   * Holds one clone per registered entry point extension that cloned without error, sorted by
   * display name; settings, option handling and isSuitedForEntryPoint work only with these clones.
   */
  @NotNull
  private final List<EntryPoint> myExtensions = ContainerUtil.createLockFreeCopyOnWriteList();

  @NotNull
  private final PhpMembersToReportOptionsPanel myMembersToReportOptionsPanel = new PhpMembersToReportOptionsPanel();

  /**
   * Returned by getSharedLocalInspectionTool as the local counterpart of this global inspection.
   */
  @NotNull
  private final PhpUnusedSymbolsInspection myUnusedSymbolsInspection = new PhpUnusedSymbolsInspection();

  /**
   * These three public flags are bound by field name to the checkboxes and dropdown in
   * getEntryPointsPane, so renaming a field breaks its option binding.
   */
  public boolean SUPPRESS_GETTERS_AND_SETTERS = false;

  public boolean SUPPRESS_TEST_ENTRIES = true;

  public boolean SHOW_UNUSED_BY_ENTRIES = true;

  /**
   * 1 while the strict-unreferenced filter is used, 2 once the unreachable filter is;
   * runInspection sets it to 1 and only queryExternalUsagesRequests advances it.
   */
  private int myPhase;
  /**
   * True when the analysis scope contains the whole project scope; then no code outside the scope
   * can refer to an element, so the reachability pass alone decides and no external search is run.
   */
  private boolean wasGraphFullyTraversed;

  /**
   * Elements already handed to a usage search, so later rounds never enqueue them twice; it is
   * non-null only from runInspection until the round that ends the search, which is why the
   * visitor checks it for null before use.
   */
  @Nullable
  Set<RefElement> myProcessedSuspicious;

  /**
   * Extensions are cloned once, when the inspection object is created.
   */
  public PhpUnusedDeclarationInspection() {
    initExtensions();
  }

  @NotNull
  public PhpMembersToReportOptionsPanel getMembersToReportPanel() {
    return myMembersToReportOptionsPanel;
  }

  @NotNull
  public String getShortName() {
    return SHORT_NAME;
  }

  @Override
  @NotNull
  public LocalInspectionTool getSharedLocalInspectionTool() {
    return myUnusedSymbolsInspection;
  }

  /**
   * A clone that throws is logged and skipped, so one failing extension leaves the others usable.
   * Sorting ignores case, so "beta" lands before "Gamma".
   */
  public void initExtensions() {
    final List <EntryPoint> deadCodeAddIns = new SmartList();

    for (final EntryPoint entryPointTool : getExtensions()) {
      try {
        deadCodeAddIns.add(entryPointTool.clone());
      }
      catch (Exception e) {
        LOG.error(e);
      }
    }

    ContainerUtil.sort(deadCodeAddIns, (o1, o2) -> o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName()));
    myExtensions.addAll(deadCodeAddIns);
  }

  public static EntryPoint[] getExtensions() {
    // Reads every extension registered under DEAD_CODE_TOOL in the root extension area.
    return Extensions.getRootArea().getExtensionPoint(DEAD_CODE_TOOL).getExtensions();
  }

  /**
   * Order matters only in that each reader takes its own attributes from the same node: first the
   * base inspection, then the members panel, then every cloned extension.
   */
  @Override
  public void readSettings(@NotNull final Element node) throws InvalidDataException {
    super.readSettings(node);
    getMembersToReportPanel().readSettings(node);
    myExtensions.forEach(extension -> extension.readExternal(node));
  }

  @Override
  public void writeSettings(@NotNull final Element node) throws WriteExternalException {
    super.writeSettings(node);
    getMembersToReportPanel().writeSettings(node);
    myExtensions.forEach(extension -> extension.writeExternal(node));
  }

  /**
   * The inference pass over the whole graph finishes before any entry point is chosen, so the
   * second pass sees inferred state for every element instead of only those visited earlier in the
   * same iteration.
   */
  @Override
  public void runInspection(@NotNull AnalysisScope scope,
                            @NotNull InspectionManager manager,
                            @NotNull GlobalInspectionContext globalContext,
                            @NotNull ProblemDescriptionsProcessor problemDescriptionsProcessor) {
    RefManager refManager = globalContext.getRefManager();
    // ObjectUtils.notNull falls back to the scope argument when the ref manager has no scope of
    // its own.
    wasGraphFullyTraversed = PhpRefScopeUtil
      .containsProjectScope(globalContext.getProject(), ObjectUtils.notNull(refManager.getScope(), scope));

    refManager.iterate(new PhpRefVisitor() {
      @Override
      public void visitRefClass(PhpRefClass refClass) {
        PhpRefClassImpl.acceptImplicitlyUsagesInfo((PhpRefClassImpl)refClass, wasGraphFullyTraversed, isWithTestEntries());
      }

      @Override
      public void visitRefMember(PhpRefClassMember refClassMember) {
        PhpRefClassMemberImpl.inferUsagesByInheritance(refClassMember);
      }
    });

    refManager.iterate(new PhpRefVisitor() {
      @Override
      public void visitElement(@NotNull RefEntity refEntity) {
        if (refEntity instanceof RefElementImpl) {
          RefElementImpl refElement = (RefElementImpl)refEntity;

          // Only elements still marked suspicious are candidates for becoming entry points here;
          // all others are skipped.
          if (!refElement.isSuspicious()) return;

          // Test and implicit-usage checks run only for elements that are not entries yet, while
          // the suppression check below runs for every suspicious element that has a file.
          if (!refElement.isEntry()) {
            acceptAsEntryTestElements(refElement);
            acceptAsImplicitlyUsed(refElement);
          }

          PsiFile file = refElement.getContainingFile();
          if (file != null) {
            suppressRefElementAsEntry(refElement, file);
          }
        }
      }

      private void acceptAsImplicitlyUsed(@NotNull RefElementImpl refElement) {
        if (refElement instanceof PhpRefFunctionImpl) {
          if (((PhpRefFunctionImpl)refElement).getImplicitlyUsed()) {
            // Registered as non-persistent, like every entry point this class adds, so it applies
            // to this analysis only.
            PhpRefManager.getEntryPointsManager(refManager).addEntryPoint(refElement, /*isPersistent = */false);
          }
        }
        else if (refElement instanceof PhpRefClassImpl) {
          // For classes, an implicitly used constructor is what makes the class itself an entry
          // point.
          if (((PhpRefClassImpl)refElement).isConstructorImplicitlyUsed()) {
            PhpRefManager.getEntryPointsManager(refManager).addEntryPoint(refElement, /*isPersistent = */false);
          }
        }
      }

      private void acceptAsEntryTestElements(@NotNull RefElementImpl refElement) {
        if (refElement instanceof PhpRefMethod) {
          if (((PhpRefMethod)refElement).isTest()) {
            PhpRefManager.getEntryPointsManager(refManager).addEntryPoint(refElement, /*isPersistent = */false);
          }
        }
        else if (refElement instanceof PhpRefClass) {
          if (((PhpRefClass)refElement).isTest()) {
            PhpRefManager.getEntryPointsManager(refManager).addEntryPoint(refElement, /*isPersistent = */false);
          }
        }
      }

      private void suppressRefElementAsEntry(@NotNull final RefElementImpl refElement, @NotNull final PsiFile file) {
        // An element becomes an entry point when it is suppressed under either ID, or when its
        // file lies outside the scope and is excluded from checking for this inspection.
        if (refElement.isSuppressed(getShortName(), ALTERNATIVE_ID) ||
            (!((GlobalInspectionContextBase)globalContext).isToCheckFile(file, PhpUnusedDeclarationInspection.this) &&
             !scope.contains(file))) {
          PhpRefManager.getEntryPointsManager(refManager).addEntryPoint(refElement, /*isPersistent = */false);
        }
      }
    });


    // Phase 1 and an empty processed set start the rounds of queryExternalUsagesRequests; without
    // this reset the null check there would skip every element.
    myPhase = 1;
    myProcessedSuspicious = new HashSet<>();
  }

  /**
   * Phase 1 uses the strict filter that accepts elements with no references at all; any later
   * phase uses the filter that accepts elements unreachable from entry points.
   */
  public PhpCommonRefFilter getFilter(@NotNull final GlobalInspectionContext globalContext, boolean firstPhase) {
      return firstPhase ?
             new PhpStrictUnreferencedFilter(this, globalContext) :
             new PhpRefUnreachableFilter(this, globalContext);
  }

  /**
   * Returns true to ask for another round of external usage search and false to end it. Example
   * trace: round one in phase 1 enqueues searches and returns true; round two finds nothing new,
   * switches to phase 2 and returns true; round three enqueues with the unreachable filter and
   * returns true; round four adds nothing and, still in phase 2, returns false.
   */
  @Override
  public boolean queryExternalUsagesRequests(@NotNull InspectionManager manager,
                                             @NotNull GlobalInspectionContext globalContext,
                                             @NotNull ProblemDescriptionsProcessor problemDescriptionsProcessor) {
    // Checking for reachable refs
    checkForReachableRefs(globalContext);
    // With the whole project analysed, reachability from entry points is final, so the search ends
    // at once in phase 2.
    if (wasGraphFullyTraversed) {
      myPhase = 2;
      myProcessedSuspicious = null;
      return false;
    }

    final PhpCommonRefFilter refFilter = getFilter(globalContext, myPhase == 1);
    // A Ref holder lets the anonymous visitors below record whether any search was enqueued; only
    // the field, function and method visitors set it.
    final Ref<Boolean> requestAdded = new Ref<>(Boolean.valueOf(false));
    final AnalysisScope analysisScope = globalContext.getRefManager().getScope();

    final RefManager refManager = globalContext.getRefManager();
    refManager.iterate(new PhpRefVisitor() {
      @Override
      public void visitElement(@NotNull RefEntity refEntity) {
        // Without a ref manager scope nothing is enqueued, so the round ends as if no request was
        // added.
        if (analysisScope == null) return;
        if (!(refEntity instanceof PhpRefElementImpl)) return;

        final PhpRefElementImpl refElement = (PhpRefElementImpl)refEntity;
        // Anonymous classes are never searched for external usages.
        if (refEntity instanceof PhpRefClass && ((PhpRefClass) refEntity).isAnonymous()) return;

        // An element is searched only if it belongs to the scope, is not from common code and
        // passes the current phase filter.
        boolean accepted = refManager.belongsToScope(refElement.getPhpElement()) && !refElement.isFromCommon() && refFilter.accepts(refElement);

        if (accepted && myProcessedSuspicious != null && !myProcessedSuspicious.contains(refElement)) {
          refElement.accept(new PhpRefVisitor() {
            // Shared by the function, method, field and constant searches: the first reference
            // found makes the element an entry point and returning false stops that search.
            // isSensibleToProcess lets the search be skipped once the element is already an entry,
            // for example after a derived-usage processor hit first.
            private final PhpGlobalInspectionContext.UsagesProcessor myUsagesProcessor = new PhpGlobalInspectionContext.UsagesProcessor() {
              @Override
              public boolean process(@Nullable PsiReference psiReference) {
                PhpRefManager.getEntryPointsManager(refManager).addEntryPoint(refElement, false);
                return false;
              }

              @Override
              public boolean isSensibleToProcess() {
                return !refElement.isEntry();
              }
            };

            @Override
            public void visitRefField(@NotNull final PhpRefField refField) {
              myProcessedSuspicious.add(refField);
              PhpGlobalInspectionContext
                .getInstance(globalContext)
                .enqueueDerivedFieldUsagesProcessor(refField, member -> {
                  PhpRefManager.getEntryPointsManager(refManager).addEntryPoint(refField, false);
                  return false;
                });
              PhpGlobalInspectionContext.getInstance(globalContext).enqueueFieldUsagesProcessor(refField, myUsagesProcessor);
              requestAdded.set(true);
            }

            @Override
            public void visitRefFunction(@NotNull PhpRefFunction refFunction) {
              myProcessedSuspicious.add(refFunction);
              PhpGlobalInspectionContext.getInstance(globalContext).enqueueFunctionUsagesProcessor(refFunction, myUsagesProcessor);
              requestAdded.set(true);
            }

            @Override
            public void visitRefMethod(@NotNull final PhpRefMethod refMethod) {
              myProcessedSuspicious.add(refMethod);

              // A method that PhpMagicContext says cannot have external references becomes an
              // entry point directly, with no search.
              if (!PhpMagicContext.canHaveExternalReferences(refMethod)) {
                PhpRefManager.getEntryPointsManager(refManager).addEntryPoint(refMethod, false);
              }
              else {
                PhpGlobalInspectionContext
                  .getInstance(globalContext)
                  .enqueueDerivedMethodUsagesProcessor(refMethod, member -> {
                    PhpRefManager.getEntryPointsManager(refManager).addEntryPoint(refMethod, false);
                    return false;
                  });
                PhpGlobalInspectionContext
                  .getInstance(globalContext)
                  .enqueueMethodUsagesProcessor(refMethod, myUsagesProcessor);
              }
              requestAdded.set(true);
            }

            @Override
            public void visitRefClass(@NotNull final PhpRefClass refClass) {
              myProcessedSuspicious.add(refClass);
              // Anonymous classes are recorded as processed but get no search.
              if (refClass.isAnonymous()) {
                return;
              }
              PhpGlobalInspectionContext
                .getInstance(globalContext)
                .enqueueDerivedClassesProcessor(refClass, clazz -> {
                  PhpRefManager.getEntryPointsManager(refManager).addEntryPoint(refClass, false);
                  return false;
                });
              PhpGlobalInspectionContext.getInstance(globalContext).enqueueClassUsagesProcessor(refClass, myUsagesProcessor);
            }

            @Override
            public void visitRefConstant(PhpRefConstant refConstant) {
              myProcessedSuspicious.add(refConstant);
              // A constant with an empty name is recorded as processed but not searched.
              if (!refConstant.getName().isEmpty()) {
                PhpGlobalInspectionContext.getInstance(globalContext)
                  .enqueueConstantUsagesProcessor(refConstant, myUsagesProcessor);
              }
            }
          });
        }
      }
    });

    // No search was added this round: in phase 2 the work is done, in phase 1 the next call
    // switches to the unreachable filter, so at least one more round always follows phase 1.
    if (!requestAdded.get()) {
      if (myPhase == 2) {
        myProcessedSuspicious = null;
        return false;
      }

      myPhase = 2;
    }

    return true;
  }

  /**
   * Recomputes reachability from scratch: every checked member is reset to unreachable, then
   * CodeScanner walks out from every current entry point, including those added by found external
   * usages.
   */
  void checkForReachableRefs(@NotNull final GlobalInspectionContext context) {
    RefManager refManager = context.getRefManager();
    cleanRefsReachability(context, refManager);
    CodeScanner codeScanner = new CodeScanner();
    for (RefElement entry : PhpRefManager.getEntryPointsManager(refManager).getEntryPoints(refManager)) {
      entry.accept(codeScanner);
    }

    // Each pass may instantiate classes whose delayed instance methods now become processable,
    // which can instantiate more classes. Example: main() calls $a->foo() on class A, so foo is
    // delayed; another entry runs new A(), instantiating A and setting the count to 1. The loop
    // resets the count to 0 and revisits foo, which is now reachable; if that instantiates nothing
    // new, the count stays 0 and the loop ends.
    while (codeScanner.myInstantiatedClassesCount != 0) {
      codeScanner.myInstantiatedClassesCount = 0;
      codeScanner.processDelayedMethods();
    }
  }

  /**
   * Only members this inspection is set to check are reset; other elements keep their previous
   * reachability flag.
   */
  void cleanRefsReachability(@NotNull final GlobalInspectionContext context, final @NotNull RefManager refManager) {
    refManager.iterate(new PhpRefVisitor() {
      @Override
      public void visitElement(@NotNull RefEntity refEntity) {
        if (refEntity instanceof PhpRefElementImpl &&
            ((GlobalInspectionContextBase)context).isToCheckMember((PhpRefElementImpl)refEntity, PhpUnusedDeclarationInspection.this)) {
          ((PhpRefElementImpl)refEntity).setReachable(false);
        }
      }
    });
  }

  @Override
  public JobDescriptor[] getAdditionalJobs(@NotNull GlobalInspectionContext context) {
    // Declares the graph-building and external-usage jobs so their progress is shown while the
    // inspection runs.
    return new JobDescriptor[]{context.getStdJobDescriptors().BUILD_GRAPH, context.getStdJobDescriptors().FIND_EXTERNAL_USAGES,};
  }

  /**
   * An element without a PSI element can never be an entry point.
   */
  public boolean isSuitedForEntryPoint(@NotNull RefElement refElement) {
    PsiElement psiElement = refElement.getPsiElement();
    if (psiElement != null) {
      return isSuitedForEntryPoint(psiElement);
    }
    return false;
  }

  /**
   * True when any selected extension accepts the element or the project's entry point patterns
   * match it; ContainerUtil.or stops at the first accepting extension.
   */
  public boolean isSuitedForEntryPoint(@NotNull PsiElement psiElement) {
    PhpEntryPointsManager pointsManager = PhpEntryPointsManager.getProjectInstance(psiElement.getProject());
    return ContainerUtil.or(myExtensions, extension -> extension.isSelected() && extension.isEntryPoint(psiElement))
           || pointsManager.isAcceptedByPattern(psiElement);
  }

  public boolean isSuppressedGettersSetters() {
    return SUPPRESS_GETTERS_AND_SETTERS;
  }

  public boolean isWithTestEntries() {
    return SUPPRESS_TEST_ENTRIES;
  }

  public boolean isShowUnusedByEntries() {
    return SHOW_UNUSED_BY_ENTRIES;
  }

  @NotNull
  @Override
  public OptPane getOptionsPane() {
    // The "members" prefix here must match the one used in getOptionController, or the panel's
    // options would not be routed to its controller.
    return pane(
      tabs(myMembersToReportOptionsPanel.getOptionsPane().asTab(PhpBundle.message("members.to.report")).prefix("members"),
           getEntryPointsPane().asTab(PhpBundle.message("entry.points.tab"))
      )
    );
  }

  @Override
  public @NotNull OptionController getOptionController() {
    // Option ids starting with "members" go to the members panel's controller; all others fall
    // through to the default field-based controller.
    return super.getOptionController().onPrefix("members", myMembersToReportOptionsPanel.getOptionController());
  }

  /**
   * Checkbox ids are the names of the public boolean fields; the dropdown stores "true" or "false"
   * into SHOW_UNUSED_BY_ENTRIES.
   */
  private static OptPane getEntryPointsPane() {
    return pane(
      horizontalStack(
        PhpInspectionButtons.inspectionButton(PhpInspectionButtons.ButtonKind.CODE_PATTERNS),
        PhpInspectionButtons.inspectionButton(PhpInspectionButtons.ButtonKind.SUPPRESSED_ANNOTATIONS)
      ),
      checkbox("SUPPRESS_GETTERS_AND_SETTERS",
               PhpBundle.message("inspection.unused.declaration.option.test.suppressGettersAndSetters")),
      checkbox("SUPPRESS_TEST_ENTRIES", PhpBundle.message("inspection.unused.declaration.option.test.entry_points")),
      dropdown("SHOW_UNUSED_BY_ENTRIES",
               "",
               option("true",
                      PhpBundle.message("inspection.unused.declaration.option.show.unused_from_entries")
               ),
               option("false",
                      PhpBundle.message("inspection.unused.declaration.option.show_strictly_unused")
               )
               )
    );
  }

  public boolean isWasGraphFullyTraversed() {
    return wasGraphFullyTraversed;
  }

  public static String getName() {
    return AnalysisBundle.message("inspection.dead.code.display.name");
  }


  /**
   * Marks everything reachable from the entry points it is applied to. An instance method counts
   * only once its owner class is instantiated: earlier visits park it in myClassIDtoMethods and
   * processDelayedMethods revisits it later. myInstantiatedClassesCount counts newly instantiated
   * classes so checkForReachableRefs can loop until no new class appears.
   */
  private static class CodeScanner extends PhpRefVisitor {

    /**
     * Maps an owner class to the instance methods that were reached before that class was
     * instantiated; entries stay after processing and are skipped through myProcessedFunctions.
     */
    @NotNull
    private final Map<PhpRefClass, Set<PhpRefMethod>> myClassIDtoMethods = new HashMap<>();

    @NotNull
    private final Set<PhpRefClass> myInstantiatedClasses = new HashSet<>();

    /**
     * Holds both functions and methods already made reachable; it ends recursion when functions or
     * methods call each other in a cycle.
     */
    @NotNull
    private final Set<PhpRefFunction> myProcessedFunctions = new HashSet<>();

    /**
     * Incremented once per newly instantiated class and reset by checkForReachableRefs before each
     * delayed-method pass.
     */
    private int myInstantiatedClassesCount;

    @Override
    public void visitRefConstant(@NotNull PhpRefConstant refConstant) {
      makeContentReachable((PhpRefConstantImpl) refConstant);
    }

    @Override
    public void visitRefFile(@NotNull PhpRefFileImpl refFile) {
      makeContentReachable(refFile);
    }

    @Override
    public void visitRefNamespace(@NotNull PhpRefNamespaceImpl refNamespace) {
      makeContentReachable(refNamespace);
    }

    @Override
    public void visitRefFunction(@NotNull PhpRefFunction refFunction) {
      // add returns false on a repeat visit, so recursion through mutually calling functions stops
      // there.
      if (myProcessedFunctions.add(refFunction)) {
        makeContentReachable((PhpRefFunctionImpl)refFunction);
      }
    }

    @Override
    public void visitRefMethod(@NotNull PhpRefMethod refMethod) {
      if (!myProcessedFunctions.contains(refMethod)) {
        boolean classWasInstantiated = isClassInstantiated(refMethod.getOwnerClass());
        // False only for a method parked earlier whose class is still not instantiated; such a
        // revisit does nothing. A method seen for the first time is always allowed, even when it
        // is then parked.
        boolean allowedToProcess = !isDelayed(refMethod) || classWasInstantiated;

        // A method with a static constructor instantiates its owner class and all subclasses, then
        // visits every overriding method as well.
        if (refMethod.isWithStaticConstructor()) {
          myProcessedFunctions.add(refMethod);
          addInstantiatedClassWithSubs(refMethod.getOwnerClass());
          makeContentReachable((PhpRefMethodImpl)refMethod);

          for (PhpRefMethod refDerived : refMethod.getDerivedMethods()) {
            visitRefMethod(refDerived);
          }
        }
        else if (refMethod.isConstructor() || refMethod.isStatic()) {
          myProcessedFunctions.add(refMethod);
          addInstantiatedClass(refMethod.getOwnerClass());
          makeContentReachable((PhpRefMethodImpl)refMethod);
        }
        else if (allowedToProcess) {
          if (classWasInstantiated) {
            myProcessedFunctions.add(refMethod);
            makeContentReachable((PhpRefMethodImpl)refMethod);
          }
          else {
            // the owner class is not instantiated yet, revisit once it is
            addDelayedMethod(refMethod);
          }
          // Derived members are traversed even when this method itself is parked for later.
          traverseDerivedMembers(refMethod);
        }

        // Duplicates and test PHPDoc references are followed on each allowed visit, including a
        // first visit that only parks the method.
        if (allowedToProcess) {
          traverseDuplicates((PhpRefClassMemberImpl)refMethod);
          if (refMethod.isTest()) {
            traversePhpDocReferences(refMethod);
          }
        }
      }
    }

    /**
     * When the member was used only by itself or its parent, its overrides are not reached through
     * it.
     */
    private void traverseDerivedMembers(@NotNull PhpRefClassMember refClassMember) {
      if (!refClassMember.wasUsedBySelfOrParentOnly()) {
        for (PhpRefClassMember refDerived : refClassMember.getDerivedMembers()) {
          apply(refDerived);
        }
      }
    }

    /**
     * Skipping the class itself and already reachable duplicates keeps duplicate groups from
     * visiting each other forever.
     */
    private void traverseDuplicates(@NotNull PhpRefClassImpl aClass) {
      if (aClass.isWithDuplicates()) {
        for (PhpRefClass duplicate : aClass.getDuplicates()) {
          if (duplicate != aClass && !duplicate.isReachable()) {
            apply(duplicate);
          }
        }
      }
    }

    /**
     * Member duplicates are applied without a check here; the visit method for each member kind
     * guards against repeats.
     */
    private void traverseDuplicates(@NotNull PhpRefClassMemberImpl member) {
      for (PhpRefClassMember duplicate : member.getDuplicates()) {
        apply(duplicate);
      }
    }

    private void traverseOutReferences(@NotNull RefElement refElement) {
      for (RefElement refCallee : refElement.getOutReferences()) {
        refCallee.accept(this);
      }
    }

    /**
     * addInstantiatedClass recurses up the hierarchy through this method, so every ancestor counts
     * as instantiated and its parked instance methods become processable.
     */
    private void traverseSuperClasses(@NotNull PhpRefClass refClass) {
      for (PhpRefClass refSuperClass : refClass.getSuperClasses()) {
        addInstantiatedClass(refSuperClass);
      }
    }

    private void traversePhpDocReferences(@NotNull PhpRefElement refElement) {
      for (RefElement refCallee : refElement.getPhpDocReferences()) {
        refCallee.accept(this);
      }
    }

    @Override
    public void visitRefClass(@NotNull PhpRefClass refClass) {
      // The class is flagged reachable before it is instantiated, so a cycle that leads back to it
      // returns at once.
      if (!refClass.isReachable()) {
        ((PhpRefClassImpl)refClass).setReachable(true);
        addInstantiatedClass(refClass);
      }
    }

    @Override
    public void visitRefField(@NotNull PhpRefField refField) {
      // makeContentReachable sets the reachable flag first, so when the mirror's own mirror leads
      // back here the guard stops the recursion.
      if (!refField.isReachable()) {
        makeContentReachable((PhpRefElementImpl)refField);
        makeClassInitializersReachable(refField.getOwnerClass());
        traverseDerivedMembers(refField);

        PhpRefField fieldMirror = refField.getRefMirror();
        if (fieldMirror != null) {
          visitRefField(fieldMirror);
        }

        traverseDuplicates((PhpRefClassMemberImpl)refField);
      }
    }

    /**
     * Only a class not yet in the set is instantiated, which keeps the count at one per class and
     * stops cycles in the superclass chain.
     */
    protected void addInstantiatedClass(@NotNull PhpRefClass refClass) {
      if (myInstantiatedClasses.add(refClass)) {
        instantiateClass((PhpRefClassImpl) refClass);

        traverseSuperClasses(refClass);
      }
    }

    protected void addInstantiatedClassWithSubs(@NotNull PhpRefClass refClass) {
      addInstantiatedClassWithSubsInternal(refClass, new HashSet<>());
    }

    /**
     * usedClasses guards this walk against revisiting subclasses; the constructor is applied even
     * when the class was instantiated earlier by another path.
     */
    private void addInstantiatedClassWithSubsInternal(@NotNull PhpRefClass refClass, @NotNull Set<PhpRefClass> usedClasses) {
      if (usedClasses.add(refClass)) {
        if (myInstantiatedClasses.add(refClass)) {
          instantiateClass((PhpRefClassImpl)refClass);
        }

        apply(refClass.getConstructor());

        for (PhpRefClass subClass : refClass.getSubClasses()) {
          addInstantiatedClassWithSubsInternal(subClass, usedClasses);
        }
      }
    }

    /**
     * Both callers guard this with myInstantiatedClasses.add, so each class is counted at most
     * once per scan.
     */
    private void instantiateClass(@NotNull PhpRefClassImpl refClass) {
      refClass.setReachable(true);
      myInstantiatedClassesCount += 1;
      makeClassInitializersReachable(refClass);

      if (refClass.isTest()) {
        traversePhpDocReferences(refClass);
      }

      if (refClass.isWithDuplicates()) {
        traverseDuplicates(refClass);
      }
    }

    protected boolean isClassInstantiated(@Nullable PhpRefClass refClass) {
      return myInstantiatedClasses.contains(refClass);
    }

    /**
     * The flag is set before following out-references, so reference cycles end when they reach an
     * element already marked.
     */
    protected void makeContentReachable(@NotNull RefElementImpl refElement) {
      refElement.setReachable(true);
      traverseOutReferences(refElement);
      makeUsedByStaticReferenceReachable(refElement);
    }

    private void makeUsedByStaticReferenceReachable(@NotNull RefElementImpl refElement) {
      if (refElement instanceof PhpRefClassMember && ((PhpRefClassMember)refElement).wasUsedByStaticReference()) {
        makeClassMembersReachable((PhpRefClassMember)refElement);
      }
    }

    protected void makeClassMembersReachable(@Nullable PhpRefClassMember refClassMember) {
      makeClassMembersReachableInternal(refClassMember, new HashSet<>());
    }

    /**
     * Derived members are handled before the member itself, and constructors do not descend into
     * subclass constructors; members tracks what this call has seen, so shared overrides are
     * applied once.
     */
    private void makeClassMembersReachableInternal(@Nullable PhpRefClassMember refClassMember, @NotNull Set<PhpRefClassMember> members) {
      if (refClassMember != null && members.add(refClassMember)) {
        if (canToDescent(refClassMember)) {
          for (PhpRefClassMember derivedMember : refClassMember.getDerivedMembers()) {
            makeClassMembersReachableInternal(derivedMember, members);
          }
        }

        apply(refClassMember);
      }
    }

    private static boolean canToDescent(@NotNull PhpRefClassMember member) {
      if (member instanceof PhpRefMethod) {
        return !((PhpRefMethod)member).isConstructor();
      }

      return true;
    }

    /**
     * A null class, or one that is not a PhpRefClassImpl, is ignored.
     */
    protected void makeClassInitializersReachable(@Nullable PhpRefClass refClass) {
      if (refClass instanceof PhpRefClassImpl refClassImpl) {
        traverseOutReferences(refClassImpl);
        makeImplicitlyUsedFieldsReachable(refClassImpl);
        makeImplicitlyUsedMethodsReachable(refClassImpl);
        makeImplicitlyUsedConstructorReachable(refClassImpl);
      }
    }

    private void makeImplicitlyUsedFieldsReachable(@NotNull PhpRefClassImpl refClass) {
      if (refClass.isFieldsImplicitlyUsed()) {
        // Implicit field usage reaches only public, non-static, non-constant fields that are not
        // already reachable.
        refClass.getOwnFields().filter(Predicates.not(RefElement::isReachable)).filter(Predicates.not(element -> element.isConstant())).filter(Predicates.not(element -> element.isStatic())).filter(PhpRefClassMemberImpl::isPublic)
          .forEach(this::makeContentReachable);
      }
    }

    private void makeImplicitlyUsedMethodsReachable(@NotNull PhpRefClassImpl refClass) {
      for (PhpRefMethodImpl phpRefMethod : refClass.getOwnMethods()) {
        // A magic method referenced in its class context is reachable; any other method is
        // reachable only if a core declaration handler for the class infers an implicit usage of
        // its name.
        if (PhpLangUtil.isMagicMethod(phpRefMethod.getName()) && PhpMagicContext.isMagicMethodReferenced(phpRefMethod, phpRefMethod.getName())) {
          makeClassMembersReachable(phpRefMethod);
        }
        else {
          PhpCoreHandler coreHandler = PhpCoreHandler.getCoreDeclarationProvider(refClass, phpRefMethod);
          if (coreHandler != null && coreHandler.inferImplicitlyUsages(refClass, phpRefMethod.getName())) {
            makeClassMembersReachable(phpRefMethod);
          }
        }
      }
    }

    private void makeImplicitlyUsedConstructorReachable(@NotNull PhpRefClass refClass) {
      // Applies only when the class declares its own constructor rather than having an implicit
      // one.
      if (refClass.isConstructorImplicitlyUsed() && !refClass.isWithImplicitConstructor()) {
        makeClassMembersReachable(refClass.getConstructor());
      }
    }

    protected void addDelayedMethod(@NotNull PhpRefMethod refMethod) {
      PhpRefClass refClass = refMethod.getOwnerClass();
      // Get-or-create: a fresh set is used when the class has none yet, and putIfAbsent stores it
      // without replacing an existing set.
      Set<PhpRefMethod> methods = ObjectUtils.notNull(myClassIDtoMethods.get(refClass), HashSet::new);

      myClassIDtoMethods.putIfAbsent(refClass, methods);
      methods.add(refMethod);
    }

    protected boolean isDelayed(@NotNull PhpRefMethod refMethod) {
      // A method counts as delayed only if it was parked under its current owner class.
      Set<PhpRefMethod> refMethods = myClassIDtoMethods.get(refMethod.getOwnerClass());
      return refMethods != null && refMethods.contains(refMethod);
    }

    protected void processDelayedMethods() {
      // Iterates over array snapshots because visiting a method can instantiate classes and park
      // more methods while the loop runs; methods already processed return at once in
      // visitRefMethod.
      for (PhpRefClass refClass : myInstantiatedClasses.toArray(PhpRefClass.EMPTY_ARRAY)) {
        if (isClassInstantiated(refClass)) {
          Set<PhpRefMethod> methods = ObjectUtils.notNull(myClassIDtoMethods.get(refClass), Collections.emptySet());
          for (PhpRefMethod method : methods.toArray(PhpRefMethod.EMPTY_ARRAY)) {
            visitRefMethod(method);
          }
        }
      }
    }
  }
}
