/*
 * Orders DaliDevice objects by ascending address: for example, addresses 3 and 10 give 3 - 10 =
 * -7, so 3 sorts first.
 */
package app.dali.device;

import java.util.Comparator;

public final class AddressComparator implements Comparator {
	public static final AddressComparator INSTANCE = new AddressComparator();

	@Override
	public final int compare(Object a, Object b) {
		DaliDevice first = (DaliDevice) a;
		DaliDevice second = (DaliDevice) b;
		return (first.address) - (second.address);
	}
}
