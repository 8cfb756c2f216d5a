package fr.lanrenix.diameterimpl.core.MARBENa;

/**
 * State machine of the sessions of type 23: the plain pass-through machine MARBENnc
 * (no machine of its own is known for this type).
 */
public class MARBENad extends MARBENnc {

    private static final long serialVersionUID = 1L;

    public MARBENad(MARBENs session) {
        super(session);
    }
}
