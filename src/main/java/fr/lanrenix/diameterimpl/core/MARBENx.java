/*
 * Serializable objects expose a string key and are restored against a parent ProviderHandle.
 */
package fr.lanrenix.diameterimpl.core;

import java.io.Serializable;

public interface MARBENx extends Serializable {
	public String getKey();
	public void restore(ProviderHandle parent);
}
