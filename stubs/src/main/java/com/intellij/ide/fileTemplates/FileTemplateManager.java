// Stand-in for the IDE platform's FileTemplateManager: finds file templates (here: internal ones from fileTemplates/internal/<name>.ft on the class path).
package com.intellij.ide.fileTemplates;

import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public class FileTemplateManager {
  private static final FileTemplateManager INSTANCE = new FileTemplateManager();

  public static FileTemplateManager getInstance(Project project) {
    return INSTANCE;
  }

  public FileTemplate getInternalTemplate(String templateName) {
    try (InputStream in = FileTemplateManager.class.getClassLoader().getResourceAsStream("fileTemplates/internal/" + templateName + ".ft")) {
      if (in == null) throw new IllegalStateException("No internal template " + templateName);
      String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      return new FileTemplate() {
        @Override
        public String getName() {
          return templateName;
        }

        @Override
        public String getText() {
          return text;
        }
      };
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
