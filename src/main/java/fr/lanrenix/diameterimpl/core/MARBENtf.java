/*
 * Abstract base for Diameter attribute-value pairs, holding the name, code, vendor name and id,
 * and the P, V and M flag bits. Subclasses must supply toString and may override accept, which
 * does nothing here. The constructor, setVendorName and setVendorId each recompute the V bit from
 * vendor data, so whichever of these or setVBit runs last decides its value. reset returns every
 * field to the state the no-argument constructor leaves.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterAVP;
import fr.lanrenix.diameter.DiameterAVPVisitor;
import fr.lanrenix.diameter.DiameterInvalidMessageException;

import java.io.Serializable;

public abstract class MARBENtf implements DiameterAVP, Serializable 
{
    private static final long serialVersionUID = 2205322011173511571L;

    protected boolean MARBENe;  // Protection bit
    protected boolean MARBENf;  // Vendor specific bit
    protected boolean MARBENg;  // Mandatory bit
    private String name;     // Name of the attribute
    private String vendorName;
    protected long MARBENd;
    protected long MARBENc;     // AVP code for this attribute

    private String value;    // Not used   

    // vendor name for which the vendor specific bit is cleared
    private static final String unflaggedVendorName = unmask("");

    /**
     * Each character is XORed with the key entry at its index modulo 5, so the key repeats every
     * five characters, and the result is interned.
     */
    private static String unmask(String masked)
    {
        final int[] mask = {31, 18, 127, 84, 59};
        char[] chars = masked.toCharArray();
        for(int index = 0; index < chars.length; index++)
        {
            chars[index] = (char) (chars[index] ^ mask[index % 5]);
        }
        return new String(chars).intern();
    }
    
    public MARBENtf()
    {
        MARBENe = false;
        MARBENf = false;
        MARBENg = false;
        name = null;
        vendorName = null;
        MARBENd = 0;
        MARBENc = 0;
    }
    
    /**
     * Unless vendorName is null, the vBit argument is overridden: the V bit becomes true for any
     * vendor name other than unflaggedVendorName and false for that name. With a null vendorName,
     * vBit is kept as passed.
     */
    public MARBENtf(String name, String vendorName, long vendorId, boolean mBit, boolean pBit, boolean vBit, long code)
    {
        this.name = name;
        this.vendorName = vendorName;
        this.MARBENd = vendorId;
        this.MARBENg = mBit;
        this.MARBENe = pBit;
        this.MARBENf = vBit;
        if(this.vendorName!=null)
        {
            if(this.vendorName.equals(unflaggedVendorName))
            {
                this.MARBENf = false;
            }
            else
            {
                this.MARBENf = true;
            }
        }
        this.MARBENc = code;
    }

    /**
     * @return the p bit
     */
    public boolean getPBit() 
    {
        return MARBENe;
    }

    /**
     * @param pBit
     */
    public void setPBit(boolean pBit) 
    {
        this.MARBENe = pBit;
    }

    /**
     * @return the v bit
     */
    public boolean getVBit() 
    {
        return MARBENf;
    }

    /**
     * @param vBit
     */
    public void setVBit(boolean vBit) 
    {
        // Sets the bit directly, with no check against the vendor name or id; a later
        // setVendorName or setVendorId call overwrites it.
        this.MARBENf = vBit;
    }

    /**
     * @return the m bit
     */
    public boolean getMBit() 
    {
        return MARBENg;
    }

    /**
     * @param mBit
     */
    public void setMBit(boolean mBit) 
    {
        this.MARBENg = mBit;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Does nothing by default
     * @param visitor
     * @param argument
     */
    public void accept(DiameterAVPVisitor visitor, Object argument) throws DiameterInvalidMessageException {
    }

    /**
     * @return the code
     */
    public long getCode() {
        return MARBENc;
    }

    /**
     * @param code
     */
    public void setCode(long code) {
        this.MARBENc = code;
    }

    /**
     * @param value
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * @return the str value
     */
    @Override
    public abstract String toString();

    /**
     * Sets all fields to default values
     */
    public void reset() {
        // Restores the no-argument constructor's state, so a reused instance keeps no earlier
        // flags, vendor data or code.
        this.MARBENe=false;
        this.MARBENf=false;
        this.MARBENg=false;
        this.name=null;
        this.value=null;
        this.MARBENd = 0;
        this.vendorName = null;        
        this.MARBENc = 0;
    }
    
    public String getVendorName() 
    {
        return vendorName;
    }
    
    public void setVendorName(String vendorName) 
    {
        this.vendorName = vendorName;
        // Unlike the constructor, a null name clears the V bit here instead of leaving it
        // unchanged; for example, setVendorId(5) followed by setVendorName(null) ends with the V
        // bit false.
        if(vendorName == null || vendorName.equals(unflaggedVendorName))
        {
            MARBENf = false;
        }
        else
        {
            MARBENf = true;
        }
    }

    public long getVendorId()
    {
        return MARBENd;
    }
    
    public void setVendorId(long vendorId)
    {
        this.MARBENd = vendorId;
        // The V bit follows the id alone: zero clears it and any other value sets it, whatever
        // vendor name is stored.
        if(this.MARBENd == 0)
        {
            MARBENf = false;
        }
        else
        {
            MARBENf = true;
        }
    }
}
