package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterAVP;
import fr.lanrenix.diameter.DiameterAVPVisitor;
import fr.lanrenix.diameter.DiameterGroupedAVP;
import fr.lanrenix.diameter.DiameterInvalidMessageException;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *  This class is a "container" for a set of AVPs (each of them can be
 *  simple or grouped).
 */
public class MARBENxf extends MARBENtf implements DiameterGroupedAVP {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = GatedLogger.getLogger(decode(toChars("")));
   
   private ArrayList<DiameterAVP> avps = new ArrayList<DiameterAVP>();
   
   
   /**
    * Will create a new empty grouped AVP (so with no code and no name)
    */
   public MARBENxf(){
	 
   }
   
   /**
    * Will create a new empty grouped AVP (so with no code)
    * @param name the name of this grouped AVP
    * @param vendorName of this grouped AVP
    */
   public MARBENxf(String name, String vendorName) {
      setName(name);
      setVendorName(vendorName);
   }
   
   /**
    * Will create a new empty grouped AVP with the given attributes
    * @param name the name of this grouped AVP
    * @param vendorName the vendor name of this grouped AVP
    * @param code the code of this grouped AVP
    * @param mflag must the mandary flag be set for this grouped AVP ?
    * @param vflag must the vendor flag be set for this grouped AVP ?
    * @param encrypt must the P (protected) flag be set for this grouped AVP ?
    * @param vendorId of this grouped AVP
    */
   public MARBENxf(String name, String vendorName, long code, boolean mflag, boolean vflag,
         boolean encrypt, long vendorId) {
      super(name, vendorName, vendorId, mflag, encrypt, vflag, code);
   }

   /**
    * Will return the first AVP that match the name / vendorName combination.
    * AVPs without a name or a vendor name are skipped.
    * 
    * @param name of the searched avp
    * @param vendorName of the searched avp
    * @return the first AVP that match the name / vendorName combination.
    * Will return null if no matching AVP was found. 
    */   
   public DiameterAVP find(String name, String vendorName) {
      for(int i=0 ; i<size() ; i++){
         DiameterAVP avp = get(i);
         if(avp == null) continue;
         if(avp.getName() == null || avp.getVendorName() == null) continue;
         
         if(avp.getName().equals(name) && 
               avp.getVendorName().equals(vendorName))
            return avp;
      }//for
      return null;
   }
   
   /**
    * Will return the next AVP that match the name / vendorName combination. Use this method
    * when you want to find other AVP after the first match. When the searched AVP is not
    * found, <code>null</code> is returned.
    * 
    * @param name of the searched avp
    * @param vendorName of the searched avp
    * @param prevAvp the previous avp found
    * @return the next AVP that match the name / vendorName combination. Will
    * return null if no matching AVP was found. 
    */   
   public DiameterAVP findNext(String name, String vendorName, DiameterAVP prevAvp)
   {
      int i = 0;
      if(prevAvp != null) {//1)
         i = indexOf(prevAvp);
         if(i < 0) return null;
         ++i;
      }//1)
      for( ; i<size() ; i++){
         DiameterAVP avp = get(i);
         if(avp == null) continue;
         if(avp.getName() == null || avp.getVendorName() == null) continue;
         
         if(avp.getName().equals(name) && 
               avp.getVendorName().equals(vendorName))
            return avp;
      }//for
      return null;
   }
   
   /**
    * Will add an AVP at the end of this GroupedAVP (the AVP will be added
    * in the same order)
    */
   public void add(DiameterAVP avp) {
      avps.add(avp);
   }
   
   /**
    * Will add an AVP at a given position of this GroupedAVP 
    * (the AVP will be added in the same order)
    */
   public void add(int index, DiameterAVP avp){
      avps.add(index, avp);
   }
   
   /**
    * Will remove all the AVPs associated with this GroupedAVP
    */
   public void clear() {
      avps.clear();
   }
   
   
   /**
    * Will return true when this GroupedAVP contains the equivalent
    * object by value (the equals() ojbect method is called)
    */
   public boolean contains(DiameterAVP avp) {
      return avps.contains(avp);
   }

   /**
    * Will get an AVP at a given position from the GroupedAVP
    */
   public DiameterAVP get(int index) {
   	return avps.get(index);      
   }
   
   /**
    * Will find all the AVPs of this GroupedAVP which have
    * the same code. It will not check the vendor code
    * @param code the code of the AVP searched
    * @return the AVPs found
    */
   public ArrayList findAllByCode(long code) {
	   if (LOG.isLoggable(Level.FINER))
		   LOG.log(Level.FINER, STRINGS[6], STRINGS[3] + code + "");
	   LOG.log(Level.FINE, STRINGS[6], STRINGS[1]);
      ArrayList list = new ArrayList();
      for(int i=0 ; i<size() ; i++){
         DiameterAVP avp = get(i);
         long codeAvp = avp.getCode();
         if(codeAvp == code) {
            list.add(avp);
         }
      }
      if (LOG.isLoggable(Level.FINE))
    	  LOG.log(Level.FINE, STRINGS[4], STRINGS[5]);
      if (LOG.isLoggable(Level.FINER))
    	  LOG.log(Level.FINER,STRINGS[2] + list.isEmpty());
      return list;
   }
   
   /**
    * Will get the index of the AVP searched. -1 will be returned
    * when the AVP is not found. 
    */
   public int indexOf(DiameterAVP avp) {
      return avps.indexOf(avp);
   }
   
   
   /**
    * Will return true when there is no AVP in this grouped AVP
    */
   public boolean isEmpty() {
      return avps.isEmpty();
   }

   
   /**
    * Will remove an AVP from a given position of this GroupedAVP.
    */
   public void remove(int index) {
      avps.remove(index);
   }
   
   /**
    * Will remove an AVP from this GroupedAVP.
    */
   public void remove(DiameterAVP avp) {
      avps.remove(avp);
   }

   /**
    * Will set an AVP at a given position in the GroupedAVP
    */
   public void set(int index, DiameterAVP avp) {
      avps.set(index, avp);
   }
   
   /**
    * Will return the number of children AVPs in this GroupedAVP
    */
   public int size() {
      return avps.size();
   }
   
   /**
    * Recreate a new instance of this object. 
    * @return the new instance of this object, but withou informations 
    */
   public DiameterGroupedAVP resetGrouped(){
	   return new MARBENxf();
   }

   public String toString(){
      StringBuffer sb = new StringBuffer();
      if(MARBENg)
         sb.append(STRINGS[11]);
      else
         sb.append(STRINGS[14]);
      
      String name = getName();
      if(name != null){
         sb.append(getName());
      }else{
         sb.append(STRINGS[9]);
         sb.append(getCode());
      }
      if(MARBENf){
            String vendorName = getVendorName();
            sb.append(STRINGS[8]);
            if(vendorName != null){
               sb.append(vendorName);
            }else{
               sb.append(STRINGS[15]);
               sb.append(getVendorId());
               sb.append("");
            }
         }
      if(MARBENe)
         sb.append(STRINGS[7]);
      if(MARBENg)
         sb.append(STRINGS[12]);
      else
         sb.append(STRINGS[13]);

      sb.append(size());
      sb.append(STRINGS[10]);      
      
      return sb.toString();
   }

   /**
    * Overrides the DiameterAVP method
    */
   public void accept(DiameterAVPVisitor visitor, Object cls) throws DiameterInvalidMessageException {
      visitor.visit(this, cls);
   }

   /* 
    * Be aware that the order of reference should not be modified
    */
   private static final String[] STRINGS = {
	   /* 0 */ decode(toChars("")),
	   /* 1 */ decode(toChars("")),
	   /* 2 */ decode(toChars("")),
	   /* 3 */ decode(toChars("")),
	   /* 4 */ decode(toChars("")),
	   /* 5 */ decode(toChars("")),
	   /* 6 */ decode(toChars("")),
	   /* 7 */ decode(toChars("")),
	   /* 8 */ decode(toChars("")),
	   /* 9 */ decode(toChars("")),
	   /* 10 */ decode(toChars("")),
	   /* 11 */ decode(toChars("")),
	   /* 12 */ decode(toChars("")),
	   /* 13 */ decode(toChars("")),
	   /* 14 */ decode(toChars("")),
	   /* 15 */ decode(toChars("")),
   };

   public String getInstanceType() {
      return STRINGS[0];
   }

   

   /*-------------------------------------------------------
    * value methods
    -------------------------------------------------------*/
   
   
   public List<DiameterAVP> getValue() {
	   return avps;
   }

   
   public void setValue(List<DiameterAVP> value) {
	      ArrayList<DiameterAVP> newList = new ArrayList<DiameterAVP>();
	      for(int i=0 ; i<value.size() ; i++) {//1)
	         newList.add(value.get(i));
	      }//1)
	      this.avps = newList;
	   
}

   // Stored strings are XOR-masked; these two helpers unmask them at class load
   private static char[] toChars(String s) {
      char[] chars = s.toCharArray();
      if (chars.length == 1) {
         chars[0] ^= 0x66;
      }
      return chars;
   }

   private static String decode(char[] chars) {
      for (int i = 0; i < chars.length; i++) {
         int key;
         switch (i % 5) {
            case 0:
               key = 70;
               break;
            case 1:
               key = 37;
               break;
            case 2:
               key = 96;
               break;
            case 3:
               key = 54;
               break;
            default:
               key = 102;
               break;
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars).intern();
   }
   
   
}
