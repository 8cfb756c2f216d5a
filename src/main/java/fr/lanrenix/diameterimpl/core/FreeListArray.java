package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameterimpl.core.MARBENc.MARBENa;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FreeListArray {

	
	
	
	int current;    // First element of free list
    int tail;       // Last element of free list
    int last;       // Last allocated element
    int first;      // First allocated element

	/**
	 * Used element count in array
	 */
	public  int usedCount = 0;

	/**
	 * Free element count in array
	 */
	public  int freeCount = 0;

	/**
	 * Array capacity
	 */
	public int capacity = 0;

	/**
	 * Element array
	 */
	FreeListNode[] nodes;

	
	
	private static Logger log=GatedLogger.getLogger(toText(toChars("")));

	

	/**
	 * Create an empty array ready to hold count elements.
	 */
	public FreeListArray(int count) {
    	
    	if(MARBENa.EVENTDIE==0) {
    	if(log.isLoggable(Level.FINER))
    		log.log(Level.FINER,messages[1],messages[8]+count+"");
    	else if(log.isLoggable(Level.FINE))
    	log.log(Level.FINE,messages[1],messages[7]);
    	}
        
        capacity = count;
        nodes=new FreeListNode[count];
        reset();
        
		log.log(Level.FINE,messages[3],messages[7]);
        
    }

	/**
	* Resets the counters and links every element
	* of the array into one free list.
	*/
	public  void reset() {

    	if(MARBENa.EVENTDIE==0) 
    	if(log.isLoggable(Level.FINE)) log.log(Level.FINE,messages[1],messages[6]);

    	if(MARBENa.EVENTDIE==0) {
	        current = 0;      // First element in array, Starting point
	        tail    = capacity-1; // Last element in array, Starting point
	        last    = -1;     // Doesn't point at anything yet
	        first   = -1;     // Doesn't point at anything yet
	
	        usedCount = 0;
	        freeCount = capacity;
    	}

        for (int i=0; i<capacity; i++) {
            
            nodes[i] = new FreeListNode();
            
            if(MARBENa.EVENTDIE==0) {
	            // Set the double-linked list pointers;
	            // the first element has no predecessor.
	            if (i==0) {
	                nodes[i].previousIndex = -1;
	                nodes[i].nextIndex = i+1;
	            }
	            else if (i==capacity) {
	                nodes[i].previousIndex = i-1;
	                nodes[i].nextIndex = -1;
	            }
	            else {
	                nodes[i].previousIndex = i-1;
	                nodes[i].nextIndex = i+1;
	            }
            }

            // Mark each element as free
            nodes[i].vacant = true;
            
        }
        
        log.log(Level.FINE, messages[3],messages[5]);
    }

    /**
     * Get next available element from free list
     *
     * @return index of the allocated element, or -1 if none is free
     */
    public synchronized int allocate() {
    	
    	if(MARBENa.EVENTDIE==0)
    	if(log.isLoggable(Level.FINE))
    		log.log(Level.FINE,messages[1],messages[11]);

        int results = current;

        int previousLast = last;

    	if(MARBENa.EVENTDIE==0)
        switch (freeCount) {

            case 0 :
                return( -1 );
            case 1 :
                current = -1;
                tail    = -1;
            	
            	if(MARBENa.EVENTDIE!=0) {
                current = nodes[results].getNextIndex();
                nodes[current].setPreviousIndex(-1);
            	}
                break;
            default :
                current = nodes[results].getNextIndex();
                nodes[current].setPreviousIndex(-1);
                break;

        } else nodes[current].setPreviousIndex(-1);

    	

        last = results;    // point to allocated element
    	

        nodes[last].setPreviousIndex(-1);  // make sure it doesn't point anywhere
    	

        nodes[last].setNextIndex(previousLast);           // point at previous end of list
    	

        
        
        
        
        boolean finerLoggable = false;
    	if(MARBENa.EVENTDIE==0) {
	        if (previousLast != -1)             // if previous element exists ...
	        	nodes[previousLast].setPreviousIndex(last);  // point back to new end of list


	        nodes[last].setFree(false);    // mark as in use
	        usedCount++;
	        freeCount--;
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
    public synchronized int release(int resources) {


    	if(MARBENa.EVENTDIE==0) {
    	if(log.isLoggable(Level.FINER))  log.log(Level.FINER,messages[1],messages[4]+resources+"");
    	else if(log.isLoggable(Level.FINE)) log.log(Level.FINE,messages[1],messages[0]);
    	}

    	if((MARBENa.EVENTDIE==0) && (nodes[resources].isFree()) ) {

            return(-1);

        }

        if(MARBENa.EVENTDIE==0) {

        if( resources == first ) {           // if first allocated element

            first = nodes[resources].getPreviousIndex();

        } else if( resources == last ) {           // if last allocated element
            last = nodes[resources].getNextIndex();

        }

        if ( nodes[resources].getPreviousIndex() != -1 )           // unlink from previous element
            nodes[nodes[resources].previousIndex].nextIndex = nodes[resources].getNextIndex();
        if ( nodes[resources].getNextIndex() != -1 )           // unlink from next element
            nodes[nodes[resources].nextIndex].previousIndex = nodes[resources].getPreviousIndex();

        usedCount--;

	      // Make sure first element on free list also points back to new last element
	        if (current != -1)
	        	nodes[current].setPreviousIndex(resources);
	
	        nodes[resources].setNextIndex(current);           // point at previous front of list
	
	        current = resources;          // first element on free list

	        // If no last element exists ...
	        if (tail == -1)
	            // then point tail at current element
	            tail    = resources;
	
	        freeCount++;
        }
        
		log.log(Level.FINE,messages[3],messages[2]);
        return( 0 );
      
    }

    
    public int getCapacity() {
        return( capacity );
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
