/*
 * Observable subclass that adds no behaviour of its own.
 */
package app.analytics.events;

import java.util.Observable;

class ObservableSettings extends Observable {

}
