/*
 * Converts internal SdkKey objects into the public KeyzeeReservation and KeyzeeDamage values. The
 * single-key extractReservationFromKey does the work: it returns null for a key whose status is in
 * the ignore list, and otherwise pairs the key's reservation with the damages that
 * extractDamageFromKey keeps. The map and list variants loop over their keys, call the single-key
 * version and skip its nulls, so their results hold only keys that were not ignored.
 */
package be.valrania.mymove.sdk.utils;

import be.valrania.mymove.sdk.enums.KeyzeeReservationStatus;
import be.valrania.mymove.sdk.enums.internal.SdkDamageOperation;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamage;
import be.valrania.mymove.sdk.service.pojo.KeyzeeReservation;
import be.valrania.mymove.sdk.service.pojo.internal.SdkDamage;
import be.valrania.mymove.sdk.service.pojo.internal.SdkKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class KeyUtils
{
	/**
	 * Extract only the reservation from a key
	 * @param sdkKey
	 * @param statusToRemove a list of {@link KeyzeeReservationStatus}  that need to be ignored
	 * @return
	 */
	public static KeyzeeReservation extractReservationFromKey(SdkKey sdkKey, KeyzeeReservationStatus... statusToRemove)
	{
		// The varargs array is null only when a caller passes null explicitly; an empty array
		// ignores nothing and every key is kept.
		if (statusToRemove != null)
		{
			for (KeyzeeReservationStatus keyReservationStatus : statusToRemove)
			{
				// The comparison is called on each listed status, so a key whose status is null
				// simply never matches.
				if (keyReservationStatus.equals(sdkKey.getStatus()))
				{
					return null;
				}
			}
		}
		// Reached only when no listed status matched the key's status.
		return new KeyzeeReservation(sdkKey.getReservation(), extractDamageFromKey(sdkKey));
	}

	/**
	 * Extract only the reservations from a map of keys
	 * @param sdkKeys
	 * @param statusToRemove a list of {@link KeyzeeReservationStatus}  that need to be ignored
	 * @return
	 */
	public static List<KeyzeeReservation> extractReservationFromKey(Map<Long, SdkKey> sdkKeys, KeyzeeReservationStatus... statusToRemove)
	{
		List<KeyzeeReservation> reservations = new ArrayList<KeyzeeReservation>();
		// The result follows the iteration order of the map's values, so its order depends on the
		// map implementation passed in.
		for (SdkKey sdkKey : sdkKeys.values())
		{
			KeyzeeReservation extractedReservation = extractReservationFromKey(sdkKey, statusToRemove);
			if (extractedReservation != null)
			{
				reservations.add(extractedReservation);
			}
		}
		return reservations;
	}

	/**
	 * Extract only the reservations from a list of key
	 * @param sdkKeys
	 * @param statusToRemove a list of {@link KeyzeeReservationStatus}  that need to be ignored
	 * @return
	 */
	public static List<KeyzeeReservation> extractReservationsFromKeys(List<SdkKey> sdkKeys, KeyzeeReservationStatus... statusToRemove)
	{
		List<KeyzeeReservation> reservations = new ArrayList<KeyzeeReservation>();
		for (SdkKey sdkKey : sdkKeys)
		{
			KeyzeeReservation extractedReservation = extractReservationFromKey(sdkKey, statusToRemove);
			if (extractedReservation != null)
			{
				reservations.add(extractReservationFromKey(sdkKey, statusToRemove));
			}
		}
		return reservations;
	}

	/**
	 * Extract only the damages of a key
	 * @param sdkKey
	 */
	public static List<KeyzeeDamage> extractDamageFromKey(SdkKey sdkKey)
	{
		List<KeyzeeDamage> damages = new ArrayList<KeyzeeDamage>();
		// getInformation() must not be null; a null damage list gives an empty result rather than
		// null.
		List<SdkDamage> sdkDamages = sdkKey.getInformation().getDamages();
		if (sdkDamages != null)
		{
			for (SdkDamage sdkDamage : sdkDamages)
			{
				SdkDamageOperation operation = sdkDamage.getOperation();
				// Damages marked TO_REMOVE are excluded; every other operation is converted and
				// kept.
				if (!operation.equals(SdkDamageOperation.TO_REMOVE))
				{
					damages.add(new KeyzeeDamage(sdkDamage.getUuid(), sdkDamage.getAreaId(), sdkDamage.getZoneId(), sdkDamage.getPartId(), sdkDamage.getSeverityId(), sdkDamage.getVersion()));
				}
			}
			// Both paths return the same list, which is empty when the key has no damages left
			// after filtering.
			return damages;
		}
		return damages;
	}

}
