package com.common.utils;

/**
 * Relative paths of the files kept for customers and users under the server's web data folder (served as
 * "data" + path): a customer's folder is "/&lt;customer id&gt;", an object's folder below it is spread over
 * levels of two-digit buckets so that no folder gets too many entries.
 */
public class FilePath {

	/** The folder of a customer, e.g. "/42". */
	public static String getBaseDirectory(long customerID) {
		return "/" + customerID;
	}

	/**
	 * The folder of an object (e.g. a user) in depth levels: depth-1 buckets taken from the last digits of the id,
	 * then the id itself, e.g. (1234567, 3) gives "67/45/1234567" and (5, 3) gives "05/00/5".
	 */
	public static String getBaseDirectory(long id, int depth) {
		StringBuilder sb = new StringBuilder();
		long rest = id;
		for (int i = 1; i < depth; i++) {
			long bucket = rest % 100;
			sb.append(bucket < 10 ? "0" : "").append(bucket).append('/');
			rest /= 100;
		}
		return sb.append(id).toString();
	}
}
