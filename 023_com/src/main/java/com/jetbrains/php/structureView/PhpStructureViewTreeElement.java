/*
 * Builds the nodes of a PHP structure view: each node wraps one PSI element, computes its label,
 * icon and text attributes once in the constructor, and lists its children on demand.
 * getChildrenBase hands off to the recursive collectChildren. For a class, collectChildren yields
 * the class's methods and fields. For anything else it walks the PSI children, keeps files, free
 * functions, constants, classes and includes, and descends into other non-expression nodes and
 * assignments. Navigation calls go through a cast to Navigatable. getAccessLevelSortOrder feeds
 * PhpVisibilityComparator, and getMemberKindWeight gives a per-kind weight.
 */
package com.jetbrains.php.structureView;

import com.intellij.codeInsight.navigation.NavigationUtil;
import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.ide.structureView.impl.common.PsiTreeElementBase;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.ui.RowIcon;
import com.intellij.ui.SimpleTextAttributes;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Include;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpStructureViewTreeElement extends PsiTreeElementBase<PsiElement> implements StructureViewTreeElement,
                                                                                    PhpVisibilityComparator.AccessLevelSortOrderProvider {

  /**
   * The element is kept even after it becomes invalid, so getValue and getChildrenBase check
   * isValid before using it.
   */
  private final PsiElement myElement;
  private final ItemPresentation myPresentation;
  /**
   * True for a member whose containing class is not the class being expanded; such nodes get
   * INHERITED_MEMBER passed as their text attributes.
   */
  private final boolean myInherited;

  /**
   * Greyed attributes are the default look for the "PHP_INHERITED_MEMBER" key; createPresentation
   * applies the key only to method and field labels.
   */
  private static final TextAttributes INHERITED_MEMBER_TEXT = SimpleTextAttributes.GRAYED_ATTRIBUTES.toTextAttributes();
  public static final TextAttributesKey INHERITED_MEMBER = TextAttributesKey.createTextAttributesKey("PHP_INHERITED_MEMBER", INHERITED_MEMBER_TEXT);

  /**
   * The presentation is built eagerly here and never refreshed, so an include labelled
   * "Resolving..." keeps that label for the lifetime of this node. With assertions enabled, an
   * element whose presentation has no text fails here.
   */
  public PhpStructureViewTreeElement(PsiElement element, boolean inherited){
    super(element);

    myElement = element;
    myInherited = inherited;
    myPresentation = createPresentation(myElement, inherited ? INHERITED_MEMBER : null);
    assert myPresentation.getPresentableText() != null : "PsiElement " + element+ " doesn't have any presentable text";
  }

  public PhpStructureViewTreeElement(PsiElement element) {
    this(element, false);
  }

  @Nullable
  public PsiElement getValue() {
    // Returning null for an invalidated element keeps the tree from handing out a stale PSI
    // element.
    return myElement.isValid() ? myElement : null;
  }

  @NotNull
  public ItemPresentation getPresentation() {
    return myPresentation;
  }

  @NotNull
  public static ItemPresentation createPresentation(PsiElement element, final TextAttributesKey attrs) {
    if (element instanceof PhpFile) {
      return PhpPresentationUtil.getFilePresentation((PhpFile) element);
    }

    if (element instanceof PhpNamespace) {
      PresentationData pd = PhpPresentationUtil.getNamespacePresentation((PhpNamespace) element);
      // The location string is cleared so a namespace node shows only its name.
      pd.setLocationString(null);
      return pd;
    }

    if (element instanceof PhpClass) {
      PhpClass clazz = (PhpClass) element;
      String name = clazz.getName();
      Icon classIcon = clazz.getIcon();
      return new PresentationData(name, null, classIcon, null);
    }

    if (element instanceof Method) {
      Method method = (Method) element;
      return new PresentationData(PhpPresentationUtil.formatFunction(method), null, method.getIcon(), attrs);
    }

    if (element instanceof Field) {
      Field field = (Field) element;
      StringBuilder sb = new StringBuilder().append(field.getName());
      PhpPresentationUtil.formatType(sb, field);
      return new PresentationData(sb.toString(), null, field.getIcon(), attrs);
    }

    if (element instanceof Function) {
      Function function = (Function) element;
      // A free function gets a two-slot icon: its own icon in slot 0 and the public access icon in
      // slot 1.
      final RowIcon rowIcon = new RowIcon(2);
      rowIcon.setIcon(function.getIcon(), 0);
      rowIcon.setIcon(PhpPresentationUtil.getAccessIcon(PhpModifier.Access.PUBLIC), 1);
      return new PresentationData(PhpPresentationUtil.formatFunction(function), null, rowIcon, null);
    }

    if (element instanceof Constant) {
      Constant constant = (Constant) element;
      StringBuilder sb = new StringBuilder().append(constant.getName());
      PhpPresentationUtil.formatType(sb, constant);
      return new PresentationData(sb.toString(), null, constant.getIcon(), null);
    }

    if (element instanceof Include) {
      Include include = (Include) element;
      StringBuilder sb = new StringBuilder();
      Icon icon = include.getIcon();
      // The label is the resolved file name, or the raw argument text if no name resolves.
      // IndexNotReadyException gives "Resolving..." with the waiting icon. Any other exception
      // gives "?" and keeps the include's own icon.
      try {
        final String filename = include.getFileName();
        if (filename != null) {
          sb.append(filename);
        } else {
          sb.append(include.getArgument().getText());
        }
      } catch(IndexNotReadyException ex) {
        sb.append("Resolving...");
        icon = PhpIcons.WAITING;
      } catch(Exception ex) {
        sb.append("?");
      }
      return new PresentationData(sb.toString(), null, icon, null);
    }

    // Any other element kind falls back to its raw source text, with no icon.
    return new PresentationData(element.getText(), null, null, null);
  }

  @NotNull
  public Collection<StructureViewTreeElement> getChildrenBase() {
    // Function nodes are always leaves, and an invalid element has no children.
    if (!myElement.isValid() || (myElement instanceof Function)) {
      return Collections.emptySet();
    }

    List<StructureViewTreeElement> result = new ArrayList<StructureViewTreeElement>();
    collectChildren(result, myElement);

    return result;
  }

  /**
   * The parameter shadows the field: it is the element expanded at this recursion depth, not
   * necessarily the node's own element.
   */
  private static void collectChildren(@NotNull final List<StructureViewTreeElement> result, @NotNull final PsiElement myElement) {
    if (myElement instanceof PhpClass) {
      // A method is marked inherited when its containing class is not this same class object.
      // Methods with no containing class, or whose class isObject reports true, are dropped.
      Method[] methods = ((PhpClass) myElement).getOwnMethods();
      for(Method method : methods) {
        PhpClass methodClass = method.getContainingClass();
        final boolean own = methodClass == myElement;
        if (methodClass != null && !PhpLangUtil.isObject(methodClass)) {
          result.add(new PhpStructureViewTreeElement(method, !own));
        }
      }

      Field[] fields = ((PhpClass) myElement).getOwnFields();
      for(Field field : fields) {
        PhpClass fieldClass = field.getContainingClass();
        if (fieldClass != null && !PhpLangUtil.isObject(fieldClass)) {
          PsiElement parent = field.getParent();
          // A field with no parent is skipped as well.
          if (parent == null || parent instanceof FieldReference) {  // skip fields that sit inside a field reference
            continue;
          }
          final boolean own = fieldClass == myElement;
          result.add(new PhpStructureViewTreeElement(field, !own));
        }
      }
      return;
    }


    // Non-class elements: scan direct PSI children; an element with no children yields nothing.
    PsiElement[] children = myElement.getChildren();
    if (children.length == 0) {
      return;
    }

    // Namespaces are held back and handled after the loop, so they come after the other children
    // at this level.
    List<PhpNamespace> namespaces = null;
    for (PsiElement element : children) {
      if (element instanceof PhpNamespace) {
        if (namespaces == null) namespaces = new ArrayList<PhpNamespace>();
        namespaces.add((PhpNamespace) element);
        continue;
      }

      if (element instanceof PhpNamedElement) {
        // Named elements of other kinds are dropped without descending into them.
        if (element instanceof PhpFile ||
            element instanceof Function && !(element instanceof Method) ||
            element instanceof Constant ||
            element instanceof PhpClass) {
          result.add(new PhpStructureViewTreeElement(element));
        }
        continue;
      }

      if (element instanceof Include) {
        result.add(new PhpStructureViewTreeElement(element));
        continue;
      }

      // Ignore expressions other than assignments
      if (element instanceof PhpExpression && !(element instanceof AssignmentExpression)) {
        continue;
      }

      // Assignments and non-expression nodes such as statements are searched recursively, so their
      // declarations surface at this level. For example, a function declared inside an if block
      // appears directly under the file node.
      collectChildren(result, element);
    }

    if (namespaces != null) {
      // A lone namespace is flattened. For example, namespace N holding class A shows A directly,
      // while namespaces N1 and N2 show as two separate namespace nodes.
      if (namespaces.size() == 1) {
        collectChildren(result, namespaces.get(0));
      } else {
        for(PhpNamespace namespace  : namespaces) {
          result.add(new PhpStructureViewTreeElement(namespace));
        }
      }
    }
  }

  public void navigate(boolean requestFocus) {
    // With focus requested, an include opens the original file of the first reference that
    // resolves to a PhpFile, and returns. Otherwise, or when no reference resolves to a file, it
    // falls through to navigating to the element itself.
    if (myElement instanceof Include && requestFocus) {
      Include include = (Include) myElement;
      for(PsiReference ref : include.getReferences()) {
        PsiElement item = ref.resolve();
        if (item instanceof PhpFile) {
          NavigationUtil.activateFileWithPsiElement(((PhpFile) item).getOriginalFile());
          return;
        }
      }
    }

    ((Navigatable) myElement).navigate(requestFocus);
  }

  public boolean canNavigate() {
    return ((Navigatable) myElement).canNavigate();
  }

  public boolean canNavigateToSource() {
    return ((Navigatable) myElement).canNavigateToSource();
  }

  public boolean isInherited() {
    return myInherited;
  }

  /**
   * Fields and methods are ranked from their modifier; every other element is OTHER_ORDER (-1).
   */
  public int getAccessLevelSortOrder() {
    if (myElement instanceof Field) {
      Field field = (Field) this.myElement;
      return modifierToAccessLevelSortOrder(field.getModifier());
    }
    else if (myElement instanceof Method) {
      Method method = (Method) this.myElement;
      return modifierToAccessLevelSortOrder(method.getModifier());
    }
    return OTHER_ORDER;
  }

  /**
   * Checks run public, then protected, then private; a modifier matching none of them maps to
   * OTHER_ORDER.
   */
  private static int modifierToAccessLevelSortOrder(@NotNull PhpModifier modifier) {
    if (modifier.isPublic()) {
      return PhpVisibilityComparator.AccessLevelSortOrderProvider.PUBLIC_MEMBER_ORDER;
    }
    else if (modifier.isProtected()) {
      return PhpVisibilityComparator.AccessLevelSortOrderProvider.PROTECTED_MEMBER_ORDER;
    }
    else if (modifier.isPrivate()) {
      return PhpVisibilityComparator.AccessLevelSortOrderProvider.PRIVATE_MEMBER_ORDER;
    }
    return PhpVisibilityComparator.AccessLevelSortOrderProvider.OTHER_ORDER;
  }

  /**
   * Includes weigh 5, constants and constant fields 10, other fields 20, and everything else 1000.
   */
  public int getMemberKindWeight() {
    if (myElement instanceof Include) {
      return 5;
    }
    if (myElement instanceof Constant) {
      return 10;
    }
    if (myElement instanceof Field) {
      if (((Field) myElement).isConstant()) {
        return 10;
      }
      return 20;
    }
    return 1000;
  }

  public PsiElement getPsiElement() {
    return myElement;
  }

  @Nullable
  @Override
  public String getPresentableText() {
    // Returns the bare name, unlike the presentation text, which adds the signature or type. The
    // cast assumes the element is a PhpNamedElement.
    return ((PhpNamedElement) myElement).getName();
  }
}
