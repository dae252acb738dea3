/*
 * Declares an empty abstract base class with no members.
 */
package PeldaRo;

public abstract class DP3000CommandBase {

}
