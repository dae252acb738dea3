/*
 * Declares a public class in this package with no members.
 */
package com.belnorix.appliances;

public class IntelligentAppliancesChart {
}
