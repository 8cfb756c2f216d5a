package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameterimpl.MARBENb.TcpConnection;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A ConnectionRecordRegistry stores ConnectionRecord (Diameter session) objects,
 * keyed by their MARBENd.
 */
public class ConnectionRecordRegistry {
   
   private static Logger LOG = GatedLogger.getLogger(decode(toChars("")));
   
   private Hashtable<TcpConnection, ConnectionRecord> sessions = new Hashtable<TcpConnection, ConnectionRecord>();
         
   /**
    * Will add the SessionRecord to the resgistry (use the MARBENd as key)
    */   
   public synchronized void put(ConnectionRecord record){
   	if (LOG.isLoggable(Level.FINER))
   		LOG.log(Level.FINER, STRINGS[1], STRINGS[3] + record + "");
      LOG.log(Level.FINE, STRINGS[1], STRINGS[2]);
      
   	sessions.put(record.getConnection(), record);
      
      LOG.log(Level.FINE,STRINGS[0], STRINGS[2]);
   }
   
   /**
    * Will get the SessionRecord using the given key. 
    * @param key the MARBENd of the record
    * @return the object will be returned or null if no element of this Hashtable 
    *         has a key that is equal to key.
    */
   public synchronized ConnectionRecord get(TcpConnection key){
   	if (LOG.isLoggable(Level.FINER))
   		LOG.log(Level.FINER, STRINGS[1], STRINGS[8] + key + "");
      LOG.log(Level.FINE, STRINGS[1], STRINGS[9]);
      
      ConnectionRecord record = sessions.get(key);

      LOG.log(Level.FINER,STRINGS[6], new Object[]{STRINGS[9], record});
      LOG.log(Level.FINE,STRINGS[0], STRINGS[9]);
      return record;
   }
   
   /**
    * Will remove the SessionRecord from the registry 
    * @param key the MARBENd of the record
    */
   public synchronized void remove(TcpConnection key){
   	if (LOG.isLoggable(Level.FINER))
   		LOG.log(Level.FINER, STRINGS[1], STRINGS[5] + key + "");
      LOG.log(Level.FINE, STRINGS[1], STRINGS[4]);
      
   	sessions.remove(key);
      
      LOG.log(Level.FINE,STRINGS[0], STRINGS[4]);
   }
      
   /**
    * Will find a record whose MARBENkf is the given one (compared by reference)
    * @param key the Diameter key (MARBENkf) for the record searched
    * @return The first match or null if not found
    */
   public synchronized ConnectionRecord find(MARBENkf key){
   	if (LOG.isLoggable(Level.FINER))
   		LOG.log(Level.FINER, STRINGS[1], STRINGS[8] + key + "");
      LOG.log(Level.FINE, STRINGS[1], STRINGS[9]); 
   	
      ConnectionRecord record = null;
      ConnectionRecord match = null;
      
   	Hashtable hash = sessions;
   	if(hash != null){
      	for(Enumeration enumeration = hash.elements() ; enumeration.hasMoreElements() ; ){
      		record = (ConnectionRecord)enumeration.nextElement();
      		if(record != null && record.getPeer() == key){  
      			match = record;
      			break;
      		}
      	}
   	}
       
      LOG.log(Level.FINER,STRINGS[6], new Object[]{STRINGS[9], match});
      LOG.log(Level.FINE,STRINGS[0], STRINGS[9]);
      return match;
         	
   }
   
   /**
    * Will get the size of the registry.
    * @return the number of items in the registry
    */
   public int size(){
      LOG.log(Level.FINE, STRINGS[1], STRINGS[7]);
      int size = sessions.size();
      LOG.log(Level.FINER,STRINGS[6], new Object[]{STRINGS[7], size});
      LOG.log(Level.FINE,STRINGS[0], STRINGS[7]);
      return size;
   }
   
 // ------- Static String management  -----------
   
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
   };

   // Stored strings are XOR-masked; these two helpers unmask them at class load
   private static char[] toChars(String s) {
      char[] chars = s.toCharArray();
      if (chars.length == 1) {
         chars[0] ^= 0x47;
      }
      return chars;
   }

   private static String decode(char[] chars) {
      for (int i = 0; i < chars.length; i++) {
         int key;
         switch (i % 5) {
            case 0:
               key = 42;
               break;
            case 1:
               key = 35;
               break;
            case 2:
               key = 121;
               break;
            case 3:
               key = 33;
               break;
            default:
               key = 71;
               break;
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars).intern();
   }

}
