package fr.lanrenix.diameter;

/**
 * Call screening callback of a provider.
 */
public interface DiameterCallScreeningListener {
}
