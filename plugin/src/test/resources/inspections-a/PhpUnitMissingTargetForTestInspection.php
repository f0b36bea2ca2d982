<?php // line 2
class MissingTest extends \PHPUnit\Framework\TestCase {
}
