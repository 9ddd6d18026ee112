// Stand-in for the licensing library's obfuscator (a licence server's client that can't be had
// here): only the constructor that the app calls; the refusing checker stores nothing to hide.
package com.android.vending.licensing;

public class AESObfuscator {

	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
