/*
 * A checked exception that carries a message, a cause, or both, and adds no fields.
 */
package tw.com.norvato;

public class NorvatoException
extends Exception {

	public NorvatoException(String message) {
		super(message);
	}
	public NorvatoException(String message, Throwable t) {
		super(message, t);
	}
	public NorvatoException(Throwable t) {
		super(t);
	}
}
