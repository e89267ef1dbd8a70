/*
 * Holds the package-qualified name string of the app's custom permission.
 */
package kr.co.zenvavo.withcarpool;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="kr.co.zenvavo.withcarpool.permission.C2D_MESSAGE";
	}
}
