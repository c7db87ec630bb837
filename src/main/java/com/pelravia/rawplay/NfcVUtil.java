/*
 * Builds ISO 15693 read-multiple-blocks frames addressed to one tag by the UID taken in the
 * constructor, sends them with NfcV.transceive, and renders the bytes as uppercase hex;
 * convertHexToString turns such hex back into characters.
 */
package com.pelravia.rawplay;

import android.nfc.tech.NfcV;

import java.io.IOException;

/**
 * Reads an ISO 15693 (NfcV) tag's blocks and turns its hex answers into text.
 */
public class NfcVUtil {
	private static final byte FLAG_ADDRESSED_HIGH_RATE = 0x22;
	private static final byte CMD_READ_MULTIPLE_BLOCKS = 0x23;

	private NfcV mNfcV;
	private byte[] mId;

	public NfcVUtil(NfcV nfcV) {
		mNfcV = nfcV;
		mId = nfcV.getTag().getId();
	}

	public String getUID() {
		return toHex(mId);
	}

	/** The raw answer in hex, its leading response-flags byte included. */
	public String readStBlocks(int first, int count) throws IOException {
		// The frame holds the flags, the command, the UID, the first block, then the block count
		// minus one, so first must fit one byte and count must run from 1 to 256.
		byte[] cmd = new byte[mId.length + 4];
		cmd[0] = FLAG_ADDRESSED_HIGH_RATE;
		cmd[1] = CMD_READ_MULTIPLE_BLOCKS;
		System.arraycopy(mId, 0, cmd, 2, mId.length);
		cmd[mId.length + 2] = (byte) first;
		cmd[mId.length + 3] = (byte) (count - 1);
		return toHex(mNfcV.transceive(cmd));
	}

	public String convertHexToString(String hex) {
		StringBuilder sb = new StringBuilder();
		// Each pair of hex digits becomes one char, and a trailing odd digit is dropped, so 41424
		// gives AB.
		for (int i = 0; i + 1 < hex.length(); i += 2)
			sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
		return sb.toString();
	}

	private static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(String.format("%02X", b));
		return sb.toString();
	}
}
