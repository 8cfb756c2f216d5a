package fr.lanrenix.diameterimpl.core;

/**
 * How the high availability caches are filled: on every change, in bulk on every change, or in bulk
 * when the user asks.
 */
public enum HAMode {
	Auto,
	BulkAuto,
	BulkUser
}
