/*
 * Wraps a native library loaded when the class initializes. The constructor asks it for three
 * buffer sizes and allocates matching byte arrays. setEncryptionKey copies the caller's key into
 * the first buffer and has ihnd set up all three. encryptData passes data with the second buffer
 * to nget, and decryptData passes data with the third buffer to npost. Until ihnd has once
 * returned true, those two calls do nothing.
 */
package jp.co.jalnedor.planetarcade.sdk;

public class PlanetArcadeSDKUtil {
	private int base;
	private int shndlen;
	private int ghndlen;
	private int phndlen;

	private byte[] shnd;
	private byte[] ghnd;
	private byte[] phnd;
	private boolean act;

	static {
		System.loadLibrary("sdkutil");
	}

	private boolean sethnd() {
		boolean b = ihnd(shnd,shndlen,ghnd,ghndlen,phnd,phndlen);
		if(b) {
			act = true;
		}
		return b;
	}
	private boolean sethnd(byte[] inb) {
		// The key is cut or zero-padded to exactly shndlen bytes; with shndlen 16, a 20-byte key
		// keeps its first 16 bytes, a 10-byte key gets six zeros, and null gives all zeros.
		int len = (inb==null)? 0:inb.length;
		if(len>shndlen) {
			len = shndlen;
		}
		int i;
		for(i=0; i<len; i++) {
			shnd[i] = inb[i];
		}
		for(i=len; i<shndlen; i++) {
			shnd[i] = 0;
		}
		boolean b = ihnd(shnd,shndlen,ghnd,ghndlen,phnd,phndlen);
		if(b) {
			act = true;
		}
		return b;
	}
	private byte[] refhnd() {
		return shnd;
	}

	private void get(byte[] gd, int gdlen) {
		if(act) {
			nget(gd,gdlen,ghnd,ghndlen);
		}
	}
	private void post(byte[] pd, int pdlen) {
		if(act) {
			npost(pd,pdlen,phnd,phndlen);
		}
	}

	private void rsvd() {
		nrsvd();
	}
	
	public PlanetArcadeSDKUtil() {
		base = ncfgb();
		shndlen = ncfgs();
		ghndlen = ncfgg();
		phndlen = ncfgp();
		shnd = new byte[shndlen];
		ghnd = new byte[ghndlen];
		phnd = new byte[phndlen];
		act = false;
	}
	
	public void setEncryptionKey(byte[] encryptionKey) {
		sethnd(encryptionKey);
	}
	public byte[] getEncryptionKey() {
		return refhnd();
	}
	public void encryptData(byte[] dataToEncrypt, int dataLengthToEncrypt) {
		get(dataToEncrypt, dataLengthToEncrypt);
	}
	public void decryptData(byte[] dataToDecrypt, int dataLengthToDecrypt) {
		post(dataToDecrypt, dataLengthToDecrypt);
	}
		
	private native int ncfgb();
	private native int ncfgs();
	private native int ncfgg();
	private native int ncfgp();
	
	private native boolean ihnd(
			byte[] sKey, int sKeyLen,
			byte[] gKey, int gKeyLen,
			byte[] pKey, int pKeyLen);
	private native void nget(
			byte[] data, int dataLen,
			byte[] getKey, int getKeyLen);
	private native void npost(
			byte[] data, int dataLen,
			byte[] postKey, int postKeyLen);
	private native void nrsvd();

}
