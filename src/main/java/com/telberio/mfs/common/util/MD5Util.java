/*
 * Computes MD5 digests with one MessageDigest shared by all callers; MD5 is synchronized because
 * that single instance holds state while a digest is computed.
 */
package com.telberio.mfs.common.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

public class MD5Util {
	private static Logger log = Logger.getLogger(MD5Util.class);

	private static MessageDigest md = null;
	static {
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			log.error(e);
		}
	}
	public synchronized static byte[] MD5(byte[] source) {
		return md.digest(source);
	}
}
