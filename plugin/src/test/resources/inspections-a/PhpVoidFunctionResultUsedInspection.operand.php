<?php // line 3
function f(): void {}
$a = f() + 1;
