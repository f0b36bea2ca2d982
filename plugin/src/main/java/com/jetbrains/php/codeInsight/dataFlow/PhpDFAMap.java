/*
 * Memoizes analyzer results per condition instruction in a HashMap, computing each one on first
 * request. Instances come only from create.
 */
package com.jetbrains.php.codeInsight.dataFlow;

import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PhpDFAMap<E> {
  private final Map<PhpConditionInstruction, E> myMap;
  @NotNull
  private final PhpDFAnalyzer<E> myAnalyzer;

  private PhpDFAMap(@NotNull PhpDFAnalyzer<E> analyzer) {
    myMap = new HashMap<PhpConditionInstruction, E>();
    myAnalyzer = analyzer;
  }

  public E get(@NotNull PhpConditionInstruction instruction) {
    E result = myMap.get(instruction);
    // A null result counts as not computed, so an analyzer returning null runs again on every get.
    if (result == null) {
      myMap.put(instruction, result = myAnalyzer.performDFA(instruction));
    }
    return result;
  }

  public static <E> PhpDFAMap<E> create(@NotNull PhpDFAnalyzer<E> analyzer) {
    return new PhpDFAMap<E>(analyzer);
  }
}
