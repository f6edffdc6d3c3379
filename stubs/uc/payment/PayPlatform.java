package uc.payment;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN for the carrier payment SDK (uc.payment.PayPlatform), which cannot be had.
 * Written from SMSLib's two calls alone. It sends nothing and answers unpaid (false);
 * only a test's own call to answerPaid(true) makes it answer paid.
 */
public final class PayPlatform {
	private static boolean paid;
	private static String pendingQuantity;

	// SMSLib calls it with the quantity text before each payment
	public static void a(String quantity, int flag) {
		pendingQuantity = quantity;
	}

	// Asks the player to pay: nothing is sent, the answer is unpaid unless a test said otherwise
	public static boolean a(MIDlet midlet, Displayable current, String message, String service,
			String gameCode, String quantity, String item, int amount) {
		System.out.println("PayPlatform stand-in: " + gameCode + "," + pendingQuantity + "," + item + "," + amount + (paid ? " paid" : " unpaid"));
		return paid;
	}

	/** For tests only. */
	public static void answerPaid(boolean answer) {
		paid = answer;
	}
}
