// Stand-in for the licensing library's policy (a licence server's client that can't be had here):
// only the constructor that the app calls; it keeps nothing, as no response ever arrives.
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {

	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
