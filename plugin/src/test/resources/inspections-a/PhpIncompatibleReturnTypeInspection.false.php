<?php // none at PHP820
function never_ok(): false { return false; }
