<?php // none
namespace App;
class MyError extends \Exception {}
class MyTest extends \PHPUnit\Framework\TestCase {
    /** @return void */
    public function testFails() {
        $this->expectException("App\\MyError");
        throw new MyError();
    }
}
