/*
 * PSI element for one PHP class property, created either from parsed source or from an index stub.
 * Getters for modifiers, default value and declared type read the green stub when one is loaded
 * and otherwise walk the surrounding AST: the field sits inside a PhpClassFieldsList whose
 * modifier list, type declaration and doc comment it shares with sibling fields. Edits work by
 * building small throwaway PSI through PhpPsiElementFactory and splicing the needed node into the
 * tree. Type changes on a grouped declaration split the field into its own list first. Static
 * helpers collect the fields or constants of an enclosing class and locate readonly modifiers.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpClassMemberIconProvider;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.inspections.classes.PhpHierarchyChecksInspection;
import com.jetbrains.php.lang.inspections.quickfix.type.PhpChangeFieldTypeToMatchSuperQuickFix;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.BasicPhpPsiUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;
import com.jetbrains.php.lang.psi.elements.PhpDeprecationAttributeOwner;
import com.jetbrains.php.lang.psi.elements.PhpFieldType;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.PhpFieldStub;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.jetbrains.php.lang.psi.resolve.types.PhpCustomDocTagTypeProvider;

public class FieldImpl extends PhpNamedElementImpl<PhpFieldStub> implements Field, StubBasedPsiElement<PhpFieldStub>,
                                                                            PhpDeprecationAttributeOwner {

  /**
   * Keywords are accepted alongside variables and identifiers, so a name that lexes as a keyword
   * still yields a name node.
   */
  private static final TokenSet NAME_TOKENS = TokenSet.orSet(TokenSet.create(PhpTokenTypes.VARIABLE, PhpTokenTypes.IDENTIFIER),
                                                             PhpTokenTypes.tsKEYWORDS);

  public FieldImpl(final ASTNode astNode) {
    super(astNode);
  }

  /**
   * Stub-backed constructor; the getters below check getGreenStub first so that they can answer
   * without parsing the file.
   */
  public FieldImpl(final PhpFieldStub stub, final IStubElementType type) {
    super(stub, type);
  }

  @Override
  protected void accept(final @NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpField(this);
  }

  @Override
  public @Nullable Icon getIcon() {
    return PhpClassMemberIconProvider.getFieldIcon(this);
  }

  /** The PROPERTY_HOOKS node of a field, the braces that hold its hooks, or null when it has none. */
  public static @Nullable PsiElement getPropertyHooksContainer(@NotNull Field field) {
    ASTNode hooks = field.getNode().findChildByType(PhpElementTypes.PROPERTY_HOOKS);
    return hooks == null ? null : hooks.getPsi();
  }

  /** The hooks stand in the PROPERTY_HOOKS node that the parser closes inside the field. */
  @Override
  public @NotNull java.util.List<com.jetbrains.php.lang.psi.elements.PhpPropertyHook> getPropertyHooksList() {
    ASTNode hooks = getNode().findChildByType(PhpElementTypes.PROPERTY_HOOKS);
    return hooks == null ? java.util.List.of()
                         : com.intellij.psi.util.PsiTreeUtil.getChildrenOfTypeAsList(hooks.getPsi(), com.jetbrains.php.lang.psi.elements.PhpPropertyHook.class);
  }

  @Override
  public @Nullable ItemPresentation getPresentation() {
    return PhpPresentationUtil.getFieldPresentation(this);
  }

  @Override
  public @NotNull String getName() {
    String name = super.getName();
    // Strips one leading "$": "$count" gives "count". The isEmpty check keeps charAt from failing
    // on an empty name, which is returned unchanged.
    return !name.isEmpty() && name.charAt(0) == '$' ? name.substring(1) : name;
  }

  @Override
  public @NotNull CharSequence getNameCS() {
    CharSequence name = super.getNameCS();
    // Same stripping as getName, but returns a subsequence instead of building a new String; an
    // empty name yields "".
    return name.length() > 0 ? ((name.charAt(0) == '$') ? name.subSequence(1, name.length()) : name) : "";
  }

  @Override
  public @Nullable ASTNode getNameNode() {
    // First child token of any NAME_TOKENS type; null when the declaration has no name token.
    return getNode().findChildByType(NAME_TOKENS);
  }

  @Override
  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    final ASTNode nameNode = getNameNode();
    // Does nothing when there is no name node or the name is unchanged, and returns this in every
    // case.
    if (nameNode != null && !name.equals(getName())) {
      //try to create property or class constant
      final ASTNode nameElem = isConstant() ? PhpPsiElementFactory.createClassConstantReferenceUsingSelf(getProject(), name).getNameNode() :
                                              PhpPsiElementFactory.createVariable(getProject(), name, true).getNameNode();
      if (nameElem != null) {
        // Only the name token is swapped, so modifiers, type and default value stay in place; if
        // the factory gave no name node, the field is left as it was.
        nameNode.getTreeParent().replaceChild(nameNode, nameElem);
      }
    }
    return this;
  }

  @Override
  public @NotNull PhpModifier getModifier() {
    // Defaults cover a property written with no access keyword or with plain var: public and
    // non-static.
    PhpModifier.State state = PhpModifier.State.DYNAMIC;
    PhpModifier.Access access = PhpModifier.Access.PUBLIC;
    final PhpFieldStub stub = getGreenStub();
    if (stub != null) {
      if (stub.isPrivate()) access = PhpModifier.Access.PRIVATE;
      if (stub.isProtected()) access = PhpModifier.Access.PROTECTED;
      if (stub.isStatic()) state = PhpModifier.State.STATIC;
    }
    else {
      final PhpClassFieldsList list = getParentList();
      final PhpModifierList modifierList = list != null ? list.getModifierList() : null;
      if (modifierList != null) {
        // Later access keywords overwrite earlier ones. For "public private(set) $x", public sets
        // PUBLIC and private(set) is skipped, so the result is PUBLIC.
        ASTNode[] children = modifierList.getNode().getChildren(PhpTokenTypes.tsVARIABLE_MODIFIERS);
        for (ASTNode child : children) {
          // "private(set)" limits writing only; reading keeps the access of the other keyword
          if (PhpModifierListImpl.isSetOperationModifier(child)) continue;
          if (child.getElementType() == PhpTokenTypes.kwPRIVATE) access = PhpModifier.Access.PRIVATE;
          else if (child.getElementType() == PhpTokenTypes.kwPROTECTED) access = PhpModifier.Access.PROTECTED;
          else if (child.getElementType() == PhpTokenTypes.kwPUBLIC || child.getElementType() == PhpTokenTypes.kwVAR) {
            access = PhpModifier.Access.PUBLIC;
          }
          else {
            // Among the remaining modifier tokens only static changes the result.
            if (child.getElementType() == PhpTokenTypes.kwSTATIC) state = PhpModifier.State.STATIC;
          }
        }
      }
    }
    // A constant is always reported as static, whatever the stub or modifier list says.
    if (isConstant()) {
      state = PhpModifier.State.STATIC;
    }
    // Fields have no abstract form, so abstractness is always IMPLEMENTED.
    return PhpModifier.instance(access, PhpModifier.Abstractness.IMPLEMENTED, state);
  }

  @Override
  public boolean isConstant() {
    return false;
  }

  public boolean hasDefaultValue() {
    // Goes through the presentation rather than the PSI value, so it also works from a stub
    // without loading the AST.
    return getDefaultValuePresentation() != null;
  }

  @Override
  public @Nullable PsiElement getDefaultValue() {
    // the hooks of a property without a default value are no value
    PsiElement value = getFirstPsiChild();
    // The first PSI child is normally the initializer. For "public int $x { get => 1; }" the first
    // child is the hooks block instead, and null is returned.
    return PhpPsiUtil.isOfType(value, PhpElementTypes.PROPERTY_HOOKS) ? null : value;
  }

  @Override
  public @Nullable String getDefaultValuePresentation() {
    final PhpFieldStub stub = getGreenStub();
    // The stub holds the default as stored text; without a stub the text is computed from the PSI
    // value, and both give null when there is no default.
    return stub != null? stub.getDefaultValuePresentation(): ConstantImpl.getValuePresentationInternal(getDefaultValue());
  }

  @Override
  public @Nullable PhpClassFieldsList getParentList() {
    // Null when the field is not directly inside a fields list.
    return ObjectUtils.tryCast(getParent(), PhpClassFieldsList.class);
  }

  @Override
  public @Nullable PhpDocComment getDocComment() {
    final PhpClassFieldsList parent = getParentList();
    // The doc comment belongs to the whole list, so in "public $a, $b;" both fields get the same
    // comment.
    return parent != null ? PhpPsiUtil.getDocCommentFor(parent) : null;
  }

  @Override
  public @Nullable PhpClass getContainingClass() {
    // Walks the stub tree when a stub is present instead of forcing the AST to load.
    return getStubOrPsiParentOfType(PhpClass.class);
  }

  @Override
  public boolean isWriteAccess() {
    return true;
  }

  @Override
  public @NotNull String getFQN() {
    final PhpClass containingClass = getContainingClass();
    // Properties get a "$" and constants do not: a property foo in \A\B gives "\A\B.$foo". A field
    // outside any class gives "".
    return containingClass != null? containingClass.getFQN() + "." + (isConstant() ? "" : "$") + getName() : "";
  }

  @Override
  public @NotNull PhpType getDeclaredType() {
    final PhpFieldStub stub = getGreenStub();
    if (stub != null) {
      // The stub already carries the resolved declared type.
      return stub.getDeclaredType();
    }

    // The type declaration is an earlier sibling inside the fields list, as in "public ?Foo $a".
    PhpTypeDeclaration typeDeclaration = PhpPsiUtil.getPrevSiblingByCondition(this, PhpTypeDeclaration.class::isInstance);
    if (typeDeclaration != null && !isConstant()) {
      PhpType type = new PhpType();

      if (typeDeclaration.isNullable()) {
        // A leading "?" adds null, so "?Foo" becomes Foo|null.
        type.add(PhpType.NULL);
      }

      // Each class reference of the declaration, for example each member of a union, adds its
      // locally resolved type.
      for (ClassReference typeClassReference : typeDeclaration.getClassReferences()) {
        type.add(typeClassReference.resolveLocalType());
      }

      return type;
    }
    else {
      // Constants and untyped properties report an empty type.
      return PhpType.EMPTY;
    }
  }

  @Override
  public @NotNull Collection<@NotNull PhpAttribute> getAttributes() {
    PhpClassFieldsList parent = getParentList();
    // Attributes are written on the fields list, so the stub-aware lookup runs on the list
    // implementation.
    Collection<PhpAttribute> attributes = parent != null ? getAttributesStubAware((PhpClassFieldsListImpl)parent) : Collections.emptyList();
    return attributes;
  }

  @Override
  public @Nullable PhpDeprecationInfo getDeprecationInfo() {
    return FunctionImpl.getDeprecationInfoFromAttribute(this);
  }

  public static @NotNull Set<? extends PhpNamedElement> collectFieldDeclarations(final @NotNull PhpPsiElement point) {
    return getCollectDeclarations(point, false);
  }

  private static @NotNull Set<? extends PhpNamedElement> getCollectDeclarations(final @NotNull PhpPsiElement point, final boolean constants) {
    // With no enclosing class there is nothing to scan, and an empty set is returned.
    final PhpClass phpClass = PhpClassImpl.getContainingClass(point);
    if (phpClass == null) return Collections.emptySet();
    final Set<Field> fieldSet = new THashSet<>();
    // Walks the whole class body, keeping each field whose constness matches the flag; the set
    // drops duplicates.
    phpClass.acceptChildren(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpField(Field field) {
        if (constants == field.isConstant()) {
          fieldSet.add(field);
        }
      }

      // The empty function and method visits keep the walk out of their bodies.
      @Override
      public void visitPhpFunction(Function function) {
      }

      @Override
      public void visitPhpMethod(Method method) {
      }
    });
    return fieldSet;
  }

  public static @NotNull Set<? extends PhpNamedElement> collectClassConstDeclarations(final @NotNull PhpPsiElement point) {
    return getCollectDeclarations(point, true);
  }

  @Override
  public @NotNull PhpType getDocType() {
    PhpDocComment comment = getDocComment();
    PhpDocParamTag varTag = comment != null ? comment.getVarTag() : null;
    // Type from the @var tag of the shared doc comment; empty when there is no comment or no tag.
    return varTag != null ? varTag.getType() : PhpType.EMPTY;
  }

  /** A readonly property: the keyword stands in the modifiers of its declaration, or the class is readonly. */
  @Override
  public boolean isReadonly() {
    PhpClassFieldsList list = getParentList();
    PhpModifierList modifiers = list != null ? list.getModifierList() : null;
    if (modifiers != null) {
      // Every child node is scanned rather than a token set, because readonly is matched by text
      // and not by token type.
      for (ASTNode node = modifiers.getNode().getFirstChildNode(); node != null; node = node.getTreeNext()) {
        if (isReadonlyKeyword(node)) return true;
      }
    }
    PhpClass containingClass = getContainingClass();
    // Falls back to a readonly class, which makes all its properties readonly.
    return containingClass != null && containingClass.isReadonly();
  }

  @Override
  public Collection<PhpDocTag> getDocTags() {
    // A set holding the @var tag, or an empty set when there is none.
    return ContainerUtil.createMaybeSingletonSet(getDocTag());
  }

  @Override
  public @Nullable PhpFieldType getTypeDeclaration() {
    // Same earlier-sibling search as getDeclaredType, but typed as PhpFieldType.
    return PhpPsiUtil.getPrevSiblingByCondition(this, PhpFieldType.class::isInstance);
  }

  @Override
  public boolean updateType(@NotNull PhpType type) {
    // Always reports success, even when changeFieldType left the tree untouched.
    changeFieldType(getProject(), this, type);

    return true;
  }

  private static void changeFieldType(@NotNull Project project, @NotNull Field field, @NotNull PhpType newType) {
    final PhpClassFieldsList fieldsList = field.getParentList();

    // Only lists of type CLASS_FIELDS are edited; any other parent makes the call a no-op.
    if (fieldsList != null && PhpPsiUtil.isOfType(fieldsList, PhpElementTypes.CLASS_FIELDS)) {
      // A null type string means the declaration is to be removed.
      final String newTypeString = PhpChangeFieldTypeToMatchSuperQuickFix.getDeclaredTypeString(project, newType, field);

      // A grouped declaration shares one type, so the changed field must be split out first. For
      // "public int $a, $b;" with $b becoming string, the result is "public int $a;" followed by
      // "public string $b;".
      if (PhpHierarchyChecksInspection.isGroupedDeclarations(fieldsList)) {
        // create a new one
        PhpClassFieldsList newFieldsList = (PhpClassFieldsList)fieldsList.copy();
        // The copy is made before the field is removed from the original, otherwise the copy would
        // lack it. Removing with the comma keeps the remaining list well formed.
        newFieldsList.getFields().stream()
          .filter(f -> !f.getName().equals(field.getName()))
          .forEach(f -> PhpCodeEditUtil.removeStatementWithDelivery(f, PhpTokenTypes.opCOMMA));

        changeFieldType(project, ContainerUtil.getFirstItem(newFieldsList.getFields()), newFieldsList, newTypeString);

        PhpCodeEditUtil.removeStatementWithDelivery(field, PhpTokenTypes.opCOMMA);
        // The copy, now holding only the changed field with its new type, is placed right after
        // the original list.
        fieldsList.getParent().addAfter(newFieldsList, fieldsList);
      }
      else {
        changeFieldType(project, field, fieldsList, newTypeString);
      }
    }
  }

  private static void changeFieldType(@NotNull Project project, @NotNull Field field, @NotNull PhpClassFieldsList fieldsList, @Nullable String typeString) {
    PhpTypeDeclaration typeDeclaration = field.getTypeDeclaration();

    // Three cases: a type exists and none is wanted (delete it), both exist (replace it), or only
    // the new one exists (insert it before the field).
    if (typeDeclaration != null && typeString == null) {
      // remove Type Declaration
      typeDeclaration.delete();
    }
    else if (typeDeclaration != null) {
      typeDeclaration.replace(createFieldType(project, typeString));
    }
    else if (typeString != null) {
      fieldsList.addBefore(createFieldType(project, typeString), field);
    }
  }

  private static @NotNull PhpFieldType createFieldType(@NotNull Project project, @NotNull String type) {
    // The type is parsed inside a dummy class, so "?int" parses "class A { public ?int $a; }" and
    // the PhpFieldType found in it is returned.
    return PhpPsiElementFactory.createPhpPsiFromText(project, PhpFieldType.class, "class A { public " + type + " $a; }");
  }


  @Nullable
  private PhpDocParamTag getDocTag() {
    PhpDocComment docComment = getDocComment();
    return docComment != null ? docComment.getVarTag() : null;
  }

  @NotNull
  public static Collection<PhpDocTag> getCustomTags(@Nullable PhpDocComment docComment) {
    // The provider reads custom doc tags, using its @var tag lookup to pick them out.
    return PhpCustomDocTagTypeProvider.getTypeFromCustomTag(docComment, PhpCustomDocTagTypeProvider::getVarTag);
  }

  @NotNull
  public static PhpClassFieldsList copyListWithSingleField(@NotNull Field field, PhpClassFieldsList fieldsList) {
    // The original list is left intact. Fields are matched by name, so every field with the same
    // name as the given one stays in the copy.
    PhpClassFieldsList newFieldsList = (PhpClassFieldsList)fieldsList.copy();
    newFieldsList.getFields().stream().filter((f) -> !f.getName().equals(field.getName())).forEach(
      (f) -> PhpCodeEditUtil.removeStatementWithDelivery(f, PhpTokenTypes.opCOMMA));
    return newFieldsList;
  }

  /**
   * Whether the node is a "readonly" modifier: readonly lexes as an identifier, so it is matched
   * by its text (inside a parameter list it is a plain name).
   */
  public static boolean isReadonlyKeyword(@Nullable ASTNode node) {
    return node != null && BasicPhpPsiUtil.isReadonlyKeyword(node);
  }

  /**
   * The "readonly" modifier in the class header, before its name; null when there is none.
   */
  public static @Nullable PsiElement getReadonlyKeyword(@NotNull PsiElement clazz) {
    for (PsiElement child = clazz.getFirstChild(); child != null; child = child.getNextSibling()) {
      // The scan stops at the class keyword, so only modifiers in front of it count, and the first
      // readonly found is returned.
      if (PhpPsiUtil.isOfType(child, PhpTokenTypes.kwCLASS)) break;
      if (isReadonlyKeyword(child.getNode())) return child;
    }
    return null;
  }
}
