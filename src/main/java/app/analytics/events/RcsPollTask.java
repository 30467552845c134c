/*
 * Performs one remote-config poll when the send gate allows. It builds metadata query parameters
 * from stored values and device info and asks the server for config relative to the stored
 * version. It then replays each returned key/value through sendEventWithFlag and records the new
 * version. A hash of the metadata kept in storage lets the request add rcs.metaChanged=1 when the
 * metadata differs from the last poll, and doInBackground catches and logs every exception.
 */
package app.analytics.events;

import android.content.Context;

import java.net.URL;
import java.util.Map;

class RcsPollTask extends SafeTask<Void> {
    private final SendGate gate;
    private final PrefsStore storage;
    private final ConfigStore settings;
    private final WebtrendsCollector session;
    private final Context context;

    protected RcsPollTask(WebtrendsCollector session, Context context, ConfigStore settings, SendGate gate, PrefsStore storage) {
        this.session = session;
        this.context = context;
        this.settings = settings;
        this.gate = gate;
        this.storage = storage;
    }

    /**
     * The two bookkeeping keys are removed so they never feed the hash or the query; device
     * parameters are added last and replace stored values with the same name.
     */
    protected String buildRequestParams() {
        QueryParams meta = new QueryParams();
        meta.putAll(storage.getAllValues());
        meta.remove("remoteConfigVersion");
        meta.remove("previousMetaDataHash");
        meta.putAll(DeviceInfo.getParams(context));
        return meta.toQueryString();
    }

    @Override
    protected boolean shouldSkip() {
        return true;
    }

    protected URL buildPollUrl(String metaParams) {
        return settings.buildRcsUrl(storage.getValueOrDefault("remoteConfigVersion", "0"), metaParams);
    }

    /**
     * Only an HTTP 200 response is parsed; any other status or a null response yields null, and
     * nothing is applied.
     */
    protected RcsConfig fetchConfig(String params) {
        URL url = buildPollUrl(params);
        HttpRequester.HttpResponse response = session.getConfig().get(url);
        
        if (response != null && response.getStatusCode() == 200) {
            return new RcsConfig(response.getBody());
        }
        
        return null;
    }

    /**
     * The version is stored only after every entry is sent, so the next poll asks relative to it;
     * a config with a null version is ignored entirely.
     */
    protected void applyConfig(RcsConfig config) {
        if (config.getVersion() != null && config.getConfig() != null) {
            for (Map.Entry<String, String> entry : config.getConfig().entrySet()) {
                session.sendEventWithFlag(entry.getKey(), entry.getValue(), true);
            }
            
            storage.putValue("remoteConfigVersion", config.getVersion());
        }
    }

    /**
     * Compares String.hashCode of the parameters with the stored value; the default 0 means the
     * first poll reports a change unless the parameters hash to 0.
     */
    protected boolean hasMetaChanged(String params) {
        String prev = storage.getValueOrDefault("previousMetaDataHash", "0");
        String current = String.valueOf(params.hashCode());
        return !prev.equals(current);
    }

    @Override
    public Void doInBackground() {
        try {
            
            if (gate.canSend()) {
                String params = buildRequestParams();
                String requestParams = params;
                
                // The flag goes only into the request string; the hash saved below comes from
                // params without it, so the next comparison uses the same base.
                if (hasMetaChanged(params)) {
                    if (requestParams.length() > 0) {
                        requestParams += "&";
                    }
                    
                    requestParams += "rcs.metaChanged=1";
                }
                
                RcsConfig config = fetchConfig(requestParams);
                
                
                if (config != null) {
                    applyConfig(config);
                }
                
                // Saved even when the fetch failed or returned nothing, so a given change is
                // flagged on one poll only.
                saveMetaHash(params);
            }
        } catch (Exception error) {
            DebugLog.error("Unable to run RCS poll task", error);
        }
        return null;
        
    }

    protected void saveMetaHash(String params) {
        storage.putValue("previousMetaDataHash", String.valueOf(params.hashCode()));
    }
    
}
