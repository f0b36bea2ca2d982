<?php // line 3
$a = 0;
if ($b = f()) {
  echo $a;
}
