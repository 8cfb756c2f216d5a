/*
 * Represents one Diameter session that runs every incoming request and outgoing message through a
 * state machine (MARBENbc) chosen by a type code in createStateMachine. On a request it records
 * the hop-by-hop and end-to-end IDs and certain AVPs, so that sendMessage can put them back on the
 * matching answer. Requests that arrive while an answer is awaited are buffered in
 * pendingMessages, and handleEvent replays them once either of two event types clears that wait.
 * After each handled message the session moves its machine with transition, delivers to the engine
 * when statusFor reports ok, hands the machine's next message to the router, and calls delete once
 * a final state is reached. delete either pools the session for reuse through reset or closes its
 * machine, and the session is saved to the session store after most changes when HA is enabled.
 */
package fr.lanrenix.diameterimpl.core.MARBENa;

import fr.lanrenix.diameter.DiameterAVP;
import fr.lanrenix.diameter.DiameterEvent;
import fr.lanrenix.diameter.DiameterInitializationFailedException;
import fr.lanrenix.diameter.DiameterInvalidMessageReceivedEvent;
import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameter.DiameterSessionDeletedEvent;
import fr.lanrenix.diameter.DiameterStatus;
import fr.lanrenix.diameterimpl.core.GatedLogger;
import fr.lanrenix.diameterimpl.core.MARBENd.MARBENe;
import fr.lanrenix.diameterimpl.core.MARBENd.MARBENf;
import fr.lanrenix.diameterimpl.core.MARBENd.MARBENg;
import fr.lanrenix.diameterimpl.core.ProviderHandle;
import fr.lanrenix.diameterimpl.core.DiameterMessageDispatcher;
import fr.lanrenix.diameterimpl.core.MARBENle;
import fr.lanrenix.diameterimpl.core.MARBENme;
import fr.lanrenix.diameterimpl.core.MARBENoe;
import fr.lanrenix.diameterimpl.core.MARBENrb;
import fr.lanrenix.diameterimpl.core.DiameterRuntimeException;
import fr.lanrenix.diameterimpl.core.MARBENwe;
import fr.lanrenix.diameterimpl.core.DiameterProviderImpl;
import fr.lanrenix.diameterimpl.core.SessionEndHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Diameter session
 */
public class MARBENs extends MARBENrb {
	private static final long serialVersionUID = 3119839689905866242L;

	/**
	 * Fallback state used by receiveMessage and handleEvent when transition rejects the state the
	 * machine returned; -1 at start and after reset.
	 */
	private int pendingState = -1;
	/**
	 * Requests (and invalid messages) received while awaitingAnswer is true; handleEvent replays
	 * them one at a time through receiveMessage.
	 */
	private MARBENab pendingMessages;
	/**
	 * IDs pushed by receiveMessage for each request and removed one per answer by sendMessage, so
	 * these two queues must stay in step.
	 */
	private MARBENab hopByHopIds;
	private MARBENab endToEndIds;
    // key: HbH+EtE, value: ArrayList of DiameterAVP (only stored when AVPs are found)
	private Hashtable savedAvps = new Hashtable();
    // extraAvps refers to all saved extra AVPs for the session
	private ArrayList<DiameterAVP> extraAvps;
	/**
	 * The state machine for stateType; createStateMachine assigns it as a side effect as well as
	 * returning it.
	 */
	private MARBENbc sessionState;
	/**
	 * Set and read only through the accessors below; no logic here uses either timestamp.
	 */
	private long firstTimestamp = 0;
	private long secondTimestamp = 0;
	/**
	 * Type code that sessionState was built for; reset compares against it to decide between
	 * rebuilding and rebinding.
	 */
	private int stateType;

	/**
	 * Set only by terminateWhenIdle when no transactions are open, and cleared by reset; once set,
	 * receiveMessage stops normal processing.
	 */
	private boolean terminated;
	/**
	 * True from the moment an outgoing message is handed to the router until handleEvent receives
	 * one of its two clearing event types; while true, receiveMessage buffers instead of
	 * processing.
	 */
	private boolean awaitingAnswer = false;
	/**
	 * State recorded when sendThroughState hands a message to the router; handleEvent tests it
	 * with isFinal to decide whether to delete the session.
	 */
	private int savedState;
	
	/**
	 * Counter handed out by nextSequence, restarted at 0 by reset.
	 */
	private int sequence = 0;
	/**
	 * Returned by isExchangeDone; the constructors and reset set it to true.
	 */
	private boolean open;
	private int counter;
	public static boolean MARBENh;

	/**
	 * LOGGER comes from GatedLogger for tracing, while ERROR_LOGGER is a plain java.util.logging
	 * logger used for failures to build the state machine.
	 */
	private static final Logger LOGGER = GatedLogger.getLogger(decodeString(decodeChars("")));
	private static final Logger ERROR_LOGGER = Logger.getLogger(decodeString(decodeChars("")));

	/**
	 * Builds a session without assigning a session ID, so MARBENo keeps whatever the superclass
	 * gives it; a failure in createStateMachine is logged and construction still completes.
	 */
	public MARBENs(DiameterMessageDispatcher provider, int type) {
        LOGGER.log(Level.FINER, strings[46]);
        sessionEngine = provider;
        stateType = type;

        try{
            sessionState = createStateMachine(type);
        }catch(DiameterInitializationFailedException e){
        	LOGGER.log(Level.FINEST, strings[45]);
        	ERROR_LOGGER.log(Level.SEVERE, strings[45]);
        }

        // The provider is taken from the dispatcher, so the dispatcher must already be bound to
        // one.
        this.diameterProvider = sessionEngine.getProvider();
        this.open = true;
        pendingMessages = new MARBENab();
        hopByHopIds = new MARBENab();
        endToEndIds = new MARBENab();
    }

    /**
     * Same setup as the other constructor, but also stores the session ID in MARBENo; later code
     * uses it to fill the Session-Id of outgoing messages and to notify sessionDeleted.
     */
    public MARBENs(DiameterMessageDispatcher provider, String sessionId, int type) {
        super();

        if(LOGGER.isLoggable(Level.FINER)){
        	LOGGER.log(Level.FINER, strings[4], strings[54]);
        }
        this.sessionEngine = provider;
        this.MARBENo = sessionId;
        this.stateType = type;

        try{
            sessionState = createStateMachine(type);
        }catch(DiameterInitializationFailedException e){
        	if(ERROR_LOGGER.isLoggable(Level.WARNING))
        		ERROR_LOGGER.log(Level.WARNING, strings[7],new Object[]{ strings[8], e, e.getMessage() });
        }

        this.diameterProvider = sessionEngine.getProvider();
        this.open = true;
        this.pendingMessages = new MARBENab();
        this.hopByHopIds = new MARBENab();
        this.endToEndIds = new MARBENab();
        LOGGER.log(Level.FINE, strings[3], strings[54]);
    }

    /**
     *  Resets the session so that it can be reused.
     */
    public void reset(DiameterMessageDispatcher provider, String sessionId, int type) {
        // Reset prepares a pooled session for reuse, clearing every per-exchange field so that
        // nothing from the previous session leaks into the new one.
        if(LOGGER.isLoggable(Level.FINER)){
        	LOGGER.log(Level.FINER, strings[4], strings[6]);
        }
        super.reset();

        this.sessionEngine = provider;
        this.MARBENo = sessionId;
        try{
          // The state machine is rebuilt only when the type code changes; otherwise the existing
          // machine is rebound to this session, so a pooled session of the same type keeps its
          // machine object. stateType is updated only after creation succeeds.
          if (stateType != type) {
            sessionState = createStateMachine(type);
            stateType = type;
          } else {
            sessionState.bind(type,this);
          }
        }catch(DiameterInitializationFailedException e){
        	if(ERROR_LOGGER.isLoggable(Level.WARNING)){
        		ERROR_LOGGER.log(Level.WARNING, strings[7],new Object[]{ strings[8], e, e.getMessage() });
        	}
        }

        // New empty queues discard any IDs or buffered requests left by the previous use, so a
        // stale ID can never end up on a new answer.
        this.pendingMessages = new MARBENab();
        this.hopByHopIds = new MARBENab();
        this.endToEndIds = new MARBENab();
        this.diameterProvider = sessionEngine.getProvider();
        this.open = true;
        this.pendingState=-1;
        this.savedState=-1;
        this.firstTimestamp = 0;
        this.secondTimestamp = 0;
        this.terminated = false;
        this.awaitingAnswer = false;
        // savedAvps is cleared in place, and extraAvps is cleared only if a list was ever created.
        this.savedAvps.clear();
        if(this.extraAvps!=null)
            this.extraAvps.clear();
        this.sequence = 0;
        LOGGER.log(Level.FINE, strings[3], strings[6]);
    }

    /**
     * Maps a type code to a concrete machine with independent if tests, so exactly one class
     * matches each listed code; for example, 8 builds MARBENe. A code with no match leaves
     * sessionState unchanged and returns it, which is null for a session that never had a machine.
     */
    public MARBENbc createStateMachine(int type) 
    throws DiameterInitializationFailedException{

    	if(LOGGER.isLoggable(Level.FINER)){
    		LOGGER.log(Level.FINER, strings[4], strings[53]);
    	}
		if(type == 2){
			sessionState = new MARBENlc(this);
		}
	    if(type == 0){
	    	sessionState = new MARBENnc(this);
	    }
	    if(type == 1){
	    	sessionState = new MARBENmc(this);
	    }
	    if(type == 5){
	    	sessionState = new MARBENqc(this);
	    }
	    if(type == 21){
	    	sessionState = new MARBENjc(this);
	    }
	    if(type == 25){
	    	sessionState = new MARBENzc(this);
	    }
	    if(type == 3){
	    	sessionState = new MARBENrc(this);
	    }
	    if(type == 19){
	    	sessionState = new MARBENkc(this);
	    }
	    if(type == 23){
	    	sessionState = new MARBENad(this);
	    }
	    if(type == 4){
	    	sessionState = new MARBENpc(this);
	    }
	    if(type == 20){
	    	sessionState = new MARBENic(this);
	    }
	    if(type == 24){
	    	sessionState = new MARBENyc(this);
	    }
	    if(type == 6){
	    	sessionState = new MARBENoc(this);
	    }
	    if(type == 8){
	    	sessionState = new MARBENe(this);
	    }
	    if(type == 10){
	    	sessionState = new MARBENg(this);
	    }
	    if(type == 9){
	    	sessionState = new MARBENf(this);
	    }
	    if(type == 13){
	    	sessionState = new MARBENgc(this);
	    }
	    if(type == 11){
	    	sessionState = new MARBENhc(this);
	    }
	    if(type == 12){
	    	sessionState = new MARBENfc(this);
	    }
	    if(type == 18){
	    	sessionState = new MARBENwc(this);
	    }
	    if(type == 16){
	    	sessionState = new MARBENxc(this);
	    }
	    if(type == 17){
	    	sessionState = new MARBENvc(this);
	    }
	    if(type == 29){
	    	sessionState = new MARBENtc(this);
	    }
	    if(type == 27){
	    	sessionState = new MARBENuc(this);
	    }
	    if(type == 28){
	    	sessionState = new MARBENsc(this);
	    }
	    if(type == 33){
	    	sessionState = new MARBENcc(this);
	    }
	    if(type == 31){
	    	sessionState = new MARBENec(this);
	    }
	    if(type == 32){
	    	sessionState = new MARBENdc(this);
	    }
	    LOGGER.log(Level.FINE, strings[3], strings[53]);
	    return sessionState;
    }

    /**
     * Will process incoming request messages or buffer them if they come while we are in middle of processing
     * another message
     */
    public synchronized void receiveMessage(DiameterMessage request) {

        if(LOGGER.isLoggable(Level.FINER)){
        	LOGGER.log(Level.FINER, strings[4], strings[36]);
        	LOGGER.log(Level.FINER, strings[39], new Object[]{ request.toString() });
        }

        // Stays ok unless the router send in the ready branch below returns another status.
        DiameterStatus status = DiameterStatus.ok;
        boolean saveAvps = false;
        ArrayList avpList = new ArrayList();

        if(LOGGER.isLoggable(Level.FINER)){
        	LOGGER.log(Level.FINER, strings[34] + awaitingAnswer + strings[40] + isTerminated());
        }

        // Three cases: an active, idle session processes the message; an active session awaiting
        // an answer buffers it; a terminated session only runs requests into the terminated
        // transition.
        if (!isTerminated() && !awaitingAnswer) {
            if (request.getRequestBit()) {

                // The IDs are queued so that the answer built later by sendMessage reuses them.
                hopByHopIds.addId(((MARBENwe)request).getHopbyHopId());
                endToEndIds.addId(((MARBENwe)request).getEndtoEndId());
                saveAvps = true;//we want to save these AVPs in the session - HbH ID, EtE ID, AVP list

                // The key joins both IDs as decimal text; for example, hop-by-hop 12 and
                // end-to-end 345 give "12345", and sendMessage builds the same key to find them
                // again.
                String key = ((MARBENwe)request).getHopbyHopId()+""+((MARBENwe)request).getEndtoEndId();
                // Gathers every matching AVP by chaining find and findNext; the list is stored
                // only when at least one was found, so sendMessage finds nothing for requests that
                // had none.
                DiameterAVP dAVP = request.find(strings[38], strings[42]);
                while(dAVP!=null){
                    avpList.add(dAVP);
                    dAVP=request.findNext(strings[38], strings[42], dAVP);
                }
                if(avpList!=null && avpList.size()>0)
                    savedAvps.put(key, avpList);
            } else if (((SessionManager) sessionEngine).MARBENi()){
                //It is a network node: keep the extra AVPs found in the message
                DiameterAVP extraAvp = request.find(strings[44], strings[42]);
                // A new list replaces extraAvps only when the first matching AVP exists; if none
                // is found, the list from an earlier message is kept.
                if(extraAvp!=null)
                    extraAvps = new ArrayList<>();
                while(extraAvp!=null){
                    extraAvps.add(extraAvp);
                    extraAvp = request.findNext(strings[44], strings[42], extraAvp);
                }
            }

            //process the message
            this.sessionState.onRequest(request);

            // handle maps the request to a state code, where true marks it as incoming; that code
            // drives the transition, the delivery check and the final-state check.
            int previousState = this.getStateMachine().handle(request, true);

            LOGGER.log(Level.FINER, strings[37] + previousState);

            // When the machine rejects that state, the session falls back to pendingState; the
            // result of that second transition is not checked.
            if(!this.transition(previousState)){

            	if(LOGGER.isLoggable(Level.FINER)){
                	LOGGER.log(Level.FINER, strings[28]);
            		LOGGER.log(Level.FINER, strings[27] + pendingState);
            	}

                previousState = pendingState;
                this.transition(previousState);
            }

            if (((SessionManager) sessionEngine).getStack().isHaEnabled()) {
              getEngine().getSessionStore().add(this);
            }

            // The request reaches the application only when the machine reports ok for the
            // resulting state, and only then is activity stamped.
            if (this.getStateMachine().statusFor(previousState) == DiameterStatus.ok){
              getEngine()
                .deliverMessage(this, request);

              this.updateLastActivity(true);
              LOGGER.log(Level.FINE, strings[24]);
            }

            // Only requests (saveAvps is true) with a next message queued by the machine cause a
            // send. A ready machine hands the message straight to the router; otherwise it goes
            // through sendMessage and the full send path.
            if (saveAvps && this.getStateMachine().nextMessage() != null) {
                if (this.getStateMachine().isReady()) {
                  /* hand the machine's next message to the router */
                  MARBENoe pse = new MARBENoe(this,getStateMachine().nextMessage());
                  status = ((SessionManager) sessionEngine).getStack().getRouter().sendSessionMessage(pse,this);
                  if (((SessionManager) sessionEngine).getStack().isHaEnabled()) {
                    getEngine().getSessionStore().add(this);
                  }

                  if(status != DiameterStatus.ok){
                    if(this.handleEventCode(MARBENnc.SEND_FAILURE_EVENT) != DiameterStatus.ok){
                      LOGGER.log(Level.FINE, strings[35]);
                    }
                  }
                } else {
                  this.sendMessage(getStateMachine().nextMessage());

                  // awaitingAnswer is set after sendMessage returns, and previousState switches to
                  // savedState, which sendThroughState set when it handed the message off, so the
                  // final-state check below uses that state.
                  this.awaitingAnswer = true;
                  previousState = this.savedState;

                  if(status != DiameterStatus.ok){
                    if(this.handleEventCode(MARBENnc.SEND_FAILURE_EVENT) != DiameterStatus.ok){
                      LOGGER.log(Level.FINE, strings[35]);
                    }
                  }

                  if ( ((SessionManager) sessionEngine).getStack().isHaEnabled()) {
                    getEngine().getSessionStore().add(this);
                  }
                }
            }

            // Reaching a final state deletes the session; delete itself decides whether it is
            // removed at once or only marked to terminate.
            if(this.getStateMachine().isFinal(previousState)){
              LOGGER.log(Level.FINE, strings[43]);
              this.delete();
            }
        } else if (!isTerminated()) {
            // an answer is awaited: buffer the message
            this.pendingMessages.add(request);
        } else {
            LOGGER.log(Level.FINE, strings[41]);
            // On a terminated session, answers are only logged; requests still reach onRequest
            // before the REQUEST_ON_TERMINATED transition.
            if(request.getRequestBit()){
                this.sessionState.onRequest(request);
                this.transition(MARBENnc.REQUEST_ON_TERMINATED);
            }
        }

        if(LOGGER.isLoggable(Level.FINE)){
        	LOGGER.log(Level.FINE, strings[3], strings[36]);
        }
    }

    public synchronized boolean transition(int state) {

        if(LOGGER.isLoggable(Level.FINER)){
        	LOGGER.log(Level.FINER, strings[4], strings[5]);
        	LOGGER.log(Level.FINER, strings[2], new Object[]{ Integer.valueOf(state) });
        }

        // The machine alone decides whether the state is accepted; this method only reports its
        // verdict and logs a rejection.
        boolean validated = this.sessionState.processEvent(state);
        if (!validated) {
            LOGGER.log(Level.FINEST, strings[0] + state + strings[1]);
            return false;
        }

        LOGGER.log(Level.FINE, strings[3], strings[5]);
        return true;
    }

    public synchronized DiameterStatus handleEventCode(int pseEventCode){

        if(LOGGER.isLoggable(Level.FINER)){
        	LOGGER.log(Level.FINER, strings[4], strings[48]);
        	LOGGER.log(Level.FINER, strings[2], new Object[]{ Integer.valueOf(pseEventCode) });
        }

        int newState = MARBENnc.NO_STATE;
        LOGGER.log(Level.FINER, strings[51] + pseEventCode);
        boolean validated;

        // A terminated session whose machine does not accept the code is driven to NO_STATE.
        // Otherwise pick maps the code to a state, and NO_STATE returns acctEventAnalysisFail at
        // once, with no store update and no delete.
        if (isTerminated() && !this.getStateMachine().accepts(pseEventCode)) {
            LOGGER.log(Level.FINER, strings[49]);
            validated = transition(newState);
        }else{
            newState = this.getStateMachine().pick(pseEventCode);
            if (newState == MARBENnc.NO_STATE) {
                LOGGER.log(Level.FINER, strings[52]);
                return DiameterStatus.acctEventAnalysisFail;
            }
            LOGGER.log(Level.FINER, strings[49]);
            validated = transition(newState);
        }

        // A rejected transition is only logged; the method still returns ok.
        if (!validated) {
            LOGGER.log(Level.FINER, strings[47]);
        }
        if (((SessionManager) sessionEngine).getStack().isHaEnabled()) {
          getEngine().getSessionStore().add(this);
        }

        // In the terminated branch newState is still NO_STATE, so whether that counts as final is
        // up to the machine.
        if (this.getStateMachine().isFinal(newState)){
            LOGGER.log(Level.FINER, strings[50]);
            delete();
        }
        LOGGER.log(Level.FINE, strings[3], strings[48]);
        return DiameterStatus.ok;
    }

    public synchronized void delete() {

        if(LOGGER.isLoggable(Level.FINER)){
        	LOGGER.log(Level.FINER, strings[4], strings[30]);
        }

        // When the provider's MARBENj() is true, the session is only taken out of the router's
        // session table once no transactions are open; it is never pooled and no deleted event is
        // sent on this path. Otherwise it is marked to terminate when idle.
        if (((DiameterProviderImpl)diameterProvider).MARBENj()) {
            if(getOpenTransactions()<=0){
                try {
                    ((SessionManager) sessionEngine).getStack().getRouter().getSessionTable()
                            .removeSession(this);
                } catch (Exception e) {
                	if(LOGGER.isLoggable(Level.INFO))
                		LOGGER.log(Level.INFO, strings[29]);
                }
                return;
            }
            this.terminateWhenIdle();
            return;
        }

        // Full deletion needs either the exchange done and the session terminated, or no open
        // transactions and no awaited answer; in any other case the session is only marked to
        // terminate.
        if ((isExchangeDone() && isTerminated()) || (this.getOpenTransactions() == 0 && !awaitingAnswer)) {
            LOGGER.log(Level.FINER, strings[31], getSessionId());

            try {
                ((SessionManager) sessionEngine).getStack().getRouter().getSessionTable()
                        .removeSession(this);
            } catch (Exception e) {
            	if(LOGGER.isLoggable(Level.INFO))
            		LOGGER.log(Level.INFO, strings[29]);
            }

            // With pooling on, the machine is closed and the session is queued for reuse. With a
            // reuse delay it is first removed from delayedSessions and then offered again, so it
            // appears there once; without one it is removed from and re-offered to sessionPool in
            // the same way.
            if (!((SessionManager) sessionEngine).getStack().isSessionPoolingDisabled()) {
                this.getStateMachine().close();
                if (sessionEngine.hasReuseDelay()) {
                    if(((SessionManager) sessionEngine).delayedSessions.contains(this)){
                        ((SessionManager) sessionEngine).delayedSessions.remove(this);
                    }
                    setReuseDelay(sessionEngine.getReuseDelay());
                    ((SessionManager) sessionEngine).delayedSessions.offer(this);
                }else if(((SessionManager) sessionEngine).sessionPool.contains(this)){
                    ((SessionManager) sessionEngine).sessionPool.remove(this);
                    ((SessionManager) sessionEngine).sessionPool.offer(this);
                }else{
                    ((SessionManager) sessionEngine).sessionPool.offer(this);
                }
            } else {
                this.getStateMachine().close();
            }

            LOGGER.log(Level.FINER, strings[33]);

            //Notify the SessionListener that the session has been deleted
            DiameterMessageDispatcher provider = getEngine();
            // Listeners get a DiameterSessionDeletedEvent only when the engine has deleted events
            // turned on.
            if (provider.isSessionDeletedEvents()){
                DiameterSessionDeletedEvent se = new  DiameterSessionDeletedEvent(getEngine().getProvider(), this);
                se.setDiameterProvider(getEngine().getProvider());
                getEngine().deliverEvent(this,se);
            }

            // The engine is told the session ID last, after the pooling and the event.
            sessionEngine.sessionDeleted(MARBENo);
        } else {
            this.terminateWhenIdle();
            LOGGER.log(Level.FINER, strings[32]);
        }

        if(LOGGER.isLoggable(Level.FINER)){
        	LOGGER.log(Level.FINER, strings[3], strings[30]);
        }
    }

    /**
     * @param timestamp long
     */
    public void setFirstTimestamp(long timestamp){
        // Plain setter; nothing here reads the value back except the getter.
        this.firstTimestamp = timestamp;
    }

    /**
     * @param timestamp long
     */
    public void setSecondTimestamp(long timestamp){
        this.secondTimestamp = timestamp;
    }

    /**
     * @return long
     */
    public long getFirstTimestamp(){
        return firstTimestamp;
    }

    /**
     * @return long
     */
    public long getSecondTimestamp(){
        return secondTimestamp;
    }

    public int getStateType(){
        return this.stateType;
    }
    public MARBENbc getStateMachine() {
        return sessionState;
    }

    /**
     * Replaces the machine without touching stateType, so a later reset still compares against the
     * old type code.
     */
    public void setStateMachine(MARBENbc mbc){
        this.sessionState = mbc;
    }

    /**
     * Async event received, notify state we in of this
     *
     * @param diameterEvent Object
     */
    public synchronized void handleEvent(DiameterEvent diameterEvent) {

        if(LOGGER.isLoggable(Level.FINER)){
        	LOGGER.log(Level.FINER, strings[4], strings[23]);
        	LOGGER.log(Level.FINER, strings[22] + diameterEvent.toString());
        }

        // Both event types below are handled the same way: the wait is cleared, the session goes
        // idle, it is deleted if savedState is final, and at most one buffered message is
        // replayed. The rest stay queued until the next such event or send.
        if (diameterEvent instanceof MARBENme) {

            this.awaitingAnswer = false;

            // The final check uses savedState, the state recorded when the outgoing message was
            // handed off, not the current machine state.
            boolean isFinal = getStateMachine().isFinal(savedState);
            setIdle(true);

            if (isFinal) {
                delete();
            } else {
                if (((SessionManager) sessionEngine).getStack().isHaEnabled()) {
                    getEngine().getSessionStore().add(this);
                    }
            }

        	if(!this.pendingMessages.isEmpty()){
                this.receiveMessage((DiameterMessage)pendingMessages.remove());
            }
        }
        else if (diameterEvent instanceof MARBENle) {

            this.awaitingAnswer = false;

            // Reads sessionState directly; it is the same object getStateMachine returns.
            boolean isFinal = sessionState.isFinal(savedState);
            setIdle(true);

            if (isFinal){
                delete();
            }else{
                if ( ((SessionManager) sessionEngine).getStack().isHaEnabled()) {
                    getEngine().getSessionStore().add(this);
                  }
            }

            if(!this.pendingMessages.isEmpty()){
                this.receiveMessage((DiameterMessage)pendingMessages.remove());
            }
        }
        else if (diameterEvent instanceof DiameterInvalidMessageReceivedEvent){
          // An invalid message is run through the machine as if it were a request, with
          // INVALID_RECEIVED as the state and pendingState as the fallback, just like
          // receiveMessage does with handle's result.
          this.sessionState.onRequest(((DiameterInvalidMessageReceivedEvent)diameterEvent).getInvalidMessageReceived());
          int previousState = MARBENnc.INVALID_RECEIVED;

          LOGGER.log(Level.FINER, strings[25]);
          if (!this.transition(MARBENnc.INVALID_RECEIVED)) {
              if(LOGGER.isLoggable(Level.FINER)){
              	LOGGER.log(Level.FINER, strings[28]);
              	LOGGER.log(Level.FINER, strings[27] + pendingState);
              }
              previousState = pendingState;
              this.transition(previousState);
          }

          if (((SessionManager) sessionEngine).getStack().isHaEnabled()) {
            getEngine().getSessionStore().add(this);
          }

          // The invalid message is delivered to the application only when the machine reports ok
          // for the resulting state.
          DiameterStatus answerStatus = this.getStateMachine().statusFor(previousState);
          if (answerStatus == DiameterStatus.ok){
            getEngine()
                .deliverMessage(this,((DiameterInvalidMessageReceivedEvent)diameterEvent).getInvalidMessageReceived());

            this.updateLastActivity(true);

            LOGGER.log(Level.FINE, strings[24]);
          }

          boolean isFinal = this.getStateMachine().isFinal(previousState);
          if(isFinal){
        	  LOGGER.log(Level.FINE,strings[26]);
        	  this.delete();
          }else{
        	// When the session is active and still awaiting an answer, the invalid message is
        	// buffered so that a later clearing event replays it; otherwise it is only logged.
        	if(isTerminated() || !this.awaitingAnswer){
        		LOGGER.log(Level.FINE,strings[21]);
        	}else{
              this.pendingMessages.add(((DiameterInvalidMessageReceivedEvent)diameterEvent).getInvalidMessageReceived());
        	}
          }
        }
        if(LOGGER.isLoggable(Level.FINER)){
        	LOGGER.log(Level.FINER, strings[3], strings[23]);
        }

    }

    public int getPendingState(){
        return pendingState;
    }

    public void setPendingState(int pState){
        this.pendingState = pState;
    }

    /**
     * Returns the open flag that the constructors and reset set.
     */
    public boolean isExchangeDone() {
        return open;
    }

    public void terminateWhenIdle() {
        // With no open transactions the session is marked terminated and the stack's
        // SessionEndHandler, if any, is told its ID, with any exception from it logged at INFO.
        // Otherwise termination is deferred, and sendMessage retries it through
        // isTerminationPending.
        if (this.getOpenTransactions() == 0) {
            this.terminated = true;

            try {
                SessionEndHandler runtimeSession = ((SessionManager) sessionEngine).getStack().getSessionEndHandler();
                if (runtimeSession != null){
                  runtimeSession = ((SessionManager) sessionEngine).getStack().getSessionEndHandler();
                  runtimeSession.sessionEnded(this.MARBENo);
                }
            } catch (Exception e) {
            	if(LOGGER.isLoggable(Level.INFO))
            		LOGGER.log(Level.INFO, strings[20]);
            }
        } else {
            this.deferTermination(true);
        }
        LOGGER.log(Level.FINE, strings[19]);
    }

    public boolean isTerminated() {
        return terminated;
    }

    /**
     * Get my AppId
     *
     * @return long
     */
    public long getApplicationId() {

        // Comes from the engine, so every session of one engine reports the same value.
        return sessionEngine.getApplicationId();
    }

    /**
     * Returns the Peer FQDN this session resides on
     * @return String
     */
    public String getPeerFQDN(){
        // Returns the inherited MARBENC field as it stands.
        return this.MARBENC;
    }

    /**
     * Supply a message for sending to peer
     *
     * @param diameterMessage DiameterMessage
     */
    public synchronized void sendMessage(DiameterMessage diameterMessage) {

        if(LOGGER.isLoggable(Level.FINE)){
        	LOGGER.log(Level.FINE, strings[4], strings[9]);
        	LOGGER.log(Level.FINE,strings[16] + diameterMessage);
        }

        // For an answer, one hop-by-hop and one end-to-end ID are taken from the queues and set on
        // the message, and the same concatenated key then pulls the AVPs saved from the matching
        // request. With two requests queued, the first answer sent gets the IDs that MARBENab
        // returns first.
        if (!diameterMessage.getRequestBit()) {
          //This is an Answer, use the HopByHop, and EndToEnd IDs stored in session
          //Also if any AVPs had been stored earlier, add them here
            Long hbhId = hopByHopIds.removeId();
            Long eteId = endToEndIds.removeId();
            diameterMessage.setHopbyHopId(hbhId);
            diameterMessage.setEndtoEndId(eteId);

            String key = (hbhId) + ""
                + (eteId);

            // remove both fetches and discards the entry, so saved AVPs are attached to at most
            // one answer.
            ArrayList al = (ArrayList) savedAvps.remove(key);

            if(al!=null && al.size()>0){
                for(int i=0;i<al.size();i++){
                    diameterMessage.add((DiameterAVP)al.get(i));
                }

            }
        } else if (((SessionManager) sessionEngine).MARBENi() && extraAvps!= null && !extraAvps.isEmpty()) {

            for(int j = 0; j < extraAvps.size();j++){
                diameterMessage.add(extraAvps.get(j));
            }
        }

        // An explicit Session-Id already on the message is kept; only a missing one is filled from
        // MARBENo.
        if(diameterMessage.getSessionIdAVPValue()==null){
            diameterMessage.setSessionIdAVPValue(this.MARBENo);
        }


        // A terminated session sends only when a send was queued; that flag is cleared first.
        // Otherwise the message is dropped with a log entry.
        if (this.isTerminated()){
            if (!isSendQueued()) {
            	LOGGER.log(Level.FINE,strings[13]);
            }else{
                setSendQueued(false);
                if (this.isTerminationPending()) {
                    this.terminateWhenIdle();
                }
                sendThroughState(diameterMessage);
            }
        }else{
            setSendQueued(false);
            // A pending termination is retried before the send, so terminateWhenIdle may set
            // terminated while this message still goes out.
            if (this.isTerminationPending()) {
                this.terminateWhenIdle();
            }
            sendThroughState(diameterMessage);
        }

      if(LOGGER.isLoggable(Level.FINE)){
    	  LOGGER.log(Level.FINE, strings[3], strings[9]);
      }
    }

    // Runs an outgoing message through the session state machine
    private void sendThroughState(DiameterMessage diameterMessage) {
            // false marks the message as outgoing in handle; onAnswer then lets the machine react
            // to it before the transition.
            int previousState = this.getStateMachine().handle(diameterMessage, false);
            this.getStateMachine().onAnswer(diameterMessage);

            LOGGER.log(Level.FINER, strings[15] + previousState);

            // Unlike receiveMessage, a rejected state gets no pendingState fallback here; it is
            // only logged.
            if(!this.transition(previousState)){
            	LOGGER.log(Level.FINEST, strings[11]);
            	LOGGER.log(Level.FINEST, strings[17]);
            }
            if (((SessionManager) sessionEngine).getStack().isHaEnabled()) {
              getEngine().getSessionStore().add(this);
            }

            if (this.getStateMachine().statusFor(previousState) ==
                DiameterStatus.ok)
            {
              // The condition reduces to MARBENx() being true or a next message existing; when
              // MARBENx() is true, MARBENoe may be built with a null next message.
              if (((SessionManager)getEngine()).MARBENx() ||
                  (!((SessionManager)getEngine()).MARBENx() &&
                   getStateMachine().nextMessage() != null))
              {
                /* hand the machine's next message to the router */
                MARBENoe pse = new MARBENoe(this,getStateMachine().nextMessage());
                DiameterStatus pseStatus = ((SessionManager) sessionEngine).getStack().getRouter().sendSessionMessage(pse,this);

                // These updates happen whatever pseStatus is; the next message is cleared only
                // after MARBENoe has taken it, and savedState records the state that handleEvent
                // will later test.
                this.awaitingAnswer = true;
                this.MARBENw = true;
                updateLastActivity(false);
                getStateMachine().clearNextMessage();
                this.savedState = previousState;

                if(((SessionManager)sessionEngine).getStack().isHaEnabled()){
                    getEngine().getSessionStore().add(this);
                  }

                  // A failed send is turned into SEND_FAILURE_EVENT, which may move the machine to
                  // a final state and delete the session.
                  if (pseStatus != DiameterStatus.ok) {
                      pseStatus = this.handleEventCode(MARBENnc.SEND_FAILURE_EVENT);
                  }
              }else{
            	  LOGGER.log(Level.FINE, strings[10]);
              }
             }else{
             	LOGGER.log(Level.FINE,strings[14]);
             }

              // Messages the machine queued are replayed one at a time through receiveMessage,
              // which holds the same lock because synchronized methods are reentrant.
              MARBENab pendMessages = getStateMachine().getQueue();
              if (pendMessages != null && !pendMessages.isEmpty()) {
            	  if(LOGGER.isLoggable(Level.FINE))
            		  LOGGER.log(Level.FINE, strings[12]);
                  receiveMessage((DiameterMessage) pendMessages.remove());
              }
    }

    /**
     *
     * @param p ProviderHandle
     */
    @Override
    public void restore(ProviderHandle p) {
        try {

            // Order matters: the superclass state is restored first, then the machine is reset,
            // then the session is registered with the router from the restored context. Any
            // failure is rethrown as DiameterRuntimeException carrying the session ID.
            super.restore(p);
            sessionState.reset();
            p.getContext().getRouter().registerSession(this);

        } catch (Exception e) {
            throw new DiameterRuntimeException(strings[18] +
                                           getSessionId() + "", e);
        }
    }



    public synchronized int nextSequence(){
      // Returns the value before incrementing, so the first call after construction or reset gives
      // 0; past Integer.MAX_VALUE the int wraps to negative.
      return this.sequence++;
    }

    public void receiveRawMessage(byte[] bytes) {
    }

    public void clearHopByHopIds() {
    	// Drains the queue one removeId at a time until its size reaches zero.
    	while(this.hopByHopIds.size()>0){
    		this.hopByHopIds.removeId();
    	}
    }

    public void clearEndToEndIds() {
    	while(this.endToEndIds.size()>0){
    		this.endToEndIds.removeId();
    	}
    }

    public void clearPendingMessages() {
    	while(this.pendingMessages.size()>0){
    		this.pendingMessages.remove();
    	}

    }


    /**
     * Log message texts looked up by index throughout the class, each built once at class load
     * through decodeChars and then decodeString.
     */
    private static final String[] strings = new String[] {
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
        decodeString (decodeChars("")),
    };
    /**
     * Only a one-character input has its character XORed with 0x7c; any other length is returned
     * as its plain char array.
     */
    private static char[] decodeChars(String str){char[] c = str.toCharArray();if(c.length==1)c[0] ^= 0x7c;return c;}
    /**
     * XORs each character in place with the entry of ks at index i mod 5, then interns the
     * resulting String so that equal texts share one instance.
     */
    private static String decodeString(char[] cs){int i,l=cs.length;char[] c=cs;final int[] ks={14,115,71,64,124};for(i=0;l>i;++i)c[i]^=ks[i%5];return new String(c).intern();}
}
