package app.analytics.events;

public class ReadyFactor extends Factor {

    protected ReadyFactor(Integer rawValue, String name){
        this.name = name;
        this.rawValue = rawValue;
    }
    /**
     * Only this constructor fires "WTFactorIsReady". It fires after name, rawValue and timestamp
     * are set, so listeners see them.
     */
    protected ReadyFactor(Integer rawValue, String name, long createdAt, long extraId){
        this.name = name;
        this.rawValue = rawValue;
        this.timestamp = createdAt;
        SdkCore.getInstance().notifyEvent("WTFactorIsReady", this);
    }
}
