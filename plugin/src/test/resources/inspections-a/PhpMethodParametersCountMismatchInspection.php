<?php // line 6
class A {
  public function m($x) {}
}
$a = new A();
$a->m(1, 2);
