<?php // none at PHP800
$handler = function () { return; };
