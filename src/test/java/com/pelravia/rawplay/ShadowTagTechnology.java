/*
 * Shadows BasicTagTechnology so NFC tag I/O runs without a radio: connect and close do nothing,
 * and a read-multiple-blocks request is answered from the static 64-byte memory.
 */
package com.pelravia.rawplay;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's NFC radio and an ISO 15693 tag's memory of 4-byte blocks, where Robolectric has none. */
@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class ShadowTagTechnology {
	static final byte[] memory = new byte[64];

	@Implementation
	protected void connect() {
	}

	@Implementation
	protected void close() {
	}

	/** Read multiple blocks: flags, 0x23, the 8-byte UID, the first block, the count less one. */
	@Implementation
	protected byte[] transceive(byte[] data, boolean raw) {
		// E.g. a first block of 2 with a count byte of 3 reads four blocks, memory bytes 8 to 23,
		// into a 17-byte answer whose byte 0, the response flags, stays 0. The memory holds 16
		// blocks, so a read past block 15 throws.
		int first = data[10] & 0xff, count = (data[11] & 0xff) + 1;
		byte[] answer = new byte[1 + count * 4];
		System.arraycopy(memory, first * 4, answer, 1, count * 4);
		return answer;
	}
}
