<?php
/**
 * @param array{host: string, port: int} $options
 */
function connect(array $options) {}

connect(['port' => 80]);
