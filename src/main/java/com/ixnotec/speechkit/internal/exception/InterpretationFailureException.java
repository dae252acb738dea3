package com.ixnotec.speechkit.internal.exception;

public class InterpretationFailureException {
}
