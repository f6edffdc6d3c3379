/*
 * Stores a small int array in a MIDP record store named by the caller, and reads a MIDlet
 * application property. putInts writes the count and then each value as big-endian ints into
 * record 1, and getInts reads them back in the same order.
 */
package com.zenravio.lib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class PrefsStore {
	public static String getString(MIDlet aMidlet, String key) {
		return aMidlet.getAppProperty(key);
	}

	// 讀取 RMS 記錄 name 的整數，沒有記錄時傳回 null
	public static int[] getInts(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				int[] ints = new int[input.readInt()];
				for (int i = 0; i < ints.length; i++)
					ints[i] = input.readInt();
				return ints;
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
			// Any failure gives null, such as no store of that name, since openRecordStore is
			// asked not to create one, or a record too short for its count.
			return null;
		}
	}

	public static void putInts(int[] ints, String name) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(bytes);
			output.writeInt(ints.length);
			for (int i = 0; i < ints.length; i++)
				output.writeInt(ints[i]);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(name, true);
			try {
				// A new store's first record is numbered 1, so both branches leave the data in
				// record 1, where getInts looks.
				if (store.getNumRecords() == 0)
					store.addRecord(data, 0, data.length);
				else
					store.setRecord(1, data, 0, data.length);
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
