<?php // line 3
function f($a, $b) {}
f(1, 2,);
