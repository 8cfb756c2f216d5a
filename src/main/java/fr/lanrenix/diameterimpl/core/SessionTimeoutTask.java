package fr.lanrenix.diameterimpl.core;

import java.util.TimerTask;

/**
 * {@link TimerTask} feeding event 8 to the owner's state machine.
 */
class SessionTimeoutTask extends TimerTask {
    final SessionStateMachine owner;

    SessionTimeoutTask(SessionStateMachine owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.session.transition(8);
    }
}
