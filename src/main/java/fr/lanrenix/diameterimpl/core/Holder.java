/*
 * Mutable holder for two ints and a boolean, with plain setters and getters that do no checks.
 * Values are zero and false until set. The fields are package-private, so code in the same package
 * can also read or write them directly.
 */
package fr.lanrenix.diameterimpl.core;

/**
 * Holds two int values and a flag.
 */
public class Holder
{
    int first;
    int second;
    boolean flag;

    public void setFirst(int value)
    {
        first = value;
    }

    public void setSecond(int value)
    {
        second = value;
    }

    public void setFlag(boolean value)
    {
        flag = value;
    }

    public int getFirst()
    {
        return first;
    }

    public int getSecond()
    {
        return second;
    }

    public boolean isFlag()
    {
        return flag;
    }
}
