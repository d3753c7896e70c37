/*
 * Holds one place's id, coordinates, radius, name and Intent; expiration starts at -1.
 */
package info.selmevia.autotask;

import android.content.Intent;

public class UserPlace {
    public String id;
    public double latitude;
    public double longitude;
    public float radius;
    public long expiration = -1;

    public Intent intent;
    public String name;
}
