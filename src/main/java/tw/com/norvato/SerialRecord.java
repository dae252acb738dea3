/*
 * Holds a serial number, an issue date and a long expiry value, which are set only through the
 * package-private constructor and then read through getters.
 */
package tw.com.norvato;

import java.math.BigInteger;
import java.util.Date;

public class SerialRecord {
	private BigInteger serialNumber;
	private Date issued;
	private long expiry;
	
	SerialRecord(BigInteger serialNumber, Date issued, long expiry) {
		this.serialNumber = serialNumber;
		this.issued = issued;
		this.expiry = expiry;
	}

	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	public Date getIssued() {
		return issued;
	}

	public long getExpiry() {
		return expiry;
	}
}
