/*
 * Reports field accesses whose receiver resolves but whose field does not, and offers two fixes:
 * declare a real field in the target class, or add an @property tag to the class doc comment. The
 * visitor filters out unresolved receivers and receivers typed as stdClass or ArrayObject. Where
 * magic __get/__set exists and severity downgrading is on, it lowers the problem to a weak
 * warning. The fixes are attached only when isClassQuickFixApplicable finds the target class
 * inside the project. Both fixes resolve that class through resolveClass, parse a throwaway
 * snippet into PSI, and insert it. They then open the file and reformat through the shared
 * reformat helper.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocPropertyTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUndefinedFieldInspection extends PhpUndefinedMemberInspection {
  public static final String ADD_PROPERTY_FIX_NAME = "Add @property";
  /**
   * Both fixes hold no state, so single static instances are shared by every problem this
   * inspection registers.
   */
  private static final AddFieldDeclarationQuickFix ADD_FIELD_FIX = new AddFieldDeclarationQuickFix();
  private static final AddPropertyQuickFix ADD_PROPERTY_FIX = new AddPropertyQuickFix();
  private final static LocalQuickFix[] FIXES = {
          ADD_FIELD_FIX,
          ADD_PROPERTY_FIX
  };
  /**
   * A receiver whose type is convertible from either of these types is never reported, whatever
   * field it names.
   */
  private static final PhpType STD_CLASS = new PhpType().add("\\stdClass");
  private static final PhpType ARRAY_OBJECT = new PhpType().add("\\ArrayObject");
  /**
   * '#ref' is the problem-template placeholder that ProblemsHolder replaces with the flagged
   * element's text. On-the-fly runs append the receiver type after "class ", and batch runs leave
   * the class name off.
   */
  private static final String UNDEFINED_FIELD_REF = "Field '#ref' not found in class ";

  @Override
  @Nls
  @NotNull
  public String getDisplayName() {
      final String message = "Undefined field";
      if (message == null) {
          throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/inspections/PhpUndefinedFieldInspection.getDisplayName must not return null");
      }
      return message;
  }

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
      if (holder == null) {
          throw new IllegalArgumentException(
                  "Argument 0 for @NotNull parameter of com/jetbrains/php/lang/inspections/PhpUndefinedFieldInspection.buildVisitor must not be null");
      }
      final PhpElementVisitor visitor = new PhpElementVisitor() {
      @Override
      public void visitPhpFieldReference(FieldReference reference) {
        ASTNode nameNode = reference.getNameNode();
        if (nameNode == null) {
            return;
        }

        PhpExpression classReference = reference.getClassReference();
        // A field is reported only when the receiver itself is a reference that resolves to at
        // least one target.
        if (!(classReference instanceof PhpReference) ||
            ((PhpReference)classReference).multiResolve(false).length <= 0
            ) {
          return;
        }

        Project project = reference.getProject();
        PhpType type = classReference.getType().global(project);
        PhpIndex index = PhpIndex.getInstance(project);
        if (type.isConvertibleFrom(STD_CLASS, index)) {
          return;//suppress unresolved field
        }
        if (type.isConvertibleFrom(ARRAY_OBJECT, index)) {
          return;
        }
        ResolveResult[] members = reference.multiResolve(false);

        if (members.length == 0) {
          boolean hasMagic = false;
          // The magic-method lookup runs only when downgrading is enabled and the access is
          // dynamic (->, not ::). A write looks for __set and a read for __get. Example: `$o->x =
          // 1` on a class with __set gives ", but class has magic method" and a weak warning.
          if (isDowngradeSeverity() && reference.getReferenceType() == PhpModifier.State.DYNAMIC) {
            hasMagic = hasMagic(type, index, reference.isWriteAccess() ? "__set" : "__get");
          }

          PsiElement psi = nameNode.getPsi();
          assert psi != null;
          // Fixes are withheld when the target class is unresolvable or lies outside the project,
          // so neither fix is offered for a class it could not edit.
          LocalQuickFix[] fixes = isClassQuickFixApplicable(holder.getProject(), psi) ? FIXES : LocalQuickFix.EMPTY_ARRAY;
          String template = isOnTheFly ? UNDEFINED_FIELD_REF + type.toStringRelativized(reference.getNamespaceName()) :
                            UNDEFINED_FIELD_REF;
          if (hasMagic) {
            template = template + ", but class has magic method";
          }

          // A weak warning is used only when a magic method was found. Every other unresolved
          // field gets the holder's default severity.
          if (isDowngradeSeverity() && hasMagic) {
            holder.registerProblem(psi, template, ProblemHighlightType.WEAK_WARNING, fixes);
          }
          else {
            holder.registerProblem(psi, template, fixes);
          }
        }
      }
    };

      if (visitor == null) {
          throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/inspections/PhpUndefinedFieldInspection.buildVisitor must not return null");
      }
      return visitor;
  }

  /**
   * Declares the missing field in the class that the flagged member reference resolves to.
   */
  private static class AddFieldDeclarationQuickFix extends PhpQuickFixBase {
    public AddFieldDeclarationQuickFix() {}

    @Override
      @NotNull
      public String getName() {
          final String name = "Add field";
          if (name == null) {
              throw new IllegalStateException(
                      "@NotNull method com/jetbrains/php/lang/inspections/PhpUndefinedFieldInspection$AddFieldDeclarationQuickFix.getName must not return null");
          }
          return name;
      }

    @Override
      @NotNull
      public String getFamilyName() {
          final String familyName = "create";
          if (familyName == null) {
              throw new IllegalStateException(
                      "@NotNull method com/jetbrains/php/lang/inspections/PhpUndefinedFieldInspection$AddFieldDeclarationQuickFix.getFamilyName must not return null");
          }
          return familyName;
      }

      public void applyFix(@NotNull Project project, @NotNull final ProblemDescriptor descriptor) {
          if (project == null) {
              throw new IllegalArgumentException(
                      "Argument 0 for @NotNull parameter of com/jetbrains/php/lang/inspections/PhpUndefinedFieldInspection$AddFieldDeclarationQuickFix.applyFix must not be null");
          }
          if (descriptor == null) {
              throw new IllegalArgumentException(
                      "Argument 1 for @NotNull parameter of com/jetbrains/php/lang/inspections/PhpUndefinedFieldInspection$AddFieldDeclarationQuickFix.applyFix must not be null");
          }
          PsiElement element = descriptor.getPsiElement();
      MemberReference reference = (MemberReference) PsiTreeUtil.getParentOfType(element, MemberReference.class, false);
      if (reference == null) return;
      // Static access produces "static $name" and instance access produces "public $name".
      // Example: `Foo::$bar` parses "class c { static $bar;}" and `$o->bar` parses "class c {
      // public $bar;}". A name without a leading '$', such as "bar", gets one.
      final boolean staticRef = reference.getReferenceType().isStatic();

      PhpClass klass = resolveClass(reference, true);
      if (klass != null) {
        String fieldName = element.getText();
        // The field comes from a throwaway class c. insertField moves the field's parent, the
        // declaration holding it, into the real class.
        Field field = PhpPsiElementFactory.createFromText(klass.getProject(), Field.class,
                                                          "class c { " + (staticRef ? "static " : "public ") +
                                                          (fieldName.startsWith("$") ? fieldName : '$' + fieldName) + ";}");
        insertField(project, klass, field);
      }
    }
  }

  @Nullable
  private static PsiElement insertField(Project project, PhpClass klass, Field field) {
    if (!ModuleUtil.projectContainsFile(project, klass.getContainingFile().getVirtualFile(), false)) {
      Messages.showErrorDialog(project, "The original class " + klass.getName() + " does not belong to the project\nand can not be modified.",
                               "Quick Fix Error");
      return null;
    }
    final PsiElement inserted;
    PsiElement newElement = field.getParent();
    final PsiElement lastField = findLastExplicitlyDeclaredField(klass);
    if (lastField != null) {
      // The new declaration is added as the last child of the element holding the last declared
      // field.
      inserted = lastField.addAfter(newElement, lastField.getLastChild());
    } else {
      final Method[] methods = klass.getOwnMethods();
      PsiElement sibling = null;

      if (methods.length > 0) {
        final PsiElement firstMethod = methods[0];
        if (firstMethod.isWritable()) {
          PsiElement prevElement = firstMethod.getPrevSibling();
          // At most one whitespace element is skipped. This is so that a doc comment directly
          // above the first method is found and the field goes above it, which keeps the comment
          // attached to its method.
          if (prevElement != null && prevElement instanceof PsiWhiteSpace) {
            prevElement = prevElement.getPrevSibling();
          }
          sibling = firstMethod;

          if (prevElement != null
              && prevElement.getNode().getElementType() == PhpDocElementTypes.DOC_COMMENT) {
            sibling = prevElement;
          }
          inserted = klass.addBefore(newElement, sibling);
        } else inserted = null;
      } else inserted = null;
    }

    final PsiElement smtToReformat;
    // Reached when no field anchor exists and either the class has no own methods or the first one
    // is not writable.
    if (inserted == null)  {
      smtToReformat = newElement = klass.addBefore(newElement, klass.getLastChild());
    } else {
      smtToReformat = inserted;
    }

    // The file is opened on the new element before reformatting so the user sees the inserted
    // declaration.
    PhpCodeUtil.openRelatedFile(project, smtToReformat);
    reformat(smtToReformat);
    return smtToReformat;
  }

  @Nullable
  public static PsiElement findLastExplicitlyDeclaredField(PhpClass klass) {
    Field[] fields = klass.getOwnFields();

    for (int i = fields.length; i > 0; --i) {
      PsiElement lastField = fields[i - 1].getParent();
      if (lastField.isWritable() && !(lastField instanceof PhpDocTag) && !(lastField instanceof FieldReference)) {
        return lastField;
      }
    }

    return null;
  }

  /**
   * The text offset is taken before the document is unblocked, because committing postponed
   * operations can invalidate the PSI. The leaf at that offset is then found again in the file,
   * and its parent is reformatted around it.
   */
  private static void reformat(PsiElement smtToReformat) {
    final int pos = smtToReformat.getTextOffset();
    PsiFile file = smtToReformat.getContainingFile();
    CodeStyleManager codeStyleManager = CodeStyleManager.getInstance(smtToReformat.getProject());
    final PsiDocumentManager docManager = PsiDocumentManager.getInstance(smtToReformat.getProject());
    final Document doc = docManager.getDocument(smtToReformat.getContainingFile());
    assert doc != null;
    docManager.doPostponedOperationsAndUnblockDocument(doc);
    if (file == null) file = smtToReformat.getContainingFile(); //after Document manipulation psi can be invalidated (changed)
    smtToReformat = file.findElementAt(pos);
    assert smtToReformat != null;
    codeStyleManager.reformatNewlyAddedElement(smtToReformat.getParent().getNode(), smtToReformat.getNode());
  }

  private static class AddPropertyQuickFix extends PhpQuickFixBase {
    @Override
      @NotNull
      public String getName() {
          final String name = ADD_PROPERTY_FIX_NAME;
          if (name == null) {
              throw new IllegalStateException(
                      "@NotNull method com/jetbrains/php/lang/inspections/PhpUndefinedFieldInspection$AddPropertyQuickFix.getName must not return null");
          }
          return name;
      }

    @Override
      @NotNull
      public String getFamilyName() {
          final String familyName = "create";
          if (familyName == null) {
              throw new IllegalStateException(
                      "@NotNull method com/jetbrains/php/lang/inspections/PhpUndefinedFieldInspection$AddPropertyQuickFix.getFamilyName must not return null");
          }
          return familyName;
      }

      public void applyFix(@NotNull Project project, @NotNull final ProblemDescriptor descriptor) {
          if (project == null) {
              throw new IllegalArgumentException(
                      "Argument 0 for @NotNull parameter of com/jetbrains/php/lang/inspections/PhpUndefinedFieldInspection$AddPropertyQuickFix.applyFix must not be null");
          }
          if (descriptor == null) {
              throw new IllegalArgumentException(
                      "Argument 1 for @NotNull parameter of com/jetbrains/php/lang/inspections/PhpUndefinedFieldInspection$AddPropertyQuickFix.applyFix must not be null");
          }
          PsiElement element = descriptor.getPsiElement();
      MemberReference reference = (MemberReference) PsiTreeUtil.getParentOfType(element, MemberReference.class, false);
      if (reference == null) return;
      PhpClass klass = resolveClass(reference, true);
      if (klass != null) {
        PhpDocComment comment = klass.getDocComment();
        PsiElement inserted = null;
        PsiElement toReformat = null;
        if (comment == null) {
          // With no doc comment, a whole comment is parsed from a snippet and added as the class's
          // first child. Example: `$o->count = 5` yields "@property int count".
          comment = PhpPsiElementFactory.createFromText(
            klass.getProject(),
            PhpDocComment.class,
            "/**\n" +
            "* @property " + getRefType(reference) + " " + reference.getName()+ "\n" +
            "*/ class c { }"
          );

          if (comment != null) {
            inserted = klass.addBefore(comment, klass.getFirstChild());
            toReformat = inserted;
          }
        } else {
          List<PhpDocPropertyTag> propTags = comment.getPropertyTags();
          PsiElement property = PhpPsiElementFactory.createFromText(
            klass.getProject(),
            PhpDocTag.class,
            "/**\n" +
            "*@property " + getRefType(reference) + " " + reference.getName() + "\n" +
            "*/ class c { }"
          );

          assert property != null;

          // The element just before the tag in the parsed snippet (the '*' that starts its line)
          // is copied in beside the tag, so the new line keeps the comment's leading-asterisk
          // layout.
          PsiElement asterisk = property.getPrevSibling();

          assert asterisk != null;

          // With no @property tags yet, the new tag goes before the first existing doc tag. The
          // anchor is the element preceding that tag, after skipping one whitespace, or the
          // comment's last child when it has no tags. The asterisk is placed in front of the
          // inserted tag.
          if (propTags.size() == 0) {//if no tags, insert the first, for good looks
            PsiElement anchor = findFirstDocTag(comment);

            if (anchor != null) {
              anchor = anchor.getPrevSibling();
              if (anchor instanceof PsiWhiteSpace) {
                anchor = anchor.getPrevSibling();
              }
            } else anchor = comment.getLastChild();

            inserted = comment.addBefore(property, anchor);
            comment.addBefore(asterisk, inserted);
          } else {
            // With existing @property tags, the asterisk and then the tag go right after the last
            // one, so property tags stay grouped in order.
            PsiElement lastTag = propTags.get(propTags.size() - 1);

            PsiElement newAsterisk = comment.addAfter(asterisk, lastTag);
            inserted = comment.addAfter(property, newAsterisk);
          }

          // The whole comment is reformatted because the inserted asterisk and tag sit on a new
          // line inside it.
          toReformat = comment;
        }

        // inserted stays null only when the new-comment snippet failed to parse. In that case
        // nothing is opened or reformatted.
        if (inserted != null) {
          PhpCodeUtil.openRelatedFile(project, inserted);
          reformat(toReformat);
        }
      }
    }

    @Nullable
    private static PsiElement findFirstDocTag(PhpDocComment comment) {
      PsiElement child = comment.getFirstChild();
      if (child == null) return null;
      ASTNode childNode = child.getNode();

      while (childNode != null) {
        if (childNode.getElementType() == PhpDocElementTypes.phpDocTag) return childNode.getPsi();

        childNode = childNode.getTreeNext();
      }

      return null;
    }
  }

  private static String getRefType(MemberReference ref) {
    String defaultType = "mixed";
    final PsiElement parent = ref.getParent();
    if (parent == null) { return defaultType; }
    final ASTNode parentNode = parent.getNode();
    if (parentNode == null) { return defaultType; }
    if (parentNode.getElementType() == PhpElementTypes.ASSIGNMENT_EXPRESSION) {
      final AssignmentExpression assignmentExpr = (AssignmentExpression) parent;
      final PsiElement value = assignmentExpr.getValue();
      if (value == null) { return defaultType; }
      final ASTNode valueNode = value.getNode();
      if (valueNode == null) { return defaultType; }
      final IElementType valueKind = valueNode.getElementType();
      if (valueKind == PhpElementTypes.NUMBER) {
        final ASTNode firstChildNode = valueNode.getFirstChildNode();
        // The number's kind is read from its first token: any integer token type counts as an
        // integer, and only FLOAT_LITERAL counts as a float.
        final IElementType numberElementType = firstChildNode.getElementType();
        if (PhpTokenTypes.tsINTEGERS.contains(numberElementType)) {
          return "int";
        } else if (numberElementType == PhpTokenTypes.FLOAT_LITERAL) {
          return "float";
        } else {
          return "number";
        }
      } else if (valueKind == PhpElementTypes.STRING) {
        return "string";
      } else if (valueKind == PhpElementTypes.NEW_EXPRESSION) {
        final PsiElement classRef = PhpPsiUtil.getChildOfType(value, PhpElementTypes.CLASS_REFERENCE);
        if (classRef != null) {
          final PsiElement identifier = classRef.getFirstChild();
          if (identifier != null) {
            return identifier.getText();
          }
        }
      }  else if (valueKind == PhpStubElementTypes.VARIABLE) {
        // The cast holds because the element type was checked to be VARIABLE just above.
        final Variable variable = (Variable) valueNode.getPsi();
        assert variable != null;
        final PhpType varType = variable.getType();
        // A null resolved type string falls back to "mixed".
        final String typeString = varType.toStringResolved();
        if (typeString == null) {
          return defaultType;
        }
        return typeString;
      }
    }

    return defaultType;
  }

  /**
   * True only when a parent member reference exists, its class resolves, and that class's file
   * belongs to the project. insertField applies the same project-membership test before editing.
   */
  private static boolean isClassQuickFixApplicable(Project project, PsiElement element) {
    MemberReference reference = (MemberReference) PsiTreeUtil.getParentOfType(element, MemberReference.class, false);
    if (reference == null) return false;
    PhpClass klass = PhpQuickFixBase.resolveClass(reference, true);
    if (klass == null) return false;
    if (!ModuleUtil.projectContainsFile(project, klass.getContainingFile().getVirtualFile(), false)) {
      return false;
    }

    return true;
  }
}
