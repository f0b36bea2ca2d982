<?php // line 3
class A {
  private function neverCalled() {}
}
