<?php // none
function bump(array &$h, string $k): void { $h[$k]++; }
function down(array &$t, int $a, int $b): void { $t[$a][$b]--; }
