package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterAVP;
import fr.lanrenix.diameter.DiameterAVPVisitor;
import fr.lanrenix.diameter.DiameterInvalidMessageException;

import java.io.Serializable;

public abstract class MARBENtf implements DiameterAVP, Serializable 
{
    protected boolean pBit;  // Protection bit
    protected boolean vBit;  // Vendor specific bit
    protected boolean mBit;  // Mandatory bit
    private String name;     // Name of the attribute
    private String vendorName;
    protected long vendorId;
    protected long code;     // AVP code for this attribute

    private String value;    // Not used   

    // vendor name for which the vendor specific bit is cleared
    private static final String unflaggedVendorName = unmask("");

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
        pBit = false;
        vBit = false;
        mBit = false;
        name = null;
        vendorName = null;
        vendorId = 0;
        code = 0;
    }
    
    public MARBENtf(String name, String vendorName, long vendorId, boolean mBit, boolean pBit, boolean vBit, long code)
    {
        this.name = name;
        this.vendorName = vendorName;
        this.vendorId = vendorId;
        this.mBit = mBit;
        this.pBit = pBit;
        this.vBit = vBit;
        if(this.vendorName!=null)
        {
            if(this.vendorName.equals(unflaggedVendorName))
            {
                this.vBit = false;
            }
            else
            {
                this.vBit = true;
            }
        }
        this.code = code;
    }

    /**
     * @return the p bit
     */
    public boolean getPBit() 
    {
        return pBit;
    }

    /**
     * @param pBit
     */
    public void setPBit(boolean pBit) 
    {
        this.pBit = pBit;
    }

    /**
     * @return the v bit
     */
    public boolean getVBit() 
    {
        return vBit;
    }

    /**
     * @param vBit
     */
    public void setVBit(boolean vBit) 
    {
        this.vBit = vBit;
    }

    /**
     * @return the m bit
     */
    public boolean getMBit() 
    {
        return mBit;
    }

    /**
     * @param mBit
     */
    public void setMBit(boolean mBit) 
    {
        this.mBit = mBit;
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
        return code;
    }

    /**
     * @param code
     */
    public void setCode(long code) {
        this.code = code;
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
        this.pBit=false;
        this.vBit=false;
        this.mBit=false;
        this.name=null;
        this.value=null;
        this.vendorId = 0;
        this.vendorName = null;        
        this.code = 0;
    }
    
    public String getVendorName() 
    {
        return vendorName;
    }
    
    public void setVendorName(String vendorName) 
    {
        this.vendorName = vendorName;
        if(vendorName.equals(unflaggedVendorName))
        {
            vBit = false;
        }
        else
        {
            vBit = true;
        }
    }

    public long getVendorId()
    {
        return vendorId;
    }
    
    public void setVendorId(long vendorId)
    {
        this.vendorId = vendorId;
        if(this.vendorId == 0)
        {
            vBit = false;
        }
        else
        {
            vBit = true;
        }
    }
}
