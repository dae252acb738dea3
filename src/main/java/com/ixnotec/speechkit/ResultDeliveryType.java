package com.ixnotec.speechkit;

/** Only the final result, or partial results as well while speaking. */
public enum ResultDeliveryType {
    FINAL, PROGRESSIVE
}
