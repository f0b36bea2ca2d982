/*
 * Builds the arrangement entries for a PHP file by walking its syntax tree. File and group
 * statement nodes only pass the walk on to their children. Namespaces and classes become container
 * entries, which are pushed on a stack while their children are visited. Methods, field lists and
 * constant lists become leaf entries under whichever container is on top of the stack. Each entry
 * is registered with the shared PhpArrangementInfo. An entry is made only when the element's range
 * lies inside one of the given ranges, and its bounds are widened by its PhpDoc, extended to whole
 * lines when a document is present, and then clipped against its neighbours.
 */
package com.jetbrains.php.arrangement;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.codeStyle.arrangement.ArrangementUtil;
import com.intellij.psi.codeStyle.arrangement.std.ArrangementSettingsToken;
import com.intellij.psi.codeStyle.arrangement.std.StdArrangementTokens;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.ContainerUtilRt;
import com.intellij.util.containers.Stack;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpArrangementVisitor extends PhpElementVisitor {

  /**
   * When null, entry ranges are not extended to whole lines and stay the PSI range, plus any
   * PhpDoc.
   */
  @Nullable private final Document               myDocument;
  /**
   * An element gets an entry only if its own text range lies wholly inside one of these ranges.
   */
  private final Collection<TextRange> myRanges;
  private PhpArrangementInfo myInfo;
  /**
   * Holds the container entries that are still open; the top one is the parent of any entry
   * created now.
   */
  private final Stack<PhpElementArrangementEntry> myProcessingEntries = new Stack<PhpElementArrangementEntry>();

  public PhpArrangementVisitor(PhpArrangementInfo info,
                              @Nullable Document document,
                              Collection<TextRange> ranges) {
    myInfo = info;
    myDocument = document;
    myRanges = ranges;
  }

  @Override
  public void visitPhpFile(PhpFile phpFile) {
    // No entry is made here, so the parent stays unchanged while nested namespaces, classes and
    // members are reached.
    phpFile.acceptChildren(this);
  }

  @Override
  public void visitPhpGroupStatement(GroupStatement groupStatement) {
    groupStatement.acceptChildren(this);
  }

  @Override
  public void visitPhpNamespace(PhpNamespace namespace) {
    processContainerEntry(namespace, StdArrangementTokens.EntryType.NAMESPACE, null);
  }

  @Override
  public void visitPhpClass(PhpClass clazz) {
    ArrangementSettingsToken type;
    // Interface is checked before trait, and anything that is neither is treated as a class.
    if (clazz.isInterface()) {
      type = StdArrangementTokens.EntryType.INTERFACE;
    }
    else if (clazz.isTrait()) {
      type = StdArrangementTokens.EntryType.TRAIT;
    }
    else {
      type = StdArrangementTokens.EntryType.CLASS;
    }

    Set<ArrangementSettingsToken> modifiers = ContainerUtilRt.newHashSet();
    if (clazz.isFinal()) {
      modifiers.add(StdArrangementTokens.Modifier.FINAL);
    }
    if (clazz.isAbstract()) {
      modifiers.add(StdArrangementTokens.Modifier.ABSTRACT);
    }

    processContainerEntry(clazz, type, modifiers);
  }

  /**
   * If the element falls outside the ranges, no entry is made and its children are never visited,
   * so members of a class that is not wholly in range get no entries. The entry is registered
   * before it is pushed, so its parent is the enclosing container and not itself.
   */
  private void processContainerEntry(@NotNull PhpNamedElement element, @NotNull ArrangementSettingsToken type, @Nullable Set<ArrangementSettingsToken> modifiers) {
    PhpElementArrangementEntry parent = getCurrentElement();
    PhpElementArrangementEntry entry = createEntry(element, type, parent);
    if (entry != null) {
      myInfo.registerEntry(element, entry, parent);
      if (modifiers != null && !modifiers.isEmpty()) {
        entry.addModifiers(modifiers);
      }
      // Push and pop bracket the child walk, so every member visited in between gets this entry as
      // its parent.
      myProcessingEntries.push(entry);
      element.acceptChildren(this);
      myProcessingEntries.pop();
    }
  }

  @Nullable
  private PhpElementArrangementEntry getCurrentElement() {
    // Null for top-level elements, which then get entries without a parent.
    return myProcessingEntries.empty() ? null : myProcessingEntries.peek();
  }

  @Override
  public void visitPhpMethod(Method method) {
    ArrangementSettingsToken type;
    if (method.getMethodType(false) == Method.MethodType.CONSTRUCTOR) {
      type = StdArrangementTokens.EntryType.CONSTRUCTOR;
    }
    else {
      type = StdArrangementTokens.EntryType.METHOD;
    }
    PhpElementArrangementEntry parent = getCurrentElement();
    PhpElementArrangementEntry entry = createEntry(method, type, parent);
    if (entry != null) {
      addModifiers(method, entry);
      // Methods are not pushed and their children are not visited, so nothing inside a method body
      // gets an entry.
      myInfo.registerMethod(method, entry, parent);
    }
  }

  @Override
  public void visitPhpElement(PhpPsiElement element) {
    // Both checks run on every visited PHP element, and each one does nothing unless the element
    // has its list type.
    processElementList(element, PhpElementTypes.CLASS_FIELDS, StdArrangementTokens.EntryType.FIELD);
    processElementList(element, PhpElementTypes.CLASS_CONSTANTS, StdArrangementTokens.EntryType.CONST);
  }

  private void processElementList(@NotNull PhpPsiElement element, @NotNull IElementType type, @NotNull ArrangementSettingsToken entryType) {
    if (PhpPsiUtil.isOfType(element, type)) {
      //noinspection unchecked
      List<Field> fields = PhpPsiUtil.getChildren(element, Field.INSTANCEOF);
      if (fields != null && fields.size() > 0) {
        // One entry covers the whole declaration list and takes the first field's name, so a list
        // declaring two fields yields one entry named after the first.
        Field field = fields.get(0); // get first
        PhpElementArrangementEntry parent = getCurrentElement();
        // The field supplies the name and the PhpDoc, while the list element supplies the range
        // and the siblings used for clipping.
        PhpElementArrangementEntry entry = createEntry(field, element, element.getTextRange(), entryType, parent);
        if (entry != null) {
          addModifiers(field, entry);
          myInfo.registerField(field, entry, parent);
        }
      }
    }
  }

  private static void addModifiers(@NotNull PhpClassMember member, @NotNull PhpElementArrangementEntry entry) {
    Set<ArrangementSettingsToken> modifiers = collectModifiers(member.getModifier());
    entry.addModifiers(modifiers);
  }

  private static Set<ArrangementSettingsToken> collectModifiers(@NotNull PhpModifier phpModifier) {
    Set<ArrangementSettingsToken> modifiers = ContainerUtilRt.newHashSet();
    if (phpModifier.isAbstract()) {
      modifiers.add(StdArrangementTokens.Modifier.ABSTRACT);
    }
    if (phpModifier.isFinal()) {
      modifiers.add(StdArrangementTokens.Modifier.FINAL);
    }
    if (phpModifier.isStatic()) {
      modifiers.add(StdArrangementTokens.Modifier.STATIC);
    }

    // There is no default branch, so an access value other than these three adds no access token.
    switch (phpModifier.getAccess()) {
      case PUBLIC:
        modifiers.add(StdArrangementTokens.Modifier.PUBLIC);
        break;
      case PROTECTED:
        modifiers.add(StdArrangementTokens.Modifier.PROTECTED);
        break;
      case PRIVATE:
        modifiers.add(StdArrangementTokens.Modifier.PRIVATE);
        break;
    }

    return modifiers;
  }

  @Nullable
  private PhpElementArrangementEntry createEntry(@NotNull PhpNamedElement element, @NotNull ArrangementSettingsToken type, @Nullable PhpElementArrangementEntry parent) {
    return createEntry(element, element, element.getTextRange(), type, parent);
  }

  @Nullable
  private PhpElementArrangementEntry createEntry(@NotNull PhpNamedElement element, @NotNull PhpPsiElement elementToRearrange, @NotNull TextRange range, @NotNull ArrangementSettingsToken type, @Nullable PhpElementArrangementEntry parent) {
    // The range test uses the raw PSI range, before the PhpDoc and line widening below.
    if (!isInRanges(range)) {
      return null;
    }

    PhpDocComment docComment = element.getDocComment();
    // Example: element [100,150) with PhpDoc [80,98) gives [80,150).
    TextRange rangeWithPhpDoc = (docComment == null) ? range : docComment.getTextRange().union(range);

    TextRange expandedRange = myDocument == null ? rangeWithPhpDoc : ArrangementUtil.expandToLineIfPossible(rangeWithPhpDoc, myDocument);

    PsiElement prevSibling = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(elementToRearrange, true);
    // The PhpDoc is already inside the entry, so the neighbour that matters is the one before it.
    if (prevSibling == docComment && docComment != null) { // we don't need to analyse PhpDoc comment as sibling
      prevSibling = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(docComment, true);
    }
    // Clipping keeps adjacent entries from overlapping: if the widened start is 75 and the
    // previous sibling ends at 78, the entry starts at 78.
    int startOffset =
      prevSibling != null && expandedRange.intersects(prevSibling.getTextRange()) ? prevSibling.getTextRange().getEndOffset() : expandedRange.getStartOffset();

    PsiElement nextSibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(elementToRearrange, true);
    int endOffset =
      nextSibling != null && expandedRange.intersects(nextSibling.getTextRange()) ? nextSibling.getTextRange().getStartOffset() : expandedRange.getEndOffset();

    return new PhpElementArrangementEntry(parent, type, element.getName(), startOffset, endOffset, true);
  }

  private boolean isInRanges(@NotNull final TextRange range) {
    // A range that only partly overlaps does not count, and an empty collection rejects every
    // element.
    for (TextRange textRange : myRanges) {
      if (textRange.contains(range)) {
        return true;
      }
    }
    return false;
  }
}
