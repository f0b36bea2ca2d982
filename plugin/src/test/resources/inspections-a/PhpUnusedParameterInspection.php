<?php // line 2
function f($unused) {
  return 1;
}
f(1);
