package fr.lanrenix.diameterimpl.core.MARBENa;

/**
 * State machine of the sessions of type 31: the plain pass-through machine MARBENnc
 * (no machine of its own is known for this type).
 */
public class MARBENec extends MARBENnc {

    private static final long serialVersionUID = 1L;

    public MARBENec(MARBENs session) {
        super(session);
    }
}
