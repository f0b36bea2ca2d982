<?php // line 9 at PHP800
namespace Behat\Step {
  class Given {}
}
namespace App {
  class FeatureContext {
    /**
     * Opens the home page.
     * @given I am on the homepage
     */
    public function home() {}
  }
}
