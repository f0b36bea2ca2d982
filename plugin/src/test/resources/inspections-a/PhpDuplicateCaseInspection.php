<?php // line 5
function f($x) {
  switch ($x) {
    case 1: return 'a';
    case 1: return 'b';
  }
  return '';
}
