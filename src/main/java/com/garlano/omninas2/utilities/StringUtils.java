/*
 * Only the last dot counts, so "a.tar.gz" gives "gz" and "a." gives an empty extension.
 */
package com.garlano.omninas2.utilities;

public class StringUtils {
	/**
	 * The text after the last dot, lower-cased: "Photo.JPG" gives "jpg". A name without a dot
	 * gives "".
	 */
	public static String getExtension(String fileName) {
		int index = fileName.lastIndexOf(".");
		if (index == -1) {
			return "";
		}
		return fileName.substring(index + 1).toLowerCase();
	}
}
