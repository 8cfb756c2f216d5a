package fr.lanrenix.diameterimpl.core.MARBENa;

/**
 * State machine of the sessions of type 17: the plain pass-through machine MARBENnc
 * (no machine of its own is known for this type).
 */
public class MARBENvc extends MARBENnc {

    private static final long serialVersionUID = 1L;

    public MARBENvc(MARBENs session) {
        super(session);
    }
}
