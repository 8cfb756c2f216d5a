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

    final MARBENjg outer;
    private byte[] encodedMessage = null;
    private MARBENq currentRequest = null;
    private MARBENrb currentBinding = null;
    private volatile boolean stopRequested = false;
    // keys are the session id followed by the time the entry was added (19 digits, one ms later
    // for each further entry of the session within the same ms)
    private ConcurrentHashMap<String, MARBENq> pendingRequests = null;
    private ConcurrentHashMap<String, DiameterEvent> pendingEvents = null;

    public PendingTimeoutTask( MARBENjg provider ) {
        this.outer = provider;
        MARBENjg.MARBENQ.log( Level.FINE, "" );
        this.pendingRequests = new ConcurrentHashMap<>();
        this.pendingEvents = new ConcurrentHashMap<>();
        MARBENjg.MARBENQ.log( Level.FINE, "" );
    }

    public void setStopRequested( boolean value ) {
        this.stopRequested = value;
    }

    @Override
    public void run() {
        try {
            encodedMessage = null;
            currentRequest = null;
            if( (outer.LANRENIXAb()) || (outer.MARBENab()) || outer.MARBENN() ) {
                boolean empty = pendingRequests.isEmpty();
                if( !empty ) {
                    for( Iterator<Map.Entry<String, MARBENq>> it = pendingRequests.entrySet().iterator(); it.hasNext(); ) {

                        Map.Entry<String, MARBENq> e = it.next();
                        currentBinding = null;
                        String key = e.getKey();
                        currentRequest = e.getValue();
                        encodedMessage = currentRequest.MARBENf();
                        final String sid = key.substring( 0, key.length() - 19 );
                        final long expTime = Long.parseLong( key.substring( key.length() - 19 ) );
                        final long diffTime = Math.abs( System.currentTimeMillis() - expTime );
                        if( diffTime < 3000 ) {
                            try {
                                currentBinding = (MARBENrb) this.outer.MARBENM.MARBENyb().MARBENb().MARBENa( sid );
                            }
                            catch( NullPointerException npe ) {
                                if( MARBENjg.MARBENQ.isLoggable( Level.FINER ) ) {
                                    MARBENjg.MARBENQ.log( Level.FINER, "", new Object[]{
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
                            this.outer.MARBENc( currentRequest );
                            continue;
                        }

                        pendingRequests.remove( key );
                        DiameterMessage message = outer.MARBENe.decodeMessage( encodedMessage );
                        if( MARBENjg.MARBENd.isLoggable( Level.INFO ) ) {
                            MARBENjg.MARBENd.log( Level.INFO, "", new Object[]{
                                        this.outer.MARBENe.decodeMessage( encodedMessage ),
                                        diffTime
                                    } );
                        }
                        currentBinding = (MARBENrb) this.outer.MARBENM.MARBENyb().MARBENb().MARBENa( sid );
                        if( currentBinding != null ) {
                            currentBinding.MARBENe();

                        }
                        DiameterMessageDroppedEvent event = new DiameterMessageDroppedEvent( this.outer.MARBENM, message, 3 );
                        event.setDiameterProvider( this.outer.MARBENO );
                        this.outer.MARBENa( currentBinding, event );

                    }
                    return;

                }
                if( stopRequested ) {
                    synchronized( outer.MARBENj ) {
                        cancel();
                        outer.MARBENt = false;
                        outer.MARBENj.notify();
                    }
                    return;
                }

                synchronized( outer.MARBENZ ) {
                    cancel();
                    outer.MARBENkb = false;
                    outer.MARBENZ.notify();
                }
                return;

            }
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
                        if( diffTime < outer.MARBENM.MARBENbb() ) {
                            try {
                                currentBinding = (MARBENrb) this.outer.MARBENM.MARBENyb().MARBENb().MARBENa( sid );
                            }
                            catch( NullPointerException npe ) {
                                if( MARBENjg.MARBENQ.isLoggable( Level.FINER ) ) {
                                    MARBENjg.MARBENQ.log( Level.FINER, "", new Object[]{
                                                npe,
                                                npe.getMessage(),
                                                "",
                                                ""
                                            } );
                                }
                            }
                            if( currentBinding == null ) {
                                if( pendingEvents.remove( key ) == null ) {
                                    continue;
                                }
                                final DiameterMessage message = (DiameterMessage) event.getApplicationData();
                                if( MARBENjg.MARBENd.isLoggable( Level.INFO ) ) {
                                    MARBENjg.MARBENd.log( Level.INFO, "", new Object[]{
                                                message.toString(),
                                                diffTime
                                            } );
                                }
                                final DiameterMessageDroppedEvent dmde = new DiameterMessageDroppedEvent( this.outer.MARBENM, message, 2 );
                                dmde.setDiameterProvider( this.outer.MARBENO );
                                this.outer.MARBENa( currentBinding, dmde );
                                continue;
                            }
                            if( currentBinding.MARBENm() ) {
                                continue;
                            }

                            pendingEvents.remove( key );
                            this.outer.MARBENa( event );
                            continue;
                        }

                        // the event has expired (unless dropEvents took it meanwhile)
                        if( this.pendingEvents.remove( key ) == null ) {
                            continue;
                        }
                        final DiameterMessage message = (DiameterMessage) event.getApplicationData();
                        if( MARBENjg.MARBENd.isLoggable( Level.INFO ) ) {
                            MARBENjg.MARBENd.log( Level.INFO, "", new Object[]{
                                        message.toString(),
                                        diffTime
                                    } );
                        }
                        currentBinding = (MARBENrb) this.outer.MARBENM.MARBENyb().MARBENb().MARBENa( sid );
                        if( currentBinding != null ) {
                            currentBinding.MARBENe();

                        }
                        final DiameterMessageDroppedEvent dmde = new DiameterMessageDroppedEvent( this.outer.MARBENM, message, 4 );
                        dmde.setDiameterProvider( this.outer.MARBENO );
                        this.outer.MARBENa( currentBinding, dmde );
                    }
                    return;

                }
                if( stopRequested ) {
                    synchronized( outer.MARBENj ) {
                        cancel();
                        outer.MARBENt = false;
                        outer.MARBENj.notify();
                    }
                    return;
                }

                synchronized( outer.MARBENZ ) {
                    cancel();
                    outer.MARBENkb = false;
                    outer.MARBENZ.notify();
                }
                return;
            }

            boolean empty = pendingRequests.isEmpty();
            if( !empty ) {
                for( Iterator<Map.Entry<String, MARBENq>> it = pendingRequests.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, MARBENq> e = it.next();
                    currentBinding = null;
                    String key = e.getKey();
                    currentRequest = e.getValue();
                    encodedMessage = currentRequest.MARBENf();
                    String sid = key.substring( 0, key.length() - 19 );
                    long expTime = Long.parseLong( key.substring( key.length() - 19 ) );
                    final long diffTime = Math.abs( System.currentTimeMillis() - expTime );
                    if( diffTime < outer.MARBENM.MARBENbb() ) {
                        try {
                            currentBinding = (MARBENrb) this.outer.MARBENM.MARBENyb().MARBENb().MARBENa( sid );
                        }
                        catch( NullPointerException npe ) {
                            if( MARBENjg.MARBENQ.isLoggable( Level.FINER ) ) {
                                MARBENjg.MARBENQ.log( Level.FINER, "", new Object[]{
                                            npe,
                                            npe.getMessage(),
                                            "",
                                            ""
                                        } );
                            }
                        }
                        if( currentBinding == null ) {
                            pendingRequests.remove( key );
                            final DiameterMessage message = outer.MARBENe.decodeMessage( encodedMessage );
                            if( MARBENjg.MARBENd.isLoggable( Level.INFO ) ) {
                                MARBENjg.MARBENd.log( Level.INFO, "", new Object[]{
                                            this.outer.MARBENe.decodeMessage( encodedMessage ), diffTime
                                        } );
                            }
                            final DiameterMessageDroppedEvent dmde = new DiameterMessageDroppedEvent( this.outer.MARBENM, message, 1 );
                            dmde.setDiameterProvider( this.outer.MARBENO );
                            this.outer.MARBENa( currentBinding, dmde );
                            continue;
                        }
                        if( currentBinding.MARBENf() ) {
                            continue;
                        }

                        pendingRequests.remove( key );
                        this.outer.MARBENc( currentRequest );
                        continue;
                    }

                    // the request has expired
                    pendingRequests.remove( key );
                    final DiameterMessage message = this.outer.MARBENe.decodeMessage( encodedMessage );
                    if( MARBENjg.MARBENd.isLoggable( Level.INFO ) ) {
                        MARBENjg.MARBENd.log( Level.INFO, "", new Object[]{
                                    this.outer.MARBENe.decodeMessage( encodedMessage ), diffTime
                                } );
                    }
                    currentBinding = (MARBENrb) this.outer.MARBENM.MARBENyb().MARBENb().MARBENa( sid );
                    if( currentBinding != null ) {
                        currentBinding.MARBENe();

                    }
                    final DiameterMessageDroppedEvent dmde = new DiameterMessageDroppedEvent( this.outer.MARBENM, message, 3 );
                    dmde.setDiameterProvider( this.outer.MARBENO );
                    this.outer.MARBENa( currentBinding, dmde );
                }
                return;
            }
            if( stopRequested ) {
                synchronized( outer.MARBENj ) {
                    cancel();
                    outer.MARBENt = false;
                    outer.MARBENj.notify();
                }
                return;
            }

            synchronized( outer.MARBENZ ) {
                cancel();
                outer.MARBENkb = false;
                outer.MARBENZ.notify();
            }
        }
        catch( Exception e ) {
            if( MARBENjg.MARBENd.isLoggable( Level.SEVERE ) ) {
                MARBENjg.MARBENd.log( Level.SEVERE, "", new Object[]{
                            "",
                            e,
                            e.getMessage()
                        } );
            }
        }
    }

    public synchronized void addRequest( String sid, MARBENq request ) {
        long time = System.currentTimeMillis();
        while( this.pendingRequests.containsKey( sid + "" + String.format( "%019d", time ) ) ) {
            time++;
        }
        final String eid = sid + "" + String.format( "%019d", time );
        this.pendingRequests.put( eid, request );
    }

    public synchronized void addEvent( String sessionId, DiameterEvent event ) {
        long time = System.currentTimeMillis();
        while( this.pendingEvents.containsKey( sessionId + "" + String.format( "%019d", time ) ) ) {
            time++;
        }
        final String eid = sessionId + "" + String.format( "%019d", time );
        this.pendingEvents.put( eid, event );
    }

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

                MARBENq request = this.pendingRequests.remove( key );
                DiameterMessage msg = this.outer.MARBENe.decodeMessage( request.MARBENf() );
                if( MARBENjg.MARBENQ.isLoggable( Level.FINER ) ) {
                    MARBENjg.MARBENQ.log( Level.FINER, "", new Object[]{
                                sid
                            } );
                }
                DiameterMessageDroppedEvent dmde = new DiameterMessageDroppedEvent( this.outer.MARBENM, msg, 1 );
                dmde.setDiameterProvider( this.outer.MARBENO );
                this.outer.MARBENa( (DiameterSession) null, dmde );
            }
        }
        catch( Exception e ) {
            if( MARBENjg.MARBENd.isLoggable( Level.SEVERE ) ) {
                MARBENjg.MARBENd.log( Level.SEVERE, "", new Object[]{
                            "",
                            e,
                            e.getMessage()
                        } );
            }
        }
    }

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
                DiameterMessage msg = (DiameterMessage) event.getApplicationData();
                if( MARBENjg.MARBENQ.isLoggable( Level.FINER ) ) {
                    MARBENjg.MARBENQ.log( Level.FINER, "", new Object[]{
                                sid
                            } );
                }
                DiameterMessageDroppedEvent dmde = new DiameterMessageDroppedEvent( this.outer.MARBENM, msg, 2 );
                dmde.setDiameterProvider( this.outer.MARBENO );
                this.outer.MARBENa( (DiameterSession) null, dmde );
            }
        }
        catch( Exception e ) {
            if( MARBENjg.MARBENd.isLoggable( Level.SEVERE ) ) {
                MARBENjg.MARBENd.log( Level.SEVERE, "", new Object[]{
                            "",
                            e,
                            e.getMessage()
                        } );
            }
        }
    }
}
