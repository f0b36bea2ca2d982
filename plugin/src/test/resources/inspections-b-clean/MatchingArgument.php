<?php
function take(int $number) {}
take(1);
