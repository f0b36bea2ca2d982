<?php // line 4
$a = [[1]];
foreach ($a as $v) {
  foreach ($v as $v) {
  }
}
