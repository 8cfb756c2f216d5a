package fr.lanrenix.diameterimpl.core;

import java.util.logging.Level;

/**
 * {@link MARBENz}'s Java Thread handler. Wraps a {@code Runnable} instance for execution.
 */
class WorkerThread extends Thread {
    private boolean running = false;
    private boolean stopRequested = false;
    private Runnable target;
    final TransportManager owner;
    private static final String[] TEXT = {
            unmask(""),
            unmask(""),
            unmask(""),
            unmask(""),
            unmask(""),
            unmask(""),
            unmask(""),
            unmask(""),
            unmask(""),
            unmask("")
    };

    /* Log texts are stored masked; each char is xor-ed with a 5-step repeating mask. */
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 105;
                    break;
                case 1:
                    mask = 46;
                    break;
                case 2:
                    mask = 6;
                    break;
                case 3:
                    mask = 78;
                    break;
                default:
                    mask = 36;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    private synchronized boolean isRunning() {
        return this.running;
    }

    /**
     * Constructs a new instance of {@link WorkerThread}.
     *
     * @param engine the {@link MARBENz} owner of the {@code WorkerThread}
     * @param name the {@code String} representing the thread name
     * @param target the {@link Runnable} instance which should be executed (within the thread, of course)
     */
    public WorkerThread(TransportManager engine, String name, Runnable target) {
        super(name);
        this.owner = engine;
        this.target = target;
    }

    @Override
    public void run() {
        boolean stop = false;
        synchronized (this) {
            /* set 'running' flag to true */
            this.running = true;
        }

        try {
            if (TransportManager.traceLogger.isLoggable(Level.FINE)) TransportManager.traceLogger.log(Level.FINE, TEXT[4], TEXT[9]);

            loop:
            while (true) {
                final Runnable target = this.target;
                /* run the Runnable, if we have one; otherwise pause a little */
                if (null != target) {
                    target.run();
                } else {
                    try {
                        sleep(10);

                    } catch (InterruptedException e) {
                        stop = true;
                        if (TransportManager.traceLogger.isLoggable(Level.FINER)) TransportManager.traceLogger.log(Level.FINER, TEXT[8],
                                this.getName());
                        /* we should probably end soon */
                    }
                }
                stop = stop || interrupted();
                stop = stop || Thread.interrupted();

                /* if shutdown() has been called or if we were interrupted, stop looping */
                synchronized (this) {
                    stop = stop || this.stopRequested;
                }

                if (stop) {
                    break loop;
                }
            }

        } catch (Throwable t) {
            if (TransportManager.traceLogger.isLoggable(Level.FINE)) TransportManager.traceLogger.log(Level.FINE, TEXT[0], TEXT[9]);
            synchronized (this) {
                this.running = false;
            }
            throw t;
        }

        if (TransportManager.traceLogger.isLoggable(Level.FINE)) TransportManager.traceLogger.log(Level.FINE, TEXT[0], TEXT[9]);
        synchronized (this) {
            this.running = false;
        }

    }

    @Override
    public void start() {
        if (TransportManager.traceLogger.isLoggable(Level.FINE)) TransportManager.traceLogger.log(Level.FINE, TEXT[4], TEXT[1]);

        final boolean stillRunning = isRunning();

        if (stillRunning) {
            if (TransportManager.traceLogger.isLoggable(Level.FINE)) TransportManager.traceLogger.log(Level.FINE, TEXT[2], this.getName());
        } else {
            if (TransportManager.traceLogger.isLoggable(Level.FINE)) TransportManager.traceLogger.log(Level.FINE, TEXT[3], this.getName());
            synchronized (this) {
                /* set here too, so a shutdown() right after start() sees the thread as running */
                this.running = true;
            }
            super.start();
        }

        if (TransportManager.traceLogger.isLoggable(Level.FINE)) TransportManager.traceLogger.log(Level.FINE, TEXT[0], TEXT[1]);
    }

    public void shutdown() {
        if (TransportManager.traceLogger.isLoggable(Level.FINE)) TransportManager.traceLogger.log(Level.FINE, TEXT[4], TEXT[7]);

        if (isRunning()) {
            synchronized (this) {
                this.stopRequested = true;
            }
            interrupt();

            if (TransportManager.traceLogger.isLoggable(Level.FINEST)) TransportManager.traceLogger.log(Level.FINEST, TEXT[6], this.getName());
            try {
                join();

            } catch (InterruptedException e) {
                if (TransportManager.logger.isLoggable(Level.INFO)) TransportManager.logger.log(Level.INFO, TEXT[5],
                        new Object[]{this.getName(), e, e.getMessage()});
                Thread.currentThread().interrupt();
            }
        }

        if (TransportManager.traceLogger.isLoggable(Level.FINE)) TransportManager.traceLogger.log(Level.FINE, TEXT[0], TEXT[7]);
    }
}
