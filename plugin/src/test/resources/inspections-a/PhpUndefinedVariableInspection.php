<?php // line 3
function f() {
  return $missing;
}
