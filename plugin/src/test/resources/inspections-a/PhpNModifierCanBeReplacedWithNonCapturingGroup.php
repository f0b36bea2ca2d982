<?php // line 2 at PHP820
preg_match("/(\d+)-(\w+)/n", "1-a");
