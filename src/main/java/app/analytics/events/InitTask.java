package app.analytics.events;

class InitTask extends SafeTask<Void> {

    // Whether to kick off a poll during setup
    protected boolean runImmediately;
    
    /**
     * The callback is set before anything calls getCallback(), so the optional poll can start. The
     * event handler is installed last, after that poll has started.
     */
    void setup() {
        // configure stage 1
        SdkCore session = SdkCore.getInstance();
        session.setCallback(new ProjectOptimizer(session.getSettings()));

        // configure stage 2
        session.setEventListener(new ContextInfo(SdkCore.getContext()));
        session.setConfig(new HttpRequester());

        // kick off a poll if necessary
        if (runImmediately) {
            session.getCallback().startPollingIfIdle();
        }

        // configure stage 3
        SendGate sendGate = new SendGate(SdkCore.getContext());
        RcsScheduler eventHandler = new RcsScheduler(session.getDispatcher(), sendGate);
        session.setEventHandler(eventHandler);
    }

    @Override
    protected Void doInBackground() {
        setup();
        return null;
    }

}
