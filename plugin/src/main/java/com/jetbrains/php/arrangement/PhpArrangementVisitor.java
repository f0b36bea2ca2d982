/*
 * Walks a PHP PSI tree and turns namespaces, classes, interfaces, traits, methods and field or
 * constant declaration lists into entries in the shared PhpArrangementInfo. While a container's
 * children are visited it sits on a stack, so the top of that stack is the parent of every entry
 * created inside it. An entry is created only when the element's text range lies wholly inside one
 * of the given ranges. Each entry's span is widened to take in its PHPDoc and whole lines, then
 * trimmed so that it does not overlap neighbouring siblings.
 */
package com.jetbrains.php.arrangement;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.codeStyle.arrangement.ArrangementUtil;
import com.intellij.psi.codeStyle.arrangement.match.ArrangementEntryType;
import com.intellij.psi.codeStyle.arrangement.match.ArrangementModifier;
import com.intellij.psi.tree.IElementType;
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
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpArrangementVisitor extends PhpElementVisitor {

  @Nullable
  private final Document myDocument;
  /**
   * An element is arranged only if one of these ranges contains its whole text range; if the
   * collection is empty, no entries are created.
   */
  private final Collection<TextRange> myRanges;
  private PhpArrangementInfo myInfo;
  /**
   * Stack of container entries currently being visited; it is empty at file level, where entries
   * become roots.
   */
  private final Stack<PhpElementArrangementEntry> myProcessingEntries = new Stack<PhpElementArrangementEntry>();

  public PhpArrangementVisitor(PhpArrangementInfo info, Document document, Collection<TextRange> ranges) {
    myInfo = info;
    myDocument = document;
    myRanges = ranges;
  }

  @Override
  public void visitPhpFile(PhpFile phpFile) {
    // Files and group statements get no entry of their own; their children are visited with the
    // parent stack left unchanged.
    phpFile.acceptChildren(this);
  }

  @Override
  public void visitPhpGroupStatement(final GroupStatement groupStatement) {
    groupStatement.acceptChildren(this);

  }

  @Override
  public void visitPhpNamespace(final PhpNamespace namespace) {
    processContainerEntry(namespace, ArrangementEntryType.NAMESPACE, null);
  }

  @Override
  public void visitPhpClass(final PhpClass clazz) {
    // The interface check is done first and the trait check second; anything else is treated as a
    // plain class.
    ArrangementEntryType entryType =
      clazz.isInterface() ? ArrangementEntryType.INTERFACE :
      clazz.isTrait() ? ArrangementEntryType.TRAIT :
      ArrangementEntryType.CLASS;
    Set<ArrangementModifier> modifiers = EnumSet.noneOf(ArrangementModifier.class);
    if (clazz.isFinal()) {
      modifiers.add(ArrangementModifier.FINAL);
    }
    if (clazz.isAbstract()) {
      modifiers.add(ArrangementModifier.ABSTRACT);
    }
    processContainerEntry(clazz, entryType, modifiers);
  }

  /**
   * If the container falls outside the ranges, createEntry returns null and its children are never
   * visited, so none of its members get entries, even members that do lie inside a range.
   */
  private void processContainerEntry(@NotNull PhpNamedElement element, @NotNull ArrangementEntryType entryType,
                                     @Nullable Set<ArrangementModifier> modifiers) {
    final PhpElementArrangementEntry parent = getCurrentElement();
    final PhpElementArrangementEntry entry = createEntry(element, entryType, parent);
    if (entry != null) {
      myInfo.registerEntry(element, entry, parent);
      // Namespaces pass null here, so they carry no modifiers.
      if (modifiers != null && !modifiers.isEmpty()) {
        entry.addModifiers(modifiers);
      }
      // Pushing before visiting the children and popping afterwards makes this entry the parent of
      // its members only, and not of the siblings that come after it.
      myProcessingEntries.push(entry);
      element.acceptChildren(this);
      myProcessingEntries.pop();
    }
  }

  @Nullable
  private PhpElementArrangementEntry getCurrentElement() {
    return myProcessingEntries.empty() ? null : myProcessingEntries.peek();
  }

  @Override
  public void visitPhpMethod(final Method method) {
    final ArrangementEntryType type = method.getMethodType(false) == Method.MethodType.CONSTRUCTOR ? ArrangementEntryType.CONSTRUCTOR : ArrangementEntryType.METHOD;
    final PhpElementArrangementEntry parent = getCurrentElement();
    final PhpElementArrangementEntry entry = createEntry(method, type, parent);
    // Methods are never pushed and their children are not visited, so nothing inside a method body
    // produces an entry.
    if (entry != null) {
      addModifiers(method, entry);
      myInfo.registerMethod(method, entry, parent);
    }
  }

  // file content: PhpPsiElement -> PhpClassFields -> Field

  @Override
  public void visitPhpElement(PhpPsiElement element) {
    // Both checks run on every generic element, but an element has one type, so at most one of the
    // two calls creates an entry.
    processElementList(element, PhpElementTypes.CLASS_FIELDS, ArrangementEntryType.FIELD);
    processElementList(element, PhpElementTypes.CLASS_CONSTANTS, ArrangementEntryType.CONST);
  }

  /**
   * Makes one entry for a whole declaration list such as "private $a, $b;". The list's text range
   * is used, while the name, the modifiers and the PHPDoc are taken from its first field.
   */
  private void processElementList(@NotNull PhpPsiElement element, @NotNull IElementType type, @NotNull ArrangementEntryType entryType) {
    if (PhpPsiUtil.isOfType(element, type)) {
      List<Field> fields = PhpPsiUtil.getChildren(element, Field.INSTANCEOF);
      // A declaration list with no Field children produces no entry.
      if (fields != null && fields.size() > 0) {
        // the first field stands for the whole declaration list
        Field field = fields.get(0);
        PhpElementArrangementEntry parent = getCurrentElement();
        final PhpElementArrangementEntry entry =
          createEntry(field, element, element.getTextRange(), entryType, parent);
        if (entry != null) {
          addModifiers(field, entry);
          myInfo.registerField(field, entry, parent);
        }
      }
    }
  }

  private static void addModifiers(@NotNull PhpClassMember member, @NotNull PhpElementArrangementEntry entry) {
    final Set<ArrangementModifier> modifiers = collectModifiers(member.getModifier());
    entry.addModifiers(modifiers);
  }

  private static Set<ArrangementModifier> collectModifiers(@NotNull PhpModifier phpModifier) {
    Set<ArrangementModifier> modifiers = EnumSet.noneOf(ArrangementModifier.class);
    if (phpModifier.isAbstract()) {
      modifiers.add(ArrangementModifier.ABSTRACT);
    }
    if (phpModifier.isFinal()) {
      modifiers.add(ArrangementModifier.FINAL);
    }
    if (phpModifier.isStatic()) {
      modifiers.add(ArrangementModifier.STATIC);
    }
    // An access value other than these three adds no access modifier.
    switch (phpModifier.getAccess()) {
      case PUBLIC:
        modifiers.add(ArrangementModifier.PUBLIC);
        break;
      case PROTECTED:
        modifiers.add(ArrangementModifier.PROTECTED);
        break;
      case PRIVATE:
        modifiers.add(ArrangementModifier.PRIVATE);
        break;
    }
    return modifiers;
  }

  @Nullable
  private PhpElementArrangementEntry createEntry(@NotNull PhpNamedElement element, @NotNull ArrangementEntryType type,
                                                 @Nullable PhpElementArrangementEntry parent) {
    return createEntry(element, element, element.getTextRange(), type, parent);
  }

  @Nullable
  private PhpElementArrangementEntry createEntry(@NotNull PhpNamedElement element,
                                                 @NotNull PhpPsiElement elementToRearrange,
                                                 @NotNull TextRange range,
                                                 @NotNull ArrangementEntryType type,
                                                 @Nullable PhpElementArrangementEntry parent) {
    // Returning null here is how the callers learn to skip the element.
    if (!isInRanges(range)) {
      return null;
    }
    PhpDocComment docComment = element.getDocComment();
    // union covers both ranges and everything between them, so the entry spans from the PHPDoc to
    // the end of the element.
    final TextRange rangeWithPhpDoc = docComment == null ? range : docComment.getTextRange().union(range);
    // With no document, the range is not widened to full lines.
    final TextRange expandedRange = myDocument == null ? rangeWithPhpDoc : ArrangementUtil.expandToLine(rangeWithPhpDoc, myDocument);
    PsiElement prevSibling = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(elementToRearrange, true);
    // When the doc comment is the preceding sibling, the sibling before the doc comment is used
    // instead; otherwise the entry would be trimmed to begin after its own PHPDoc.
    if (prevSibling == docComment && docComment != null) {
      prevSibling = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(docComment, true);
    }
    // Line widening can pull in a neighbour. For example, if the previous sibling spans [0,14) and
    // the expanded range is [10,40), the two intersect and the start becomes 14; with no overlap
    // the start stays at 10.
    final int startOffset = prevSibling != null && expandedRange.intersects(prevSibling.getTextRange())
                            ? prevSibling.getTextRange().getEndOffset()
                            : expandedRange.getStartOffset();
    PsiElement nextSibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(elementToRearrange, true);
    // Works the same way at the end: if the next sibling starts inside the expanded range, the
    // entry stops where that sibling begins.
    final int endOffset = nextSibling != null && expandedRange.intersects(nextSibling.getTextRange())
                          ? nextSibling.getTextRange().getStartOffset()
                          : expandedRange.getEndOffset();
    return new PhpElementArrangementEntry(parent, type, element.getName(), startOffset, endOffset, true);
  }

  /**
   * Linear scan that succeeds as soon as any single range fully contains the given one; partial
   * overlap does not count.
   */
  private boolean isInRanges(@NotNull TextRange range) {
    for (TextRange myRange : myRanges) {
      if (myRange.contains(range)) {
        return true;
      }
    }
    return false;
  }

}
