package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameterimpl.core.MARBENc.MARBENa;

public class MARBENgd extends AbstractTable {
	
	public MARBENgd (final int i) {
		super (i);
		// The table is built after the superclass constructor returns; MARBENi is assigned a new
		// array, so any earlier table is replaced.
		MARBENb ();
	}

	// builds the transition table
	@Override
	protected void MARBENb () {

		int eventDie = MARBENa.EVENTDIE; 
		// 18 rows and 65 columns match the largest first argument (17) and second argument (64)
		// used below; larger values need a bigger array.
		MARBENi = new MARBENhe	[18][65];
		
			MARBENa(0,21,5,1);
			MARBENa(0,11,12,2);
			MARBENa(0,14,12,2);
			MARBENa(12,28,3,54);
			MARBENa(12,54,0,4);
			MARBENa(12,43,0,4);
			MARBENa(12,27,0,4);
			MARBENa(0,42,0,4);
			MARBENa(0,40,0,38);
			MARBENa(0,41,0,39);
			MARBENa(0,49,0,51);
			MARBENa(0,51,0,50);
			MARBENa(0,33,0,30);
			MARBENa(0,35,0,31);
			MARBENa(0,36,0,32);
			
			MARBENa(0,55,0,55);
			MARBENa(5,55,0,55);
			
			MARBENa(0,5,12,2);
			MARBENa(5,1,9,3);
			MARBENa(5,42,5,4);
			MARBENa(9,28,7,4);
			MARBENa(9,43,0,5);
			MARBENa(9,27,0,5);
			MARBENa(9,2,0,7);
			MARBENa(5,2,0,7);
			MARBENa(5,11,3,2);
			MARBENa(5,23,0,6);
			
			MARBENa(7,4,2,40);
			MARBENa(7,31,0,4);
			MARBENa(7,32,0,4);
			MARBENa(7,33,0,4);
			MARBENa(7,34,0,4);
			MARBENa(7,25,0,4);
			
			MARBENa(7,11,8,10);
			MARBENa(9,11,17,8);
			MARBENa(7,0,0,11);
			MARBENa(7,3,0,6);
			MARBENa(7,23,0,6);
			
			MARBENa(6,1,17,3);
			MARBENa(6,42,6,4);
			MARBENa(17,28,8,12);
			MARBENa(17,43,0,5);
			MARBENa(17,27,0,5);
			
			MARBENa(6,2,10,13);
			MARBENa(10,28,3,4);
			MARBENa(10,43,3,4);
			
			MARBENa(6,12,5,14);
			MARBENa(6,11,6,15);
			MARBENa(6,23,0,6);
			
			
			MARBENa(8,24,11,16);
			MARBENa(11,28,3,4);
			MARBENa(11,43,3,4);
			
			MARBENa(8,0,3,16);
			MARBENa(8,28,3,4);
			MARBENa(8,43,3,4);

			MARBENa(8,4,2,56);
			
			MARBENa(8,12,7,14);
			MARBENa(8,11,8,15);
			MARBENa(8,23,0,6);
			
			MARBENa(3,20,3,17);
			MARBENa(3,1,3,19);
			MARBENa(12,1,12,19);
			MARBENa(3,28,3,41);
			MARBENa(3,43,3,42);
			MARBENa(3,27,3,44);
			MARBENa(3,19,3,18);
			
			MARBENa(3,37,3,45);
			MARBENa(3,38,3,46);
			MARBENa(3,53,3,53);
			MARBENa(3,39,3,47);
			MARBENa(3,16,3,23);
			
			MARBENa(3,56,0,14);
			MARBENa(3,48,3,49);
			MARBENa(3,18,3,33);
			MARBENa(3,17,3,21);
			MARBENa(3,11,3,15);
			
			MARBENa(3,22,15,22);
			MARBENa(15,28,1,4);
			MARBENa(15,43,1,36);
			MARBENa(15,27,0,36);
			
			MARBENa(3,12,0,14);
			MARBENa(3,14,3,13);
			MARBENa(3,13,3,9);
			
			MARBENa(2,20,2,24);
			MARBENa(2,28,2,41);
			MARBENa(2,43,2,42);
			MARBENa(2,27,2,42);
			MARBENa(2,10,2,18);
			
			MARBENa(2,37,2,45);
			MARBENa(2,38,2,46);
			MARBENa(2,53,2,53);
			MARBENa(2,39,2,47);
			MARBENa(2,9,2,33);
			MARBENa(2,8,2,21);
			MARBENa(2,11,2,15);
			
			MARBENa(2,22,16,26);
			MARBENa(16,28,1,4);
			MARBENa(16,43,1,36);
			MARBENa(16,27,1,36);
			
			MARBENa(2,7,2,37);
			MARBENa(2,56,0,11);
			MARBENa(2,50,2,49);
			MARBENa(2,0,0,11);
			MARBENa(2,5,2,28);
			MARBENa(2,4,2,9);
			
			MARBENa(1,6,0,11);
			MARBENa(1,23,0,6);
			MARBENa(1,0,0,11);
			MARBENa(1,12,0,14);
			
			// Argument 45 appears for rows 0 to 3 and 5 to 8, always with the third argument equal
			// to the first, giving 48.
			MARBENa(0,45,0,48);
			MARBENa(5,45,5,48);
			MARBENa(7,45,7,48);
			MARBENa(6,45,6,48);
			MARBENa(8,45,8,48);
			MARBENa(3,45,3,48);
			MARBENa(3,52,3,52);
			MARBENa(2,45,2,48);
			MARBENa(2,52,2,52);

			MARBENa(1,45,1,48);
			
			MARBENa(0,28,0,4);
			MARBENa(0,43,0,4);
			
			// Row 2 maps 58 to 59 and 57 to 60, while row 3 maps 60 to 59 and 59 to 60.
			MARBENa(2,58,2,59);
			MARBENa(2,57,2,60);
			MARBENa(3,60,3,59);
			MARBENa(3,59,3,60);
			
			MARBENa(2,61,2,61);
			MARBENa(3,61,3,61);
			
			
			MARBENa(16,23,0,6);
			MARBENa(15,23,0,6);
			MARBENa(1,15,0,14);
			MARBENa(2,64,0,63);
		
		if (eventDie !=0) { 
			MARBENa.NOEVENT++; 
		};
	}
};
