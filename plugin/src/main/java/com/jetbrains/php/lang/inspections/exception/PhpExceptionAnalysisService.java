/*
 * Records, for each PHP file, the points where code can throw: throw statements, function and
 * method calls, and constructor calls. Each point is stored with the catch types of its enclosing
 * catch clauses, and the records are kept in a persistent file gist. Queries then read that data
 * back to find the exceptions a scope may throw. PROVIDER runs LocalControlFlowProcessor once per
 * scope and EXTERNALIZER writes the result to the gist. At query time loadSignatures fetches a
 * scope's SignatureList, and collectThrownExceptions resolves its deferred entries through
 * PhpIndex and follows calls level by level up to a depth. GUARD stops call cycles, and the
 * per-level cached values in KEY_MAP hold whole-scope results until any PSI change.
 */
package com.jetbrains.php.lang.inspections.exception;

import com.google.common.collect.ImmutableMap;
import com.intellij.openapi.diagnostic.Attachment;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.RecursionGuard;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.ArrayFactory;
import com.intellij.util.ArrayUtil;
import com.intellij.util.NullableFunction;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.gist.GistManager;
import com.intellij.util.gist.PsiFileGist;
import com.intellij.util.io.DataExternalizer;
import com.jetbrains.php.config.PhpAnalysisConfiguration;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCatchConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConstructorCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpHostInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpThrowInstruction;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;

import gnu.trove.TIntHashSet;
import gnu.trove.TIntObjectHashMap;
import gnu.trove.TObjectIntHashMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Has no instance state: every field and method is static, and the caches it uses are attached to
 * PSI elements and files.
 */
public class PhpExceptionAnalysisService {
  private static final Logger LOG = Logger.getInstance(PhpExceptionAnalysisService.class);

  /**
   * Key for the cached copy of a file's gist map that loadSignatures attaches to the PsiFile; the
   * map is rebuilt only when that file changes, not on every query.
   */
  private static final Key<ParameterizedCachedValue<Map<String, SignatureList>, PsiFile>> GIST_KEY =
    Key.create("PhpExceptionAnalysisService.GIST_KEY");

  /**
   * Per map entry it writes the name, the exception string table, then each signature's range, its
   * thrown codes and its (range, code) pairs. Codes are indexes into that entry's own string
   * table, and read must consume fields in exactly the order save writes them.
   */
  private static final DataExternalizer<Map<String, SignatureList>> EXTERNALIZER = new DataExternalizer<Map<String, SignatureList>>() {
    @Override
    public void save(@NotNull DataOutput out, Map<String, SignatureList> value) throws IOException {
      // The entry count comes first so read knows how many entries follow; each array below is
      // likewise prefixed by its length.
      out.writeInt(value.size());
      for (Map.Entry<String, SignatureList> entry : value.entrySet()) {
        out.writeUTF(entry.getKey());
        SignatureList list = entry.getValue();
        String[] exceptions = list.exceptions;
        out.writeInt(exceptions.length);
        for (String exception : exceptions) {
          try {
            out.writeUTF(exception);
          }
          catch (UTFDataFormatException e) {
            // writeUTF rejects strings whose encoded form exceeds 65535 bytes. An empty string is
            // written in its place so the element count still matches what read expects.
            LOG.error("Signature is too long to analyze", e, new Attachment("signature.txt", exception));
            out.writeUTF("");
          }
        }
        Signature[] signatures = list.signatures;
        out.writeInt(signatures.length);
        for (Signature signature : signatures) {
          writeTextRange(out, signature.thrownRange);
          int[] thrownExceptions = signature.thrownExceptions;
          out.writeInt(thrownExceptions.length);
          for (int thrownException : thrownExceptions) {
            out.writeInt(thrownException);
          }
          RangeCode[] coughExceptions = signature.coughExceptions;
          out.writeInt(coughExceptions.length);
          for (RangeCode coughException : coughExceptions) {
            writeTextRange(out, coughException.range);
            out.writeInt(coughException.code);
          }
        }
      }
    }

    // A range is two ints, start then end; readTextRange reads them back in the same order.
    private void writeTextRange(@NotNull DataOutput out, @NotNull TextRange thrownRange) throws IOException {
      out.writeInt(thrownRange.getStartOffset());
      out.writeInt(thrownRange.getEndOffset());
    }

    @Override
    public Map<String, SignatureList> read(@NotNull DataInput in) throws IOException {
      // Keys come from a saved Map and so are unique, which ImmutableMap.Builder.build needs in
      // order to succeed.
      ImmutableMap.Builder<String, SignatureList> builder = ImmutableMap.builder();
      int valueSize = in.readInt();
      for (int i = 0; i < valueSize; i++) {
        String name = in.readUTF();
        int exceptionsLength = in.readInt();
        String[] exceptions = ArrayUtil.newStringArray(exceptionsLength);
        for (int j = 0; j < exceptionsLength; j++) {
          exceptions[j] = in.readUTF();
        }
        int signaturesSize = in.readInt();
        Signature[] signatures = Signature.ARRAY_FACTORY.create(signaturesSize);
        for (int j = 0; j < signaturesSize; j++) {
          TextRange thrownRange = readTextRange(in);
          int thrownExceptionsLength = in.readInt();
          int[] thrownExceptions = ArrayUtil.newIntArray(thrownExceptionsLength);
          for (int k = 0; k < thrownExceptionsLength; k++) {
            thrownExceptions[k] = in.readInt();
          }
          int coughExceptionsSize = in.readInt();
          RangeCode[] coughExceptions = RangeCode.ARRAY_FACTORY.create(coughExceptionsSize);
          for (int k = 0; k < coughExceptionsSize; k++) {
            // Java evaluates arguments left to right, so the range's two ints are read before the
            // code, matching the order save wrote them.
            coughExceptions[k] = new RangeCode(readTextRange(in), in.readInt());
          }
          signatures[j] = new Signature(thrownRange, thrownExceptions, coughExceptions);
        }
        builder.put(name, new SignatureList(exceptions, signatures));
      }
      return builder.build();
    }

    @NotNull
    private TextRange readTextRange(@NotNull DataInput in) throws IOException {
      return TextRange.create(in.readInt(), in.readInt());
    }
  };

  /**
   * Keys here must match loadSignatures' lookup: FQN for named scopes, getName otherwise, so the
   * file's own top-level flow is stored under its file name. Namespaces and functions are stored
   * by FQN, as are the own methods of top-level classes apart from PhpDocMethod ones. A file that
   * is not a PhpFile yields an empty map.
   */
  private static final NullableFunction<PsiFile, Map<String, SignatureList>> PROVIDER = file -> {
    Map<String, SignatureList> map = ContainerUtil.newTroveMap();
    if (file instanceof PhpFile) {
      map.put(file.getName(), LocalControlFlowProcessor.calculateSignatures((PhpFile)file));
      for (PhpNamedElement element : ((PhpFile)file).getTopLevelDefs().values()) {
        if (element instanceof PhpNamespace || element instanceof Function) {
          map.put(element.getFQN(), LocalControlFlowProcessor.calculateSignatures((PhpScopeHolder)element));
        }
        else if (element instanceof PhpClass) {
          for (Method method : ((PhpClass)element).getOwnMethods()) {
            if (!(method instanceof PhpDocMethod)) {
              map.put(method.getFQN(), LocalControlFlowProcessor.calculateSignatures(method));
            }
          }
        }
      }
    }

    return map;
  };

  /**
   * Stored data is read back with EXTERNALIZER, so any change to the serialized layout or to the
   * entry prefixes needs a new version number here.
   */
  private static final PsiFileGist<Map<String, SignatureList>> GIST = GistManager.getInstance()
    .newPsiFileGist("PhpExceptionAnalysisService.GIST", 0, EXTERNALIZER, PROVIDER);

  /**
   * Tracks the scopes whose exceptions are being computed right now, so a function that reaches
   * itself through calls stops instead of recursing forever.
   */
  private static final RecursionGuard<Object> GUARD = RecursionManager.createGuard("PhpExceptionAnalysisService.GUARD");

  /**
   * Whole-scope results depend on callee bodies that may sit in other files, so the per-level
   * caches are dropped on any PSI modification.
   */
  private static final Object[] PSI_MODIFICATION_COUNT = {PsiModificationTracker.MODIFICATION_COUNT};
  private static final TIntObjectHashMap<Key<CachedValue<Set<String>>>> KEY_MAP;

  static {
    // A separate cache key exists for each level 0 to 3, since one scope gives different results
    // at different levels. For example, with depth 3 a query from level 0 follows calls three
    // levels down, while one from level 2 follows only one.
    int depth = 3;
    TIntObjectHashMap<Key<CachedValue<Set<String>>>> map = new TIntObjectHashMap<>(depth);
    for (int i = 0; i <= depth; i++) {
      map.put(i, Key.create("PhpExceptionAnalysisService.KEY.LEVEL" + i));
    }
    KEY_MAP = map;
  }

  /**
   * Starts at level 0 and keeps each exception paired with the range it comes from, so one type
   * thrown at two sites yields two pairs. Only callees reached through calls go through the level
   * caches.
   */
  @NotNull
  public static Set<Pair<TextRange, String>> getThrownExceptionsWithRanges(@NotNull PhpScopeHolder scope, int depth,
                                                                           @Nullable TextRange thrownRange, @Nullable TextRange coughRange,
                                                                           boolean strictThrownRangeComparison) {
    Set<Pair<TextRange, String>> exceptions = ContainerUtil.newTroveSet();
    BiConsumer<TextRange, String> collector = (range, exception) -> exceptions.add(Pair.create(range, exception));
    collectThrownExceptions(collector, scope, 0, depth, thrownRange, coughRange, strictThrownRangeComparison);

    return exceptions;
  }

  /**
   * The exceptions thrown in the scope (down to the configured call tree depth), each with the
   * range of the throw or call it comes from.
   */
  @NotNull
  public static Set<PhpThrownExceptionItem> getThrownExceptions(@NotNull PhpScopeHolder scope, @Nullable TextRange thrownRange,
                                                                @Nullable TextRange coughRange, boolean strictThrownRangeComparison) {
    // Call depth comes from the project's analysis configuration, not from the caller.
    int depth = PhpAnalysisConfiguration.getInstance(scope.getProject()).getCallTreeAnalysisDepth();
    Set<PhpThrownExceptionItem> items = new HashSet<>();
    for (Pair<TextRange, String> thrown : getThrownExceptionsWithRanges(scope, depth, thrownRange, coughRange, strictThrownRangeComparison)) {
      // The two-argument constructor marks every item built here as not ambiguous.
      items.add(new PhpThrownExceptionItem(thrown.second, thrown.first));
    }
    return items;
  }

  @NotNull
  public static Set<String> getThrownExceptions(@NotNull PhpScopeHolder scope, int depth,
                                                @Nullable TextRange thrownRange, @Nullable TextRange coughRange,
                                                boolean strictThrownRangeComparison) {
    // Public form that always starts at level 0.
    return getThrownExceptions(scope, 0, depth, thrownRange, coughRange, strictThrownRangeComparison);
  }

  @NotNull
  private static Set<String> getThrownExceptions(@NotNull PhpScopeHolder scopeHolder, int level, int depth,
                                                 @Nullable TextRange thrownRange, @Nullable TextRange coughRange,
                                                 boolean strictThrownRangeComparison) {
    // A PhpDocMethod scope yields nothing. A scope already on GUARD's stack also yields nothing,
    // so a recursive call chain adds no exceptions from the repeated scope.
    if (scopeHolder instanceof PhpDocMethod || GUARD.currentStack().contains(scopeHolder)) {
      return Collections.emptySet();
    }

    // Range-filtered queries skip the cache, because the cache key encodes only the level.
    if (thrownRange != null || coughRange != null) {
      return getPreventingRecursion(scopeHolder, level, depth, thrownRange, coughRange, strictThrownRangeComparison);
    }

    // strictThrownRangeComparison may be left out of the key, since with a null thrownRange it is
    // never read.
    return CachedValuesManager.getManager(scopeHolder.getProject()).getCachedValue(scopeHolder, KEY_MAP.get(level), () -> {
      Set<String> exceptions =
        getPreventingRecursion(scopeHolder, level, depth, null, null, strictThrownRangeComparison);
      return CachedValueProvider.Result.create(exceptions, PSI_MODIFICATION_COUNT);
    }, false);
  }

  @NotNull
  private static Set<String> getPreventingRecursion(@NotNull PhpScopeHolder scope, int level, int depth,
                                                    @Nullable TextRange thrownRange, @Nullable TextRange coughRange,
                                                    boolean strictThrownRangeComparison) {
    // The collection runs with the scope pushed on GUARD's stack; that is the stack the contains
    // check in getThrownExceptions inspects for nested calls.
    Set set = GUARD.doPreventingRecursion(scope, false, () -> {
      Set<String> exceptions = ContainerUtil.newTroveSet();
      BiConsumer<TextRange, String> collector = (range, exception) -> exceptions.add(exception);
      collectThrownExceptions(collector, scope, level, depth, thrownRange, coughRange, strictThrownRangeComparison);

      // An empty result is replaced by the shared Collections.emptySet, so no empty mutable set is
      // kept in a cache.
      return !exceptions.isEmpty() ? exceptions : Collections.emptySet();
    });


    return set;
  }

  private static void collectThrownExceptions(BiConsumer<TextRange, String> collector, @NotNull PhpScopeHolder scope, int level,
                                              int depth, @Nullable TextRange thrownRange, @Nullable TextRange coughRange,
                                              boolean strictThrownRangeComparison) {
    SignatureList list = loadSignatures(scope);

    Project project = scope.getProject();
    PhpIndex index = PhpIndex.getInstance(project);
    for (Signature signature : list.signatures) {
      if (thrownRange != null) {
        // In strict mode the signature's range must equal thrownRange; otherwise it only has to
        // lie inside it. For example, a call at 120-130 matches a thrownRange of 100-200 only in
        // non-strict mode.
        boolean skip = strictThrownRangeComparison ? !thrownRange.equals(signature.thrownRange)
                                                   : !thrownRange.contains(signature.thrownRange);
        if (skip) {
          continue;
        }
      }
      for (int thrownExceptionCode : signature.thrownExceptions) {
        String thrownException = list.exceptions[thrownExceptionCode];
        // unresolved entries are stored as kind + SEPARATOR + signature
        if (thrownException.length() >= 5 && thrownException.charAt(2) == SEPARATOR) {
          // The kind is the first two characters and the reference everything after the separator
          // at index 2.
          String kind = thrownException.substring(0, 2);
          String reference = thrownException.substring(3);
          // calls beyond the requested depth are not followed
          if (level >= depth && CALL.equals(kind)) {
            continue;
          }
          // With level >= depth, THROW entries are still resolved here; only CALL entries were
          // skipped above.
          Collection<? extends PhpNamedElement> elements = getBySignature(reference, index);
          // When a method reference resolves to nothing and its name does not start with "__", the
          // same class's "__call" is tried. For example, a reference ending in ".bar" is retried
          // as ".__call".
          if (elements.size() == 0 && CALL.equals(kind) && reference.length() > 1 && PhpTypeSignatureKey.METHOD.is(reference.charAt(1))) {
            int dot = reference.lastIndexOf('.');
            if (dot != -1 && !reference.substring(dot + 1).startsWith("__")) {
              // try __call
              reference = reference.substring(0, dot + 1) + "__call";
              elements = getBySignature(reference, index);
            }
          }
          // Only a single unambiguous target is used; zero or several matches add nothing for this
          // entry.
          if (elements.size() == 1) {
            PhpNamedElement element = (PhpNamedElement)ContainerUtil.getFirstItem(elements);
            if (element instanceof Function) {
              if (THROW.equals(kind)) {
                // For a deferred throw, the thrown value's resolved element is a function, and its
                // globally resolved type gives the thrown types.
                for (String type : element.getType().global(project).getTypes()) {
                  addIfNotCough(collector, type, signature, index, coughRange, list);
                }
              }
              else if (CALL.equals(kind)) {
                // A callee's @throws tags, counting inherited ones, take priority over its body;
                // the body is analyzed only when no such tag yields a type.
                List<PhpDocTag> tags = PhpDocUtil.collectTagsConsideringInheritance((Function)element, "@throws");
                Collection<String> docExceptions =
                  StreamEx.of(tags).map(PhpTypedElement::getType).flatCollection(PhpType::getTypes).toSet();
                if (!docExceptions.isEmpty()) {
                  for (String type : docExceptions) {
                    // Doc types are resolved relative to the callee's location, so names are
                    // interpreted in the callee's namespace context rather than the caller's.
                    for (String globalType : global(type, element)) {
                      addIfNotCough(collector, globalType, signature, index, coughRange, list);
                    }
                  }
                }
                else {
                  PhpScopeHolder newScope = (PhpScopeHolder)element;
                  // The whole callee set is taken at level + 1 with no range limits; this call's
                  // own catch entries then filter it in addIfNotCough.
                  for (String type : getThrownExceptions(newScope, level + 1, depth, null, null, strictThrownRangeComparison)) {
                    addIfNotCough(collector, type, signature, index, coughRange, list);
                  }
                }
              }
            }
          }
        }
        else {
          // Entries without the deferred prefix are already resolved type names.
          addIfNotCough(collector, thrownException, signature, index, coughRange, list);
        }
      }
    }
  }

  @NotNull
  private static Collection<? extends PhpNamedElement> getBySignature(@NotNull String reference, @NotNull PhpIndex index) {
    // A '|' after the first character separates alternative signatures, and the elements of all of
    // them are merged. A single signature goes straight to the index.
    if (reference.indexOf('|') > 0) {
      Collection<PhpNamedElement> result = ContainerUtil.newTroveSet();
      for (String signature : reference.split("\\|")) {
        result.addAll(index.getBySignature(signature));
      }
      return result;
    }
    return index.getBySignature(reference);
  }

  @NotNull
  private static Set<String> global(@NotNull String type, @NotNull PsiElement context) {
    // Resolves a type name to its global form using context's location.
    return new PhpType().add(type).globalLocationAware(context).getTypes();
  }

  /**
   * These mark deferred entries as "#T?" or "#C?" followed by a signature. The strings are stored
   * in the gist, so changing them alters how existing data is read.
   */
  private static final char SEPARATOR = '?';
  private static final String THROW = "#T";
  private static final String CALL = "#C";

  /**
   * Drops the exception when any catch entry of this signature lies inside coughRange (or
   * coughRange is null) and PhpType.findSuper(catch type, exception) holds. Otherwise the
   * exception is passed on with the signature's range.
   */
  private static void addIfNotCough(@NotNull BiConsumer<TextRange, String> collector, @NotNull String exception,
                                    @NotNull Signature signature, @NotNull PhpIndex index, @Nullable TextRange coughRange,
                                    @NotNull SignatureList list) {
    for (RangeCode coughException : signature.coughExceptions) {
      if (coughRange == null || coughRange.contains(coughException.range)) {
        if (PhpType.findSuper(list.exceptions[coughException.code], exception, index)) {
          return;
        }
      }
    }
    collector.accept(signature.thrownRange, exception);
  }

  private static SignatureList loadSignatures(@NotNull PhpScopeHolder scope) {
    // The parameterized value depends on the file itself, so the gist map is reread only after
    // that file changes.
    Map<String, SignatureList> data = CachedValuesManager.getManager(scope.getProject()).getParameterizedCachedValue(
      scope.getContainingFile(), GIST_KEY,
      (PsiFile file) -> CachedValueProvider.Result.create(GIST.getFileData(file), file), false, scope.getContainingFile());
    // A scope with no stored entry gives SignatureList.EMPTY, so the loop in
    // collectThrownExceptions simply does nothing.
    return data.getOrDefault(scope instanceof PhpNamedElement ? ((PhpNamedElement)scope).getFQN() : scope.getName(), SignatureList.EMPTY);
  }

  /**
   * The data kept for one scope: a table of exception strings, and the throw and call points whose
   * int codes index into that table.
   */
  private static final class SignatureList {
    private final String[] exceptions;
    private final Signature[] signatures;
    private static final SignatureList EMPTY = new SignatureList(ArrayUtil.EMPTY_STRING_ARRAY, Signature.EMPTY_ARRAY);

    private SignatureList(@NotNull String[] exceptions, @NotNull Signature[] signatures) {
      this.exceptions = exceptions;
      this.signatures = signatures;
    }
  }

  /**
   * One throw, call or constructor call point. It holds the range of the point, the codes it may
   * throw, and the catch entries that apply to it.
   */
  private static final class Signature {
    private static final Signature[] EMPTY_ARRAY = new Signature[0];

    /**
     * Zero-length requests return the shared EMPTY_ARRAY, so no new empty array is made for each
     * one.
     */
    private static final ArrayFactory<Signature> ARRAY_FACTORY =
      count -> count == 0 ? EMPTY_ARRAY : new Signature[count];
    private final TextRange thrownRange;
    private final int[] thrownExceptions;
    private final RangeCode[] coughExceptions;

    private Signature(@NotNull TextRange thrownRange, @NotNull int[] thrownExceptions, @NotNull RangeCode[] coughExceptions) {
      this.thrownRange = thrownRange;
      this.thrownExceptions = thrownExceptions;
      this.coughExceptions = coughExceptions;
    }
  }

  /**
   * A catch type code with the range of its catch variable, or of the class reference when the
   * catch has no variable.
   */
  private static final class RangeCode {
    private static final RangeCode[] EMPTY_ARRAY = new RangeCode[0];
    private static final ArrayFactory<RangeCode> ARRAY_FACTORY = count -> count == 0 ? EMPTY_ARRAY : new RangeCode[count];
    private final TextRange range;
    private final int code;

    private RangeCode(@NotNull TextRange range, int code) {
      this.range = range;
      this.code = code;
    }
  }

  /**
   * A fresh processor is used for each scope, so codes in every SignatureList start at 0 and index
   * only that scope's table.
   */
  private static class LocalControlFlowProcessor extends PhpInstructionProcessor {
    @NotNull
    private static SignatureList calculateSignatures(@NotNull PhpScopeHolder scope) {
      LocalControlFlowProcessor processor = new LocalControlFlowProcessor();
      // Walks the control flow backward from the scope's exit point, calling the overrides below
      // for the throw, call and constructor call instructions it meets.
      PhpControlFlowUtil.processPredecessorsIgnoreInitialBackEdges(scope.getControlFlow().getExitPoint(), false, processor);
      return new SignatureList(toArray(processor.exceptions),
                               ContainerUtil.toArray(processor.signatures, Signature.ARRAY_FACTORY));
    }

    @NotNull
    private static String[] toArray(@NotNull TObjectIntHashMap<String> exceptions) {
      // getCode hands out dense codes 0 to size-1, so each slot is filled exactly once. For
      // example, "\A" coded 0 and "\B" coded 1 give ["\A", "\B"].
      String[] array = ArrayUtil.newStringArray(exceptions.size());
      exceptions.forEachEntry((exception, code) -> {
        array[code] = exception;
        return true;
      });
      return array;
    }

    private final TObjectIntHashMap<String> exceptions = new TObjectIntHashMap<>();
    private final List<Signature> signatures = ContainerUtil.newArrayList();

    @Override
    public boolean processThrowInstruction(PhpThrowInstruction instruction) {
      // The range covers the whole throw statement, which is what strict and non-strict range
      // matching compare against.
      TextRange thrownRange = instruction.getStatement().getTextRange();
      PsiElement argument = instruction.getArgument();
      // For a "throw new X" the class FQN is known at once and stored as a resolved entry.
      if (argument instanceof NewExpression) {
        ClassReference thrownException = ((NewExpression)argument).getClassReference();
        if (thrownException != null) {
          String fqn = thrownException.getFQN();
          if (fqn != null) {
            int[] thrownExceptions = {getCode(fqn)};
            signatures.add(new Signature(thrownRange, thrownExceptions, getCoughExceptions(instruction.getCatchTargets())));
          }
        }
      }
      else if (argument instanceof FunctionReference || argument instanceof Variable) {
        // When a call or variable has no local type, its signature is stored as a deferred THROW
        // entry to be resolved through the index at query time.
        Set<String> types = ((PhpReference)argument).resolveLocalType().filterNull().getTypes();
        if (types.isEmpty()) {
          int[] thrownExceptions = {getCode(THROW + SEPARATOR + ((PhpReference)argument).getSignature())};
          signatures.add(new Signature(thrownRange, thrownExceptions, getCoughExceptions(instruction.getCatchTargets())));
        }
        else {
          TIntHashSet thrownExceptions = new TIntHashSet();
          for (String exception : types) {
            // For a variable bound by a catch clause with more than one type, "\Exception" is
            // dropped. For example, {\Exception, \FooException} keeps only \FooException.
            if (argument instanceof Variable && types.size() > 1 && "\\Exception".equals(exception) &&
                ((Variable)argument).resolveLocal().stream().anyMatch(v -> v.getParent() instanceof Catch)) {
              continue;
            }

            // Unresolved type strings are prefixed as THROW entries, so they are resolved later
            // through the index.
            if (PhpType.isUnresolved(exception)) {
              thrownExceptions.add(getCode(THROW + SEPARATOR + exception));
            }
            else {
              thrownExceptions.add(getCode(exception));
            }
          }
          // When every type was skipped, no signature is recorded for this throw.
          if (!thrownExceptions.isEmpty()) {
            signatures.add(new Signature(thrownRange, thrownExceptions.toArray(), getCoughExceptions(instruction.getCatchTargets())));
          }
        }
      }
      else if (argument instanceof PhpExpression) {
        // Any other expression uses its full type; an empty type records nothing.
        Set<String> types = ((PhpExpression)argument).getType().getTypes();
        if (!types.isEmpty()) {
          TIntHashSet thrownExceptions = new TIntHashSet();
          for (String exception : types) {
            if (PhpType.isUnresolved(exception)) {
              thrownExceptions.add(getCode(THROW + SEPARATOR + exception));
            }
            else {
              thrownExceptions.add(getCode(exception));
            }
          }
          signatures.add(new Signature(thrownRange, thrownExceptions.toArray(), getCoughExceptions(instruction.getCatchTargets())));
        }
      }

      return true;
    }

    @Override
    public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
      FunctionReference functionReference = instruction.getFunctionReference();
      TextRange thrownRange = functionReference.getTextRange();
      // Every call is stored as a deferred CALL entry holding the reference's signature. Resolving
      // the callee waits until query time, when PhpIndex is used.
      int[] thrownExceptions = {getCode(CALL + SEPARATOR + functionReference.getSignature())};
      RangeCode[] coughExceptions = getCoughExceptions(instruction.getCatchTargets());
      signatures.add(new Signature(thrownRange, thrownExceptions, coughExceptions));
      return true;
    }

    @Override
    public boolean processConstructorCallInstruction(PhpConstructorCallInstruction instruction) {
      NewExpression newExpression = instruction.getNewExpression();
      ClassReference classReference = newExpression.getClassReference();
      if (classReference != null) {
        TextRange thrownRange = newExpression.getTextRange();
        // A constructor call is stored as a call of the class's "__construct", signed as a method
        // signature.
        String signature = PhpTypeSignatureKey.METHOD.sign(classReference.getSignature() + "." + "__construct");
        int[] thrownExceptions = {getCode(CALL + SEPARATOR + signature)};
        RangeCode[] coughExceptions = getCoughExceptions(instruction.getCatchTargets());
        signatures.add(new Signature(thrownRange, thrownExceptions, coughExceptions));
      }
      return true;
    }

    /**
     * Collects the catch types from the catch condition instructions that follow each catch
     * target. All types of one multi-type catch share the variable's range when there is a
     * variable. References without an FQN are skipped.
     */
    private RangeCode[] getCoughExceptions(@NotNull Collection<PhpHostInstruction> catchTargets) {
      Collection<RangeCode> coughExceptions = ContainerUtil.newSmartList();
      for (PhpHostInstruction catchTarget : catchTargets) {
        for (PhpInstruction successor : catchTarget.getSuccessors()) {
          if (successor instanceof PhpCatchConditionInstruction) {
            PhpCatchConditionInstruction catchCondition = (PhpCatchConditionInstruction)successor;
            Variable variable = catchCondition.getException();
            TextRange coughRange = variable != null ? variable.getTextRange() : null;
            for (ClassReference coughException : catchCondition.getExceptionTypes()) {
              String fqn = coughException.getFQN();
              if (fqn != null) {
                coughExceptions.add(new RangeCode(coughRange != null ? coughRange : coughException.getTextRange(), getCode(fqn)));
              }
            }
          }
        }
      }

      return ContainerUtil.toArray(coughExceptions, RangeCode.ARRAY_FACTORY);
    }

    /**
     * Interns a string to a code, where the first occurrence takes the current size. For example,
     * "\A", "\B", "\A" get 0, 1, 0.
     */
    private int getCode(@NotNull String exception) {
      if (this.exceptions.containsKey(exception)) {
        return this.exceptions.get(exception);
      }
      int i = this.exceptions.size();
      this.exceptions.put(exception, i);
      return i;
    }
  }

  /**
   * A thrown exception type with the range of the throw or call it comes from; ambiguous when the analysis could not
   * tell the type for sure.
   */
  public static final class PhpThrownExceptionItem extends Pair<PhpType, TextRange> {
    /**
     * Set only through the three-argument constructor.
     */
    private final boolean myAmbiguous;

    public PhpThrownExceptionItem(@NotNull PhpType exception, @NotNull TextRange thrownRange, boolean ambiguous) {
      super(exception, thrownRange);
      myAmbiguous = ambiguous;
    }

    /**
     * Wraps a single type name and marks the item as not ambiguous.
     */
    public PhpThrownExceptionItem(@NotNull String exception, @NotNull TextRange thrownRange) {
      this(new PhpType().add(exception), thrownRange, false);
    }

    public @NotNull PhpType getException() {
      return first;
    }

    public @NotNull TextRange getThrownRange() {
      return second;
    }

    public boolean isAmbiguous() {
      return myAmbiguous;
    }
  }
}
