package com.ixnotec.dragon.toolkit.grammar;

public class Scenario {
}
