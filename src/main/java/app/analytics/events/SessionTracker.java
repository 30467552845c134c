/*
 * Stamps each analytics event with visitor and session fields, deciding from the event's timestamp
 * whether a new session or a new day has begun. Session start, last event time and visitor id
 * persist in the "WTCoreSession" store, so sessions continue across restarts. A settings observer
 * keeps the time zone and both session limits current.
 */
package app.analytics.events;

import android.content.Context;

import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;
import java.util.UUID;

class SessionTracker
{
    private final Context context;
    private final PrefsStore storage;
    private long sessionStart;
    private long lastEventTime;
    private String visitorId;
    private TimeZone timeZone;
    private long sessionTimeoutMillis;
    private long maxSessionMillis;

    protected SessionTracker(Context context, ConfigStore settings)
    {
        this.context = context;
        this.storage = new PrefsStore("WTCoreSession", context);
        loadSession();

        maxSessionMillis = (Integer) SettingKey.MAX_SESSION_MILLIS.getValue();
        sessionTimeoutMillis = (Integer) SettingKey.SESSION_TIMEOUT_MILLIS.getValue();

        timeZone = parseTimeZone(SettingKey.TIMEZONE.getStringValue());

        // Keys are compared by identity with the SettingKey constants; other changes are ignored.
        settings.addObserver(new Observer()
        {
            public void update(Observable observable, Object data)
            {
                if (data == SettingKey.TIMEZONE)
                {
                    timeZone = parseTimeZone(SettingKey.TIMEZONE.getStringValue());
                }
                else if (data == SettingKey.MAX_SESSION_MILLIS)
                {
                    maxSessionMillis = (Integer) SettingKey.MAX_SESSION_MILLIS.getValue();
                }
                else if (data == SettingKey.SESSION_TIMEOUT_MILLIS)
                {
                    sessionTimeoutMillis = (Integer) SettingKey.SESSION_TIMEOUT_MILLIS
                            .getValue();
                }
            }
        });
    }

    /**
     * Prefixes "GMT", plus a '+' unless the value carries its own '-': "5" gives "GMT+5" and "-3"
     * gives "GMT-3". An ID that TimeZone cannot parse yields GMT.
     */
    private TimeZone parseTimeZone(String value)
    {
        String timeZone = "GMT" + (value.startsWith("-") ? "" : "+") + value;
        return TimeZone.getTimeZone(timeZone);
    }

    /**
     * Both times are used only when both are stored; otherwise both stay 0, which tagEvent treats
     * as a first visit. A visitor id is created and persisted only when none is stored.
     */
    private void loadSession()
    {
        long sessionStart = 0;
        long lastEventTime = 0;

        if (storage.contains("session start") && storage.contains("last event"))
        {
            sessionStart = Long.valueOf(storage.getValue("session start"));
            lastEventTime = Long.valueOf(storage.getValue("last event"));
        }

        this.lastEventTime = lastEventTime;
        this.sessionStart = sessionStart;

        if (storage.contains("visitor id"))
        {
            this.visitorId = storage.getValue("visitor id");
        }
        else
            this.setVisitorId(UUID.randomUUID().toString());
    }

    /**
     * Requires "wt.ets" in epoch milliseconds. The first event ever marks visitor, session and day
     * as new, with tlh 0. Each later event gets the previous event time as tlh, and starts a new
     * session when the gap reaches sessionTimeoutMillis or the session reaches maxSessionMillis.
     * With a timeout of 1,800,000, a last event at 1,000,000 and ets 2,900,000, the gap is
     * 1,900,000, so a session starts at 2,900,000.
     */
    protected void tagEvent(QueryParams event)
    {
        if (!event.containsKey("wt.ets"))
        {
            throw new IllegalStateException("Event does not contain wt.ets");
        }

        long time = Long.valueOf(event.get("wt.ets"));

        if (this.sessionStart == 0)
        {
            setSessionStart(time);
            event.put("wt.vt_f", "1");
            event.put("wt.vt_f_s", "1");
            event.put("wt.vt_f_d", "1");
            event.put("wt.vt_f_tlh", "0");
        }
        else
        {
            event.put("wt.vt_f_tlh", String.valueOf(lastEventTime));

            if ((time - lastEventTime) >= sessionTimeoutMillis
                    || (time - this.sessionStart) >= maxSessionMillis)
            {
                setSessionStart(time);
                event.put("wt.vt_f_s", "1");
            }

            // Compares calendar day and year in the configured zone, so a new day begins at
            // midnight in that zone.
            Calendar cal = Calendar.getInstance(timeZone);
            cal.setTimeInMillis(this.lastEventTime);
            int lastYear = cal.get(Calendar.YEAR);
            int lastDay = cal.get(Calendar.DAY_OF_YEAR);

            cal.setTimeInMillis(time);
            int nowYear = cal.get(Calendar.YEAR);
            int nowDay = cal.get(Calendar.DAY_OF_YEAR);

            if (lastDay != nowDay || lastYear != nowYear)
            {
                event.put("wt.vt_f_d", "1");
            }
        }

        // Must follow the day check, which reads the previous lastEventTime. The session id joins
        // the visitor id and the session start, so it changes with each new session.
        setLastEventTime(time);
        event.put("wt.vtvs", String.valueOf(this.sessionStart));
        event.put("wt.vt_sid", this.visitorId + "." + this.sessionStart);
        event.put("wt.co_f", this.visitorId);
        event.put("wt.vtid", this.visitorId);

    }

    protected void setLastEventTime(long lastEventTime)
    {
        this.lastEventTime = lastEventTime;
        storage.putValue("last event", String.valueOf(lastEventTime));
    }

    protected void setSessionStart(long sessionStart)
    {
        this.sessionStart = sessionStart;
        storage.putValue("session start", String.valueOf(sessionStart));
    }

    protected void setVisitorId(String visitorId)
    {
        this.visitorId = visitorId;
        storage.putValue("visitor id", visitorId);
    }
}
