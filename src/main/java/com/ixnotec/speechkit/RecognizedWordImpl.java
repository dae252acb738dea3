package com.ixnotec.speechkit;

public class RecognizedWordImpl {
}
