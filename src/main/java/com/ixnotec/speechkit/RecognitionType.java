package com.ixnotec.speechkit;

public class RecognitionType {
}
