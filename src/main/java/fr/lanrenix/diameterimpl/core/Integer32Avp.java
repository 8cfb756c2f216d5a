/*
 * Diameter AVP carrying one Java int value, with name, vendor, code and flag details passed to the
 * superclass MARBENtf. accept hands this object to a DiameterAVPVisitor. toString builds text from
 * entries of the STRINGS table, chosen by the MARBENg, MARBENf and MARBENe fields. STRINGS is
 * filled once, when the class loads, by passing each literal through decode.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterAVPVisitor;
import fr.lanrenix.diameter.DiameterInteger32AVP;
import fr.lanrenix.diameter.DiameterInvalidMessageException;

/**
 * Implementation of {@link DiameterInteger32AVP}.
 */
public class Integer32Avp extends MARBENtf
        implements DiameterInteger32AVP
{
    private static final long serialVersionUID = 1651024056653181585L;

    private int value;

    public Integer32Avp()
    {
        value = 0;
    }

    /**
     * Sets only the name, vendor name and value. Code, flags and vendor id keep whatever the
     * superclass no-argument constructor leaves.
     */
    public Integer32Avp(String avpName, String vendorName, int avpValue)
    {
        setName(avpName);
        setVendorName(vendorName);
        setValue(avpValue);
    }

    public Integer32Avp(String name, String vendorName, long code, int value, boolean mandatoryFlag,
        boolean protectFlag, boolean vendorFlag, long vendorId)
    {
        // The superclass takes vendorId before the three flags and the code last, unlike this
        // constructor's parameter order.
        super(name, vendorName, vendorId, mandatoryFlag, protectFlag, vendorFlag, code);
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    public void setValue(int value)
    {
        this.value = value;
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        // MARBENg picks both this prefix and the suffix appended after the flag entries.
        if(!MARBENg)
        {
            sb.append(STRINGS[2]);
        } else
        {
            sb.append(STRINGS[8]);
        }
        if(getName() != null)
        {
            sb.append(getName());
        } else
        {
            // With no name, the numeric code is shown after a label instead.
            sb.append(STRINGS[4]);
            sb.append(getCode());
        }
        if(MARBENf == true)
        {
            String vendorName = getVendorName();
            sb.append(STRINGS[1]);
            if(vendorName != null)
            {
                sb.append(vendorName);
            } else
            {
                // With no vendor name, the vendor id is shown instead.
                sb.append(STRINGS[0]);
                sb.append(getVendorId());
                sb.append("");
            }
        }
        if(MARBENe == true)
            sb.append(STRINGS[6]);
        if(MARBENg == true)
            sb.append(STRINGS[7]);
        else
            sb.append(STRINGS[5]);
        sb.append(STRINGS[3]);
        // The stored int always comes last, after STRINGS[3].
        sb.append(value);
        return sb.toString();
    }

    @Override
    public void accept(DiameterAVPVisitor visitor, Object obj)
        throws DiameterInvalidMessageException
    {
        visitor.visit(this, obj);
    }

    /**
     * Returns a new instance with value 0 and default details. This object is left unchanged.
     */
    public Integer32Avp resetInt32()
    {
        return new Integer32Avp();
    }

    public String getInstanceType()
    {
        return STRINGS[9];
    }

    /**
     * toString and getInstanceType read fixed indexes from 0 to 9, so these ten entries must keep
     * their order.
     */
    private static final String STRINGS[] = {
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode("")
    };

    // Reverses the repeating five-key XOR mask.
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        // Each char is XORed with one of five fixed keys, picked by its index modulo 5. Running
        // decode twice on a string gives back the input.
        for (int i = 0, length = chars.length; length > i; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 56;
                    break;
                case 1:
                    key = 86;
                    break;
                case 2:
                    key = 60;
                    break;
                case 3:
                    key = 45;
                    break;
                default:
                    key = 10;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }

}
