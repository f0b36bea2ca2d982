<?php
/**
 * @param array{host: string, port: int} $options
 */
function connect(array $options) {}

connect(['host' => 'example.test', 'port' => 80]);
