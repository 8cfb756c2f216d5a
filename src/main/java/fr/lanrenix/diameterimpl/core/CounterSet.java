/*
 * Holds nine independent long counters, each with synchronized increment, decrement and get
 * methods. All methods lock the same object monitor, so updates to different counters also wait on
 * one another. Increments and decrements return the absolute value of the new count.
 */
package fr.lanrenix.diameterimpl.core;

/**
 * Class providing a thread-safe way to manage 9 counters.
 */
public class CounterSet
{
    /**
     * Every counter starts at 0 and may go negative when decremented past zero.
     */
    private long counter1 = 0;
    private long counter2 = 0;
    private long counter3 = 0;
    private long counter4 = 0;
    private long counter5 = 0;
    private long counter6 = 0;
    private long counter7 = 0;
    private long counter8 = 0;
    private long counter9 = 0;
    
    public synchronized long incrementCounter1()
    {
        // The counter itself keeps its sign: decrementing from 0 stores -1, yet the methods return
        // 1. Math.abs(Long.MIN_VALUE) stays negative.
        return Math.abs(counter1+=1);
    }
    
    public synchronized long decrementCounter1()
    {
        return Math.abs(counter1-=1);
    }
    
    /**
     * Getters 1 to 4 return the absolute value, so a stored -1 reads as 1.
     */
    public synchronized long getCounter1()
    {
        return Math.abs(counter1);
    }

    public synchronized long incrementCounter2()
    {
        return Math.abs(counter2+=1);
    }
    
    public synchronized long decrementCounter2()
    {
        return Math.abs(counter2-=1);
    }
    
    public synchronized long getCounter2()
    {
        return Math.abs(counter2);
    }

    public synchronized long incrementCounter3()
    {
        return Math.abs(counter3+=1);
    }
    
    public synchronized long decrementCounter3()
    {
        return Math.abs(counter3-=1);
    }
    
    public synchronized long getCounter3()
    {
        return Math.abs(counter3);
    }

    public synchronized long incrementCounter4()
    {
        return Math.abs(counter4+=1);
    }
    
    public synchronized long decrementCounter4()
    {
        return Math.abs(counter4-=1);
    }
    
    public synchronized long getCounter4()
    {
        return Math.abs(counter4);
    }

    public synchronized long incrementCounter5()
    {
        return Math.abs(counter5+=1);
    }
    
    public synchronized long decrementCounter5()
    {
        return Math.abs(counter5-=1);
    }
    
    public synchronized long getCounter5()
    {
        // Getters 5 to 9 return the stored value unchanged, so after one decrement from 0 this
        // returns -1 while the decrement returned 1.
        return counter5;
    }

    public synchronized long incrementCounter6()
    {
        return Math.abs(counter6+=1);
    }
    
    public synchronized long decrementCounter6()
    {
        return Math.abs(counter6-=1);
    }
    
    public synchronized long getCounter6()
    {
        return counter6;
    }

    public synchronized long incrementCounter7()
    {
        return Math.abs(counter7+=1);
    }
    
    public synchronized long decrementCounter7()
    {
        return Math.abs(counter7-=1);
    }
    
    public synchronized long getCounter7()
    {
        return counter7;
    }

    public synchronized long incrementCounter8()
    {
        return Math.abs(counter8+=1);
    }
    
    public synchronized long decrementCounter8()
    {
        return Math.abs(counter8-=1);
    }
    
    public synchronized long getCounter8()
    {
        return counter8;
    }

    public synchronized long incrementCounter9()
    {
        return Math.abs(counter9+=1);
    }
    
    public synchronized long decrementCounter9()
    {
        return Math.abs(counter9-=1);
    }
    
    public synchronized long getCounter9()
    {
        return counter9;
    }
}
