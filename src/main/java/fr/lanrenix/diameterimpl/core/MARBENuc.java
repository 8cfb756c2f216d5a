package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterException;

/**
 * Exception thrown when the stack refuses to create a provider (the licence gate of the
 * stack, MARBENqc.MARBENzb(), did not let it pass).
 */
public class MARBENuc extends DiameterException {

    private static final long serialVersionUID = 1L;

    public MARBENuc(String message) {
        super(message);
    }
}
