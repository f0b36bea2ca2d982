<?php
function take(int $number) {}
take([]);
