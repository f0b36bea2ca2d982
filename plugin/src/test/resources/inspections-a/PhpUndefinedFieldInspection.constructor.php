<?php // line 4
class A {
  function __construct() {
    $this->cnt = 1;
  }
}
