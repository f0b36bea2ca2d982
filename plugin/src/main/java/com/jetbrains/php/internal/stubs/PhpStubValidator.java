/*
 * Checks a JSON description of PHP classes, constants and functions against the project's PhpIndex
 * and collects each mismatch as a PhpStubProblem, which pairs a message with PHP source text. Each
 * public verify entry point reads one top-level array ("classes", "constants" or "functions") and
 * returns its own list. verifyClasses hands methods that exist to verifyMethod, and
 * verifyFunctions calls verifyFunction, which appends to a list the caller supplies.
 * convertParameters turns a JSON parameter array into PHP parameter-list text, used both in
 * suggested declarations and in mismatch messages. No state is kept between calls.
 */
package com.jetbrains.php.internal.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class PhpStubValidator {
  /**
   * When the index has no class with a name that starts with this prefix, the class is not
   * reported as missing.
   */
  public final static String STUBS_PREFIX = "STUBS";

  public static List<PhpStubProblem> verifyClasses(Project project, JsonObject jObject) {
    List<PhpStubProblem> stubProblemList = new LinkedList<>();
    JsonArray jArray = jObject.getAsJsonArray("classes");
    // Array elements that are not JSON objects are skipped without a report.
    for (JsonElement item : jArray) {
      if (item instanceof JsonObject) {
        String className = ((JsonObject)item).get("name").getAsString();

        Collection<PhpClass> classesByName = PhpIndex.getInstance(project).getClassesByName(className);
        // The suggested fix for a missing class is an empty class body; no class was found, so the
        // loop below adds nothing for it.
        if (classesByName.size() == 0 && !className.startsWith(STUBS_PREFIX)) {
          stubProblemList.add(new PhpStubProblem("Missing class " + className, "class " + className + " {}"));
        }

        // Each indexed class with this name is checked on its own, so a method that is absent from
        // two same-named classes produces two problems.
        for (PhpClass classByName : classesByName) {
          JsonArray methods = ((JsonObject)item).get("methods").getAsJsonArray();
          for (JsonElement method : methods) {
            JsonObject object = (JsonObject)method;
            String methodName = object.get("name").getAsString();
            if (classByName.findMethodByName(methodName) != null) {
              stubProblemList.addAll(verifyMethod(project, classByName.findMethodByName(methodName), method.getAsJsonObject()));
            }
            else {
              JsonObject methodObject = (JsonObject)method;
              // "is_static" may be JSON null, and then it renders like false as a single space;
              // for example, access "public" with is_static true passes " static " to the pattern.
              JsonElement aStatic = methodObject.get("is_static");
              stubProblemList.add(new PhpStubProblem(className + "::" + methodName + "() is missing ",
                                                     PhpBundle.message(
                                                       "action.verify.stubs.method.pattern",
                                                       methodObject.get("access").getAsString(),
                                                       (!aStatic.isJsonNull() ? (aStatic.getAsBoolean() ? " static " : " ") : " "),
                                                       methodObject.get("name").getAsString(),
                                                       convertParameters(methodObject.get("parameters").getAsJsonArray())) + "{}"));
            }
          }

          // Only the constant's presence is checked; the JSON "value" text is used only to build
          // the suggested const declaration.
          JsonArray constants = ((JsonObject)item).get("constants").getAsJsonArray();
          for (JsonElement constant : constants) {
            JsonObject object = (JsonObject)constant;
            String jsonConstantName = object.get("name").getAsString();
            if (classByName != null) {
              Field field = classByName.findFieldByName(jsonConstantName, true);

              if (field == null) {
                stubProblemList.add(new PhpStubProblem(className + "::" + jsonConstantName + " is missing ",
                                                       "const " + jsonConstantName + " = " + object.get("value").getAsString() + ";"));
              }
            }
          }
        }
      }
    }
    return stubProblemList;
  }

  private static List<PhpStubProblem> verifyMethod(Project project, Method method, JsonObject methodObj) {
    List<PhpStubProblem> stubProblemList = new LinkedList<>();
    boolean isStatic = methodObj.get("is_static").getAsBoolean();
    JsonArray jsonParameters = methodObj.getAsJsonArray("parameters");
    // Both the static check and the count check sit inside this count comparison, so a method
    // whose parameter count matches yields no problems even when its static flag differs.
    if (jsonParameters.size() != method.getParameters().length) {
      if (isStatic != method.isStatic()) {
        stubProblemList.add(new PhpStubProblem("Method is" + (method.isStatic() ? " static" : " not static"), method.getText()));
      }
      Parameter[] parameters = method.getParameters();
      if (jsonParameters.size() != parameters.length) {
        // Appending a hash of the indexed method text plus the rendered JSON parameters makes the
        // message differ between mismatches of the same method FQN whose sources differ.
        int problemHash = (method.getText() + convertParameters(jsonParameters)).hashCode();
        stubProblemList.add(new PhpStubProblem("Parameter number mismatch for method " + method.getFQN() + "#" + problemHash,
                                               PhpBundle.message("action.verify.stubs.parameter.number.mismatch.message",
                                                                 method.getText(), method.getName(),
                                                                 convertParameters(jsonParameters))));
      }
    }
    return stubProblemList;
  }

  /**
   * A constant is reported only when no indexed constant has that name; its value is not compared.
   */
  public static List<PhpStubProblem> verifyConstants(Project project, JsonObject jObject) {
    List<PhpStubProblem> stubProblemList = new LinkedList<>();
    JsonArray jArray = jObject.getAsJsonArray("constants");
    for (JsonElement item : jArray) {
      if (item instanceof JsonObject) {
        String name = ((JsonObject)item).get("name").getAsString();
        Collection<Constant> elements = PhpIndex.getInstance(project).getConstantsByName(name);
        if (elements.size() == 0) {
          // The raw JsonElement is passed as the value, so Gson renders it as JSON text and a
          // string value keeps its quotes.
          stubProblemList.add(new PhpStubProblem("Missing constant " + name,
                                                 PhpBundle.message("action.verify.stubs.const.pattern", name, ((JsonObject)item).get("value"))));
        }
      }
    }
    return stubProblemList;
  }

  public static List<PhpStubProblem> verifyFunctions(Project project, JsonObject jObject) {
    List<PhpStubProblem> stubProblemList = new LinkedList<>();
    JsonArray jArray = jObject.getAsJsonArray("functions");
    for (JsonElement item : jArray) {
      if (item instanceof JsonObject) {
        verifyFunction(project, stubProblemList, (JsonObject)item);
      }
    }
    return stubProblemList;
  }

  public static void verifyFunction(Project project, List<PhpStubProblem> stubProblemList, JsonObject jsonFunction) {
    String name = jsonFunction.get("name").getAsString();
    // Functions from the generated helper file are filtered out first, so a function found only
    // there counts as missing.
    Collection<Function> functions = PhpIndex.getInstance(project).getFunctionsByName(name).stream().filter(isNonHelper())
      .collect(Collectors.toList());
    JsonArray jsonParameters = jsonFunction.getAsJsonArray("parameters");
    if (functions.size() == 0) {
      stubProblemList.add(new PhpStubProblem("Missing function " + name, PhpBundle
        .message("action.verify.stubs.function.pattern", name, convertParameters(jsonParameters)) + "{}"));
    }
    else {
      for (Function foundFunction : functions) {
        // Only one direction is reported: deprecated in the JSON but not deprecated in the indexed
        // function.
        if (!foundFunction.isDeprecated()
            && jsonFunction.get("is_deprecated").getAsBoolean()) {
          stubProblemList.add(new PhpStubProblem("Function is not deprecated in stubs", foundFunction
            .getText()));
        }
        Parameter[] parameters = foundFunction.getParameters();
        // Every indexed function with this name is compared by parameter count on its own, each
        // with its own hashed message.
        if (jsonParameters.size() != parameters.length) {
          int problemHash = (foundFunction.getText() + convertParameters(jsonParameters)).hashCode();
          stubProblemList.add(new PhpStubProblem("Parameter number mismatch for function " + name + "#" + problemHash,
                                                 PhpBundle.message("action.verify.stubs.parameter.number.mismatch.message",
                                                                   foundFunction.getText(),
                                                                   name, convertParameters(jsonParameters))));
        }
      }
    }
  }

  /**
   * For example, [{type:"int", is_passed_by_ref:true, is_vararg:false, name:"a"}, {type:null,
   * is_passed_by_ref:false, is_vararg:true, name:"rest"}] gives "int &$a,  $rest...", because a
   * null type still leaves its space; an empty array gives "".
   */
  private static String convertParameters(JsonArray array) {
    StringBuilder ans = new StringBuilder();
    boolean first = true;
    for (JsonElement param : array) {
      if (!first) {
        ans.append(", ");
      }
      JsonElement type = ((JsonObject)param).get("type");
      String typeStr = "";
      if (!(type instanceof JsonNull)) {
        typeStr = type.getAsString();
      }
      boolean ref = ((JsonObject)param).get("is_passed_by_ref").getAsBoolean();
      boolean isVararg = ((JsonObject)param).get("is_vararg").getAsBoolean();
      ans.append(typeStr).append(" ").append(ref ? "&" : "").append("$")
        .append(((JsonObject)param).get("name").getAsString()).append(isVararg ? "..." : "");
      first = false;
    }
    return ans.toString();
  }

  // Skips functions declared in the generated stubs-result.php in the project base directory
  @NotNull
  private static Predicate<Function> isNonHelper() {
    return function -> {
      // A function whose containing file is null is kept.
      return function.getContainingFile() == null
             || !function.getContainingFile().getName().equals("stubs-result.php")
             || !function.getContainingFile().getContainingDirectory().getVirtualFile().equals(function.getProject().getBaseDir());
    };
  }
}
