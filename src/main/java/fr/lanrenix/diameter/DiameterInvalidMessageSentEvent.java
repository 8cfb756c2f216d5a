package fr.lanrenix.diameter;

public class DiameterInvalidMessageSentEvent extends
        DiameterSessionEvent {
    private static final long serialVersionUID = 1L;

    private DiameterMessage message;


    public DiameterInvalidMessageSentEvent(Object source, DiameterSession session ,
            DiameterMessage message)
    {
        super(source, session);
        this.message = message; 

    }
    
    public DiameterMessage getInvalidMessageSent()
    {
        return message;
    }

    public String toString(){
	    StringBuilder sb = new StringBuilder();
	    sb.append(strings[0]);
        {
	        if (getDiameterSession() == null){
		        sb.append(strings[2]);
	        }else{
		        sb.append(getDiameterSession().getSessionId())
		        .append(strings[1])
		        .append(message==null?strings[2]:message.toString())
		        .append("");
	        }
        }
        return sb.toString();
    }

    private static final String[] strings;

    static {
        String[] decoded = new String[3];
        char[] array = "".toCharArray();
        for (int i = 0, length = array.length; length > i; i++) {
            char currentChar = array[i];
            char key = 0;
            switch ( i % 5) {
                case 0:
                    key = (char) 102;
                    break;
                case 1:
                    key = (char) 117;
                    break;
                case 2:
                    key = (char) 97;
                    break;
                case 3:
                    key = (char) 126;
                    break;
                default:
                    key = (char) 127;
                    break;
            }
            array[i] = (char) (currentChar ^ key);
        }
        decoded[0] = new String(array).intern();
        array = "".toCharArray();
        for (int i = 0, length = array.length; length > i; i++) {
            char currentChar = array[i];
            char key = 0;
            switch ( i % 5) {
                case 0:
                    key = (char) 102;
                    break;
                case 1:
                    key = (char) 117;
                    break;
                case 2:
                    key = (char) 97;
                    break;
                case 3:
                    key = (char) 126;
                    break;
                default:
                    key = (char) 127;
                    break;
            }
            array[i] = (char) (currentChar ^ key);
        }
        decoded[1] = new String(array).intern();
        array = "".toCharArray();
        for (int i = 0, length = array.length; length > i; i++) {
            char currentChar = array[i];
            char key = 0;
            switch ( i % 5) {
                case 0:
                    key = (char) 102;
                    break;
                case 1:
                    key = (char) 117;
                    break;
                case 2:
                    key = (char) 97;
                    break;
                case 3:
                    key = (char) 126;
                    break;
                default:
                    key = (char) 127;
                    break;
            }
            array[i] = (char) (currentChar ^ key);
        }
        decoded[2] = new String(array).intern();
        strings = decoded;
    }
}
