/*
 * Declares only int constants, in three runs that each restart at zero: one from 0 to 11, one from
 * 0 to 65 that holds the timeout, interim and retry timer events at 34 to 36, and one from 0 to
 * 56. The class has no state and no methods, so other code reads these values directly. Because
 * the runs overlap, a bare int does not say which run it came from, and the caller must already
 * know which set it is comparing against.
 */
package fr.lanrenix.diameterimpl.core.MARBENd;

public class MARBENh {
    /**
     * First run, 0 to 11. These are static final ints set from literals, so they are compile-time
     * constants and their values are copied into each class that uses them. A changed value takes
     * effect in those classes only after they are recompiled too.
     */
    public static final int MARBENnc = 0;
    public static final int LANRENIXSb = 1;
    public static final int MARBENqb = 2;
    public static final int MARBENbb = 3;
    public static final int LANRENIXOb = 4;

    public static final int MARBENk = 5;
    public static final int MARBENob = 6;

    /**
     * MARBENU and MARBENwc below both equal 7, so an equality test cannot tell them apart. A
     * switch cannot list both as separate case labels, since Java rejects duplicate case
     * constants. From here the run goes on from 8 to 11, so it has one value fewer than it has
     * names.
     */
    public static final int MARBENU = 7;
    public static final int MARBENwc = 7;
    public static final int MARBENj = 8;
    public static final int MARBENM = 9;
    public static final int MARBENw = 10;
    public static final int MARBENub = 11;

    /**
     * The second run starts again at 0, so each of its first twelve values also equals a member of
     * the first run; for example MARBENJ and MARBENnc are both 0. It climbs by one per name, with
     * no gaps or repeats, up to 65.
     */
    public static final int MARBENJ = 0;
    public static final int MARBENg = 1;
    public static final int MARBENv = 2;
    public static final int MARBENvb = 3;
    public static final int MARBENQ = 4;

    public static final int MARBENL = 5;
    public static final int MARBENi = 6;
    public static final int LANRENIXYb = 7;
    public static final int MARBENic = 8;
    public static final int MARBENm = 9;
    public static final int MARBENjb = 10;
    public static final int MARBENE = 11;
    public static final int MARBENY = 12;
    public static final int MARBENsc = 13;
    public static final int MARBENp = 14;
    public static final int MARBENN = 15;
    public static final int MARBENgc = 16;
    public static final int MARBENe = 17;
    public static final int LANRENIXNb = 18;
    public static final int MARBENpc = 19;
    public static final int LANRENIXKb = 20;
    public static final int LANRENIXPb = 21;
    public static final int MARBENZ = 22;
    public static final int LANRENIXMb = 23;
    public static final int MARBENpb = 24;
    public static final int LANRENIXAc = 25;
    public static final int MARBENy = 26;
    public static final int MARBENs = 27;
    public static final int MARBENF = 28;
    public static final int MARBENK = 29;
    public static final int MARBENH = 30;
    public static final int LANRENIXAb = 31;
    public static final int MARBENkc = 32;
    public static final int MARBENB = 33;
    
    /**
     * The three timer events take 34, 35 and 36, right after MARBENB at 33, and LANRENIXZb carries
     * on at 37. The third run also uses 34 to 36, for MARBENd, MARBENrc and MARBENA, so a timer
     * event value matches those names as well if it is compared against that run.
     */
    public static final int TIMEOUT_TIMER_EVENT = 34;
    public static final int INTERIM_TIMER_EVENT = 35;
    public static final int RETRY_TIMER_EVENT = 36;
    public static final int LANRENIXZb = 37;

    public static final int LANRENIXCc = 38;
    public static final int MARBENdb = 39;
    public static final int LANRENIXCb = 40;
    public static final int MARBENxc = 41;

    public static final int MARBENkb = 42;
    public static final int MARBENjc = 43;
    public static final int MARBENtc = 44;
    public static final int MARBENib = 45;

    public static final int MARBENG = 46;
    public static final int MARBENf = 47;
    public static final int MARBENq = 48;
    public static final int MARBENgb = 49;

    public static final int MARBENwb = 50;
    public static final int MARBENt = 51;
    public static final int MARBENhb = 52;
    public static final int LANRENIXFc = 53;

    public static final int MARBENa = 54;
    public static final int LANRENIXVb = 55;
    public static final int MARBENxb = 56;
    public static final int MARBENV = 57;

    public static final int LANRENIXIb = 58;
    public static final int MARBENoc = 59;
    public static final int MARBENeb = 60;
    public static final int MARBENyb = 61;

    public static final int MARBENlb = 62;
    public static final int MARBEND = 63;
    public static final int LANRENIXDc = 64;
    public static final int MARBENb = 65;

    /**
     * The third run climbs from 0 to 56 in steps of one and overlaps the first two runs at every
     * value they share; for instance MARBENyc, MARBENJ and MARBENnc all equal 0.
     */
    public static final int MARBENyc = 0;
    public static final int MARBENC = 1;
    public static final int MARBENT = 2;
    public static final int MARBENzc = 3;
    public static final int MARBENh = 4;

    public static final int MARBENR = 5;
    public static final int MARBENI = 6;
    public static final int MARBENS = 7;
    public static final int MARBENmc = 8;
    public static final int MARBENr = 9;
    public static final int LANRENIXDb = 10;
    public static final int MARBENec = 11;

    public static final int LANRENIXHb = 12;
    public static final int MARBENX = 13;
    public static final int LANRENIXQb = 14;
    public static final int LANRENIXEb = 15;
    public static final int MARBENW = 16;
    public static final int MARBENcc = 17;
    public static final int MARBENrb = 18;
    public static final int MARBENsb = 19;
    public static final int LANRENIXFb = 20;
    public static final int MARBENvc = 21;
    public static final int MARBENc = 22;
    public static final int MARBENcb = 23;
    public static final int MARBENab = 24;

    public static final int MARBENx = 25;
    public static final int LANRENIXBc = 26;
    public static final int MARBENnb = 27;
    public static final int MARBENtb = 28;
    public static final int MARBENz = 29;
    public static final int LANRENIXJb = 30;
    public static final int MARBENn = 31;
    public static final int LANRENIXGb = 32;
    public static final int MARBENlc = 33;
    public static final int MARBENd = 34;

    public static final int MARBENrc = 35;
    public static final int MARBENA = 36;
    public static final int MARBENdc = 37;
    public static final int LANRENIXLb = 38;
    public static final int LANRENIXRb = 39;
    public static final int MARBENP = 40;
    public static final int MARBENu = 41;
    
    public static final int LANRENIXEc = 42;
    public static final int LANRENIXXb = 43;
    public static final int MARBENbc = 44;
    public static final int MARBENfb = 45;
    public static final int MARBENhc = 46;
    public static final int MARBENl = 47;
    public static final int LANRENIXWb = 48;
    public static final int LANRENIXBb = 49;
    public static final int LANRENIXUb = 50;
    public static final int MARBENO = 51;
    public static final int MARBENfc = 52;
    public static final int LANRENIXTb = 53;
    public static final int MARBENac = 54;
    public static final int MARBENo = 55;
    /**
     * MARBENqc ends the third run at 56, so the highest value in the class is 65, in the second
     * run.
     */
    public static final int MARBENqc = 56;

}
