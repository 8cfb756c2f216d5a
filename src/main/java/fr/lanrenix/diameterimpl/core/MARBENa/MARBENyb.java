package fr.lanrenix.diameterimpl.core.MARBENa;

/**
 * Holder of the switch the base accounting provider reads (0: normal checks).
 */
public class MARBENyb {

    public static int MARBENb = 0;

    private MARBENyb() {
    }
}
