/*
 * Holds public purchase settings and counters; priceFor indexes tariffs directly, so a bad index
 * throws.
 */
package com.zenravio.lib;

import javax.microedition.midlet.MIDlet;

public class SmsState {
	public MIDlet midlet;
	public String gameCode;
	public int limit;
	public int[] tariffs;
	public int purchases;
	public int spent;

	public int priceFor(int idx) {
		return tariffs[idx];
	}
}
