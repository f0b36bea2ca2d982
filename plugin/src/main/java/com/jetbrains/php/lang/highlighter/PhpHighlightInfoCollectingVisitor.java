/*
 * Adds PHP-specific syntax coloring by walking PSI elements and emitting INFORMATION-level
 * highlight infos that carry only text attributes (keywords, constants, fields, PHPDoc parts,
 * attributes, casts and more). The platform calls analyze, which points the shared sink at the
 * holder and then runs the supplied highlighting pass. That pass feeds elements to visit, and each
 * one double-dispatches through accept to the matching visitPhp* method. Every visit method picks
 * a node or range and a color key and hands them to one of the highlightInfo overloads, which
 * build the info and push it into the sink. The sink must be set, through analyze or
 * setHighlightInfoSink, before any element is visited, because every emitting path calls it.
 */
package com.jetbrains.php.lang.highlighter;

import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.codeInsight.daemon.impl.HighlightInfoType;
import com.intellij.codeInsight.daemon.impl.HighlightVisitor;
import com.intellij.codeInsight.daemon.impl.analysis.HighlightInfoHolder;
import com.intellij.lang.ASTNode;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.completion.PhpCompletionContributor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethodTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocRefImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConcatenationExpression;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.PhpCallableFunction;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpGotoLabel;
import com.jetbrains.php.lang.psi.elements.PhpMatchExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.PhpYield;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl;
import com.jetbrains.php.lang.psi.elements.impl.FieldReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpDefineImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpYieldImpl;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpHighlightInfoCollectingVisitor extends PhpElementVisitor implements HighlightVisitor, DumbAware {
  /**
   * Read once when the class loads; in unit-test mode each info also gets the color key's external
   * name as its description, so tests can tell which key was applied.
   */
  private static final boolean isUnitTestMode = ApplicationManager.getApplication().isUnitTestMode();
  /**
   * Receives every built HighlightInfo; it is replaced on each analyze call and is null until then
   * or until setHighlightInfoSink is called.
   */
  private Consumer<HighlightInfo> myHighlightInfoSink;
  /**
   * Element types that count as a declared type node for getDeclaredTypeNode: the array and
   * callable keywords, a class reference, or a PHPDoc type.
   */
  private static final TokenSet POSSIBLE_TYPE_HINT = TokenSet.create(PhpTokenTypes.kwARRAY, PhpTokenTypes.kwCALLABLE,
                                                                     PhpElementTypes.CLASS_REFERENCE, PhpDocElementTypes.phpDocType);

  /**
   * Lets callers outside the highlighting pass collect infos into their own consumer instead of a
   * HighlightInfoHolder.
   */
  public void setHighlightInfoSink(Consumer<HighlightInfo> highlightInfoSink) {
    myHighlightInfoSink = highlightInfoSink;
  }

  @Override
  public boolean suitableForFile(@NotNull PsiFile file) {
    // Accepts a file only if it is a PHP file and the injected-language manager reports it as an
    // injected fragment.
    return file instanceof PhpFile && InjectedLanguageManager.getInstance(file.getProject()).isInjectedFragment(file);
  }

  @Override
  public void visit(@NotNull PsiElement element) {
    // Double dispatch: accept calls back the visitPhp* or visitComment overload that matches the
    // element's PSI type.
    element.accept(this);
  }

  @NotNull
  @Override
  public HighlightVisitor clone() {
    // Returns a fresh instance with no sink; analyze sets the sink before the instance is used.
    return new PhpHighlightInfoCollectingVisitor();
  }

  @Override
  public boolean analyze(@NotNull PsiFile file,
                         boolean updateWholeFile,
                         @NotNull HighlightInfoHolder holder,
                         @NotNull Runnable highlight) {
    // The sink must be bound before highlight.run(), because that runnable is what drives the
    // visit calls that emit infos.
    myHighlightInfoSink = holder::add;
    highlight.run();
    return true;
  }

  public void visitComment(@NotNull PsiComment comment) {
    // Only line comments whose text begins with "#[" are colored as comments here; all other
    // comments are left to other highlighters.
    if (PhpPsiUtil.isOfType(comment, PhpTokenTypes.LINE_COMMENT) && comment.getText().startsWith("#[")) {
      highlightInfo(comment.getNode(), PhpHighlightingData.COMMENT);
    }
  }

  /**
   * A variable can receive two infos: the variable-variable one, which also carries a tooltip, and
   * the $this one if its name compares equal to "this".
   */
  public void visitPhpVariable(Variable variable) {
    if (VariableImpl.isVariableVariable(variable)) {
      myHighlightInfoSink.accept(HighlightInfo.newHighlightInfo(HighlightInfoType.INFORMATION)
                                   .range(variable)
                                   .needsUpdateOnTyping(false)
                                   .textAttributes(PhpHighlightingData.VAR_VAR)
                                   .descriptionAndTooltip(PhpBundle.message("annotation.variable.variable"))
                                   .createUnconditionally());
    }
    if (PhpLangUtil.equalsVariableNames("this", variable.getName())) {
      highlightInfo(variable.getNode(), PhpHighlightingData.THIS_VAR);
    }
  }

  public void visitPhpNamespace(PhpNamespace namespace) {
    highlightInfo(namespace.getNameNode(), PhpHighlightingData.IDENTIFIER);
  }

  public void visitPhpBinaryExpression(BinaryExpression expression) {
    // Only the outermost concatenation is colored, so a chain like $a . $b . $c yields one range
    // covering the whole chain instead of one per nested level.
    if (expression instanceof ConcatenationExpression && !(expression.getParent() instanceof ConcatenationExpression)) {
      highlightInfo(expression, PhpHighlightingData.PHP_CONCATENATION);
    }

    // For $x instanceof Foo, the right operand is colored as a class only when it parsed as a
    // class reference, not when it is an expression such as a variable.
    if (expression.getOperationType() == PhpTokenTypes.kwINSTANCEOF) {
      final PsiElement rightOperand = expression.getRightOperand();
      if (rightOperand != null && PhpPsiUtil.isOfType(rightOperand, PhpElementTypes.CLASS_REFERENCE)) {
        highlightInfo(rightOperand.getNode(), PhpHighlightingData.CLASS);
      }
    }
  }

  @Override
  public void visitPhpCallableFunction(PhpCallableFunction reference) {
    highlightFunctionCall(reference);
  }

  @Override
  public void visitPhpFunctionCall(FunctionReference reference) {
    // Calls with an empty or null name are skipped, so nothing is emitted for a call without a
    // name node.
    if (!StringUtil.isEmpty(reference.getName())) {
      highlightFunctionCall(reference);
    }
  }

  @Override
  public void visitPhpParameterList(ParameterList list) {
    // Named arguments are colored only when the list belongs to a ParameterListOwner; the cast
    // that follows assumes the list's implementation class.
    ParameterListOwner owner = ObjectUtils.tryCast(list.getParent(), ParameterListOwner.class);
    if (owner == null) return;
    // For foo(name: 1) the identifier "name" and the ":" each get a separate NAMED_ARGUMENT info.
    for (ParameterListImpl.PhpNamedArgumentPart range : ((ParameterListImpl)list).getNamedArgumentsParts()) {
      highlightInfo(range.getNameIdentifier().getNode(), PhpHighlightingData.NAMED_ARGUMENT);
      PsiElement colon = range.getColon();
      highlightInfo(colon.getNode(), PhpHighlightingData.NAMED_ARGUMENT);
    }
  }

  public void visitPhpClassConstantReference(ClassConstantReference reference) {
    final ASTNode constantNameNode = reference.getNameNode();
    // Foo::class is excluded, compared case-insensitively, so the class-name literal is not
    // colored like a constant; non-static references get nothing here.
    if (reference.isStatic() && !"class".equalsIgnoreCase(reference.getName())) highlightInfo(constantNameNode, PhpHighlightingData.CONSTANT);
  }

  public void visitPhpClassReference(ClassReference classReference) {
    String referenceText = classReference.getText();
    // The comparison ignores case, so SELF, Parent and STATIC are colored as keywords too.
    if ("self".equalsIgnoreCase(referenceText) || "parent".equalsIgnoreCase(referenceText) || "static".equalsIgnoreCase(referenceText)) {
      highlightInfo(classReference.getNode(), PhpHighlightingData.KEYWORD);
    }
  }

  public void visitPhpConstantReference(ConstantReference constant) {
    // Built-in constants color the whole reference as a keyword, while other constants color only
    // their name node.
    if (PhpLangUtil.isBuiltInConstant(constant)) {
      highlightInfo(constant, PhpHighlightingData.KEYWORD);
    }
    else {
      highlightInfo(constant.getNameNode(), PhpHighlightingData.CONSTANT);
    }
  }

  public void visitPhpClass(PhpClass clazz) {
    final ASTNode nameNode = clazz.getNameNode();
    final boolean anInterface = clazz.isInterface();
    // The readonly keyword of a readonly class is colored first, then the name is colored as
    // interface or class depending on isInterface.
    if (clazz.isReadonly()) {
      highlightInfo(FieldImpl.getReadonlyKeyword(clazz), PhpHighlightingData.KEYWORD);
    }
    highlightInfo(nameNode, anInterface ? PhpHighlightingData.INTERFACE : PhpHighlightingData.CLASS);
  }

  public void visitPhpFunction(Function function) {
    final ASTNode nameNode = function.getNameNode();
    // Closures are skipped; only named functions get the FUNCTION color on their name.
    if (!function.isClosure()) {
      highlightInfo(nameNode, PhpHighlightingData.FUNCTION);
    }
  }

  public void visitPhpMethod(Method method) {
    final ASTNode nameNode = method.getNameNode();
    highlightInfo(nameNode, PhpHighlightingData.FUNCTION);
  }

  public void visitPhpField(Field field) {
    final ASTNode nameNode = field.getNameNode();
    highlightFieldNameNode(field, nameNode);
  }

  public void visitPhpFieldReference(FieldReference reference) {
    ASTNode nameNode = reference.getNameNode();
    if (nameNode != null) {
      // If the name sits inside a variable-variable, nothing is emitted, which leaves that part to
      // visitPhpVariable's VAR_VAR info.
      PsiElement parent = nameNode.getPsi().getParent();
      if (parent instanceof Variable && VariableImpl.isVariableVariable((Variable)parent)) return;
      // Only static accesses that are not the class-name literal are colored; instance field
      // references get no info from this method.
      if (!FieldReferenceImpl.isClassNameLiteral(reference) && reference.getReferenceType().isStatic()) {
        highlightInfo(nameNode, PhpHighlightingData.STATIC_FIELD);
      }
    }
  }

  @Override
  public void visitPhpClassFieldsList(PhpClassFieldsList classFieldsList) {
    PhpModifierList modifierList = classFieldsList.getModifierList();
    if (modifierList != null) {
      // Passing null to getChildren returns every child node, so each modifier is tested and only
      // the readonly keywords are colored.
      ASTNode[] nodes = modifierList.getNode().getChildren(null);
      Project project = classFieldsList.getProject();
      for (ASTNode node : nodes) {
        if (PhpAnnotatorVisitor.isReadonlyKeyword(project, node)) {
          highlightInfo(node, PhpHighlightingData.KEYWORD);
        }
      }
    }
  }

  public void visitPhpConstant(Constant constant) {
    // Constants created through define() are excluded; only the names of other constant
    // declarations are colored.
    if (!(constant instanceof PhpDefineImpl)) {
      highlightInfo(constant.getNameNode(), PhpHighlightingData.CONSTANT);
    }
  }

  public void visitPhpParameter(Parameter parameter) {
    // A parameter inside a PhpDocMethod belongs to a PHPDoc method signature, so its type and name
    // get PHPDoc colors rather than code colors.
    PsiElement method = PhpPsiUtil.getParentOfClass(parameter, Method.class);
    if (method instanceof PhpDocMethod) {
      PsiElement typeNode = getDeclaredTypeNode(parameter);
      highlightPhpDocType(typeNode);
      highlightInfo(parameter.getNameNode(), PhpHighlightingData.DOC_PARAMETER);
    }
    else {
      // For promoted constructor parameters, each direct child is checked and the readonly
      // keyword, if present, is colored.
      if (parameter.isPromotedField()) {
        for (PsiElement child = parameter.getFirstChild(); child != null; child = child.getNextSibling()) {
          if (PhpAnnotatorVisitor.isReadonlyKeyword(parameter.getProject(), child.getNode())) {
            highlightInfo(child.getNode(), PhpHighlightingData.KEYWORD);
          }
        }
      }
    }
  }

  @Override
  public void visitPhpDocType(PhpDocType type) {
    // The PHPDoc variable child, if any, is colored first, then the type node found by
    // getDeclaredTypeNode goes through the PHPDoc type coloring.
    PhpDocVariable var = PsiTreeUtil.getChildOfType(type, PhpDocVariable.class);
    if (var != null) {
      highlightInfo(var.getNode(), PhpHighlightingData.DOC_VAR);
    }
    PsiElement declaredTypeNode = getDeclaredTypeNode(type);
    highlightPhpDocType(declaredTypeNode);
  }

  public void visitPhpTypeDeclaration(PhpTypeDeclaration typeDeclaration) {
    final Collection<ClassReference> classReferences = typeDeclaration.getClassReferences();
    // Each class reference in the declaration is checked separately, so in a union type only the
    // parts whose text is a primitive type name are recolored.
    for (ClassReference reference : classReferences) {
      highlightPrimitiveTypeHint(reference);
    }
  }

  /**
   * Null input or a missing type node leads to no info; the text is matched by
   * PhpType.isPrimitiveType.
   */
  private void highlightPrimitiveTypeHint(@Nullable PsiElement element) {
    PsiElement declaredTypeNode = getDeclaredTypeNode(element);
    if (declaredTypeNode != null) {
      if (PhpType.isPrimitiveType(declaredTypeNode.getText())) {
        highlightInfo(declaredTypeNode.getNode(), PhpHighlightingData.PRIMITIVE_TYPE_HINT);
      }
    }
  }

  /**
   * Returns the element itself when its type is in POSSIBLE_TYPE_HINT, otherwise a child of such a
   * type, or null when the element is null or has none.
   */
  private static PsiElement getDeclaredTypeNode(@Nullable PsiElement element) {
    if (element == null) return null;
    if (PhpPsiUtil.isOfType(element, POSSIBLE_TYPE_HINT)) return element;
    return PhpPsiUtil.getChildOfType(element, POSSIBLE_TYPE_HINT);
  }

  @Override
  public void visitPhpAttribute(PhpAttribute attribute) {
    final PsiElement lParen = PhpPsiUtil.getChildOfType(attribute, PhpTokenTypes.chLPAREN);
    final PsiElement rParen = PhpPsiUtil.getChildOfType(attribute, PhpTokenTypes.chRPAREN);
    TextRange attributeTextRange = attribute.getTextRange();
    // With an argument list, only the text before "(" and after ")" is colored, so for Route("/x")
    // the name "Route" is colored and the arguments keep their own colors.
    if (lParen != null && rParen != null) {
      highlightInfo(TextRange.create(attributeTextRange.getStartOffset(), lParen.getTextRange().getStartOffset()),
                             PhpHighlightingData.ATTRIBUTE);
      highlightInfo(TextRange.create(rParen.getTextRange().getEndOffset(), attributeTextRange.getEndOffset()),
                             PhpHighlightingData.ATTRIBUTE);
    } else {
      // Without both parentheses, the attribute's whole range is colored.
      highlightInfo(attributeTextRange, PhpHighlightingData.ATTRIBUTE);
    }
  }

  @Override
  public void visitPhpYield(PhpYield element) {
    // Only the "from" keyword of a yield from expression is colored here; a plain yield has none
    // and emits nothing.
    final LeafPsiElement from = PhpYieldImpl.getFrom(element);
    if (from != null) {
      highlightInfo(from.getNode(), PhpHighlightingData.KEYWORD);
    }
  }

  @Override
  public void visitPhpDocTag(PhpDocTag tag) {
    // The default handling runs first, then the "@method" prefix is colored.
    super.visitPhpDocTag(tag);
    highlightDocTagNamePart(tag);
    PhpDocVariable var = PsiTreeUtil.getChildOfType(tag, PhpDocVariable.class);
    // A tag with a PHPDoc variable child stops here, so its references and, for method tags, its
    // method types are not colored by this method.
    if (var != null) {
      return;
    }

    PhpDocRef[] refs = PsiTreeUtil.getChildrenOfType(tag, PhpDocRef.class);
    if (refs != null) {
      for (PhpDocRef ref : refs) {
        // References that contain doc path symbols are not colored here.
        if (!PhpDocRefImpl.hasDocPathSymbols(ref)) {
          highlightInfo(ref.getNode(), PhpHighlightingData.DOC_IDENTIFIER);
        }
      }
    }
    // Every phpDocMethodType anywhere in the method tag's subtree, not only direct children, gets
    // the PHPDoc type coloring.
    if (tag instanceof PhpDocMethodTag) {
      //noinspection unchecked
      for (PsiElement docMethodType : SyntaxTraverser.psiTraverser(tag).filter((e) -> PhpPsiUtil.isOfType(e, PhpDocElementTypes.phpDocMethodType))) {
        highlightPhpDocType(docMethodType);
      }
    }
  }
  
  @Override
  public void visitPhpElement(PhpPsiElement element) {
    // PHPDoc methods and properties arrive through this generic callback; only their name nodes
    // are colored.
    if (element instanceof PhpDocMethod) {
      highlightInfo(((PhpDocMethod)element).getNameNode(), PhpHighlightingData.DOC_METHOD_IDENTIFIER);
    }
    if (element instanceof PhpDocProperty) {
      highlightInfo(((PhpDocProperty)element).getNameNode(), PhpHighlightingData.DOC_PROPERTY_IDENTIFIER);
    }
  }

  @Override
  public void visitPhpMatchExpression(PhpMatchExpression matchExpression) {
    // A match expression starts with its match keyword, so its first child is colored as a
    // keyword.
    highlightInfo(matchExpression.getFirstChild().getNode(), PhpHighlightingData.KEYWORD);
  }

  @Override
  public void visitPhpAttributesList(PhpAttributesList attributesList) {
    // The first and last children of an attribute list are its opening and closing delimiters;
    // only those two tokens are colored, not the attributes between them.
    highlightInfo(attributesList.getFirstChild().getNode(), PhpHighlightingData.ATTRIBUTE);
    highlightInfo(attributesList.getLastChild().getNode(), PhpHighlightingData.ATTRIBUTE);
  }

  @Override
  public void visitPhpEnumCase(PhpEnumCase enumCase) {
    ASTNode nameNode = enumCase.getNameNode();
    // Enum case names use the same color as constants.
    highlightInfo(nameNode, PhpHighlightingData.CONSTANT);
  }

  @Override
  public void visitPhpGotoLabel(PhpGotoLabel label) {
    ASTNode nameNode = label.getNameNode();
    if (nameNode != null) {
      highlightInfo(nameNode, PhpHighlightingData.GOTO_LABEL);
    }
  }

  @Override
  public void visitPhpUnaryExpression(UnaryExpression expr) {
    ASTNode node = expr.getNode();
    if (node != null) {
      IElementType elementType = node.getElementType();
      // Only cast expressions are handled; other unary expressions emit nothing.
      if (elementType == PhpElementTypes.CAST_EXPRESSION) {
        PsiElement operation = expr.getOperation();
        if (operation == null) return;
        // The range from getCastKeywordRange is relative to the operation's text, so it is shifted
        // by the operation's start offset to get a position in the file.
        TextRange castKeywordRange = getCastKeywordRange(operation);
        if (castKeywordRange == null) return;
        TextRange rangeToHighlight = castKeywordRange.shiftRight(operation.getTextRange().getStartOffset());
        highlightInfo(rangeToHighlight, PhpHighlightingData.PRIMITIVE_TYPE_HINT);
      }
    }
  }

  @Nullable
  public static TextRange getCastKeywordRange(@NotNull PsiElement operation) {
    String text = operation.getText();
    int start = 1;
    int end = text.length() - 1;
    // The bounds keep both indexes inside the text: start never reaches the last character and end
    // never goes below 1.
    while (start < text.length() - 1 && Character.isWhitespace(text.charAt(start))) {
      start++;
    }
    while (end > 1 && Character.isWhitespace(text.charAt(end - 1))) {
      end--;
    }
    if (start >= end) {
      return null;
    }
    return TextRange.create(start, end);
  }


  private void highlightDocTagNamePart(PhpDocTag tag) {
    if (tag instanceof PhpDocMethodTag) { //starts with @ and ends with method. Example: @method B b()
      PsiElement firstChild = tag.getFirstChild();
      // The "@" of the tag is lexed as the silence operator, so it must be directly followed by
      // the identifier "method" for the joined range to be colored.
      if (PhpPsiUtil.isOfType(firstChild, PhpTokenTypes.opSILENCE)) {
        PsiElement nextSibling = firstChild.getNextSibling();
        if (PhpPsiUtil.isOfType(nextSibling, PhpTokenTypes.IDENTIFIER) && nextSibling.textMatches("method")) {
          highlightInfo(TextRange.create(firstChild.getTextRange().getStartOffset(), nextSibling.getTextRange().getEndOffset()),
                        PhpHighlightingData.DOC_TAG);
        }
      }
    }
  }

  /**
   * The whole type is colored as a PHPDoc identifier, then the leading asterisks inside it and
   * inside its attribute list get extra DOC_COMMENT infos. These are emitted after the identifier
   * info that covers them, so that line-start asterisks of a multi-line type are colored as
   * comment.
   */
  private void highlightPhpDocType(@Nullable  PsiElement declaredTypeNode) {
    if (declaredTypeNode == null) return;
    highlightInfo(declaredTypeNode.getNode(), PhpHighlightingData.DOC_IDENTIFIER);
    highlightAsterisks(PhpPsiUtil.getChildOfType(declaredTypeNode, PhpDocElementTypes.phpDocAttributeList));
    highlightAsterisks(declaredTypeNode);
  }

  /**
   * Steps from the first child through later siblings that are leading-asterisk tokens, emitting
   * one DOC_COMMENT info per asterisk until none remains.
   */
  private void highlightAsterisks(@Nullable PsiElement element) {
    if (element == null) return;
    PsiElement child = element.getFirstChild();
    while ((child = getNextLeadingAsterisk(child)) != null) {
      highlightInfo(child.getNode(), PhpHighlightingData.DOC_COMMENT);
    }
  }

  @Nullable
  private static PsiElement getNextLeadingAsterisk(PsiElement child) {
    return PhpPsiUtil.getNextSiblingByCondition(child, (e) -> PhpPsiUtil.isOfType(e, PhpDocTokenTypes.DOC_LEADING_ASTERISK));
  }

  /**
   * Class constants get the constant color; other fields get STATIC_FIELD when static, otherwise
   * the instance-field key chosen by PhpAnnotatorVisitor.
   */
  private void highlightFieldNameNode(@NotNull Field field, @Nullable ASTNode nameNode) {
    if (nameNode == null) return;
    if (field.isConstant()) {
      highlightInfo(nameNode, PhpHighlightingData.CONSTANT);
    }
    else {
      highlightInfo(nameNode,
                             field.getModifier().isStatic() ? PhpHighlightingData.STATIC_FIELD : PhpAnnotatorVisitor.getInstanceFieldHighlightingData(field));
    }
  }

  private void highlightFunctionCall(@NotNull PhpReference reference) {
    ASTNode nameNode = reference.getNameNode();
    if (nameNode != null) {
      // Names found in the completion contributor's predefined-function set are colored as
      // predefined symbols, and all others as ordinary calls.
      if (PhpCompletionContributor.PHP_PREDEFINED_FUNCTIONS.contains(nameNode.getText())) {
        highlightInfo(nameNode, PhpHighlightingData.PREDEFINED_SYMBOL);
      }
      else {
        highlightInfo(nameNode, PhpHighlightingData.FUNCTION_CALL);
      }
    }
  }

  /**
   * The node overload ignores a null node, so callers can pass getNameNode() results straight
   * through; the TextRange and PsiElement overloads do no such check.
   */
  private void highlightInfo(ASTNode node, TextAttributesKey attribute) {
    if (node == null) return;
    // needsUpdateOnTyping(false) marks the info as not needing an update while the user types.
    HighlightInfo.Builder builder =
      HighlightInfo.newHighlightInfo(HighlightInfoType.INFORMATION).range(node).needsUpdateOnTyping(false).textAttributes(attribute);
    if (isUnitTestMode) {
      builder.description(attribute.getExternalName());
    }
    myHighlightInfoSink.accept(builder.createUnconditionally());
  }

  private void highlightInfo(TextRange range, TextAttributesKey attribute) {
    HighlightInfo.Builder builder =
      HighlightInfo.newHighlightInfo(HighlightInfoType.INFORMATION).range(range).needsUpdateOnTyping(false).textAttributes(attribute);
    if (isUnitTestMode) {
      builder.description(attribute.getExternalName());
    }
    myHighlightInfoSink.accept(builder.createUnconditionally());
  }

  private void highlightInfo(PsiElement element, TextAttributesKey attribute) {
    HighlightInfo.Builder builder =
      HighlightInfo.newHighlightInfo(HighlightInfoType.INFORMATION).range(element).needsUpdateOnTyping(false).textAttributes(attribute);
    if (isUnitTestMode) {
      builder.description(attribute.getExternalName());
    }
    myHighlightInfoSink.accept(builder.createUnconditionally());
  }
}
