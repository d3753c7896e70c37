package info.selmevia.autotask;

/**
 * Holds the drawable resource id for one grid cell; it stays 0 until assigned.
 */
public class IconItem {
    int imageResId = 0;
}
