/*
 * Holds requests and events that cannot be handled yet, keyed per session. On each timer run it
 * hands each entry back for processing, keeps it waiting, or drops it with a
 * DiameterMessageDroppedEvent. Callers add entries with addRequest or addEvent and clear a whole
 * session with dropRequests or dropEvents, which are synchronized, while run takes no lock of its
 * own. In relay, proxy or tracking mode run walks pendingRequests with a fixed 3000 ms window;
 * otherwise it walks pendingEvents, or pendingRequests once a stop is requested, against the
 * stack's pending timeout. A run that finds its map empty cancels the task and wakes a thread
 * waiting on the dispatcher's stopLock or pendingLock.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterEvent;
import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameter.DiameterMessageDroppedEvent;
import fr.lanrenix.diameter.DiameterSession;

import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

class PendingTimeoutTask extends TimerTask {

    final DiameterMessageDispatcher outer;
    /**
     * Scratch state for the entry that run is handling; it is reset at the start of each run and
     * at each entry, so it carries nothing from one entry to the next.
     */
    private byte[] encodedMessage = null;
    private MARBENq currentRequest = null;
    private MARBENrb currentBinding = null;
    /**
     * Volatile, so a value set by setStopRequested from another thread is seen by the next run and
     * by the checks made again inside a run.
     */
    private volatile boolean stopRequested = false;
    // keys are the session id followed by the time the entry was added (19 digits, one ms later
    // for each further entry of the session within the same ms)
    private ConcurrentHashMap<String, MARBENq> pendingRequests = null;
    /**
     * Uses the same key format as pendingRequests; each value's application data is read back as a
     * DiameterMessage when the event is dropped.
     */
    private ConcurrentHashMap<String, DiameterEvent> pendingEvents = null;

    public PendingTimeoutTask( DiameterMessageDispatcher provider ) {
        this.outer = provider;
        DiameterMessageDispatcher.tracer.log( Level.FINE, "" );
        this.pendingRequests = new ConcurrentHashMap<>();
        this.pendingEvents = new ConcurrentHashMap<>();
        DiameterMessageDispatcher.tracer.log( Level.FINE, "" );
    }

    /**
     * Setting true makes run walk pendingRequests instead of pendingEvents outside relay, proxy
     * and tracking mode, and makes an empty map wake the stopLock waiter instead of the
     * pendingLock waiter.
     */
    public void setStopRequested( boolean value ) {
        this.stopRequested = value;
    }

    @Override
    public void run() {
        try {
            encodedMessage = null;
            currentRequest = null;
            // In relay, proxy or tracking mode only pendingRequests is examined, against a fixed
            // 3000 ms window rather than the stack's pending timeout.
            if( (outer.isRelay()) || (outer.isProxy()) || outer.isTracking() ) {
                boolean empty = pendingRequests.isEmpty();
                if( !empty ) {
                    // ConcurrentHashMap iterators are weakly consistent, so removing entries
                    // during the walk, or adding them from other threads, raises no
                    // ConcurrentModificationException; entries added mid-walk may or may not be
                    // visited.
                    for( Iterator<Map.Entry<String, MARBENq>> it = pendingRequests.entrySet().iterator(); it.hasNext(); ) {

                        Map.Entry<String, MARBENq> e = it.next();
                        currentBinding = null;
                        String key = e.getKey();
                        currentRequest = e.getValue();
                        encodedMessage = currentRequest.getMessage();
                        // The last 19 characters are the zero-padded time added by addRequest: key
                        // "s1" followed by "0000000000000000042" gives sid "s1" and expTime 42.
                        final String sid = key.substring( 0, key.length() - 19 );
                        final long expTime = Long.parseLong( key.substring( key.length() - 19 ) );
                        // Math.abs also counts a stamp ahead of the clock, which addRequest's
                        // time++ can make, by its distance: stamp 101 read at 100 gives 1.
                        final long diffTime = Math.abs( System.currentTimeMillis() - expTime );
                        // A request younger than 3000 ms stays for a later run if its session is
                        // bound; if the session has no binding, the request is removed and queued
                        // for processing again.
                        if( diffTime < 3000 ) {
                            try {
                                // A NullPointerException anywhere in this lookup chain is logged
                                // at FINER and leaves currentBinding null, which counts as no
                                // binding.
                                currentBinding = (MARBENrb) this.outer.diameterStack.getRouter().getSessionTable().getSession( sid );
                            }
                            catch( NullPointerException npe ) {
                                if( DiameterMessageDispatcher.tracer.isLoggable( Level.FINER ) ) {
                                    DiameterMessageDispatcher.tracer.log( Level.FINER, "", new Object[]{
                                                npe,
                                                npe.getMessage(),
                                                "",
                                                ""
                                            } );
                                }
                            }
                            if( currentBinding != null ) {
                                continue;
                            }

                            // no binding found for the session: send the request again
                            pendingRequests.remove( key );
                            this.outer.queueWorkItem( currentRequest );
                            continue;
                        }

                        // A request 3000 ms old or older is removed, its session's binding is
                        // terminated if present, and a dropped event with reason 3 is delivered;
                        // this lookup is not wrapped, so an exception here ends the run through
                        // the outer catch and later entries wait for another run.
                        pendingRequests.remove( key );
                        DiameterMessage message = outer.decoder.decodeMessage( encodedMessage );
                        if( DiameterMessageDispatcher.errorLogger.isLoggable( Level.INFO ) ) {
                            DiameterMessageDispatcher.errorLogger.log( Level.INFO, "", new Object[]{
                                        this.outer.decoder.decodeMessage( encodedMessage ),
                                        diffTime
                                    } );
                        }
                        currentBinding = (MARBENrb) this.outer.diameterStack.getRouter().getSessionTable().getSession( sid );
                        if( currentBinding != null ) {
                            currentBinding.terminate();

                        }
                        DiameterMessageDroppedEvent event = new DiameterMessageDroppedEvent( this.outer.diameterStack, message, 3 );
                        event.setDiameterProvider( this.outer.provider );
                        this.outer.deliverEvent( currentBinding, event );

                    }
                    // After a non-empty map the run returns without cancelling, so the task
                    // cancels itself only on a run that finds its map empty.
                    return;

                }
                // On an empty map a requested stop comes first: under stopLock the task cancels,
                // clears stopWaiting and notifies one waiter.
                if( stopRequested ) {
                    synchronized( outer.stopLock ) {
                        cancel();
                        outer.stopWaiting = false;
                        outer.stopLock.notify();
                    }
                    return;
                }

                // Without a stop, the task clears pendingTaskScheduled under pendingLock and
                // notifies one waiter, so a thread waiting there sees that no task is scheduled.
                synchronized( outer.pendingLock ) {
                    cancel();
                    outer.pendingTaskScheduled = false;
                    outer.pendingLock.notify();
                }
                return;

            }
            // Outside relay, proxy and tracking mode, with no stop requested, pending events are
            // checked against the stack's pending timeout.
            if( !stopRequested ) {
                boolean empty = pendingEvents.isEmpty();
                if( !empty ) {
                    for( Iterator<Map.Entry<String, DiameterEvent>> it = pendingEvents.entrySet().iterator(); it.hasNext(); ) {

                        Map.Entry<String, DiameterEvent> e = it.next();
                        currentBinding = null;
                        String key = e.getKey();
                        DiameterEvent event = e.getValue();

                        String sid = key.substring( 0, key.length() - 19 );
                        long expTime = Long.parseLong( key.substring( key.length() - 19 ) );
                        final long diffTime = Math.abs( System.currentTimeMillis() - expTime );
                        // With a pending timeout of 5000, an event stamped 4999 ms ago is still in
                        // time, while one stamped 5000 ms ago is expired.
                        if( diffTime < outer.diameterStack.getPendingTimeout() ) {
                            try {
                                currentBinding = (MARBENrb) this.outer.diameterStack.getRouter().getSessionTable().getSession( sid );
                            }
                            catch( NullPointerException npe ) {
                                if( DiameterMessageDispatcher.tracer.isLoggable( Level.FINER ) ) {
                                    DiameterMessageDispatcher.tracer.log( Level.FINER, "", new Object[]{
                                                npe,
                                                npe.getMessage(),
                                                "",
                                                ""
                                            } );
                                }
                            }
                            // With no binding, the event is dropped at once with reason 2; a null
                            // from remove means dropEvents has already taken and reported it, so
                            // it is skipped and no second dropped event goes out.
                            if( currentBinding == null ) {
                                if( pendingEvents.remove( key ) == null ) {
                                    continue;
                                }
                                final DiameterMessage message = (DiameterMessage) event.getApplicationData();
                                if( DiameterMessageDispatcher.errorLogger.isLoggable( Level.INFO ) ) {
                                    DiameterMessageDispatcher.errorLogger.log( Level.INFO, "", new Object[]{
                                                message.toString(),
                                                diffTime
                                            } );
                                }
                                final DiameterMessageDroppedEvent dmde = new DiameterMessageDroppedEvent( this.outer.diameterStack, message, 2 );
                                dmde.setDiameterProvider( this.outer.provider );
                                this.outer.deliverEvent( currentBinding, dmde );
                                continue;
                            }
                            // A bound session whose outgoing side is blocked keeps its event for a
                            // later run; otherwise the event is removed and dispatched.
                            if( currentBinding.isOutgoingBlocked() ) {
                                continue;
                            }

                            pendingEvents.remove( key );
                            this.outer.dispatchEvent( event );
                            continue;
                        }

                        // the event has expired (unless dropEvents took it meanwhile)
                        if( this.pendingEvents.remove( key ) == null ) {
                            continue;
                        }
                        // An expired event terminates its session's binding, if any, and is
                        // reported with reason 4.
                        final DiameterMessage message = (DiameterMessage) event.getApplicationData();
                        if( DiameterMessageDispatcher.errorLogger.isLoggable( Level.INFO ) ) {
                            DiameterMessageDispatcher.errorLogger.log( Level.INFO, "", new Object[]{
                                        message.toString(),
                                        diffTime
                                    } );
                        }
                        currentBinding = (MARBENrb) this.outer.diameterStack.getRouter().getSessionTable().getSession( sid );
                        if( currentBinding != null ) {
                            currentBinding.terminate();

                        }
                        final DiameterMessageDroppedEvent dmde = new DiameterMessageDroppedEvent( this.outer.diameterStack, message, 4 );
                        dmde.setDiameterProvider( this.outer.provider );
                        this.outer.deliverEvent( currentBinding, dmde );
                    }
                    return;

                }
                // stopRequested is volatile and read again here, so a setStopRequested(true) made
                // during this run sends the empty-map case to the stopLock handshake.
                if( stopRequested ) {
                    synchronized( outer.stopLock ) {
                        cancel();
                        outer.stopWaiting = false;
                        outer.stopLock.notify();
                    }
                    return;
                }

                synchronized( outer.pendingLock ) {
                    cancel();
                    outer.pendingTaskScheduled = false;
                    outer.pendingLock.notify();
                }
                return;
            }

            // With a stop requested outside relay, proxy and tracking mode, pendingRequests is
            // drained against the stack's pending timeout rather than the fixed 3000 ms.
            boolean empty = pendingRequests.isEmpty();
            if( !empty ) {
                for( Iterator<Map.Entry<String, MARBENq>> it = pendingRequests.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, MARBENq> e = it.next();
                    currentBinding = null;
                    String key = e.getKey();
                    currentRequest = e.getValue();
                    encodedMessage = currentRequest.getMessage();
                    String sid = key.substring( 0, key.length() - 19 );
                    long expTime = Long.parseLong( key.substring( key.length() - 19 ) );
                    final long diffTime = Math.abs( System.currentTimeMillis() - expTime );
                    if( diffTime < outer.diameterStack.getPendingTimeout() ) {
                        try {
                            currentBinding = (MARBENrb) this.outer.diameterStack.getRouter().getSessionTable().getSession( sid );
                        }
                        catch( NullPointerException npe ) {
                            if( DiameterMessageDispatcher.tracer.isLoggable( Level.FINER ) ) {
                                DiameterMessageDispatcher.tracer.log( Level.FINER, "", new Object[]{
                                            npe,
                                            npe.getMessage(),
                                            "",
                                            ""
                                        } );
                            }
                        }
                        // With no binding, the request is removed and dropped with reason 1 and a
                        // null binding.
                        if( currentBinding == null ) {
                            pendingRequests.remove( key );
                            final DiameterMessage message = outer.decoder.decodeMessage( encodedMessage );
                            if( DiameterMessageDispatcher.errorLogger.isLoggable( Level.INFO ) ) {
                                DiameterMessageDispatcher.errorLogger.log( Level.INFO, "", new Object[]{
                                            this.outer.decoder.decodeMessage( encodedMessage ), diffTime
                                        } );
                            }
                            final DiameterMessageDroppedEvent dmde = new DiameterMessageDroppedEvent( this.outer.diameterStack, message, 1 );
                            dmde.setDiameterProvider( this.outer.provider );
                            this.outer.deliverEvent( currentBinding, dmde );
                            continue;
                        }
                        // A bound session whose incoming side is blocked keeps its request;
                        // otherwise the request is removed and queued for processing again.
                        if( currentBinding.isIncomingBlocked() ) {
                            continue;
                        }

                        pendingRequests.remove( key );
                        this.outer.queueWorkItem( currentRequest );
                        continue;
                    }

                    // the request has expired
                    pendingRequests.remove( key );
                    // An expired request is reported with reason 3 after the session's binding, if
                    // present, is terminated.
                    final DiameterMessage message = this.outer.decoder.decodeMessage( encodedMessage );
                    if( DiameterMessageDispatcher.errorLogger.isLoggable( Level.INFO ) ) {
                        DiameterMessageDispatcher.errorLogger.log( Level.INFO, "", new Object[]{
                                    this.outer.decoder.decodeMessage( encodedMessage ), diffTime
                                } );
                    }
                    currentBinding = (MARBENrb) this.outer.diameterStack.getRouter().getSessionTable().getSession( sid );
                    if( currentBinding != null ) {
                        currentBinding.terminate();

                    }
                    final DiameterMessageDroppedEvent dmde = new DiameterMessageDroppedEvent( this.outer.diameterStack, message, 3 );
                    dmde.setDiameterProvider( this.outer.provider );
                    this.outer.deliverEvent( currentBinding, dmde );
                }
                return;
            }
            if( stopRequested ) {
                synchronized( outer.stopLock ) {
                    cancel();
                    outer.stopWaiting = false;
                    outer.stopLock.notify();
                }
                return;
            }

            synchronized( outer.pendingLock ) {
                cancel();
                outer.pendingTaskScheduled = false;
                outer.pendingLock.notify();
            }
        }
        catch( Exception e ) {
            // Any exception ends this run with a SEVERE log; entries not yet reached stay in their
            // maps for a later run.
            if( DiameterMessageDispatcher.errorLogger.isLoggable( Level.SEVERE ) ) {
                DiameterMessageDispatcher.errorLogger.log( Level.SEVERE, "", new Object[]{
                            "",
                            e,
                            e.getMessage()
                        } );
            }
        }
    }

    /**
     * Synchronized, so two concurrent adds cannot pick the same key. The loop bumps the time by 1
     * ms until the key is free, so three requests for one session in ms 42 get stamps 42, 43 and
     * 44. %019d pads to 19 digits, which fits any non-negative long, matching the 19-character
     * suffix that run and dropRequests cut off.
     */
    public synchronized void addRequest( String sid, MARBENq request ) {
        long time = System.currentTimeMillis();
        while( this.pendingRequests.containsKey( sid + "" + String.format( "%019d", time ) ) ) {
            time++;
        }
        final String eid = sid + "" + String.format( "%019d", time );
        this.pendingRequests.put( eid, request );
    }

    /**
     * Uses the same key scheme as addRequest, on pendingEvents; colliding events of one session
     * are spread over later milliseconds.
     */
    public synchronized void addEvent( String sessionId, DiameterEvent event ) {
        long time = System.currentTimeMillis();
        while( this.pendingEvents.containsKey( sessionId + "" + String.format( "%019d", time ) ) ) {
            time++;
        }
        final String eid = sessionId + "" + String.format( "%019d", time );
        this.pendingEvents.put( eid, event );
    }

    /**
     * Removes each pending request whose session id matches sessionId ignoring case, and delivers
     * a dropped event with reason 1 and no session for each; run does not take this lock.
     */
    public synchronized void dropRequests( String sessionId ) {
        try {
            if( pendingRequests == null ) {
                return;
            }

            for( Iterator<Map.Entry<String, MARBENq>> it = pendingRequests.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, MARBENq> e = it.next();
                String key = e.getKey();
                String sid = key.substring( 0, key.length() - 19 );
                if( !sessionId.equalsIgnoreCase( sid ) ) {
                    continue;
                }

                // The removed request is decoded so that the dropped event carries a
                // DiameterMessage rather than the encoded bytes.
                MARBENq request = this.pendingRequests.remove( key );
                DiameterMessage msg = this.outer.decoder.decodeMessage( request.getMessage() );
                if( DiameterMessageDispatcher.tracer.isLoggable( Level.FINER ) ) {
                    DiameterMessageDispatcher.tracer.log( Level.FINER, "", new Object[]{
                                sid
                            } );
                }
                DiameterMessageDroppedEvent dmde = new DiameterMessageDroppedEvent( this.outer.diameterStack, msg, 1 );
                dmde.setDiameterProvider( this.outer.provider );
                this.outer.deliverEvent( (DiameterSession) null, dmde );
            }
        }
        catch( Exception e ) {
            if( DiameterMessageDispatcher.errorLogger.isLoggable( Level.SEVERE ) ) {
                DiameterMessageDispatcher.errorLogger.log( Level.SEVERE, "", new Object[]{
                            "",
                            e,
                            e.getMessage()
                        } );
            }
        }
    }

    /**
     * Removes each pending event whose session id matches sessionId ignoring case, and delivers a
     * dropped event with reason 2 and no session for each; run checks remove's result, so an event
     * taken here is not reported twice.
     */
    public synchronized void dropEvents( String sessionId ) {
        try {
            if( pendingEvents == null ) {
                return;
            }

            for( Iterator<Map.Entry<String, DiameterEvent>> it = pendingEvents.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, DiameterEvent> e = it.next();
                String key = e.getKey();
                String sid = key.substring( 0, key.length() - 19 );
                if( !sessionId.equalsIgnoreCase( sid ) ) {
                    continue;
                }

                DiameterEvent event = this.pendingEvents.remove( key );
                // The event's application data must be a DiameterMessage; any other type throws
                // ClassCastException, which the catch below logs, ending the walk.
                DiameterMessage msg = (DiameterMessage) event.getApplicationData();
                if( DiameterMessageDispatcher.tracer.isLoggable( Level.FINER ) ) {
                    DiameterMessageDispatcher.tracer.log( Level.FINER, "", new Object[]{
                                sid
                            } );
                }
                DiameterMessageDroppedEvent dmde = new DiameterMessageDroppedEvent( this.outer.diameterStack, msg, 2 );
                dmde.setDiameterProvider( this.outer.provider );
                this.outer.deliverEvent( (DiameterSession) null, dmde );
            }
        }
        catch( Exception e ) {
            if( DiameterMessageDispatcher.errorLogger.isLoggable( Level.SEVERE ) ) {
                DiameterMessageDispatcher.errorLogger.log( Level.SEVERE, "", new Object[]{
                            "",
                            e,
                            e.getMessage()
                        } );
            }
        }
    }
}
