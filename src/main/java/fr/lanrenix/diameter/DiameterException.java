package fr.lanrenix.diameter;

/**
 * Base class of the checked exceptions raised by the Diameter stack.
 */
public class DiameterException extends Exception {

    private static final long serialVersionUID = 1L;

    public DiameterException()
    {
        super();
    }

    public DiameterException(String message)
    {
        super(message);
    }

    public DiameterException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
