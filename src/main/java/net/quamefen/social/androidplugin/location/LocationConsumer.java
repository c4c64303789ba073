package net.quamefen.social.androidplugin.location;

import android.location.Location;

/**
 * Callback through which a LocationReceiver hands each new fix to LocationJob.
 */
@FunctionalInterface
public interface LocationConsumer {

	void consume(Location location);
}
