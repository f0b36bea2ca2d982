// Stand-in for the IDE platform's JsonElementGenerator: makes JSON PSI from text through the host's PsiFileFactory.
package com.intellij.json.psi;

import com.intellij.json.JsonFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileFactory;

public class JsonElementGenerator {
  private final Project myProject;

  public JsonElementGenerator(Project project) {
    myProject = project;
  }

  @SuppressWarnings("unchecked")
  public <T extends JsonValue> T createValue(String content) {
    JsonFile file = (JsonFile)PsiFileFactory.getInstance(myProject)
      .createFileFromText("dummy." + JsonFileType.INSTANCE.getDefaultExtension(), JsonFileType.INSTANCE, content);
    return (T)file.getTopLevelValue();
  }

  /** An object holding the given property text, e.g. {@code "a": 1}. */
  public JsonObject createObject(String content) {
    return createValue("{" + content + "}");
  }

  public JsonProperty createProperty(String name, String value) {
    return createObject("\"" + name + "\": " + value).getPropertyList().get(0);
  }

  public JsonStringLiteral createStringLiteral(String unescapedContent) {
    return createValue("\"" + StringUtil.escapeStringCharacters(unescapedContent) + "\"");
  }

  /** The comma token between two array items. */
  public PsiElement createComma() {
    JsonArray array = createValue("[1, 2]");
    for (PsiElement child = array.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (",".equals(child.getText())) return child;
    }
    return null;
  }
}
