/*
 * Stand-in for the .NET for Android (Mono) runtime's peer interface. The real runtime ships it
 * with the managed host; here it only gives the Java callable wrappers the members they call.
 */
package mono.android;

public interface IGCUserPeer {
	void monodroidAddReference (java.lang.Object obj);
	void monodroidClearReferences ();
}
