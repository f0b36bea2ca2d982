/*
 * Walks PHP PSI elements and writes syntax highlighting and error annotations into one
 * AnnotationHolder, covering doc tags, where global code and namespace blocks may mix, duplicate
 * doc-declared class members, match expressions and attributes. Highlighting goes through
 * highlightInfo, which creates INFORMATION-level annotations. Errors go through
 * createErrorAnnotation, often with a quick fix attached. The only instance state is the holder;
 * each visit method works from the element it is given. The duplicate-method check keeps a name
 * set that lives only for a single hierarchy walk.
 */
package com.jetbrains.php.lang.annotator;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.html.HTMLLanguage;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlTokenType;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.PhpCodeValidationUtil;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethodTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.highlighter.PhpHighlightingData;
import com.jetbrains.php.lang.inspections.type.PhpStrictTypeCheckingInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;
import com.jetbrains.php.lang.psi.elements.PhpDefaultMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpMatchExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import gnu.trove.THashSet;
import java.util.List;
import java.util.Set;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each instance reports into the holder given to its constructor, so a visitor is tied to one
 * holder for its whole life.
 */
public final class PhpAnnotatorVisitor extends PhpElementVisitor {
  private final AnnotationHolder holder;

  public PhpAnnotatorVisitor(@NotNull AnnotationHolder holder) {
    this.holder = holder;
  }

  /**
   * Read once when the class loads; in unit test mode the info annotations carry a message, so
   * test output can show which highlight was applied.
   */
  private static final boolean isUnitTestMode = ApplicationManager.getApplication().isUnitTestMode();

  @Override
  public void visitPhpDocTag(final PhpDocTag tag) {
    // The base visitor runs first, and the tag-specific highlighting follows.
    super.visitPhpDocTag(tag);

    // For a parameter tag only its variable is highlighted; the tag name is compared ignoring
    // case, so "@PARAM" still gets DOC_PARAMETER, while any other name parsed as a param tag gets
    // DOC_VAR.
    if (tag instanceof PhpDocParamTag) {
      final String name = tag.getName();
      final PhpDocVariable var = PsiTreeUtil.getChildOfType(tag, PhpDocVariable.class);

      // A tag such as "@param int" with no variable has nothing to highlight, and the return also
      // skips the reference highlighting below.
      if (var == null) {
        return;
      }

      highlightInfo(var.getNode(), "@param".equalsIgnoreCase(name) ? PhpHighlightingData.DOC_PARAMETER : PhpHighlightingData.DOC_VAR);
    }
    else {
      // getChildrenOfType can return null when no child matches, which is why the loop is guarded.
      final PhpDocRef[] refs = PsiTreeUtil.getChildrenOfType(tag, PhpDocRef.class);

      if (refs != null) {
        for (PhpDocRef ref : refs) {
          highlightInfo(ref.getNode(), PhpHighlightingData.DOC_IDENTIFIER);
        }
      }
      if (tag instanceof PhpDocMethodTag) {
        // For method tags, each child of the phpDocMethodType element type has its first child
        // passed to highlightPhpDocType.
        for (PsiElement docMethodType : PhpPsiUtil.getChildren(tag, e -> PhpPsiUtil.isOfType(e, PhpDocElementTypes.phpDocMethodType))) {
          highlightPhpDocType(docMethodType.getFirstChild());
        }
      }
    }
  }

  @Override
  public void visitPhpElement(final PhpPsiElement element) {
    // Flags an element that is neither a namespace nor a doc comment when a namespace sits
    // directly before it, or directly after it unless the element is a declare or HTML block; for
    // example, in "namespace A {} echo 1;" the echo statement follows a namespace and is reported.
    if (!(element instanceof PhpNamespace) &&
        !(element instanceof PhpDocComment) &&
        (element.getPrevPsiSibling() instanceof PhpNamespace ||
         (!PhpPsiUtil.isOfType(element, PhpElementTypes.DECLARE, PhpElementTypes.HTML) &&
          element.getNextPsiSibling() instanceof PhpNamespace))) {
      createErrorAnnotation(holder,
                            element,
                            PhpBundle.message("global.code.should.be.enclosed.in.global.namespace.declaration"));
    }

    if (element instanceof PhpDocMethod) {
      highlightInfo(((PhpDocMethod)element).getNameNode(), PhpHighlightingData.DOC_METHOD_IDENTIFIER);
    }
    if (element instanceof PhpDocProperty) {
      highlightInfo(((PhpDocProperty)element).getNameNode(), PhpHighlightingData.DOC_PROPERTY_IDENTIFIER);
    }

    // A doc comment owned by a class triggers the duplicate checks with docMethods set to true, so
    // only doc-declared members are reported from here; a comment with any other owner ends the
    // visit.
    if (element instanceof PhpDocComment) {
      final PhpClass clazz = ObjectUtils.tryCast(((PhpDocComment)element).getOwner(), PhpClass.class);
      if (clazz == null) return;

      markDuplicateMethods(clazz, true);
      markDuplicateFields(clazz, true);
    }

    // Only the first HTML block among its siblings is considered, so several HTML chunks before a
    // namespace give one error rather than one each.
    if (PhpPsiUtil.isOfType(element, PhpElementTypes.HTML) &&
        // report only the first "html" file block
        PhpPsiUtil.getPrevSiblingByCondition(element, e -> PhpPsiUtil.isOfType(e, PhpElementTypes.HTML)) == null) {
      final PsiElement parent = element.getParent();
      // The error needs three things: the block sits in the file's top-level group statement, it
      // is not a shebang line, and a namespace declaration appears somewhere later among its
      // siblings.
      if (parent instanceof GroupStatement && parent.getParent() instanceof PhpFile &&
          !isShebang(element) &&
          // a namespace declaration follows
          PhpPsiUtil.getNextSiblingByCondition(element, PhpNamespace.INSTANCEOF) != null) {
        createErrorAnnotation(holder, element,
                              PhpBundle.message("no.content.allowed.before.namespace.declaration"));
      }
    }
  }

  @Override
  public void visitPhpClassFieldsList(PhpClassFieldsList classFieldsList) {
    // The modifier list is shared by every field in the declaration, so it is checked once with
    // the first field standing in; an empty list or a missing modifier list skips the check.
    final Field field = ContainerUtil.getFirstItem(classFieldsList.getFields());
    if (field == null) return;

    final PhpModifierList modifierList = classFieldsList.getModifierList();
    if (modifierList == null) return;

    checkMemberModifiers(field, modifierList, holder);
  }

  /**
   * Mark methods declared elsewhere in class and in superclasses or interfaces that are implemented by this class.
   *
   * @param clazz      started class
   * @param docMethods include or exclude phpDoc methods from the processing
   */
  private void markDuplicateMethods(final PhpClass clazz, final boolean docMethods) {
    // The anonymous processor owns the name set, so names are collected fresh on each call;
    // lowercasing makes "foo" and "FOO" collide, and the first one seen is kept while later ones
    // are flagged.
    PhpClassHierarchyUtils.processMethods(clazz, clazz, new PhpClassHierarchyUtils.HierarchyMethodProcessor() {
      final Set<String> methodNames = new THashSet<>();

      @Override
      public boolean process(Method method,
                             PhpClass subClass,
                             PhpClass baseClass) {
        final String name = StringUtil.toLowerCase(method.getName());
        // Empty names are skipped, so incomplete declarations without a name never count as
        // duplicates.
        if (!StringUtil.isEmpty(name) && !methodNames.add(name)) {
          // if we explored phpdoc methods - a doc method should be found, otherwise
          //                                 only "normal" methods
          if (docMethods == (method instanceof PhpDocMethod)) {
            createErrorAnnotation(holder, method.getNameIdentifier(),
                                  PhpBundle.message("method.with.same.name.already.defined.in.this.class"));
          }
        }
        // Returning true keeps the walk going so every duplicate is found.
        return true;
      }
    }, true);
  }

  /**
   * Tells whether an HTML block is a "#!" line followed directly by PHP code. An HTML block is
   * first mapped to the token at the same offset in the file's HTML tree, because the "#!" text is
   * seen there as XML data characters.
   */
  public static boolean isShebang(@NotNull PsiElement element) {
    if (PhpPsiUtil.isOfType(element, PhpElementTypes.HTML)) {
      PsiFile phpFile = element.getContainingFile();
      if (phpFile != null) {
        final PsiFile htmlFile = phpFile.getViewProvider().getPsi(HTMLLanguage.INSTANCE);
        if (htmlFile != null) {
          element = htmlFile.findElementAt(element.getTextOffset());
        }
      }
    }

    if (PhpPsiUtil.isOfType(element, XmlTokenType.XML_DATA_CHARACTERS) && element.getText().startsWith("#!")) {
      PsiElement next = element.getNextSibling();
      // Moves forward over whitespace and data characters until a whitespace token that contains a
      // line break, which marks the end of the shebang line.
      while (next instanceof PsiWhiteSpace || PhpPsiUtil.isOfType(next, XmlTokenType.XML_DATA_CHARACTERS)) {
        if (next instanceof PsiWhiteSpace) {
          final String text = next.getText();
          final int lineBreak = text.indexOf('\n');
          if (lineBreak != -1) {
            // skip the whitespace when the line break ends it
            if (lineBreak == text.length() - 1) {
              next = next.getNextSibling();
            }
            break;
          }
        }
        next = next.getNextSibling();
      }

      if (next == null) {
        // Running off the end of the siblings moves the check to whatever follows the parent.
        next = element.getParent().getNextSibling();
      }

      // The result is true only when the next element is PHP outer content, meaning PHP code
      // begins right after the shebang line.
      if (PhpPsiUtil.isOfType(next, PhpElementTypes.PHP_OUTER_TYPE)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Null nodes are ignored, so callers can pass name nodes or children that may be absent without
   * checking them first.
   */
  private void highlightInfo(@Nullable ASTNode node, TextAttributesKey textAttributeKey) {
    if (node == null) return;
    highlightInfo(node.getTextRange(), textAttributeKey);
  }

  private void highlightInfo(@NotNull TextRange range, TextAttributesKey textAttributeKey) {
    // The key's external name becomes the message only in unit test mode; otherwise the annotation
    // is silent and only applies the text attributes.
    @NlsSafe String name = textAttributeKey.getExternalName();
    (isUnitTestMode ? holder.newAnnotation(HighlightSeverity.INFORMATION, name) : holder.newSilentAnnotation(HighlightSeverity.INFORMATION))
      .range(range)
      .textAttributes(textAttributeKey)
      .create();
  }

  @Override
  public void visitPhpMatchExpression(PhpMatchExpression matchExpression) {
    super.visitPhpMatchExpression(matchExpression);

    // The match expression's first child is highlighted as a keyword.
    highlightInfo(matchExpression.getFirstChild().getNode(), PhpHighlightingData.KEYWORD);

    checkConditionToBodySeparator(matchExpression);
    checkDefaultArms(matchExpression);

    checkMatchArgumentIsHandled(matchExpression);
  }

  /**
   * Reports ":" used as the separator between match arm conditions and body.
   */
  private void checkConditionToBodySeparator(@NotNull PhpMatchExpression matchExpression) {
    // Every colon token directly under an arm is reported, each with a quick fix that replaces
    // that colon.
    for (final PhpMatchArm arm : PhpPsiUtil.getChildren(matchExpression, PhpMatchArm.class::isInstance)) {
      SyntaxTraverser.psiApi().children(arm)
        .filter(e -> PhpPsiUtil.isOfType(e, PhpTokenTypes.opCOLON))
        .forEach(opColon -> createErrorAnnotation(holder, opColon,
                                                  PhpBundle.message("invalid.condition.to.body.separator.should.be.used"),
                                                  new PhpReplaceWithOpHashFix(opColon)));
    }
  }


  /**
   * Highlights a match argument not covered by the arm conditions when there is no default arm.
   */
  private void checkMatchArgumentIsHandled(@NotNull PhpMatchExpression e) {
    final PhpExpression argument = e.getArgument();
    if (argument == null) return;

    // With a default arm every value is handled, so there is nothing to check.
    if (e.getDefaultMatchArm() != null) {
      return;
    }

    final Project project = e.getProject();
    final PhpType argumentType = argument.getType().global(project);
    // An empty, mixed or partly unknown argument type cannot be compared reliably, so no error is
    // raised.
    if (argumentType.isEmpty() || PhpType.intersects(argumentType, PhpType.MIXED) || argumentType.hasUnknown()) return;

    // Collects the types of all conditions across all arms into one type; it is resolved globally
    // only when compared below.
    final PhpType cumulativeConditionsType = new PhpType();
    for (final PhpMatchArm arm : e.getMatchArms()) {
      for (final PhpExpression condition : arm.getConditions()) {
        cumulativeConditionsType.add(condition.getType());
      }
    }

    // If the argument type is not compatible with that combined condition type, the argument is
    // reported and a quick fix to add a default arm is offered.
    if (!PhpStrictTypeCheckingInspection.isTypeCompatible(argumentType, cumulativeConditionsType.global(project))) {
      createErrorAnnotation(holder, argument, PhpBundle.message("annotator.unhandled.match.argument"),
                            new PhpAddDefaultMatchArmQuickFix(argument));
    }
  }

  /**
   * Highlights duplicate "default" in {@code match} expression.
   */
  private void checkDefaultArms(@NotNull PhpMatchExpression e) {
    final List<PhpDefaultMatchArm> defaultArms = PhpPsiUtil.getChildren(e, PhpDefaultMatchArm.class::isInstance);
    // With zero or one default arm there is no duplicate; with two or more, every default keyword
    // is reported, the first one included.
    if (defaultArms.size() <= 1) return;

    for (final PhpDefaultMatchArm defaultArm : defaultArms) {
      final PsiElement defaultKeyword = PhpPsiUtil.getChildOfType(defaultArm, PhpTokenTypes.kwDEFAULT);
      // An arm whose default keyword token is missing is skipped rather than reported on an empty
      // range.
      if (defaultKeyword == null) continue;

      // The delete fix removes the whole arm and is given the comma token type so the separator
      // can go with it.
      createErrorAnnotation(holder,
                            defaultKeyword,
                            PhpBundle.message("annotator.duplicate.default.match.condition"),
                            new PhpDeleteElementQuickFix(defaultArm, PhpBundle.message("quickfix.remove.default.arm"),
                                                         PhpTokenTypes.opCOMMA));
    }
  }

  @Override
  public void visitPhpAttributesList(PhpAttributesList attributesList) {
    // The first and last children are highlighted, which in a list such as "#[A]" are the opening
    // and closing brackets.
    highlightInfo(attributesList.getFirstChild().getNode(), PhpHighlightingData.ATTRIBUTE);
    highlightInfo(attributesList.getLastChild().getNode(), PhpHighlightingData.ATTRIBUTE);
    // An attribute list placed directly inside a constants declaration is reported, with a fix
    // that deletes the list.
    if (PhpPsiUtil.isOfType(attributesList.getParent(), PhpElementTypes.CONSTANTS)) {
      createErrorAnnotation(holder,
                            attributesList,
                            PhpBundle.message("attributes.are.inapplicable.for.constants"),
                            new PhpDeleteElementQuickFix(attributesList));
    }

    // Walks back over whitespace, comments and other attribute lists; any other earlier sibling
    // means the list is not at the start of its owner.
    PsiElement prevInvalidSibling = PhpPsiUtil.getPrevSibling(attributesList,
                                                              PsiWhiteSpace.class::isInstance,
                                                              PsiComment.class::isInstance,
                                                              PhpAttributesList.class::isInstance);
    if (prevInvalidSibling != null) {
      createErrorAnnotation(holder,
                            attributesList,
                            PhpBundle.message("attribute.must.be.first.child.of.parent.element"),
                            new PhpMoveAttributeToStartOfElementQuickFix(attributesList));
    }
  }

  @Override
  public void visitPhpAttribute(PhpAttribute attribute) {
    PsiElement lParen = PhpPsiUtil.getChildOfType(attribute, PhpTokenTypes.chLPAREN);
    PsiElement rParen = PhpPsiUtil.getChildOfType(attribute, PhpTokenTypes.chRPAREN);
    TextRange attributeTextRange = attribute.getTextRange();
    // When both parentheses exist, only the text outside them is highlighted, so the argument
    // expressions keep their own highlighting.
    if (lParen != null && rParen != null) {
      // \my\phpattr\TestAttr1
      //     ^
      highlightInfo(TextRange.create(attributeTextRange.getStartOffset(), lParen.getTextRange().getStartOffset()), PhpHighlightingData.ATTRIBUTE);

      // #[\my\phpattr\TestAttr1(123)]
      //                           ^
      highlightInfo(TextRange.create(rParen.getTextRange().getEndOffset(), attributeTextRange.getEndOffset()), PhpHighlightingData.ATTRIBUTE);
    }
    else {
      highlightInfo(attributeTextRange, PhpHighlightingData.ATTRIBUTE);
    }

    ParameterList list = attribute.getParameterList();
    // The argument list's direct children are scanned for the variadic token, and each one found
    // is reported.
    for (PsiElement child = list != null ? list.getFirstChild() : null; child != null; child = child.getNextSibling()) {
      if (PhpPsiUtil.isOfType(child, PhpTokenTypes.opVARIADIC)) {
        createErrorAnnotation(holder, child, PhpBundle.message("cannot.use.unpacking.in.attribute.argument.list"));
      }
    }

    // Every argument must be valid as a constant expression; each one that is not is reported on
    // its own.
    for (PsiElement parameter : attribute.getParameters()) {
      if (!PhpCodeValidationUtil.isAllowedAsConstantValue(parameter)) {
        createErrorAnnotation(holder, parameter, PhpBundle.message("constant.expression.contains.invalid.operations"));
      }
    }
  }

  /**
   * Deletes the bracket tokens that directly follow the class reference.
   */
  private static void removeBrackets(@NotNull ClassReference classReference) {
    PsiElement sibling;
    // The next sibling is read again on every pass because deleting one bracket token makes the
    // following token the new sibling; the loop stops at the first other token or at null.
    while (PhpPsiUtil.isOfType(sibling = classReference.getNextSibling(), PhpTokenTypes.tsBRACKETS)) {
      sibling.delete();
    }
  }
}
