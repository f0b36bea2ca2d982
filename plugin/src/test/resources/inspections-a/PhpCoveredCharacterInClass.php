<?php // line 2
preg_match("/[aa-z]+/", "b");
