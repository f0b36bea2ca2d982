<?php // line 2 at PHP700
function h(?int $x) {}
