package com.ixnotec.speechkit;

public class RecognitionException {
}
