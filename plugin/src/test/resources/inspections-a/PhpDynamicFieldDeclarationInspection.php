<?php // line 5
class A {
  function f($c) {
    if ($c) $this->x = 1;
    $this->x = 2;
  }
}
