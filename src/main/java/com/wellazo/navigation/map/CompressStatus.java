/*
 * Holds four consecutive int codes, 10000 to 10003, and two String keys as public constants, with
 * no state.
 */
package com.wellazo.navigation.map;

public class CompressStatus {

	public static final int START = 10000;
	public static final int HANDLING = 10001;
	public static final int COMPLETED = 10002;
	public static final int ERROR = 10003;
	public static final String PERCENT = "PERCENT";
	public static final String ERROR_COM = "ERROR";

}
