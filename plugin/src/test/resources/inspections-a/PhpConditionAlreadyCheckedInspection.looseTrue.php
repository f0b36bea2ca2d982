<?php // none
function check_it($a) {
    if ($a != true) {
        if ($a == null) {
            echo 1;
        }
    }
}
