<?php // none at PHP820
preg_match('/(?:\d+)-(?<w>\w+)/n', "1-a");
