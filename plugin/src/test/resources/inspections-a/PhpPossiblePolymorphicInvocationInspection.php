<?php // line 7
class A {}
class B extends A {
  public function only() {}
}
function f(A $a) {
  $a->only();
}
