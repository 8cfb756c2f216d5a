package fr.lanrenix.diameter;

public class DiameterInitializationFailedException extends
		DiameterException {

    public DiameterInitializationFailedException (String message)
    {
        super(message);
    }

    public DiameterInitializationFailedException (String message,
            Throwable cause)
    {
        super(message, cause);
    }

}
