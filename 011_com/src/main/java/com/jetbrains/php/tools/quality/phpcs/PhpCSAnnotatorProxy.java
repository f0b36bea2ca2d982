/*
 * Builds the PHP_CodeSniffer command line for one file and hands its XML report to a message
 * processor, reading every option from the project's PhpCSOptionsConfiguration. The registry flag
 * "php.no.temp.file" decides how the source reaches the tool. When the flag is off, the file path
 * is passed and temp files are used. When it is on, the source is piped on standard input, and
 * --stdin-path names the real file. A "Custom" coding standard also decides the working directory,
 * which is then taken from the ruleset location.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.codeInspection.InspectionProfile;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFile;
import com.intellij.util.PathUtil;
import com.jetbrains.php.tools.quality.QualityToolAnnotatorInfo;
import com.jetbrains.php.tools.quality.QualityToolMessageProcessor;
import com.jetbrains.php.tools.quality.QualityToolRateLimitSettings;
import com.jetbrains.php.tools.quality.RateLimitedQualityToolAnnotator;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpCSAnnotatorProxy extends RateLimitedQualityToolAnnotator<PhpCSValidationInspection> {

  /**
   * Shared instance; the class keeps no per-call fields, so one object serves every project.
   */
  public static final PhpCSAnnotatorProxy INSTANCE = new PhpCSAnnotatorProxy();

  @Override
  protected boolean runOnTempFiles() {
    // Must stay the inverse of the flag checks in getOptions, or the tool would get a path while
    // expecting stdin, or the reverse.
    return !Registry.is("php.no.temp.file");
  }

  @NotNull
  @Override
  protected List<String> getOptions(@Nullable String filePath,
                                    @NotNull final PhpCSValidationInspection inspection,
                                    @Nullable InspectionProfile profile,
                                    @NotNull Project project) {
    // Both branches below need the path, either as the file argument or inside --stdin-path.
    assert (filePath != null);

    @NonNls List<String> params = new ArrayList<>();

    if (Registry.is("php.no.temp.file")) {
      // A lone "-" makes phpcs read the source from standard input.
      params.add("-");
    }
    else {
      params.add(filePath);
    }

    PhpCSOptionsConfiguration configuration = PhpCSOptionsConfiguration.getInstance(project);
    if (configuration.isIgnoreWarnings()) {
      params.add("-n"); // -n, --no-warnings
    }

    if (!StringUtil.isEmpty(configuration.getCodingStandard())) {
      String codingStandard = configuration.getCodingStandard();
      // For "Custom", the ruleset path replaces the standard name after going through
      // updateIfRemoteMappingExists; a plain standard such as "PSR12" simply yields
      // "--standard=PSR12".
      if ("Custom".equals(codingStandard)) {
        final String customRuleset = configuration.getCustomRuleset();
        codingStandard = updateIfRemoteMappingExists(customRuleset, project, getQualityToolType());
      }
      params.add("--standard=" + codingStandard);
    }

    // Added only when the option is enabled and the paths are non-empty, as three separate
    // arguments so the paths value stays one token.
    if (configuration.isUseInstalledPaths() && !StringUtil.isEmpty(configuration.getInstalledPaths())) {
      params.add("--runtime-set");
      params.add("installed_paths");
      params.add(configuration.getInstalledPaths());
    }

    params.add("--encoding=utf-8");
    // XML is the format PhpCSXmlMessageProcessor in createMessageProcessor expects.
    params.add("--report=xml");
    params.add("--extensions=" + configuration.getExtensions());

    if (Registry.is("php.no.temp.file")) {
      // Pairs with the "-" argument so reported messages still carry the real file path.
      params.add("--stdin-path=" + filePath);
    }
    return params;
  }

  @Override
  protected String getWorkingDir(@NotNull Project project, @NotNull PhpCSValidationInspection inspection) {
    PhpCSOptionsConfiguration configuration = PhpCSOptionsConfiguration.getInstance(project);
    String workingDirectory = project.getBasePath();
    if (!StringUtil.isEmpty(configuration.getCodingStandard()) && "Custom".equals(configuration.getCodingStandard())) {
      String rulesetPath = updateIfRemoteMappingExists(configuration.getCustomRuleset(), project, getQualityToolType());
      // A ruleset file such as /proj/phpcs.xml gives the working directory /proj; any other path
      // is used as the directory itself.
      workingDirectory = PhpCSCustomRulesetAnalyzer.isCodingStandardFile(rulesetPath) ?
                         PathUtil.getParentPath(rulesetPath) :
                         rulesetPath;
    }
    return workingDirectory;
  }

  @Override
  protected boolean isFileSuitable(@NotNull PsiFile file, @NotNull Project project) {
    String extension = PathUtil.getFileExtension(file.getVirtualFile().getPath());
    // A path with no extension yields null and is rejected before the configured extensions are
    // consulted.
    return extension != null && PhpCSOptionsConfiguration.getInstance(project).getExtensions().contains(extension);
  }

  @NotNull
  @Override
  protected PhpCSQualityToolType getQualityToolType() {
    return PhpCSQualityToolType.INSTANCE;
  }

  @NotNull
  @Override
  protected QualityToolRateLimitSettings getRateLimitSettings(@NotNull Project project) {
    return PhpCSOptionsConfiguration.getInstance(project).getRateLimitSettings();
  }

  @Override
  protected QualityToolMessageProcessor createMessageProcessor(@NotNull QualityToolAnnotatorInfo<PhpCSValidationInspection> collectedInfo) {
    // isShowSniffs tells the processor whether to show sniff names.
    return new PhpCSXmlMessageProcessor(collectedInfo, PhpCSOptionsConfiguration.getInstance(collectedInfo.getProject()).isShowSniffs());
  }
}
