package app.analytics.events;

public class ReadyFactor extends Factor {

    protected ReadyFactor(Integer rawValue, String name){
        this.name = name;
        this.rawValue = rawValue;
    }
    /**
     * Only this constructor fires "WTFactorIsReady". It fires after name, rawValue and createdAt
     * are set, so listeners see them.
     */
    protected ReadyFactor(Integer rawValue, String name, long createdAt, long extraId){
        this.name = name;
        this.rawValue = rawValue;
        this.createdAt = createdAt;
        SdkCore core = SdkCore.getInstance();
        core.notifyEvent("WTFactorIsReady", this);
    }
}
