package com.ixnotec.speechkit;

public class InterpretationImpl {
}
