package com.zenravio.lib;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import uc.payment.PayPlatform;

public class SMSLib {
	private static int price;
	private static int quantity;
	private static SmsState session;

	public void init(MIDlet aMidlet) {

		session = new SmsState();

		int i, index;
		String[] aTariffs;
		Vector vect;
		String aString;
		String aSplitter;
		
		try {
			session.midlet = aMidlet;

			// 設定 Game
			session.gameCode = aMidlet.getAppProperty("game");
			// Only the last two characters of the game code are kept, e.g. "1234" becomes "34"; a
			// missing property throws here and ends up as the RuntimeException below.
			if (session.gameCode.length() > 2)
				session.gameCode = session.gameCode.substring(session.gameCode.length() - 2);
			
			session.limit = Integer.parseInt(PrefsStore.getString(aMidlet, "limit"));
			aString = PrefsStore.getString(aMidlet, "tariff").trim();
			aSplitter = ",";

			vect = new Vector(64);
			// Records the position of each comma, then jumps past it, e.g. "2,4,6" gives 1 and 3.
			for (i = 0; i < aString.length(); i += aSplitter.length()) {
				index = aString.indexOf(aSplitter, i);
				if (index < 0)
					break;
				vect.addElement(new Integer(index));
				i = index + 1;
			}
			// The string length closes the last field, so "2,4,6" yields three tariffs; an empty
			// string yields one empty field, which fails to parse.
			vect.addElement(new Integer(aString.length()));
			aTariffs = new String[vect.size()];
			index = 0;
			for (i = 0; i < aTariffs.length; i++) {
				int ele = ((Integer) vect.elementAt(i)).intValue();
				aTariffs[i] = aString.substring(index, ele);
				index = ele;
				index += aSplitter.length();
			}
			// 設定 Tariffs
			session.tariffs = new int[aTariffs.length];
			for (i = 0; i < session.tariffs.length; i++)
				session.tariffs[i] = Integer.parseInt(aTariffs[i]);

			// 設定 SMS 記錄
			int[] ints;
			// Stored record is [purchases, spent]; when absent both stay at their defaults.
			if( (ints = PrefsStore.getInts("sms")) != null ){
				session.purchases = ints[0];
				session.spent = ints[1];
			}
			
			System.gc();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException();
		}
	}
	
	public String prepay(int idx, int quantity){
		System.out.println("prepay "+idx+" "+quantity);
		// Price and quantity are static, so pay() uses whatever the most recent prepay() set, from
		// any instance.
		SMSLib.price = session.priceFor(idx);
		SMSLib.quantity = quantity;
		return "仅需" + price + "元";
	}
	
	
	public boolean pay() {
		System.out.println("pay");
		return sendSms(price, quantity);
	}


	private boolean sendSms(int price, int quantity) {
		String gameCode, num;
		gameCode = session.gameCode;
		num = String.valueOf(quantity);
		// Quantity is padded to two digits, e.g. 5 becomes "05".
		if (num.length() < 2)
			num = "0" + num;
		System.out.println(gameCode + "," + num + "," + price*10);
		PayPlatform.a(num, 0);
		// The platform receives ten times the price, e.g. 2 becomes 20.
		if (PayPlatform.a(
				session.midlet, 
				Display.getDisplay(session.midlet).getCurrent(), 
				"仅需" + price + "元可轻松获得上述服务。注意：返回游戏后，缴费信息才会保存，请勿强制退出。", 
				"162", 
				gameCode, 
				num, 
				"01",
				price * 10)) {
			// Only spent grows here; purchases is written back unchanged.
			session.spent += price;
			PrefsStore.putInts(new int[] { session.purchases, session.spent },
					"sms");
			return true;
		}
		return false;
	}

	public boolean isLimit() {
		// A limit of 0 means there is no cap.
		if (session.limit != 0 && session.limit <= session.spent)
			return true;
		return false;
	}
	
	public int getPrice(int idx){
		return session.priceFor(idx);
	}

}
