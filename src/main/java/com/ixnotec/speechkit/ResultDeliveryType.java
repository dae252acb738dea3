package com.ixnotec.speechkit;

public class ResultDeliveryType {
}
