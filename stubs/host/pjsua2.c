/* Stand-in for the native pjsua2 SIP engine library: built empty so that System.loadLibrary("pjsua2")
 * succeeds; the Java classes of org.pjsip.pjsua2 in stubs/ do the engine's part in memory. */
