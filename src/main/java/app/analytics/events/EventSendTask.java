package app.analytics.events;

import java.net.URL;

/**
 * One send window. It reads the oldest stored events in batches, posts them, and removes what was
 * handled.
 */
class EventSendTask extends SafeTask<Void> {

	private final WebtrendsCollector services;
	private final SendScheduler sender;
	private final EventStore eventStore;
	private final SendGate network;
	private final ConfigStore settings;
	private final boolean sendAll;

	protected EventSendTask(boolean sendAll, WebtrendsCollector services,
			SendScheduler sender) {

		this.services = services;
		this.sendAll = sendAll;
		this.sender = sender;
		this.eventStore = sender.getEventStore();
		this.network = sender.getNetwork();
		this.settings = services.getDataStore();
	}

	@Override
	protected boolean shouldSkip() {

		return true;
	}

	@Override
	public Void doInBackground() {

		//
		// Abort if sends are suspended
		//
		if (sender.getPaused()) {
			return null;
		}

		//
		// Check for pre-conditions
		//
		if (eventStore.getEventCount() <= 0 || !this.network.canSend()) {
			DebugLog
					.info("Skipping send window due to no events, low battery, or no network connection");
			return null;
		}

		//
		// Processes the queue.
		//
		int dcVersion = settings.getCollectionVersion();
		// A regular window sends at most EVENTS_PER_SEND events. With sendAll it sends the count
		// stored when the window starts.
		int totalEvents = sendAll ? eventStore.getEventCount() : (Integer) SettingKey.EVENTS_PER_SEND.getValue();
		int eventsPerSend = (Integer) SettingKey.EVENTS_PER_SEND.getValue();
		// Collection version 1 puts one event in each request.
		int maxEventsPerRequest = dcVersion == 1 ? 1
				: (Integer) SettingKey.MAX_EVENTS_PER_REQUEST.getValue();

		while (totalEvents > 0) {

			//
			// This is the batch of events we will send
			//
			EventBatch events = eventStore.getEvents(Math.min(totalEvents,
					eventsPerSend));

			//
			// If the database is empty, then we will just return
			//
			if (events.size() == 0) {
				break;
			}

			//
			// Break up the batch into sets that can be sent in a single
			// request.
			//
			while (events.size() > 0) {

				//
				// Remove the number of events we will send in this request
				//
				EventBatch eventsToSend = events.takeEvents(maxEventsPerRequest);

				//
				// Append the required data fields
				//
				eventsToSend.putAllParams(DeviceInfo.getParams(sender
						.getContext()));

				//
				// Initiate the request
				//
				try {

					//
					// Select the appropriate send handler for the configured
					// collection version
					//
					switch (dcVersion) {
					case 1:
						// lastRequest is true when this request uses up the remaining budget. With
						// totalEvents 5 and 5 events in the request, 5 - 5 == 0. The posting call
						// gets its negation.
						sendFormEncoded(eventsToSend, totalEvents
								- eventsToSend.size() == 0);
						break;

					case 2:
						sendJson(eventsToSend, 
								totalEvents - eventsToSend.size() == 0);
						break;

					default:
						throw new RuntimeException(
								"Unsupported DC API version: " + dcVersion);
					}

					//
					// Remove the sent events from the queue
					//
					eventStore.removeEvents(eventsToSend);
					totalEvents -= eventsToSend.size();

				} catch (OptimizeException e) {
					eventStore.removeEvents(eventsToSend);
					totalEvents -= eventsToSend.size();
				} catch (SendAbortException e) {
					return null;
				} catch (Exception e) {
					//
					// If anything happens, skip the sending window.
					//
					DebugLog.error("Unknown exception while sending data", e);
					return null;
				}
			}
		}

		return null;
	}

	private void sendFormEncoded(EventBatch eventsToSend, boolean lastRequest)
			throws OptimizeException {

		byte[] data = eventsToSend.toSingleEventBytes();
		URL url = settings.buildCollectionUrl();
		this.services.getConfig().postPlain(url, data,
				"application/x-www-form-urlencoded", !lastRequest);
	}

	private void sendJson(final EventBatch eventsToSend, boolean lastRequest)
			throws OptimizeException {

		byte[] data = eventsToSend.toJsonBytes();
		URL url = this.settings.buildCollectionUrl();
		this.services.getConfig().postGzip(url, data, "application/json",
				!lastRequest);
	}
}
