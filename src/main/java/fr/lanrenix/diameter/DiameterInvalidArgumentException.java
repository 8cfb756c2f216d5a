package fr.lanrenix.diameter;

public class DiameterInvalidArgumentException extends
        DiameterException {

    public DiameterInvalidArgumentException (String message)
    {
        super(message);
    }


    public DiameterInvalidArgumentException (String message,
            Throwable cause)
    {
        super(message, cause);
    }
}
