package fr.lanrenix.diameterimpl.core.MARBENa;

/**
 * State machine of the sessions of type 27: the plain pass-through machine MARBENnc
 * (no machine of its own is known for this type).
 */
public class MARBENuc extends MARBENnc {

    private static final long serialVersionUID = 1L;

    public MARBENuc(MARBENs session) {
        super(session);
    }
}
