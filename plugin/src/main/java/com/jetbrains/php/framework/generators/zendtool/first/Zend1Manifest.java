/*
 * Collects zf 1.x --manifest output line by line and turns it into Zend1Command objects.
 * parseString must see the lines in order: section markers switch whether parameter lines are
 * recorded, and action, provider and specialty lines map internal names to console names.
 * getConsoleCommandData then joins each recorded parameter entry with those maps, so it belongs
 * after all lines are parsed. All regex matching runs on time-limited char sequences.
 */
package com.jetbrains.php.framework.generators.zendtool.first;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Trinity;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.framework.data.FrameworkCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Result of --manifest command of zf.(sh|bat) 1.x tool
 */
@ApiStatus.Internal
public final class Zend1Manifest {

  /**
   * Time limit, in milliseconds, given to each bombed char sequence before matching on it fails.
   */
  private static final int DELAY_FOR_PATTERNS_MS = 1000;
  @NonNls
  private static final String OFFICIAL_GENERAL_SPECIALITY_NAME = "_Global";
  @NonNls
  private static final Pattern ACTION_PATTERN =
    Pattern.compile("^ *(type=Tool, )?clientName=console, actionName=([\\w-]*) *: ([\\w-]*).*$");
  @NonNls
  private static final Pattern PROVIDER_PATTERN =
    Pattern.compile("^ *(type=Tool, )?clientName=console, providerName=([\\w-]*) *: ([\\w-]*).*$");
  @NonNls
  private static final Pattern SPECIALTY_PATTERN =
    Pattern.compile("^ *(type=Tool, )?clientName=console, providerName=([\\w-]*), specialtyName=([\\w-]*) *: ([\\w-]*).*$");
  @NonNls
  private static final Pattern PARAMETERS_PATTERN =
    Pattern.compile("^ *(type=Tool, )?clientName=console, actionName=([\\w-]*), providerName=([\\w-]*), specialtyName=([\\w-]*) *: (.*)$");
  @NonNls
  private static final Pattern NO_PARAMETERS_PATTERN = Pattern.compile("^(empty array) *$");
  @NonNls
  private static final Pattern PARAMETERS_ENTRY_PATTERN = Pattern.compile("([\\w-]*)=([\\w-]*)");

  /**
   * This map and the next two map internal names to console names, keyed by action, by provider,
   * and by the (provider, specialty) pair.
   */
  private final Map<String, String> myActions = new HashMap<>();
  private final Map<String, String> myProviders = new HashMap<>();
  private final Map<Pair<String, String>, String> mySpecialties = new HashMap<>();
  /**
   * Keyed by internal (action, provider, specialty). Values are parameter names in manifest order.
   */
  private final Map<Trinity<String, String, String>, List<String>> myParameters = new HashMap<>();
  /**
   * True only between the long-params and short-params markers, so only long parameter entries are
   * stored.
   */
  private boolean myParseParameters = false;

  void parseString(final String line) {
    // Marker lines toggle the flag and then still go through matching.
    if (line.trim().equals("actionableMethodLongParams")) {
      myParseParameters = true;
    }
    else if (line.trim().equals("actionableMethodShortParams")) {
      myParseParameters = false;
    }
    final CharSequence bombedCharSequence = StringUtil.newBombedCharSequence(line, DELAY_FOR_PATTERNS_MS);
    Matcher matcher = ACTION_PATTERN.matcher(bombedCharSequence);
    // Patterns are tried in order and the first hit returns, so each line feeds at most one map.
    // The comma after a name keeps parameter lines from matching the earlier patterns.
    if (matcher.find()) {
      myActions.put(matcher.group(2), matcher.group(3));
      return;
    }
    matcher = PROVIDER_PATTERN.matcher(bombedCharSequence);
    if (matcher.find()) {
      myProviders.put(matcher.group(2), matcher.group(3));
      return;
    }
    matcher = SPECIALTY_PATTERN.matcher(bombedCharSequence);
    if (matcher.find()) {
      mySpecialties.put(Pair.create(matcher.group(2), matcher.group(3)), matcher.group(4));
      return;
    }
    if (myParseParameters) {
      matcher = PARAMETERS_PATTERN.matcher(bombedCharSequence);
      if (matcher.find()) {
        final CharSequence parametersEntry = StringUtil.newBombedCharSequence(matcher.group(5), DELAY_FOR_PATTERNS_MS);
        List<String> parameters;
        // "empty array" yields an empty list. Otherwise each key=value pair contributes its value,
        // e.g. "x=name, y=path" gives [name, path].
        Matcher parametersMatcher = NO_PARAMETERS_PATTERN.matcher(parametersEntry);
        if (parametersMatcher.matches()) {
          parameters = Collections.emptyList();
        }
        else {
          parametersMatcher = PARAMETERS_ENTRY_PATTERN.matcher(parametersEntry);
          parameters = new LinkedList<>();
          // Each search resumes at the previous match end. The mandatory "=" makes every match
          // non-empty, so start always advances.
          for (int start = 0; parametersMatcher.find(start); start = parametersMatcher.end()) {
            parameters.add(parametersMatcher.group(2));
          }
        }

        // A repeated key replaces the earlier parameter list.
        myParameters.put(new Trinity<>(matcher.group(2), matcher.group(3), matcher.group(4)), parameters);
      }
    }
  }

  @NotNull
  List<Zend1Command> getConsoleCommandData() {
    final List<Zend1Command> result = new LinkedList<>();
    for (Map.Entry<Trinity<String, String, String>, List<String>> actionProviderSpecialtyParametersEntry : myParameters.entrySet()) {
      final String action = myActions.get(actionProviderSpecialtyParametersEntry.getKey().getFirst());
      final String officialProvider = actionProviderSpecialtyParametersEntry.getKey().getSecond();
      final String provider = myProviders.get(officialProvider);
      final String officialSpeciality = actionProviderSpecialtyParametersEntry.getKey().getThird();
      final String specialty;
      // Example: key (create, project, _Global) builds a command without a specialty. Key (create,
      // project, path) looks up the pair (project, path) in the specialties map.
      if (OFFICIAL_GENERAL_SPECIALITY_NAME.equals(officialSpeciality)) {
        specialty = null;
      }
      else {
        specialty = mySpecialties.get(Pair.create(officialProvider, officialSpeciality));
      }
      final List<String> parameterNames = actionProviderSpecialtyParametersEntry.getValue();
      // Parameters start without defaults, which Zend1HelpParser can fill in afterwards.
      final List<FrameworkCommand.Parameter> parameters = new ArrayList<>(parameterNames.size());
      for (String parameterName : parameterNames) {
        parameters.add(new FrameworkCommand.Parameter(parameterName));
      }
      result.add(new Zend1Command(action, provider, specialty, parameters));
    }
    // Order follows the parameter map's iteration, not the manifest's line order.
    return result;
  }
}
