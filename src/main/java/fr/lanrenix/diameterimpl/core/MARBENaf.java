package fr.lanrenix.diameterimpl.core;

import java.io.Serializable;

/**
 * Holds a target element together with an index. Each subclass must define under
 * which conditions the {@link #accepts(int)} method returns <code>true</code>.
 *
 */
public abstract class MARBENaf<Target extends MARBENx> implements Serializable {
    private static final long serialVersionUID = 8762165224252673015L;

    protected Target target;

    protected int index;

    public MARBENaf(Target target) {
        this.target = target;
    }

    public Target getTarget() {
        return target;
    }

    /**
     * Returns the index of this holder.
     * @return the index of the holder.
     */
    public int getIndex() {
        return index;
    }

    /**
     * Sets the index of this holder.
     * @param index the index of the holder.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    public abstract boolean accepts(int duplet);
}
