package fr.lanrenix.diameterimpl.core;

import java.util.TimerTask;

/**
 * {@link TimerTask} feeding event 8 to the owner's state machine.
 */
class SessionTimeoutTask extends TimerTask {
    final Session owner;

    SessionTimeoutTask(Session owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.machine.transition(8);
    }
}
