package fr.lanrenix.diameter;

import fr.lanrenix.diameterimpl.MARBENa.ManagementAgent;
import fr.lanrenix.diameterimpl.core.DiameterDictionaryImpl;
import fr.lanrenix.diameterimpl.core.DiameterEncoderImpl;
import fr.lanrenix.diameterimpl.core.DiameterStackImpl;
import fr.lanrenix.diameterimpl.core.DiameterDecoderImpl;

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;

public class DiameterFactory
{

    private static ManagementAgent agent = null;


    static public synchronized DiameterFactory getInstance()
    {
        if (instance == null)
            instance = createSingleton();
        return instance;
    }

    static private DiameterFactory createSingleton()
    {
        return new DiameterFactory();
    }

    public DiameterDictionaries createDiameterDictionary()
    {
        DiameterDictionaries dicho = new DiameterDictionaryImpl();

        if (diamStackList == null)
            return dicho;
        /**
         * The dictionary is bound to the first registered Diameter stack.
         */
        if (diamStackList.size() > 0)
        {
            List dco = diamStackList;
            DiameterStack ds = (DiameterStack) dco.get(0);

            dicho.setStack(ds);
        }

        return dicho;
    }

    public DiameterDecode createDecoder(DiameterDictionaries dictionary)
    {
        DiameterDecode decoder = new DiameterDecoderImpl((DiameterDictionaryImpl) dictionary);
        return decoder;
    }

    public DiameterEncode createEncoder(DiameterDictionaries dictionary)
    {
        DiameterEncode encoder = new DiameterEncoderImpl((DiameterDictionaryImpl) dictionary);
        return encoder;
    }


    public DiameterMessageFactory createDiameterMessageFactory(DiameterDictionaries dic)
    {
        fr.lanrenix.diameterimpl.core.DiameterMessageFactoryImpl pcf = new fr.lanrenix.diameterimpl.core.DiameterMessageFactoryImpl();
        pcf.setDictionary((DiameterDictionaryImpl) dic);
        return pcf;
    }


    public synchronized DiameterStack createDiameterStack(String localRealm, String localFQDN, Properties properties) throws DiameterException
    {

        DiameterStack diamStack = null;

        if (diamStackList == null)
            diamStackList = new LinkedList<DiameterStack>();
        boolean done = false;
        for (int i = 0; i < diamStackList.size(); i++)
        {
            done = localRealm.equals(((DiameterStack) diamStackList.get(i)).getLocalRealm());
            if (done)
            {
                done = localFQDN.equals(((DiameterStack) diamStackList.get(i)).getLocalFQDN());
                if (done)
                {
                    diamStack = (DiameterStack) diamStackList.get(i);
                    break;
                }
            }
        }

        if (done == false)
        {
            diamStack = createStack(localRealm, localFQDN, properties);
        }

        if (agent == null && ((DiameterStackImpl) diamStack).isManagementAgentEnabled())
            agent = ManagementAgent.start(diamStack);
        return diamStack;
    }


    public synchronized DiameterStack createDiameterStack(String localRealm, String localFQDN, Properties properties, Handler logHandler) throws DiameterException
    {

        DiameterStack diamStack = null;

        if (diamStackList == null)
            diamStackList = new LinkedList<DiameterStack>();
        boolean done = false;
        for (int i = 0; i < diamStackList.size(); i++)
        {
            done = localRealm.equals(((DiameterStack) diamStackList.get(i)).getLocalRealm());
            if (done)
            {
                done = localFQDN.equals(((DiameterStack) diamStackList.get(i)).getLocalFQDN());
                if (done)
                {
                    diamStack = (DiameterStack) diamStackList.get(i);
                    break;
                }
            }
        }

        if (done == false)
        {
            diamStack = createStack(localRealm, localFQDN, properties, logHandler);
        }

        if (agent == null && ((DiameterStackImpl) diamStack).isManagementAgentEnabled())
            agent = ManagementAgent.start(diamStack);
        return diamStack;
    }

    public synchronized void removeDiameterStack(String localRealm, String localFQDN)
    {
        for (int i = 0; i < diamStackList.size(); i++)
        {
            boolean done = localRealm.equals(((DiameterStack) diamStackList.get(i)).getLocalRealm());
            if (done)
            {
                done = localFQDN.equals(((DiameterStack) diamStackList.get(i)).getLocalFQDN());
                if (done)
                {
                    ((DiameterStackImpl) diamStackList.get(i)).stop();
                    diamStackList.remove(i);
                    if (diamStackList.isEmpty() && agent != null)
                    {
                        agent.stop();
                        agent = null;
                    }
                    return;
                }
            }
        }
    }


    public String getPathName()
    {
        return pathname;
    }

    public void setPathName(String pathname)
    {
        this.pathname = pathname;
    }

    public List getDiamStackList()
    {
        return diamStackList;
    }

    private DiameterStack createStack(String realm, String nodeName, Properties properties) throws DiameterException
    {
        if ((realm == null) || (nodeName == null))
            throw new NullPointerException();
        try
        {
            if (null == properties)
            {
                properties = new Properties();
            }
            DiameterStackImpl st = new DiameterStackImpl(nodeName, realm, properties);
            diamStackList.add(st);
            return st;
        } catch (Exception e)
        {
            String errorMessage = strings[1] + getPathName() + strings[2] + strings[0];
            throw new DiameterException(errorMessage, e);
        }
    }

    private DiameterStack createStack(String realm, String nodeName, Properties properties, Handler logHandler) throws DiameterException
    {
        if ((realm == null) || (nodeName == null))
            throw new NullPointerException();
        try
        {
            if (null == properties)
            {
                properties = new Properties();
            }
            DiameterStackImpl st = new DiameterStackImpl(nodeName, realm, properties, logHandler);
            diamStackList.add(st);
            return st;
        } catch (Exception e)
        {
            String errorMessage = strings[1] + getPathName() + strings[2] + strings[0];
            throw new DiameterException(errorMessage, e);
        }
    }

    private DiameterFactory()
    {
        diamStackList = new LinkedList<DiameterStack>();
    }

    private static DiameterFactory instance = null;

    private String pathname = DiameterFactory.strings[3];

    /**
     * contains DiameterStack objects
     */
    protected List diamStackList = null;

    private static final String[] strings;

    static
    {
        String[] decoded = new String[4];
        char[] array = "".toCharArray();
        for (int i = 0, length = array.length; length > i; i++)
        {
            char currentChar = array[i];
            char key = 0;
            switch (i % 5)
            {
                case 0:
                    key = (char) 53;
                    break;
                case 1:
                    key = (char) 49;
                    break;
                case 2:
                    key = (char) 73;
                    break;
                case 3:
                    key = (char) 12;
                    break;
                default:
                    key = (char) 63;
                    break;
            }
            array[i] = (char) (currentChar ^ key);
        }
        decoded[0] = new String(array).intern();
        array = "".toCharArray();
        for (int i = 0, length = array.length; length > i; i++)
        {
            char currentChar = array[i];
            char key = 0;
            switch (i % 5)
            {
                case 0:
                    key = (char) 53;
                    break;
                case 1:
                    key = (char) 49;
                    break;
                case 2:
                    key = (char) 73;
                    break;
                case 3:
                    key = (char) 12;
                    break;
                default:
                    key = (char) 63;
                    break;
            }
            array[i] = (char) (currentChar ^ key);
        }
        decoded[1] = new String(array).intern();
        array = "".toCharArray();
        for (int i = 0, length = array.length; length > i; i++)
        {
            char currentChar = array[i];
            char key = 0;
            switch (i % 5)
            {
                case 0:
                    key = (char) 53;
                    break;
                case 1:
                    key = (char) 49;
                    break;
                case 2:
                    key = (char) 73;
                    break;
                case 3:
                    key = (char) 12;
                    break;
                default:
                    key = (char) 63;
                    break;
            }
            array[i] = (char) (currentChar ^ key);
        }
        decoded[2] = new String(array).intern();
        array = "".toCharArray();
        for (int i = 0, length = array.length; length > i; i++)
        {
            char currentChar = array[i];
            char key = 0;
            switch (i % 5)
            {
                case 0:
                    key = (char) 53;
                    break;
                case 1:
                    key = (char) 49;
                    break;
                case 2:
                    key = (char) 73;
                    break;
                case 3:
                    key = (char) 12;
                    break;
                default:
                    key = (char) 63;
                    break;
            }
            array[i] = (char) (currentChar ^ key);
        }
        decoded[3] = new String(array).intern();
        strings = decoded;
    }

}
