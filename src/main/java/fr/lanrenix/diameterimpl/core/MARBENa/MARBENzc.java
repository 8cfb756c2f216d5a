package fr.lanrenix.diameterimpl.core.MARBENa;

/**
 * State machine of the sessions of type 25: the plain pass-through machine MARBENnc
 * (no machine of its own is known for this type).
 */
public class MARBENzc extends MARBENnc {

    private static final long serialVersionUID = 1L;

    public MARBENzc(MARBENs session) {
        super(session);
    }
}
