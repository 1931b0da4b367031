/*
 * Stand-in for the .NET for Android (Mono) runtime's TypeManager. The real one creates the managed
 * peer of a Java callable wrapper; this one only records each activation (managed type, signature,
 * Java instance and arguments), so that a run can see a wrapper joined to its host. The wrappers'
 * native n_* methods stay the managed side's.
 */
package mono.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TypeManager {

	/** One call of {@link #Activate}. */
	public static final class Activation {
		public final String typeName;
		public final String signature;
		public final Object instance;
		public final Object[] arguments;

		Activation (String typeName, String signature, Object instance, Object[] arguments)
		{
			this.typeName = typeName;
			this.signature = signature;
			this.instance = instance;
			this.arguments = arguments;
		}
	}

	private static final List<Activation> activations = Collections.synchronizedList (new ArrayList<Activation> ());

	private TypeManager ()
	{
	}

	public static void Activate (String typeName, String sig, Object instance, Object[] parameterList)
	{
		activations.add (new Activation (typeName, sig, instance, parameterList));
	}

	/** The activation recorded for this Java instance, or null if none was. */
	public static Activation activationOf (Object instance)
	{
		synchronized (activations) {
			for (Activation a : activations)
				if (a.instance == instance)
					return a;
		}
		return null;
	}
}
