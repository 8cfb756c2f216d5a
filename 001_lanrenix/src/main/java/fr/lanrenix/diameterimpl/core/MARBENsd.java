package fr.lanrenix.diameterimpl.core;

/**
 * Class providing a thread-safe way to manage 9 counters.
 */
public class MARBENsd
{
    private long counter1 = 0;
    private long counter2 = 0;
    private long counter3 = 0;
    private long counter4 = 0;
    private long counter5 = 0;
    private long counter6 = 0;
    private long counter7 = 0;
    private long counter8 = 0;
    private long counter9 = 0;
    
    public synchronized long MARBENd()
    {
        return Math.abs(counter1+=1);
    }
    
    public synchronized long MARBENn()
    {
        return Math.abs(counter1-=1);
    }
    
    public synchronized long MARBENq()
    {
        return Math.abs(counter1);
    }

    public synchronized long MARBENj()
    {
        return Math.abs(counter2+=1);
    }
    
    public synchronized long MARBENr()
    {
        return Math.abs(counter2-=1);
    }
    
    public synchronized long MARBENk()
    {
        return Math.abs(counter2);
    }

    public synchronized long MARBENy()
    {
        return Math.abs(counter3+=1);
    }
    
    public synchronized long MARBENw()
    {
        return Math.abs(counter3-=1);
    }
    
    public synchronized long MARBENx()
    {
        return Math.abs(counter3);
    }

    public synchronized long MARBENs()
    {
        return Math.abs(counter4+=1);
    }
    
    public synchronized long MARBENa()
    {
        return Math.abs(counter4-=1);
    }
    
    public synchronized long MARBENu()
    {
        return Math.abs(counter4);
    }

    public synchronized long MARBENc()
    {
        return Math.abs(counter5+=1);
    }
    
    public synchronized long MARBENf()
    {
        return Math.abs(counter5-=1);
    }
    
    public synchronized long MARBENm()
    {
        return (counter5);
    }

    public synchronized long MARBENb()
    {
        return Math.abs(counter6+=1);
    }
    
    public synchronized long MARBENp()
    {
        return Math.abs(counter6-=1);
    }
    
    public synchronized long MARBENe()
    {
        return (counter6);
    }

    public synchronized long MARBENv()
    {
        return Math.abs(counter7+=1);
    }
    
    public synchronized long MARBENo()
    {
        return Math.abs(counter7-=1);
    }
    
    public synchronized long MARBENz()
    {
        return (counter7);
    }

    public synchronized long MARBENA()
    {
        return Math.abs(counter8+=1);
    }
    
    public synchronized long MARBENi()
    {
        return Math.abs(counter8-=1);
    }
    
    public synchronized long MARBENg()
    {
        return (counter8);
    }

    public synchronized long MARBENl()
    {
        return Math.abs(counter9+=1);
    }
    
    public synchronized long MARBENt()
    {
        return Math.abs(counter9-=1);
    }
    
    public synchronized long MARBENh()
    {
        return (counter9);
    }
}
