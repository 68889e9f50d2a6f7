package name.bralarel.sunrisealarm.changelocation;

/**
 * Told of the text typed into the place field. May be called off the UI thread.
 */
public interface AddressCallback {
    void onAddressChanged(String address);
}
