// Stand-in for the IDE platform's FileTemplateManager: finds file templates (here: ones from fileTemplates/{internal,code,includes}/<name>.ft on the class path, plus ones set per category).
package com.intellij.ide.fileTemplates;

import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Reads named templates from the class path anew on each lookup, and one instance serves all
 * projects, unlike the platform's per-project, cached templates.
 */
public class FileTemplateManager {
  private static final FileTemplateManager INSTANCE = new FileTemplateManager();

  private final Map<String, List<FileTemplate>> myTemplates = new HashMap<>();
  private final Properties myDefaultProperties = new Properties();
  private final FileTemplatesScheme myProjectScheme = new FileTemplatesScheme("Project");
  private FileTemplatesScheme myCurrentScheme = FileTemplatesScheme.DEFAULT;

  public static FileTemplateManager getInstance(Project project) {
    return INSTANCE;
  }

  public static FileTemplateManager getInstance() {
    return INSTANCE;
  }

  public FileTemplatesScheme getCurrentScheme() {
    return myCurrentScheme;
  }

  public void setCurrentScheme(FileTemplatesScheme scheme) {
    myCurrentScheme = scheme;
  }

  public FileTemplatesScheme getProjectScheme() {
    return myProjectScheme;
  }

  public FileTemplate getInternalTemplate(String templateName) {
    FileTemplate template = findInternalTemplate(templateName);
    if (template == null) throw new IllegalStateException("No internal template " + templateName);
    return template;
  }

  public FileTemplate findInternalTemplate(String templateName) {
    return load("fileTemplates/internal/", templateName);
  }

  public FileTemplate getCodeTemplate(String templateName) {
    return load("fileTemplates/code/", templateName);
  }

  /** An included template ("pattern"), such as a doc comment that other templates and generators use. */
  public FileTemplate getPattern(String templateName) {
    return load("fileTemplates/includes/", templateName);
  }

  public FileTemplate[] getTemplates(String category) {
    return myTemplates.getOrDefault(category, List.of()).toArray(new FileTemplate[0]);
  }

  public void setTemplates(String category, List<? extends FileTemplate> templates) {
    myTemplates.put(category, new ArrayList<>(templates));
  }

  public FileTemplate[] getAllTemplates() {
    return getTemplates("Default");
  }

  /**
   * Always empty here; the platform fills in values such as the date, time and user.
   */
  public Properties getDefaultProperties() {
    Properties properties = new Properties();
    properties.putAll(myDefaultProperties);
    return properties;
  }

  private static FileTemplate load(String folder, String templateName) {
    // The extension comes after the name's last dot, so "A" is looked up as A.ft, where the
    // platform finds A.java.ft.
    String[] parts = templateName.split("\\.(?=[^.]*$)");
    String fileName = templateName.endsWith(".ft") ? templateName : templateName + ".ft";
    try (InputStream in = FileTemplateManager.class.getClassLoader().getResourceAsStream(folder + fileName)) {
      if (in == null) return null;
      return new Simple(templateName, parts.length == 2 ? parts[1] : "", new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** A template held in memory; its live-template flag keeps what is set. */
  private static final class Simple implements FileTemplate {
    private final String myName;
    private final String myExtension;
    private final String myText;
    private boolean myLiveTemplateEnabled;

    Simple(String name, String extension, String text) {
      myName = name;
      myExtension = extension;
      myText = text;
    }

    @Override
    public String getName() {
      return myName;
    }

    @Override
    public String getText() {
      return myText;
    }

    @Override
    public String getExtension() {
      return myExtension;
    }

    @Override
    public boolean isLiveTemplateEnabled() {
      return myLiveTemplateEnabled;
    }

    @Override
    public void setLiveTemplateEnabled(boolean value) {
      myLiveTemplateEnabled = value;
    }
  }
}
