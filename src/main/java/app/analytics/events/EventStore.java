package app.analytics.events;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.SortedSet;

/**
 * Stored events occupy the contiguous id range (baseIndex, lastIndex]. The count is lastIndex -
 * baseIndex and the oldest id is baseIndex + 1. Removing only from the oldest end keeps the range
 * gapless.
 */
class EventStore extends Observable {

	private long lastIndex;

	private long baseIndex;

	private int maxEvents;

	private final EventDatabase database;

	protected EventStore(Context context, ConfigStore settings) {

		this.lastIndex = 0;
		this.baseIndex = 0;

		//
		// Initialize the database
		//
		this.database = new EventDatabase(context);

		//
		// Determine the starting index so that we always insert into the
		// database
		// using a new index.
		//
		List<Long> range = this.database.getEventIdRange();
		this.maxEvents = (Integer) SettingKey.MAX_PERSISTED_EVENTS.getValue();

		if (range != null) {
			// Stored ids 41..60 give baseIndex 40 and lastIndex 60, a count of 20. New events then
			// start at id 61.
			this.baseIndex = range.get(0) - 1;
			this.lastIndex = range.get(1);
		}

		//
		// Observe changes to the max events setting
		//
		settings.addObserver(new Observer() {
			@Override
			public void update(Observable observer, Object event) {
				if (event == SettingKey.MAX_PERSISTED_EVENTS) {
					EventStore.this.maxEvents = (Integer) SettingKey.MAX_PERSISTED_EVENTS
							.getValue();
				}
			}
		});
	}

	/**
	 * 触发注册的Observer发送事件时间
	 * @param event The event that was added
	 */
	private void notifyEventAdded(QueryParams event) {

		// Without setChanged, notifyObservers does nothing. Observers run synchronously while
		// addEvent holds this object's lock.
		this.setChanged();
		this.notifyObservers(event);
		this.clearChanged();
	}

	/**
	 * 得到EventStore中的事件数量
	 */
	protected synchronized int getEventCount() {
            
		if (this.lastIndex == 0) {
			return 0;
		}
                
                Log.i("getEventCount", String.valueOf(this.lastIndex - this.baseIndex));

		return (int) (this.lastIndex - this.baseIndex);
	}

	/**
	 * 得到指定数量的事件
	 * @return EventBatch
	 */
	protected synchronized EventBatch getEvents(int count) {

		//
		// Get the number of events that will be returned
		//
		count = Math.min(count, this.getEventCount());

		//
		// If the requested number of events is zero, then just return an empty
		// batch.
		//
		if (count == 0) {
			return new EventBatch();
		}

		//
		// Load events from the database
		//
		long startIndex = this.baseIndex + 1;
		// With baseIndex 40 and count 5, this loads ids 41..45.
		long endIndex = startIndex + count - 1;
		return this.database.loadEvents(startIndex, endIndex);
	}

	/**
	 * 新增事件
	 * @param event The event to add
	 */
	protected synchronized void addEvent(QueryParams event) {

		//
		// If the event store has reached maximum persisted events, then we will
		// remove
		// the events from the store.
		//
		if (this.getEventCount() >= this.maxEvents) {
			// Trims to maxEvents - 1 so the new event brings the count back to maxEvents. At 1000
			// of 1000, the oldest event is deleted, leaving 999, and the add makes 1000.
			this.trimEvents(this.maxEvents - 1);
		}

		try {

			//
			// Save the event to the database. If the event failed to save, then
			// we should not increment the index.
			//
			if (this.database.saveEvent(event, this.lastIndex + 1)) {

				//
				// Increment the index
				//
				this.lastIndex++;

				//
				// Notify the attached observers
				//
				this.notifyEventAdded(event);
			}
		} catch (Exception e) {
			DebugLog.error(e.getMessage(), e);
		}
	}

	/**
	 * 移除事件,只能從后面開始刪除
	 * @param eventBatch The events to remove.
	 */
	protected synchronized void removeEvents(EventBatch eventBatch) {

		//
		// Check arguments
		//
		if (eventBatch == null || eventBatch.size() == 0) {
			return;
		}

		//
		// Get the lowest and highest event IDs
		//
		SortedSet<Long> eventIds = eventBatch.getEventIds();
		long first = eventIds.first();
		long last = eventIds.last();

		//
		// Get starting index
		//
		first = Math.max(first, this.baseIndex + 1);

		//
		// When this occurs, events delivered out of order and an attempt is
		// made to
		// remove too many events from the database.
		//
		if (first > this.baseIndex + 1) {
			throw new IllegalStateException(
					"Events can only be removed from the back of the event store");
		}

		//
		// Adjust the last index to match what is in the database
		//
		last = Math.min(last, this.lastIndex);

		if (this.database.deleteEvents(first, last)) {
			// baseIndex advances only when the delete succeeds, so a failed delete leaves the
			// events counted.
			this.baseIndex += (last - first) + 1;
		}

	}

        
	/**
	 * 刪除最舊的事件,只保留limit個
	 * @return 是否成功
	 */
	protected synchronized boolean trimEvents(int limit) {

		boolean success = false;

		try {

			//
			// Get the range of events to remove
			//
			int removeCount = this.getEventCount() - limit;
			long startIndex = this.baseIndex + 1;
			long endIndex = (startIndex + removeCount) - 1;

			//
			// Remove events
			//
			success = this.database.deleteEvents(startIndex, endIndex);

			//
			// Update the base index
			//
			if (success) {
				this.baseIndex = endIndex;
			}

		} catch (Exception e) {
			DebugLog.error(e.getMessage(), e);
		}

		return success;
	}

}
