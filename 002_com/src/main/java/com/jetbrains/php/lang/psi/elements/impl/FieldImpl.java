/*
 * Represents one PHP class field as a PSI element, answering its name, modifiers, default value,
 * declared and doc types, attributes and deprecation either from a green stub, when one is
 * present, or by walking the syntax tree. The enclosing PhpClassFieldsList is shared state:
 * modifiers, doc comment, attributes and type declaration all live on that list or among its
 * children rather than on the field itself. isConstant returns false here, and setName,
 * getModifier, getFQN and getDeclaredType all branch on it. Type edits go through changeFieldType,
 * which first splits a grouped declaration into a list of its own.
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
import com.jetbrains.php.lang.psi.resolve.types.PhpCustomDocTagTypeProvider;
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

public class FieldImpl extends PhpNamedElementImpl<PhpFieldStub> implements Field, StubBasedPsiElement<PhpFieldStub>,
                                                                            PhpDeprecationAttributeOwner {
  /**
   * Token types that can form the name node: a variable, an identifier or any keyword token;
   * getNameNode returns the first child of one of these types.
   */
  private static final TokenSet NN = TokenSet.orSet(TokenSet.create(PhpTokenTypes.VARIABLE, PhpTokenTypes.IDENTIFIER), PhpTokenTypes.tsKEYWORDS);

  public FieldImpl(final ASTNode astNode) {
    super(astNode);
  }

  public FieldImpl(final PhpFieldStub stub, IStubElementType nodeType) {
    super(stub, nodeType);
  }

  protected void accept(@NotNull final PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpField(this);
  }

  @Nullable
  public Icon getIcon() {
    return PhpClassMemberIconProvider.getFieldIcon(this);
  }

  @Override
  @Nullable
  public ItemPresentation getPresentation() {
    return PhpPresentationUtil.getFieldPresentation(this);
  }

  @NotNull
  public String getName() {
    String fieldName = super.getName();
    // Drops one leading dollar sign, so "$count" becomes "count"; names without it and the empty
    // name are returned unchanged.
    return !fieldName.isEmpty() && fieldName.charAt(0) == '$' ? fieldName.substring(1) : fieldName;
  }

  @NotNull
  @Override
  public CharSequence getNameCS() {
    CharSequence fieldName = super.getNameCS();
    // Same stripping as getName but without copying to a String; a zero-length name yields "".
    return fieldName.length() > 0 ? (fieldName.charAt(0) == '$' ? fieldName.subSequence(1, fieldName.length()) : fieldName) : "";
  }

  @Nullable
  public ASTNode getNameNode() {
    return getNode().findChildByType(NN);
  }

  /**
   * Swaps only the name token and leaves the rest of the declaration intact; it does nothing when
   * the new name equals the current stripped name or when there is no name node.
   */
  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    final ASTNode keyNode = getNameNode();
    if (keyNode != null) {
      if (!name.equals(getName())) {
        // Builds a throwaway element to take a correctly formed name token from: a self class
        // constant reference for constants, otherwise a variable, so the dollar-prefixed form is
        // produced for ordinary fields.
        final ASTNode newFieldNameNode = isConstant()
                                         ? PhpPsiElementFactory.createClassConstantReferenceUsingSelf(getProject(), name).getNameNode()
                                         : PhpPsiElementFactory.createVariable(getProject(), name, true).getNameNode();
        if (newFieldNameNode != null)
          keyNode.getTreeParent().replaceChild(keyNode, newFieldNameNode);
      }
    }
    return this;
  }

  @NotNull
  public PhpModifier getModifier() {

    // default values
    PhpModifier.State state = PhpModifier.State.DYNAMIC;
    PhpModifier.Access access = PhpModifier.Access.PUBLIC;

    // The stub path reads flags; the tree path reads keywords from the parent list, since
    // modifiers are written once for the whole list.
    PhpFieldStub stub = getGreenStub();

    if (stub != null) {
      if (stub.isPrivate()) {
        access = PhpModifier.Access.PRIVATE;
      }
      // Protected is checked after private, so if a stub had both flags protected would win.
      if (stub.isProtected()) {
        access = PhpModifier.Access.PROTECTED;
      }
      if (stub.isStatic()) {
        state = PhpModifier.State.STATIC;
      }

    }
    else {
      PhpClassFieldsList modifierOwner = getParentList();
      PhpModifierList phpModifierList = modifierOwner != null ? modifierOwner.getModifierList() : null;
      if (phpModifierList != null) {
        // Keywords are read in source order and a later access keyword overrides an earlier one;
        // var counts as public.
        for (ASTNode modifier : phpModifierList.getNode().getChildren(PhpTokenTypes.tsVARIABLE_MODIFIERS)) {
          if (modifier.getElementType() == PhpTokenTypes.kwPRIVATE) {
            access = PhpModifier.Access.PRIVATE;
          }
          else if (modifier.getElementType() == PhpTokenTypes.kwPROTECTED) {
            access = PhpModifier.Access.PROTECTED;
          }
          else if (modifier.getElementType() == PhpTokenTypes.kwPUBLIC || modifier.getElementType() == PhpTokenTypes.kwVAR) {
            access = PhpModifier.Access.PUBLIC;
          }
          else if (modifier.getElementType() == PhpTokenTypes.kwSTATIC) {
            state = PhpModifier.State.STATIC;
          }
        }
      }
    }

    // Constants are always reported static, whatever the stub or keywords say.
    if (isConstant()) {
      state = PhpModifier.State.STATIC;
    }

    final PhpModifier result = PhpModifier.instance(access, PhpModifier.Abstractness.IMPLEMENTED, state);
    return result;
  }

  public boolean isConstant() {
    return false;
  }

  @Nullable
  public PsiElement getDefaultValue() {
    // Taken to be the first PSI child of the field node; null when the field has no such child.
    return getFirstPsiChild();
  }

  @Override
  @Nullable
  public String getDefaultValuePresentation() {
    // With a stub the stored text is returned without touching the tree; otherwise it is computed
    // from the default value element.
    PhpFieldStub stub = getGreenStub();
    if (stub != null) {
      return stub.getDefaultValuePresentation();
    }
    PsiElement def = getDefaultValue();
    return ConstantImpl.getValuePresentationInternal(def);
  }

  @Nullable
  public PhpClassFieldsList getParentList() {
    // Null when the field's parent is anything other than a fields list.
    return (PhpClassFieldsList)ObjectUtils.tryCast(getParent(), PhpClassFieldsList.class);
  }

  @Nullable
  public PhpDocComment getDocComment() {
    PhpClassFieldsList list = getParentList();
    // The doc comment belongs to the list, so fields grouped in one declaration share the same
    // comment.
    return list != null ? PhpPsiUtil.getDocCommentFor(list) : null;
  }

  @Nullable
  public PhpClass getContainingClass() {
    return getStubOrPsiParentOfType(PhpClass.class);
  }

  public boolean isWriteAccess() {
    // A declaration counts as a write to the field.
    return true;
  }

  @NotNull
  public String getFQN() {
    PhpClass aClass = getContainingClass();
    // Joins the class FQN and the name with a dot, adding a dollar sign for non-constants: field
    // count in class \App\User gives "\App\User.$count". A field outside any class gives "".
    return aClass != null ? aClass.getFQN() + "." + (isConstant() ? "" : "$") + getName() : "";
  }

  @NotNull
  public PhpType getDeclaredType() {
    final PhpFieldStub stub = getGreenStub();
    if (stub != null) {
      return stub.getDeclaredType();
    }

    // Uses the nearest preceding sibling that is a type declaration; constants get EMPTY even when
    // one is found.
    PhpTypeDeclaration typeDeclarationNode = PhpPsiUtil.getPrevSiblingByCondition(this, PhpTypeDeclaration.class::isInstance);
    if (typeDeclarationNode != null && !isConstant()) {
      PhpType type = new PhpType();
      // For "?Foo" the result is null plus the locally resolved Foo; each class reference in the
      // declaration is added to the type.
      if (typeDeclarationNode.isNullable()) {
        type.add(PhpType.NULL);
      }
      for (ClassReference classReference: typeDeclarationNode.getClassReferences()) {
        type.add(classReference.resolveLocalType());
      }
      return type;
    }
    return PhpType.EMPTY;
  }

  @Override
  @NotNull
  public Collection<@NotNull PhpAttribute> getAttributes() {
    Collection<PhpAttribute> result;
    PhpClassFieldsList modifierOwner = getParentList();
    // Attributes are attached to the fields list, so the cast assumes the list is the
    // PhpClassFieldsListImpl implementation.
    result = modifierOwner != null ? getAttributesStubAware((PhpClassFieldsListImpl)modifierOwner) : Collections.emptyList();
    return result;
  }

  @Override
  @Nullable
  public PhpDeprecationInfo getDeprecationInfo() {
    // Deprecation comes only from an attribute, using the same logic as functions.
    return FunctionImpl.getDeprecationInfoFromAttribute(this);
  }

  public static Set<? extends PhpNamedElement> collectFieldDeclarations(@NotNull PhpPsiElement point) {
    return getCollectDeclarations(point, false);
  }

  /**
   * Visits the descendants of the class that contains point and keeps those fields whose
   * isConstant value equals constants; a point outside a class yields an empty set.
   */
  private static Set<? extends PhpNamedElement> getCollectDeclarations(PhpPsiElement point, boolean constants) {
    PhpClass aClass = PhpClassImpl.getContainingClass(point);
    if (aClass != null) {

      final Set<Field> fieldSet = new THashSet<>();
      aClass.acceptChildren(new PhpRecursiveElementVisitor() {
        @Override
        public void visitPhpField(Field field) {
          if (constants == field.isConstant()) {
            fieldSet.add(field);
          }
        }

        // These empty overrides replace the default handling, so declarations inside functions and
        // method bodies are not collected.
        @Override
        public void visitPhpFunction(Function function) {
        }

        @Override
        public void visitPhpMethod(Method method) {
        }
      });
      return fieldSet;
    }
    return Collections.emptySet();
  }

  public static Set<? extends PhpNamedElement> collectClassConstDeclarations(@NotNull PhpPsiElement point) {
    return getCollectDeclarations(point, true);
  }

  @NotNull
  public PhpType getDocType() {
    // Combines the type of the @var tag with the types of any custom var-style tags from the same
    // doc comment.
    final PhpType res = new PhpType();
    res.add(getDocTag());
    getCustomTags(getDocComment()).forEach(res::add);
    return res;
  }

  @Nullable
  private PhpDocParamTag getDocTag() {
    PhpDocComment docComment = getDocComment();
    return docComment != null ? docComment.getVarTag() : null;
  }

  @Override
  public Collection<PhpDocTag> getDocTags() {
    // Holds zero or one tag, depending on whether the doc comment has a @var tag.
    return ContainerUtil.createMaybeSingletonSet(getDocTag());
  }

  @NotNull
  public static Collection<PhpDocTag> getCustomTags(@Nullable PhpDocComment docComment) {
    return PhpCustomDocTagTypeProvider.getTypeFromCustomTag(docComment, PhpCustomDocTagTypeProvider::getVarTag);
  }

  @Nullable
  @Override
  public PhpFieldType getTypeDeclaration() {
    // Looks for the nearest preceding sibling field type, which sits in the shared list before the
    // field.
    return PhpPsiUtil.getPrevSiblingByCondition(this, PhpFieldType.class::isInstance);
  }

  @Override
  public boolean updateType(@NotNull PhpType type) {
    // Reports success unconditionally, even when changeFieldType makes no edit because the parent
    // is not a plain class fields list.
    changeFieldType(getProject(), this, type);
    return true;
  }

  private static void changeFieldType(@NotNull Project project, @NotNull final Field field, @NotNull final PhpType newType) {
    PhpClassFieldsList fieldsList = field.getParentList();
    // Only lists of element type CLASS_FIELDS are edited; for anything else the call is a no-op.
    if (fieldsList != null && PhpPsiUtil.isOfType(fieldsList, PhpElementTypes.CLASS_FIELDS)) {
      String newTypeString = PhpChangeFieldTypeToMatchSuperQuickFix.getDeclaredTypeString(project, newType, field);
      // For "public $a, $b;" changing $b to int: the copy keeps only $b and gets the type, $b and
      // its comma are removed from the original, and the copy is inserted after it, giving "public
      // $a; public int $b;".
      if (PhpHierarchyChecksInspection.isGroupedDeclarations(fieldsList)) {
        // split the field out of a grouped declaration into its own list before changing its type
        PhpClassFieldsList newFieldsList = copyListWithSingleField(field, fieldsList);
        // The type is applied to the detached copy before insertion, and the copy's first
        // remaining field is the one being changed.
        FieldImpl.changeFieldType(project, ContainerUtil.getFirstItem(newFieldsList.getFields()), newFieldsList, newTypeString);
        PhpCodeEditUtil.removeStatementWithDelivery(field, PhpTokenTypes.opCOMMA);
        fieldsList.getParent().addAfter(newFieldsList, fieldsList);
      }
      else {
        changeFieldType(project, field, fieldsList, newTypeString);
      }
    }
  }

  @NotNull
  public static PhpClassFieldsList copyListWithSingleField(@NotNull Field field, PhpClassFieldsList fieldsList) {
    // Every field of the copy whose name differs from the target is removed with its separating
    // comma, so only the target remains.
    PhpClassFieldsList newFieldsList = (PhpClassFieldsList)fieldsList.copy();
    newFieldsList.getFields().stream().filter((f) -> !f.getName().equals(field.getName())).forEach(
      (f) -> PhpCodeEditUtil.removeStatementWithDelivery(f, PhpTokenTypes.opCOMMA));
    return newFieldsList;
  }

  private static void changeFieldType(@NotNull Project project, @NotNull Field field, @NotNull PhpClassFieldsList fieldsList,
                                      @Nullable String typeString) {
    // Four cases: an existing type with a null string is deleted, an existing type with a string
    // is replaced, a missing type with a string is inserted before the field, and no type with
    // null changes nothing.
    PhpTypeDeclaration typeDeclaration = field.getTypeDeclaration();
    if (typeDeclaration != null && typeString == null) {
      typeDeclaration.delete();
    }
    else if (typeDeclaration != null) {
      typeDeclaration.replace(createFieldType(project, typeString));
    }
    else if (typeString != null) {
      fieldsList.addBefore(createFieldType(project, typeString), field);
    }
  }

  @NotNull
  private static PhpFieldType createFieldType(@NotNull Project project, @NotNull String type) {
    // Parses a small dummy class and extracts its field type node; for "?int" the text is "class A
    // { public ?int $a; }".
    PhpFieldType typeNode = PhpPsiElementFactory.createPhpPsiFromText(project, PhpFieldType.class,
                                                                      "class A { public " + type + " $a; }");
    return typeNode;
  }
}
