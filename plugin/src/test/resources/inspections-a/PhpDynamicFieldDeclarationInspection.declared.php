<?php // none
class A {
  public $x;
  function f() {
    $this->x = 1;
  }
}
