<?php // line 6
function f($x) {
  if ($x) {
    return 1;
  }
}
