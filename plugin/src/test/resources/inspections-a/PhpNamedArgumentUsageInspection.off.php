<?php // none at PHP820
function add(int $a, int $b): int { return $a + $b; }
echo add(1, b: 2);
