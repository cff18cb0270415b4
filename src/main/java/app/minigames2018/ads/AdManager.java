/*
 * Throttles custom ads: adAvailable returns true at most once per Common.CUSTOM_ADS_INTERVAL
 * seconds, and each true result starts the next wait.
 */
package app.minigames2018.ads;

import app.minigames2018.utils.Common;

public class AdManager {

	private static long timeoutTime;

	public boolean adAvailable() {

		long currentTime = System.currentTimeMillis();
		if (currentTime >= timeoutTime) {
			timeoutTime = currentTime + Common.CUSTOM_ADS_INTERVAL * 1000;
			return true;
		} else {
			return false;
		}
	}
}
