package top.oply.opuslib;

// Stand-in for OpusLib's (top.oply.opuslib, not served by any registry here) obfuscated completion
// callback: a() is called once when a playback started with b.a(String) has ended.
public interface a {
	void a();
}
