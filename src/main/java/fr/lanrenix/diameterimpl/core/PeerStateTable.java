package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameterimpl.core.MARBENc.MARBENa;

public class PeerStateTable extends AbstractTable {
	
	public PeerStateTable (final int i) {
		super (i);
		// The table is built after the superclass constructor returns; table is assigned a new
		// array, so any earlier table is replaced.
		init ();
	}

	// builds the transition table
	@Override
	protected void init () {

		int eventDie = MARBENa.EVENTDIE; 
		// 18 rows and 65 columns match the largest first argument (17) and second argument (64)
		// used below; larger values need a bigger array.
		table = new TableEntry	[18][65];
		
			set(0,21,5,1);
			set(0,11,12,2);
			set(0,14,12,2);
			set(12,28,3,54);
			set(12,54,0,4);
			set(12,43,0,4);
			set(12,27,0,4);
			set(0,42,0,4);
			set(0,40,0,38);
			set(0,41,0,39);
			set(0,49,0,51);
			set(0,51,0,50);
			set(0,33,0,30);
			set(0,35,0,31);
			set(0,36,0,32);
			
			set(0,55,0,55);
			set(5,55,0,55);
			
			set(0,5,12,2);
			set(5,1,9,3);
			set(5,42,5,4);
			set(9,28,7,4);
			set(9,43,0,5);
			set(9,27,0,5);
			set(9,2,0,7);
			set(5,2,0,7);
			set(5,11,3,2);
			set(5,23,0,6);
			
			set(7,4,2,40);
			set(7,31,0,4);
			set(7,32,0,4);
			set(7,33,0,4);
			set(7,34,0,4);
			set(7,25,0,4);
			
			set(7,11,8,10);
			set(9,11,17,8);
			set(7,0,0,11);
			set(7,3,0,6);
			set(7,23,0,6);
			
			set(6,1,17,3);
			set(6,42,6,4);
			set(17,28,8,12);
			set(17,43,0,5);
			set(17,27,0,5);
			
			set(6,2,10,13);
			set(10,28,3,4);
			set(10,43,3,4);
			
			set(6,12,5,14);
			set(6,11,6,15);
			set(6,23,0,6);
			
			
			set(8,24,11,16);
			set(11,28,3,4);
			set(11,43,3,4);
			
			set(8,0,3,16);
			set(8,28,3,4);
			set(8,43,3,4);

			set(8,4,2,56);
			
			set(8,12,7,14);
			set(8,11,8,15);
			set(8,23,0,6);
			
			set(3,20,3,17);
			set(3,1,3,19);
			set(12,1,12,19);
			set(3,28,3,41);
			set(3,43,3,42);
			set(3,27,3,44);
			set(3,19,3,18);
			
			set(3,37,3,45);
			set(3,38,3,46);
			set(3,53,3,53);
			set(3,39,3,47);
			set(3,16,3,23);
			
			set(3,56,0,14);
			set(3,48,3,49);
			set(3,18,3,33);
			set(3,17,3,21);
			set(3,11,3,15);
			
			set(3,22,15,22);
			set(15,28,1,4);
			set(15,43,1,36);
			set(15,27,0,36);
			
			set(3,12,0,14);
			set(3,14,3,13);
			set(3,13,3,9);
			
			set(2,20,2,24);
			set(2,28,2,41);
			set(2,43,2,42);
			set(2,27,2,42);
			set(2,10,2,18);
			
			set(2,37,2,45);
			set(2,38,2,46);
			set(2,53,2,53);
			set(2,39,2,47);
			set(2,9,2,33);
			set(2,8,2,21);
			set(2,11,2,15);
			
			set(2,22,16,26);
			set(16,28,1,4);
			set(16,43,1,36);
			set(16,27,1,36);
			
			set(2,7,2,37);
			set(2,56,0,11);
			set(2,50,2,49);
			set(2,0,0,11);
			set(2,5,2,28);
			set(2,4,2,9);
			
			set(1,6,0,11);
			set(1,23,0,6);
			set(1,0,0,11);
			set(1,12,0,14);
			
			// Argument 45 appears for rows 0 to 3 and 5 to 8, always with the third argument equal
			// to the first, giving 48.
			set(0,45,0,48);
			set(5,45,5,48);
			set(7,45,7,48);
			set(6,45,6,48);
			set(8,45,8,48);
			set(3,45,3,48);
			set(3,52,3,52);
			set(2,45,2,48);
			set(2,52,2,52);

			set(1,45,1,48);
			
			set(0,28,0,4);
			set(0,43,0,4);
			
			// Row 2 maps 58 to 59 and 57 to 60, while row 3 maps 60 to 59 and 59 to 60.
			set(2,58,2,59);
			set(2,57,2,60);
			set(3,60,3,59);
			set(3,59,3,60);
			
			set(2,61,2,61);
			set(3,61,3,61);
			
			
			set(16,23,0,6);
			set(15,23,0,6);
			set(1,15,0,14);
			set(2,64,0,63);
		
		if (eventDie !=0) { 
			MARBENa.NOEVENT++; 
		};
	}
};
