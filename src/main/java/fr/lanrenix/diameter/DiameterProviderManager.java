package fr.lanrenix.diameter;

/**
 * The application part that manages the providers.
 */
public interface DiameterProviderManager {
}
