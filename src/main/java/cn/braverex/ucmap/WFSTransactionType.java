package cn.braverex.ucmap;

/**
 * The kinds of WFS transaction.
 */
public enum WFSTransactionType {
	Insert, Update, Delete
}
