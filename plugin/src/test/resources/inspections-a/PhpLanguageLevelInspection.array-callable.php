<?php // none at PHP560
function f(array $a, callable $c) {}
