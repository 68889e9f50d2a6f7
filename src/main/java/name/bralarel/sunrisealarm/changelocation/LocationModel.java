package name.bralarel.sunrisealarm.changelocation;

/**
 * What the location screen holds: the place name, its point (null until one is known) and whether
 * the location follows the device.
 */
public class LocationModel {
    public boolean autoUpdate;
    public String name;
    public GeoPoint location;
}
