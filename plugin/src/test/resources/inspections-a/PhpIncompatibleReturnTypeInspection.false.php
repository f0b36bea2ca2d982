<?php // none at PHP820
function never_ok(): false { return false; }
function base(string $p): string { return strrchr($p, "/") ?: $p; }
