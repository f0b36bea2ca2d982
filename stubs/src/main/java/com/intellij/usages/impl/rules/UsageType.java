// Stand-in for the IDE platform's UsageType: the kind of a usage, the name find-usages groups it under.
package com.intellij.usages.impl.rules;

public final class UsageType {
  public static final UsageType CLASS_NEW_OPERATOR = new UsageType("New instance creation");
  public static final UsageType CLASS_INSTANCE_OF = new UsageType("Usage in instanceof");
  public static final UsageType CLASS_CAST_TO = new UsageType("Usage in cast target type");
  public static final UsageType CLASS_CATCH_CLAUSE_PARAMETER_DECLARATION = new UsageType("Usage in catch clause parameter declaration");
  public static final UsageType CLASS_STATIC_MEMBER_ACCESS = new UsageType("Class static member access");
  public static final UsageType RECURSION = new UsageType("Recursion");
  public static final UsageType DELEGATE_TO_SUPER = new UsageType("Delegate to super method");
  public static final UsageType DELEGATE_TO_ANOTHER_INSTANCE = new UsageType("Delegate to another instance method");

  private final String myName;

  public UsageType(String name) {
    myName = name;
  }

  @Override
  public String toString() {
    return myName;
  }
}
