/*
 * Per-thread Boolean flag that starts as false in each thread; threads created later inherit the
 * parent thread's current value.
 */
package fr.lanrenix.diameterimpl.core;

class ThreadFlag extends InheritableThreadLocal<Boolean> {

	public Boolean initialValue() {
		return new Boolean(false);
	}
	
}
