package fr.lanrenix.diameter;

public interface DiameterListeningPoint {

    /**
     *
     * @return the URI of the listening point.
     */

    String getURI();


}
