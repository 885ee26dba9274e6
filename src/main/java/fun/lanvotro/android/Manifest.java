/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package fun.lanvotro.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE =
                "fun.lanvotro.android.permission.C2D_MESSAGE";
    }
}
