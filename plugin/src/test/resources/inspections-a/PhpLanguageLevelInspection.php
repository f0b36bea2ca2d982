<?php // line 2
function f(int $i) {
  return $i;
}
