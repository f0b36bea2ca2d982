// Stand-in for the YAML plug-in's YamlUnknownValuesInspectionBase: reports the values of a YAML file that its schema (the
// meta type provider's root class) does not allow: a value of a shape (plain value, list, mapping) that its key does not
// take, a value that is not one of its enumeration's literals, and a value that is not a whole number where one is due.
// Keys that the schema does not know are left to the unknown-keys inspection.
package org.jetbrains.yaml.meta.impl;

import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.yaml.meta.model.Field;
import org.jetbrains.yaml.meta.model.YamlEnumType;
import org.jetbrains.yaml.meta.model.YamlIntegerType;
import org.jetbrains.yaml.meta.model.YamlMetaClass;
import org.jetbrains.yaml.meta.model.YamlMetaType;
import org.jetbrains.yaml.psi.YAMLFile;
import org.jetbrains.yaml.psi.YAMLKeyValue;
import org.jetbrains.yaml.psi.YAMLMapping;
import org.jetbrains.yaml.psi.YAMLScalar;
import org.jetbrains.yaml.psi.YAMLSequence;
import org.jetbrains.yaml.psi.YAMLSequenceItem;
import org.jetbrains.yaml.psi.YAMLValue;

public abstract class YamlUnknownValuesInspectionBase extends LocalInspectionTool {
  protected abstract @Nullable YamlMetaTypeProvider getMetaTypeProvider(@NotNull ProblemsHolder holder);

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    YamlMetaTypeProvider provider = holder.getFile() instanceof YAMLFile ? getMetaTypeProvider(holder) : null;
    if (provider == null) return PsiElementVisitor.EMPTY_VISITOR;
    return new PsiElementVisitor() {
      @Override
      public void visitElement(PsiElement element) {
        if (!(element instanceof YAMLKeyValue keyValue) || keyValue.getValue() == null) return;
        Field field = fieldOf(keyValue, provider.getRoot());
        if (field != null) checkValue(keyValue.getValue(), field, holder);
      }
    };
  }

  private static void checkValue(@NotNull YAMLValue value, @NotNull Field field, @NotNull ProblemsHolder holder) {
    if (value instanceof YAMLSequence sequence) {
      YamlMetaType itemType = field.getType(Field.Relation.SEQUENCE_ITEM);
      if (itemType == null) {
        holder.registerProblem(value, "A list is not expected for '" + field.getName() + "'");
        return;
      }
      for (YAMLSequenceItem item : sequence.getItems()) {
        if (item.getValue() instanceof YAMLScalar scalar) checkScalar(scalar, itemType, holder);
      }
    }
    else if (value instanceof YAMLMapping) {
      if (field.getType(Field.Relation.OBJECT_CONTENTS) == null) {
        holder.registerProblem(value, "A mapping is not expected for '" + field.getName() + "'");
      }
    }
    else if (value instanceof YAMLScalar scalar) {
      YamlMetaType type = field.getType(Field.Relation.SCALAR_VALUE);
      if (type == null) holder.registerProblem(value, "A plain value is not expected for '" + field.getName() + "'");
      else checkScalar(scalar, type, holder);
    }
  }

  private static void checkScalar(@NotNull YAMLScalar scalar, @NotNull YamlMetaType type, @NotNull ProblemsHolder holder) {
    String text = scalar.getTextValue();
    if (type instanceof YamlEnumType enumType && !enumType.getLiterals().isEmpty() && !enumType.getLiterals().contains(text)) {
      holder.registerProblem(scalar, "Value '" + text + "' is not expected here; expected one of: " + String.join(", ", enumType.getLiterals()));
    }
    else if (type instanceof YamlIntegerType integerType && !text.matches(integerType.isNegativeAllowed() ? "-?\\d+" : "\\d+")) {
      holder.registerProblem(scalar, (integerType.isNegativeAllowed() ? "An integer" : "A non-negative integer") + " is expected here, not '" + text + "'");
    }
  }

  /** The schema field of the pair: its key's in the class of the mapping that holds it; null where the schema knows none. */
  private static @Nullable Field fieldOf(@NotNull YAMLKeyValue keyValue, @NotNull YamlMetaClass root) {
    YamlMetaClass owner = keyValue.getParent() instanceof YAMLMapping mapping ? classOf(mapping, root) : null;
    return owner == null ? null : owner.findFeatureByName(keyValue.getKeyText());
  }

  /** The schema class of a mapping: the root for a document's mapping, else the type its key or list item gives it. */
  private static @Nullable YamlMetaClass classOf(@NotNull YAMLMapping mapping, @NotNull YamlMetaClass root) {
    PsiElement parent = mapping.getParent();
    if (parent instanceof YAMLFile) return root;
    YamlMetaType type = null;
    if (parent instanceof YAMLKeyValue keyValue) {
      Field field = fieldOf(keyValue, root);
      type = field == null ? null : field.getType(Field.Relation.OBJECT_CONTENTS);
    }
    else if (parent instanceof YAMLSequenceItem && parent.getParent() instanceof YAMLSequence sequence &&
             sequence.getParent() instanceof YAMLKeyValue keyValue) {
      Field field = fieldOf(keyValue, root);
      type = field == null ? null : field.getType(Field.Relation.SEQUENCE_ITEM);
    }
    return type instanceof YamlMetaClass ? (YamlMetaClass)type : null;
  }
}
