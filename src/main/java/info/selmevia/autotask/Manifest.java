/*
 * Holds the app's own MAPS_RECEIVE permission name as a string constant.
 */
package info.selmevia.autotask;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "info.selmevia.autotask.permission.MAPS_RECEIVE";
    }
}
