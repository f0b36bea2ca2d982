<?php // line 2
define('\FOO', 1);
