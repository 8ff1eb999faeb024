/*
 * Exposes the app's C2D_MESSAGE permission name as a compile-time string constant.
 */
package ca.welvirix.app;

public final class Manifest {
    public static final class permission {
    public static final String C2D_MESSAGE="ca.welvirix.app.permission.C2D_MESSAGE";
  }
}
