<?php // none
preg_match('/[.a][a\-zb]/', "b");
