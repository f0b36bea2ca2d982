<?php
class bad_name {}
