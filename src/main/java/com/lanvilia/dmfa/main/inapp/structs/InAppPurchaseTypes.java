/*
 * Holds string names for in-app purchase types as static fields.
 */
package com.lanvilia.dmfa.main.inapp.structs;

public class InAppPurchaseTypes {
	
	public static String gpsinappbilling = "gpsinappbilling";
	public static String empty = "empty";

}
