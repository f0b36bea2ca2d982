<?php // none
function f($p) {
  return $p;
}
f(1);
