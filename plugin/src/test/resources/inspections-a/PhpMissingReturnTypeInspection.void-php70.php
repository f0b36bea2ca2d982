<?php // none at PHP700
function hello($name) { echo $name; }
