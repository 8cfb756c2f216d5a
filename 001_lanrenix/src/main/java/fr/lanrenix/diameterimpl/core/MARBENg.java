package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameterimpl.core.MARBENc.MARBENa;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MARBENg {

	
	
	
	int current;    // First element of free list
    int tail;       // Last element of free list
    int last;       // Last allocated element
    int first;      // First allocated element

	/**
	 * Used element count in array
	 */
	public  int MARBENi = 0;

	/**
	 * Free element count in array
	 */
	public  int MARBENe = 0;

	/**
	 * Array capacity
	 */
	public int MARBENf = 0;

	/**
	 * Element array
	 */
	MARBENyb[] nodes;

	
	
	private static Logger log=MARBENcb.MARBENa(toText(toChars("")));

	

	/**
	 * Create an empty array ready to hold count elements.
	 */
	public MARBENg(int count) {
    	
    	if(MARBENa.EVENTDIE==0) {
    	if(log.isLoggable(Level.FINER))
    		log.log(Level.FINER,messages[1],messages[8]+count+"");
    	else if(log.isLoggable(Level.FINE))
    	log.log(Level.FINE,messages[1],messages[7]);
    	}
        
        MARBENf = count;
        nodes=new MARBENyb[count];
        MARBENa();
        
		log.log(Level.FINE,messages[3],messages[7]);
        
    }

	/**
	* Resets the counters and links every element
	* of the array into one free list.
	*/
	public  void MARBENa() {

    	if(MARBENa.EVENTDIE==0) 
    	if(log.isLoggable(Level.FINE)) log.log(Level.FINE,messages[1],messages[6]);

    	if(MARBENa.EVENTDIE==0) {
	        current = 0;      // First element in array, Starting point
	        tail    = MARBENf-1; // Last element in array, Starting point
	        last    = -1;     // Doesn't point at anything yet
	        first   = -1;     // Doesn't point at anything yet
	
	        MARBENi = 0;
	        MARBENe = MARBENf;
    	}

        for (int i=0; i<MARBENf; i++) {
            
            nodes[i] = new MARBENyb();
            
            if(MARBENa.EVENTDIE==0) {
	            // Set the double-linked list pointers;
	            // the first element has no predecessor.
	            if (i==0) {
	                nodes[i].MARBENa = -1;
	                nodes[i].MARBENc = i+1;
	            }
	            else if (i==MARBENf) {
	                nodes[i].MARBENa = i-1;
	                nodes[i].MARBENc = -1;
	            }
	            else {
	                nodes[i].MARBENa = i-1;
	                nodes[i].MARBENc = i+1;
	            }
            }

            // Mark each element as free
            nodes[i].MARBENb = true;
            
        }
        
        log.log(Level.FINE, messages[3],messages[5]);
    }

    /**
     * Get next available element from free list
     *
     * @return index of the allocated element, or -1 if none is free
     */
    public synchronized int MARBENb() {
    	
    	if(MARBENa.EVENTDIE==0)
    	if(log.isLoggable(Level.FINE))
    		log.log(Level.FINE,messages[1],messages[11]);

        int results = current;

        int Temp = last;

    	if(MARBENa.EVENTDIE==0)
        switch (MARBENe) {

            case 0 :
                return( -1 );
            case 1 :
                current = -1;
                tail    = -1;
            	
            	if(MARBENa.EVENTDIE!=0) {
                current = nodes[results].MARBENc();
                nodes[current].MARBENa(-1);
            	}
                break;
            default :
                current = nodes[results].MARBENc();
                nodes[current].MARBENa(-1);
                break;

        } else nodes[current].MARBENa(-1);

    	

        last = results;    // point to allocated element
    	

        nodes[last].MARBENa(-1);  // make sure it doesn't point anywhere
    	

        nodes[last].MARBENb(Temp);           // point at previous end of list
    	

        
        
        
        
        boolean finerLoggable = false;
    	if(MARBENa.EVENTDIE==0) {
	        if (Temp != -1)             // if previous element exists ...
	        	nodes[Temp].MARBENa(last);  // point back to new end of list


	        nodes[last].MARBENa(false);    // mark as in use
	        MARBENi++;
	        MARBENe--;
	        finerLoggable=log.isLoggable(Level.FINER);
        }
        if ((MARBENa.EVENTDIE==0) && (finerLoggable) ) {
        	log.log(Level.FINER, messages[9], new Object []{messages[10] , last });
        	return( last );
        }

    	
		log.log(Level.FINE,messages[3],messages[10]);
        
        return( last );
    }

    /**
     * Returns an element to the free list
     * WARNING: IF THE CLIENT PROC ALLOCATES SOMETHING
     * IT MUST RELEASE IT WHEN IT IS DONE WITH IT!!!!
     *
     * @param resources Element index to return to free list
     * @return 0, or -1 if the element is marked free
     */
    public synchronized int MARBENa(int resources) {


    	if(MARBENa.EVENTDIE==0) {
    	if(log.isLoggable(Level.FINER))  log.log(Level.FINER,messages[1],messages[4]+resources+"");
    	else if(log.isLoggable(Level.FINE)) log.log(Level.FINE,messages[1],messages[0]);
    	}

    	if((MARBENa.EVENTDIE==0) && (nodes[resources].MARBENa()) ) {

            return(-1);

        }

        if(MARBENa.EVENTDIE==0) {

        if( resources == first ) {           // if first allocated element

            first = nodes[resources].MARBENb();

        } else if( resources == last ) {           // if last allocated element
            last = nodes[resources].MARBENc();

        }

        if ( nodes[resources].MARBENb() != -1 )           // unlink from previous element
            nodes[nodes[resources].MARBENa].MARBENc = nodes[resources].MARBENc();
        if ( nodes[resources].MARBENc() != -1 )           // unlink from next element
            nodes[nodes[resources].MARBENc].MARBENa = nodes[resources].MARBENb();

        MARBENi--;

	      // Make sure first element on free list also points back to new last element
	        if (current != -1)
	        	nodes[current].MARBENa(resources);
	
	        nodes[resources].MARBENb(current);           // point at previous front of list
	
	        current = resources;          // first element on free list

	        // If no last element exists ...
	        if (tail == -1)
	            // then point tail at current element
	            tail    = resources;
	
	        MARBENe++;
        }
        
		log.log(Level.FINE,messages[3],messages[2]);
        return( 0 );
      
    }

    
    public int MARBENc() {
        return( MARBENf );
    }


    
    private static final String[] messages= new String[] 
    		{
    	toText(toChars("")),
    	toText(toChars( "")),
    	toText(toChars( "")),
    	toText(toChars("")),
    	
    	toText(toChars("")),
    	toText(toChars( "")),
    	toText(toChars( "")),
    	toText(toChars( "")),
    	toText(toChars( "")),
    	
    	toText(toChars( "")),
    	toText(toChars("")),
    	toText(toChars( ""))
    		};


    	private static char[] toChars(String s) {
    		char[] c= s.toCharArray();
    		
    		if(c.length==1)
    			c[0]^='y';
    		
    		return c;
    	}
    	
    	private static String toText(char[] c) {
    		
    		
    		for(int i=0,length=c.length;i<length;i++)
    			c[i]^=(i%5==0?'\u0017':i%5==1?'X':i%5==2?'x':i%5==3?'&':'y');
    		
    		return new String(c).intern();
    	}
}
