<?php // none
/** @param list<array{id: int, name: string}> $rows */
function rows(array $rows) { return $rows; }
