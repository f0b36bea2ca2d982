<?php // line 2
function f($a, $b, $c, $d, $e, $f) {
  return $a . $b . $c . $d . $e . $f;
}
