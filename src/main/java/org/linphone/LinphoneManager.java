package org.linphone;

/**
 * The SIP manager. For now it holds only the type that call targets implement.
 */
public class LinphoneManager {

	/**
	 * A call target: the text to dial and the name to show.
	 */
	public interface AddressType {
		CharSequence getText();

		String getDisplayedName();
	}
}
