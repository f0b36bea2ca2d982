/*
 * Derives array-shape and object-shape entries from PHPDoc type annotations on variables,
 * parameters, function returns and fields, either ahead of or after the assignment-based lookups
 * of the parent provider. Each entry point gathers its doc tags, with custom tags first and the
 * standard tag last. The PhpDocType children of each tag go to collectShapesFromAttributeList,
 * which resolves type aliases and then reads a brace-delimited attribute list one token at a time.
 * Lists without a brace are walked level by level by collectArrayShapesFromNestedList, which wraps
 * the shapes it finds in array layers. A depth counter passed through every recursive call ends
 * collection once it exceeds MAX_COLLECT_RECURSION_DEPTH.
 */
package com.jetbrains.php.lang.psi.resolve.types.shapes;

import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocPropertyTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.lang.psi.elements.impl.ParameterImpl;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpDocTagAliasTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpAnyExpressionArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionScalarArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpShapeEntriesIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpDocArrayShapeProvider extends PhpArrayShapesProvider {

  /**
   * Limits the recursion depth of shape collection to prevent StackOverflowErrors.
   */
  private static final int MAX_COLLECT_RECURSION_DEPTH = 750;

  @Override
  protected Collection<PhpShapeEntriesIndex.PhpShapeEntry> collectValuesFromAssignments(Variable element,
                                                                                        PhpAccessVariableInstruction accessInstruction,
                                                                                        Ref<Boolean> ambiguous,
                                                                                        boolean allowAmbiguity) {
    // Shapes found from assignments take priority, so doc tags are consulted only when the parent
    // provider finds nothing.
    Collection<PhpShapeEntriesIndex.PhpShapeEntry> entries = super.collectValuesFromAssignments(element, accessInstruction, ambiguous,
                                                                                                allowAmbiguity);
    if (!entries.isEmpty()) {
      return entries;
    }

    // The variable is resolved to its declarations, and only those that are PhpDocVariable are
    // kept. The tag that encloses each one is then parsed with no custom tags.
    return StreamEx.of(((VariableImpl)element).resolveVariables(false))
      .select(PhpDocVariable.class)
      .map(PsiElement::getParent)
      .select(PhpDocTag.class)
      .flatMap(tag -> getArrayShapesFromTagsWithCustom(tag, Stream.empty()).stream())
      .collect(Collectors.toList());
  }

  @NotNull
  @Override
  protected List<PhpShapeEntriesIndex.PhpShapeEntry> getValuesFromAssignedValue(@Nullable Variable variable, PsiElement element) {
    // Doc tags win here: the first var tag that yields a non-empty shape list is returned, and
    // only when none does, or when there is no doc comment, is the parent asked.
    if (variable != null) {
      PhpDocComment comment = variable.getDocComment();
      Collection<PhpDocParamTag> tags = ((VariableImpl)variable).getCurrentVarTags(comment);
      for (PhpDocParamTag tag : tags) {
        List<PhpShapeEntriesIndex.PhpShapeEntry> shapes =
          comment != null ? getArrayShapesFromTagsWithCustom(tag, ((VariableImpl)variable).customTagsForVariable(comment))
                          : Collections.emptyList();
        if (!shapes.isEmpty()) {
          return shapes;
        }
      }
    }
    return super.getValuesFromAssignedValue(variable, element);
  }

  @NotNull
  @Override
  protected List<PhpShapeEntriesIndex.PhpShapeEntry> getParameterValuesInner(@NotNull Function function, int argumentIndex) {
    Parameter parameter = function.getParameter(argumentIndex);
    // An argument index with no matching parameter yields no shapes rather than failing.
    if (parameter == null) {
      return Collections.emptyList();
    }
    // getDocTag may be null, which getArrayShapesFromTagsWithCustom handles by using the custom
    // tags alone.
    return getArrayShapesFromTagsWithCustom(parameter.getDocTag(), ParameterImpl.customTags(parameter));
  }

  @NotNull
  @Override
  protected List<PhpShapeEntriesIndex.PhpShapeEntry> getValuesInner(Function function) {
    PhpDocComment comment = function.getDocComment();
    if (comment == null) {
      return Collections.emptyList();
    }
    return getArrayShapesFromTagsWithCustom(comment.getReturnTag(), FunctionImpl.getCustomTags(comment).stream());
  }

  @NotNull
  @Override
  public List<PhpShapeEntriesIndex.PhpShapeEntry> getValues(Field field) {
    // A PhpDocProperty is a field declared inside a doc tag, so its shapes come straight from its
    // enclosing tag and not from a doc comment.
    if (field instanceof PhpDocProperty) {
      return getArrayShapesFromDoc(ObjectUtils.tryCast(field.getParent(), PhpDocPropertyTag.class));
    }
    PhpDocComment comment = field.getDocComment();
    if (comment == null) {
      return Collections.emptyList();
    }

    return getArrayShapesFromTagsWithCustom(comment.getVarTag(), FieldImpl.getCustomTags(comment).stream());
  }

  /**
   * Custom tags come first and the standard tag is appended last, so their entries keep that order
   * in the result.
   */
  private static <T extends PhpNamedElement> List<PhpShapeEntriesIndex.PhpShapeEntry> getArrayShapesFromTagsWithCustom(@Nullable PhpDocTag docTag, Stream<PhpDocTag> tags) {
    Stream<PhpDocTag> entries = docTag != null ? StreamEx.of(tags).append(docTag) : tags;
    return entries
      .flatMap(tag -> getArrayShapesFromDoc(tag).stream())
      .collect(Collectors.toList());
  }

  /**
   * Every PhpDocType directly under the tag is parsed, and object-shape entries are dropped so
   * that only array shapes remain.
   */
  public static List<PhpShapeEntriesIndex.PhpShapeEntry> getArrayShapesFromDoc(PhpDocTag tag) {
    StreamEx<PhpDocType> docTypes = StreamEx.of(PhpPsiUtil.getChildren(tag, PhpDocType.class::isInstance));
    return docTypes
      .flatMap(d -> collectShapesFromAttributeList(d).stream())
      .filter(s -> !s.isObjectShape())
      .collect(Collectors.toList());
  }

  /**
   * Mirrors getArrayShapesFromDoc but keeps only the object-shape entries.
   */
  public static List<PhpShapeEntriesIndex.PhpShapeEntry> getObjectShapesFromDoc(PhpDocTag tag) {
    StreamEx<PhpDocType> docTypes = StreamEx.of(PhpPsiUtil.getChildren(tag, PhpDocType.class::isInstance));
    return docTypes
      .flatMap(d -> collectShapesFromAttributeList(d).stream())
      .filter(PhpShapeEntriesIndex.PhpShapeEntry::isObjectShape)
      .collect(Collectors.toList());
  }

  /**
   * A shape is unsealed when the scan back from the closing brace meets "..." before any "," or
   * "{". For example, array{a: int, ...} returns true, while array{a: int} stops at "{" and
   * returns false.
   */
  private static boolean isUnsealedShape(PsiElement docAttributeList) {
    PsiElement brace = docAttributeList.getLastChild();
    if (!PhpPsiUtil.isOfType(brace, PhpDocTokenTypes.DOC_RBRACE)) {
      return false;
    }
    PsiElement variadic = brace.getPrevSibling();
    while (variadic != null && !variadic.getText().equals("...") && !variadic.getText().equals(",") &&
           !variadic.getText().equals("{")) {
      variadic = variadic.getPrevSibling();
    }
    return variadic != null && variadic.getText().equals("...");
  }

  /**
   * A doc type that names an alias is replaced by the doc type of the first tag it resolves to,
   * and import tags are followed into the source class. When nothing resolves, the input is
   * returned unchanged, including null.
   */
  @Nullable
  public static PsiElement resolveDocTagAliasTypes(@Nullable PsiElement element) {
    if (element instanceof PhpDocType originalDocType) {
      Collection<PhpDocTag> resolvedDocTags = PhpDocTagAliasTypeProvider.resolveTypeAliases(originalDocType);
      PhpDocTag resolvedDocTag = ContainerUtil.getFirstItem(resolvedDocTags);
      if (resolvedDocTag != null) {
        // When an import cannot be resolved, control falls through to return the original element
        // and not the import tag's own type.
        if (resolvedDocTag.getName().endsWith("import-type")) {
          PhpDocType importedDocType = resolveImportedDocType(resolvedDocTag);
          if (importedDocType != null) {
            return importedDocType;
          }
        }
        else {
          PhpDocType resolvedDocType = PhpPsiUtil.getChildOfClass(resolvedDocTag, PhpDocType.class);
          if (resolvedDocType != null) {
            return resolvedDocType;
          }
        }
      }
    }
    return element;
  }

  /**
   * The import tag's first PhpDocType names the source class and the identifier before "from"
   * names the alias. Classes from the tag's file are matched by FQN, and the first alias tag in
   * the matching class's doc comment that holds a doc type is returned.
   */
  @Nullable
  private static PhpDocType resolveImportedDocType(@NotNull PhpDocTag importTag) {
    PhpDocType fromType = PhpPsiUtil.getChildOfClass(importTag, PhpDocType.class);
    PsiElement originalAliasIdentifier = getImportedAliasIdentifier(importTag);
    if (fromType == null || originalAliasIdentifier == null) {
      return null;
    }

    for (PhpClass phpClass : PhpPsiUtil.findAllClasses(importTag.getContainingFile())) {
      if (!fromType.getFQN().equals(phpClass.getFQN())) {
        continue;
      }

      PhpDocComment importedDocComment = phpClass.getDocComment();
      if (importedDocComment == null) {
        continue;
      }

      for (var aliasTag : PhpDocTagAliasTypeProvider.resolveLocalTypeFromTypeAlias(originalAliasIdentifier.getText(), importedDocComment)) {
        PhpDocType resolvedDocType = PhpPsiUtil.getChildOfClass(aliasTag, PhpDocType.class);
        if (resolvedDocType != null) {
          return resolvedDocType;
        }
      }
    }

    return null;
  }

  /**
   * Scans the tag's identifier tokens and returns the one just before "from", so "Alias from Foo"
   * gives Alias. It returns null when there is no "from", or when "from" is the first identifier.
   */
  @Nullable
  private static PsiElement getImportedAliasIdentifier(@NotNull PhpDocTag importTag) {
    PsiElement child = importTag.getFirstChild();
    PsiElement previousIdentifier = null;

    while (child != null) {
      if (PhpPsiUtil.isOfType(child, PhpDocTokenTypes.DOC_IDENTIFIER)) {
        if ("from".equals(child.getText())) {
          return previousIdentifier;
        }
        previousIdentifier = child;
      }

      child = child.getNextSibling();
    }

    return null;
  }

  @NotNull
  public static List<PhpShapeEntriesIndex.PhpShapeEntry> collectShapesFromAttributeList(PsiElement hostElement) {
    return collectShapesFromAttributeList(hostElement, 0);
  }

  @NotNull
  private static List<PhpShapeEntriesIndex.PhpShapeEntry> collectShapesFromAttributeList(PsiElement hostElement, int depth) {

    // Past the depth limit the branch is cut off with an empty list, so deeply or cyclically
    // nested aliases stop instead of overflowing the stack.
    if (depth > MAX_COLLECT_RECURSION_DEPTH) {
      return Collections.emptyList();
    }
    PsiElement element = resolveDocTagAliasTypes(hostElement);
    // Only a doc type named exactly "object" produces object shapes, and for those the keys are
    // later kept unquoted.
    boolean isObjectShape =
      element instanceof PhpDocType docType && "object".equals(docType.getName());
    PsiElement docAttributeList =
      element != null ? PhpPsiUtil.getChildOfType(element, PhpDocElementTypes.phpDocAttributeList) : null;
    if (docAttributeList == null) {
      return Collections.emptyList();
    }
    boolean isUnsealedShape = isUnsealedShape(docAttributeList);

    List<PhpShapeEntriesIndex.PhpShapeEntry> result = new ArrayList<>();

    PsiElement firstChild = docAttributeList.getFirstChild();
    // An attribute list that does not open with a brace is a nested list of types rather than a
    // keyed shape, and it is handled breadth-first.
    if (!PhpPsiUtil.isOfType(firstChild, PhpDocTokenTypes.DOC_LBRACE)) {
      return collectArrayShapesFromNestedList(docAttributeList, depth + 1);
    }

    // Each step skips whitespace, leading asterisks and shape line comments, so multi-line shapes
    // parse the same way as single-line ones.
    PsiElement child = getNextElementInMultilineDocType(firstChild);
    // Positional entries get successive numeric keys, so array{int, string} yields keys "0" and
    // "1".
    int naturalCounter = 0;

    // The outer loop runs once per comma-separated entry. The inner loop repeats only for
    // alternative quoted keys joined by pipes, which all share the value types collected for them.
    while (child != null) {
      PsiElement lastElement = child;
      while (child != null) {
        String text = child.getText();
        // Opening quotes and optional markers are stepped over so that child lands on the key text
        // itself.
        if ("'".equals(text) || "':".equals(text) || "?'".equals(text) || "?".equals(text)) {
          child = getNextElementInMultilineDocType(child);
          if (child == null) {
            break;
          }
          text = child.getText();
        }

        String name;
        if (child instanceof PhpDocType) {
          name = String.valueOf(naturalCounter++);
        }
        else {
          // Numeric keys are stored without their suffix, so "2?:" becomes "2?" and then "2".
          if (StringUtil.isNotNegativeNumber(trimNumberSuffix(text))) {
            name = trimNumberSuffix(text);
          }
          else if (StringUtil.isQuotedString(text)) {
            name = text;
          }
          else {
            // Bare keys are double-quoted for array shapes, so key becomes "key", but they stay as
            // written for object shapes.
            name = isObjectShape ? text : StringUtil.wrapWithDoubleQuote(text);
          }
        }

        // An entry counts as optional when the token right after its key contains "?", as in key?:
        // int.
        boolean isOptional = child.getNextSibling() != null && child.getNextSibling().getText().contains("?");

        // type accumulates every pipe-joined value type of the entry. One shape entry is created
        // for each doc type, each with the same union type but with its own nested children.
        PhpType type = new PhpType();
        List<PsiElement> docTypes = collectDocTypes(child, type);
        // When no doc type follows the key the list is empty and getLastItem gives null, which
        // ends the whole parse at the check below.
        lastElement = ContainerUtil.getLastItem(docTypes);
        for (PsiElement collectedDocType : docTypes) {
          // skip self-references to avoid endless recursion
          if (collectedDocType == hostElement) continue;
          result.add(new PhpShapeEntriesIndex.PhpShapeEntry(
            new PhpExpectedFunctionScalarArgument(name, 0, 0, null, false, "", false),
            type,
            collectShapesFromAttributeList(collectedDocType, depth + 1),
            isObjectShape,
            isUnsealedShape,
            true,
            isOptional
          ));
        }

        // The loop continues only for the pattern closing quote followed by a pipe, and then
        // resumes with the element after the pipe.
        if (child.getNextSibling() == null || !child.getNextSibling().getText().equals("'")) {
          break;
        }
        PsiElement closingQuote = child.getNextSibling();
        if (!PhpPsiUtil.isOfType(closingQuote.getNextSibling(), PhpDocTokenTypes.DOC_PIPE)) {
          break;
        }
        child = closingQuote.getNextSibling().getNextSibling();
      }
      // The search resumes from the last value type so that commas inside nested shapes of that
      // value are not mistaken for entry separators.
      child = lastElement;
      if (child == null) break;
      child = getNextEntry(child);
    }

    return result;
  }

  /**
   * Walks a nested type list level by level. Braceless lists enqueue the attribute lists of their
   * doc-type children, and braced lists are parsed as shapes and wrapped according to the level at
   * which they were found.
   */
  private static List<PhpShapeEntriesIndex.PhpShapeEntry> collectArrayShapesFromNestedList(PsiElement attributeList, int recursionDepth) {
    List<PhpShapeEntriesIndex.PhpShapeEntry> arrayShapes = new ArrayList<>();

    Queue<PsiElement> attributeListQueue = new LinkedList<>();
    attributeListQueue.add(attributeList);

    int depth = 0;

    while (!attributeListQueue.isEmpty()) {
      int size = attributeListQueue.size();

      for (int i = 0; i < size; i++) {
        PsiElement attribute = attributeListQueue.poll();
        // Doc types that have no attribute list enqueue null, and those nulls are skipped here.
        if (attribute == null) continue;

        if (!PhpPsiUtil.isOfType(attribute.getFirstChild(), PhpDocTokenTypes.DOC_LBRACE)) {
          Collection<PsiElement> values = PhpPsiUtil.getChildren(attribute, PhpDocType.class::isInstance);
          attributeListQueue.addAll(ContainerUtil.map(
            values,
            element -> PhpPsiUtil.getChildOfType(element, PhpDocElementTypes.phpDocAttributeList)
          ));
        }
        else {
          // The parent is the doc type that owns the braced list, so the main parser rereads it,
          // alias resolution included.
          List<PhpShapeEntriesIndex.PhpShapeEntry> children = collectShapesFromAttributeList(attribute.getParent(), recursionDepth + 1);
          if (!children.isEmpty()) {
            arrayShapes.add(createNestedShapeWithDepth(depth, children));
          }
        }
      }
      // depth counts queue levels. Level 0 is always the braceless list passed in from
      // collectShapesFromAttributeList, so shapes there start at level 1 or deeper.
      depth++;
    }

    return arrayShapes;
  }

  @NotNull
  private static PhpShapeEntriesIndex.PhpShapeEntry createNestedShapeWithDepth(int depth, List<PhpShapeEntriesIndex.PhpShapeEntry> children) {
    // Always builds at least one array layer, plus one more for each level beyond 1. For example,
    // depth 3 yields an array of an array of an array of the children.
    PhpShapeEntriesIndex.PhpShapeEntry entry = new PhpShapeEntriesIndex.PhpShapeEntry(
      PhpAnyExpressionArgument.INSTANCE,
      PhpType.ARRAY,
      children,
      false
    );

    for (int i = 1; i < depth; i++) {
      entry = new PhpShapeEntriesIndex.PhpShapeEntry(
        PhpAnyExpressionArgument.INSTANCE,
        PhpType.ARRAY,
        Collections.singletonList(entry),
        false
      );
    }

    return entry;
  }

  @Nullable
  private static PsiElement getNextElementInMultilineDocType(PsiElement firstChild) {
    // A null start, such as a missing comma, yields null, which callers treat as the end of the
    // shape.
    return firstChild != null ? PhpPsiUtil.getNextSibling(firstChild, PhpDocArrayShapeProvider::isIgnoredElementInMultilineDocType) : null;
  }

  @Contract("null->false")
  public static boolean isIgnoredElementInMultilineDocType(@Nullable PsiElement e) {
    // Whitespace, doc leading asterisks and line comments inside array shapes carry no shape
    // content and are skipped wherever entries are scanned.
    return e instanceof PsiWhiteSpace || PhpPsiUtil.isOfType(e, PhpDocTokenTypes.DOC_LEADING_ASTERISK) || PhpPsiUtil.isOfType(e, PhpTokenTypes.ARRAY_SHAPE_LINE_COMMENT);
  }

  @Nullable
  private static PsiElement getNextEntry(PsiElement child) {
    // When no comma follows, comma is null and the result is null, which ends the entry loop.
    PsiElement comma = PhpPsiUtil.getNextSiblingByCondition(child, e -> PhpPsiUtil.isOfType(e, PhpDocTokenTypes.DOC_COMMA));
    return getNextElementInMultilineDocType(comma);
  }

  @NotNull
  private static String trimNumberSuffix(String text) {
    // Removes one trailing ":" and then one trailing "?", in that order.
    return StringUtil.trimEnd(StringUtil.trimEnd(text, ":"), "?");
  }

  private static List<PsiElement> collectDocTypes(PsiElement child, PhpType type) {
    List<PsiElement> docTypes = new ArrayList<>();
    // A keyless entry is its own value type. Otherwise the first PhpDocType sibling after the key
    // is taken as the value.
    PsiElement docType = child instanceof PhpDocType ?
                         child :
                         PhpPsiUtil.getNextSiblingByCondition(child, PhpDocType.INSTANCEOF);

    // Each pipe-joined alternative is added to the caller's PhpType and to the list, and the loop
    // stops at the first token that is not a pipe.
    while (docType instanceof PhpDocType) {
      type.add(docType);
      docTypes.add(docType);
      PsiElement pipe = PhpPsiUtil.getNextSiblingIgnoreWhitespace(docType, true);
      if (PhpPsiUtil.isOfType(pipe, PhpDocTokenTypes.DOC_PIPE)) {
        docType = PhpPsiUtil.getNextSiblingIgnoreWhitespace(pipe, true);
      }
      else {
        break;
      }
    }
    return docTypes;
  }
}
