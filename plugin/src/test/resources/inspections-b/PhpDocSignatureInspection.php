<?php
/**
 * @param int $missing
 */
function take($given) {
}
