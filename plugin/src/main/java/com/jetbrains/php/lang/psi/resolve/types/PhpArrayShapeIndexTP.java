/*
 * Turns array shapes from PhpArrayShapesProvider extensions for functions and fields into signed
 * type signatures, and later resolves those signatures back into element types. getType serializes
 * each shape entry recursively (key, value types, children) and signs it with KEY. Signatures too
 * large to index are skipped with a warning, and a bounded set shared across threads stops repeat
 * warnings. complete splits an expression into shape signatures plus a trailing '.'-prefixed index
 * access. It loads entries for each signature through a per-project cache filled by
 * PhpIndexImpl.completeType, walks the parent accesses, and joins the types of entries whose key
 * matches the index.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpCaches;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpIndexImpl;
import com.jetbrains.php.completion.PhpArrayShapeIndexCompletionProvider;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.shapes.PhpArrayShapesProvider;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpAnyExpressionArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionScalarArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpShapeEntriesIndex;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpArrayShapeIndexTP implements PhpTypeProvider4 {
  private static final Logger LOG = Logger.getInstance(PhpArrayShapeIndexTP.class);
  /**
   * Caps how many warning keys are remembered; once a key is evicted, the same oversized signature
   * can be warned about again.
   */
  private static final int MAX_REPORTED_OVERSIZED_SIGNATURES = 256;
  /**
   * Membership test for reported keys; the companion deque keeps their insertion order for
   * eviction, and both are guarded by this set's monitor.
   */
  private static final Set<String> REPORTED_OVERSIZED_SIGNATURES = new HashSet<>();
  private static final ArrayDeque<String> REPORTED_OVERSIZED_SIGNATURE_ORDER = new ArrayDeque<>();

  public static final PhpCharBasedTypeKey KEY = new PhpCharTypeKey('a');

  @Override
  public char getKey() {
    return KEY.getKey();
  }

  @Override
  @Nullable
  public PhpType getType(PsiElement e) {
    if (e instanceof Function || e instanceof Field) {
      // Providers are tried in extension order, and the first one yielding at least one indexable
      // signature wins, so later providers are not consulted.
      for (PhpArrayShapesProvider provider : PhpArrayShapesProvider.EP_NAME.getExtensionList()) {
        PhpType type = new PhpType();

        List<PhpShapeEntriesIndex.PhpShapeEntry> values = (e instanceof Function) ?
                                                          provider.getValues((Function)e) : provider.getValues((Field)e);
        for (PhpShapeEntriesIndex.PhpShapeEntry shape : values) {
          String payload = serializeShape(shape);
          // A null payload means the entry's key is not a scalar argument, so the entry is
          // silently dropped.
          if (payload != null) {
            String encodedShape = KEY.sign(payload);
            if (PhpType.isIndexableTypeSignature(encodedShape)) {
              type.add(encodedShape);
            }
            else {
              warnAboutOversizedShapeSignature(LOG, "array", (PhpNamedElement)e, encodedShape);
            }
          }
        }

        // An empty type falls through to the next provider; if no provider produces anything, the
        // method returns null.
        if (!type.isEmpty()) {
          return type;
        }
      }
    }

    return null;
  }

  static void warnAboutOversizedShapeSignature(@NotNull Logger log,
                                               @NotNull String shapeKind,
                                               @NotNull PhpNamedElement owner,
                                               @NotNull String encodedShape) {
    String ownerName = StringUtil.notNullize(owner.getFQN(), owner.getName());
    // The key uses the signature's length and hash instead of its full text, keeping stored keys
    // small while still telling apart different shapes of one owner.
    String warningKey = shapeKind + ":" + ownerName + ":" + encodedShape.length() + ":" + encodedShape.hashCode();
    // A key already remembered yields no second warning.
    if (!markOversizedSignatureReported(warningKey)) {
      return;
    }

    String sample = StringUtil.shortenTextWithEllipsis(encodedShape, 400, 120);
    log.warn("Skipping oversized " + shapeKind + " shape signature of length " + encodedShape.length() +
             " for " + ownerName + ". Sample: " + sample);
  }
  // Remembers reported keys, evicting the oldest one once the limit is exceeded.
  private static boolean markOversizedSignatureReported(@NotNull String warningKey) {
    synchronized (REPORTED_OVERSIZED_SIGNATURES) {
      if (!REPORTED_OVERSIZED_SIGNATURES.add(warningKey)) {
        return false;
      }

      REPORTED_OVERSIZED_SIGNATURE_ORDER.addLast(warningKey);
      // Evicts in first-in order, for example adding the 257th distinct key removes the first one
      // from both collections.
      if (REPORTED_OVERSIZED_SIGNATURE_ORDER.size() > MAX_REPORTED_OVERSIZED_SIGNATURES) {
        String oldestWarningKey = REPORTED_OVERSIZED_SIGNATURE_ORDER.removeFirst();
        REPORTED_OVERSIZED_SIGNATURES.remove(oldestWarningKey);
      }
      return true;
    }
  }
    @Nullable
    static String serializeShape(PhpShapeEntriesIndex.PhpShapeEntry shape) {
    PhpExpectedFunctionArgument key = shape.getKey();

      // Only scalar keys can be serialized; any other key kind returns null.
      if (key instanceof PhpExpectedFunctionScalarArgument) {
        // The key value comes first, then each type of the entry, each wrapped and concatenated;
        // extractShape later reads the first item as the key and the rest as value types.
        String res = StreamEx.of(key.getValue())
                  .append(shape.getType().getTypes())
                  .map(PhpParameterBasedTypeProvider::wrap)
                  .collect(Collectors.joining());

        String childrenPayload = PhpParameterBasedTypeProvider.wrapTypes(ContainerUtil.map(
                  shape.getChildren(),
                  child -> serializeShape(child)

                ));
        // Two wrapped parts, entry data then children, matching the extractSignatures(s, 2) split
        // done when the signature is read back.
        return PhpParameterBasedTypeProvider.wrapTypes(List.of(res, childrenPayload));
      }

      return null;
  }

  @Override
  public PhpType complete(String expression, Project project) {
    return complete(expression, project, KEY);
  }

  @Nullable
  public static PhpType complete(String expression, Project project, PhpCharBasedTypeKey key) {
    // The last element is expected to be the index access and every earlier element a shape
    // signature.
    List<String> payload = PhpParameterBasedTypeProvider.extractSignatures(expression, 2);

    String possibleIndexPayload = getLastPossibleIndex(payload);

    if (possibleIndexPayload == null) {
      return null;
    }

    // The first item is the index being looked up; the remaining items are parent accesses,
    // consumed from the front to descend into nested shapes.
    List<String> indexWithParentAccess = PhpParameterBasedTypeProvider.extractSignatures(possibleIndexPayload, 0);
    String possibleIndex = indexWithParentAccess.get(0);

    final ArrayDeque<String> parentAccesses = new ArrayDeque<>(indexWithParentAccess.subList(1, indexWithParentAccess.size()));

    List<PhpShapeEntriesIndex.PhpShapeEntry> shapeEntries = payload
      .subList(0, payload.size() - 1)
      .stream()
      .flatMap(s -> fetchShapeEntries(project, s, key))
      .collect(Collectors.toList());

    return collectShapesByParentAccesses(parentAccesses, shapeEntries)
      .stream()
      .filter(e -> possibleIndex.equals(" ") || e.getKey().getNormalizedValue().equals(possibleIndex) || e.getKey() instanceof PhpAnyExpressionArgument)
      .map(PhpShapeEntriesIndex.PhpShapeEntry::getType)
      .reduce(PhpType::or)
      .orElse(PhpType.EMPTY);
  }

  public static Collection<PhpShapeEntriesIndex.PhpShapeEntry> collectShapesByParentAccesses(
    ArrayDeque<String> parentAccesses,
    Collection<PhpShapeEntriesIndex.PhpShapeEntry> arrayShapes
  ) {
    return PhpArrayShapeIndexCompletionProvider.collectShapesByParentAccesses(
      parentAccesses,
      (key, p) -> "%".equals(p) || key.getValue().equals(p),
      arrayShapes
    );
  }

  @Nullable
  private static String getLastPossibleIndex(List<String> payload) {
    String possibleIndex = ContainerUtil.getLastItem(payload);

    // For example ".foo" gives "foo", while "foo" gives null because it is not an index access.
    return StringUtil.startsWithChar(possibleIndex, '.') ? possibleIndex.substring(1) : null;
  }

  public static Stream<PhpShapeEntriesIndex.PhpShapeEntry> fetchArrayShapeEntries(Project project, String signature) {
    return fetchShapeEntries(project, signature, KEY);
  }

  public static Stream<PhpShapeEntriesIndex.PhpShapeEntry> fetchShapeEntries(Project project, String signature, PhpCharBasedTypeKey key) {
    // Results are cached per signature, so repeated lookups of one signature skip the index walk.
    return PhpCaches
      .getInstance(project)
      .shapesTypeCache
      .getOrCompute(signature, s -> fetchShapeEntriesInner(project, s, key))
      .stream();
  }

  @NotNull
  private static Collection<PhpShapeEntriesIndex.PhpShapeEntry> fetchShapeEntriesInner(Project project,
                                                                                       String signature,
                                                                                       PhpCharBasedTypeKey key) {
    Collection<PhpShapeEntriesIndex.PhpShapeEntry> res = new HashSet<>();
    ((PhpIndexImpl)PhpIndex.getInstance(project)).completeType(
      project,
      new PhpType().add(signature),
      new HashSet<>(), (s) -> {
        // Only signatures carrying the requested key are parsed; the callback returns null and is
        // used just for collecting entries into res.
        if (key.signed(s)) {
          List<String> signaturesData = PhpParameterBasedTypeProvider.extractSignatures(s, 2);

          // Entries are marked as object shapes when the lookup is done with the object shape
          // provider's key.
          ContainerUtil.addIfNotNull(res, extractShape(signaturesData, key == PhpObjectShapeTypeProvider.KEY));
        }

        return null;
      });

    return res;
  }

  @Nullable
  private static PhpShapeEntriesIndex.PhpShapeEntry extractShape(List<String> signaturesData, boolean isObjectShape) {
    List<String> signatures = PhpParameterBasedTypeProvider.extractSignatures(signaturesData.get(0), 0);

    // Children are parsed recursively, and each child is flagged as an object shape when this
    // entry's second signature is "\\object".
    List<PhpShapeEntriesIndex.PhpShapeEntry> children = (signaturesData.size() > 1) ? ContainerUtil.mapNotNull(
      PhpParameterBasedTypeProvider.extractSignatures(signaturesData.get(1), 0), s ->
        extractShape(
          PhpParameterBasedTypeProvider.extractSignatures(s, 0),
          signatures.size() > 1 && signatures.get(1).equals("\\object")
        )
    ) : Collections.emptyList();
    String key = ContainerUtil.getFirstItem(signatures);

    // Rejects unresolved keys and data whose last signature starts with '.', since that is an
    // index access rather than shape data.
    if (key != null && !PhpType.isUnresolved(key) && getLastPossibleIndex(signatures) == null) {
      PhpType value = new PhpType();

      // Everything after the key becomes the entry's value type.
      signatures.subList(1, signatures.size()).forEach(value::add);

      // "%" becomes the any-expression argument, which complete matches against any index.
      final PhpExpectedFunctionArgument argument = key.equals("%")
                                                   ? PhpAnyExpressionArgument.INSTANCE
                                                   : new PhpExpectedFunctionScalarArgument(key, 0, 0, null, false, "", false);

      return new PhpShapeEntriesIndex.PhpShapeEntry(
        argument,
        value,
        children,
        isObjectShape
      );
    }

    return null;
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression,
                                                              Set<String> visited,
                                                              int depth,
                                                              Project project) {
    // Shape signatures resolve to no elements, so this lookup always returns null.
    return null;
  }
}
