package com.ixnotec.speechkit;

public class DetectionType {
}
