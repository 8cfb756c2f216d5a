package fr.lanrenix.diameter;

public class DiameterInvalidMessageException extends
        DiameterException {

    public DiameterInvalidMessageException (String message)
    {
        super(message);
    }
    
    
}
