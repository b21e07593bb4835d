/*
 * Holds one permission name as a constant in a nested class.
 */
package bririza.camerastreamer;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.example.camerastreamer.permission.C2D_MESSAGE";
    }
}
