<?php // line 2 at PHP820
echo utf8_encode("x");
