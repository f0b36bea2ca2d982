/*
 * Builds types from PHP object shapes. A field or function that declares object shapes gets one
 * signature per shape, and a property fetch on such a value gets the type of the matching shape
 * entry. Shapes are serialized and signed with the 'l' key by the shared array shape code, which
 * also completes these signatures. Property fetches are traced back through their chain of
 * accesses to the value that carries the shapes; when no entry matches, an encoded shape signature
 * is returned to be completed later. Signatures of this provider are never looked up in the index.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.completion.PhpArrayShapeIndexCompletionProvider;
import com.jetbrains.php.completion.PhpObjectShapeCompletionProvider;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpShapeEntriesIndex;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpObjectShapeTypeProvider implements PhpTypeProvider4 {

  private static final Logger LOG = Logger.getInstance(PhpObjectShapeTypeProvider.class);
  public static final PhpCharBasedTypeKey KEY = new PhpCharTypeKey('l');

  @Override
  public char getKey() {
    return KEY.getKey();
  }

  @Override
  public @Nullable PhpType getType(PsiElement element) {
    // Shape owners and property fetches take separate paths; every other element gets null.
    if (element instanceof Field || element instanceof Function) {
      return getTypeForObjectShapeOwner((PhpNamedElement)element);
    }
    else if (element instanceof FieldReference fieldReference) {
      return getTypeInsideObjectShape(fieldReference);
    }

    return null;
  }

  private static @Nullable PhpType getTypeForObjectShapeOwner(@NotNull PhpNamedElement element) {
    PhpType type = new PhpType();

    // A shape whose serialization gives null is skipped.
    for (PhpShapeEntriesIndex.PhpShapeEntry shape : PhpObjectShapeCompletionProvider.getObjectShapes(element)) {
      String payload = PhpArrayShapeIndexTP.serializeShape(shape);
      if (payload != null) {
        String encodedShape = KEY.sign(payload);
        // A signature too large for the index is not added and a warning is logged instead, so the
        // type loses that shape.
        if (PhpType.isIndexableTypeSignature(encodedShape)) {
          type.add(encodedShape);
        }
        else {
          PhpArrayShapeIndexTP.warnAboutOversizedShapeSignature(LOG, "object", element, encodedShape);
        }
      }
    }

    return type.isEmpty() ? null : type;
  }

  private static @Nullable PhpType getTypeInsideObjectShape(@NotNull FieldReference fieldReference) {
    ArrayDeque<PhpExpectedFunctionArgument> parentAccesses = new ArrayDeque<>();
    // findParent fills parentAccesses with the accesses between the fetch and its parent. A
    // missing parent, or a parent that is the fetch itself, means there is no enclosing shape
    // owner.
    PsiElement parent = PhpObjectShapeCompletionProvider.findParent(fieldReference, parentAccesses);

    if (parent == null || parent == fieldReference) {
      return null;
    }

    PhpType type = new PhpType();

    // A copy of the deque is passed because tryGetObjectShapesInner may poll it, and the untouched
    // accesses are still needed for the fallback below.
    Collection<PhpShapeEntriesIndex.PhpShapeEntry> objectShapes = tryGetObjectShapesInner(parent, new ArrayDeque<>(parentAccesses));
    for (PhpShapeEntriesIndex.PhpShapeEntry shape : objectShapes) {
      // Shape keys may be quoted, so they are unquoted before being compared with the property
      // name; every matching entry adds its type.
      String key = StringUtil.unquoteString(shape.getKey().getValue());
      if (key.equals(fieldReference.getName())) {
        type.add(shape.getType());
      }
    }

    if (!type.isEmpty()) {
      return type;
    }

    // When no entry matches, an encoded shape for the property name is returned so the lookup can
    // finish at completion time.
    return PhpArrayShapeTP.getPossibleEncodedShape(parent, fieldReference.getName(), parentAccesses, KEY);
  }

  private static Collection<PhpShapeEntriesIndex.PhpShapeEntry> tryGetObjectShapesInner(@NotNull PsiElement parent,
                                                                                        ArrayDeque<PhpExpectedFunctionArgument> parentAccesses) {
    // let's try to use array or object shape freely used in this method
    Collection<PhpShapeEntriesIndex.PhpShapeEntry> objectShapes =
      PhpArrayShapeIndexCompletionProvider.collectShapesByParentAccesses(parentAccesses,
                                                                         PhpObjectShapeCompletionProvider.getObjectShapesInner(parent));
    if (!objectShapes.isEmpty()) {
      return objectShapes;
    }

    // Searches upward from parent for a property fetch, stopping at the enclosing statement;
    // finding none means there are no shapes.
    FieldReference firstFieldReference =
      (FieldReference)PhpPsiUtil.getParentByCondition(parent, FieldReference.INSTANCEOF, Statement.INSTANCEOF);
    if (firstFieldReference == null) {
      return Collections.emptyList();
    }

    // The first recorded access is dropped before the remaining accesses are matched against the
    // shapes of the outer fetch.
    parentAccesses.poll();

    return PhpArrayShapeIndexCompletionProvider.collectShapesByParentAccesses(parentAccesses,
                                                                              PhpObjectShapeCompletionProvider.getObjectShapesInner(firstFieldReference));
  }

  /**
   * Collects shape entries from every signature part of a reference's type; anything that is not a
   * PhpReference gives an empty list.
   */
  public static Collection<PhpShapeEntriesIndex.PhpShapeEntry> objectShapesFromTypes(PsiElement value) {
    PhpReference ref = ObjectUtils.tryCast(value, PhpReference.class);
    if (ref == null) {
      return Collections.emptyList();
    }

    return ContainerUtil.flatMap(ref.getSignatureParts(),
                                 signature -> fetchObjectShapeEntries(value.getProject(), signature));
  }

  private static List<PhpShapeEntriesIndex.PhpShapeEntry> fetchObjectShapeEntries(Project project, String signature) {
    return PhpArrayShapeIndexTP.fetchShapeEntries(project, signature, KEY).collect(Collectors.toList());
  }

  @Override
  public @Nullable PhpType complete(String expression, Project project) {
    return PhpArrayShapeIndexTP.complete(expression, project, KEY);
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String s, Set<String> visited, int depth, Project project) {
    //no index support for object shapes
    return null;
  }
}
