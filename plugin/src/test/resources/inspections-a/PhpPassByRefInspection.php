<?php // line 3
function &f() {
  return 1;
}
$a = &f();
