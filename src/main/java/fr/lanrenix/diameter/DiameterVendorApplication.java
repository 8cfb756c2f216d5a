package fr.lanrenix.diameter;

/**
 * A vendor specific application advertised to a peer.
 */
public interface DiameterVendorApplication {
}
