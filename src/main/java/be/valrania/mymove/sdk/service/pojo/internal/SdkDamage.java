/*
 * Serializable record of one damage tied to a key: its version, the ids of its area, zone, part
 * and severity, the reporting transaction, the server operation and the stage. One constructor
 * copies server data field by field; the other builds a locally reported damage from a
 * KeyzeeDamage. Equality and hashing both read only the uuid and agree with each other, so
 * contains, remove and hash sets match a damage whatever its other fields.
 */
package be.valrania.mymove.sdk.service.pojo.internal;

import be.valrania.mymove.sdk.enums.KeyzeeDamageStage;
import be.valrania.mymove.sdk.enums.internal.SdkDamageOperation;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamage;

import java.io.Serializable;

/**
 * A damage as the SDK stores it for a key: the damage, the transaction that reported it and
 * what the server asks to do with it. A damage is identified by its uuid alone, so the same
 * damage is stored once whatever transaction reports it.
 */
public final class SdkDamage implements Serializable {

	private static final long serialVersionUID = 1880233590302853151L;

	private Long version;

	private String uuid;

	private String transactionUuid;

	private SdkDamageOperation operation;

	private KeyzeeDamageStage stage;

	private Long areaId;

	private Long zoneId;

	private Long partId;

	private Long severityId;

	public SdkDamage(int version, String uuid, String transactionUuid, SdkDamageOperation operation, KeyzeeDamageStage stage,
			Long areaId, Long zoneId, Long partId, Long severityId) {
		// The int version is boxed into a Long, so both constructors store the same type.
		this.version = Long.valueOf(version);
		this.uuid = uuid;
		this.transactionUuid = transactionUuid;
		this.operation = operation;
		this.stage = stage;
		this.areaId = areaId;
		this.zoneId = zoneId;
		this.partId = partId;
		this.severityId = severityId;
	}

	/**
	 * A damage the phone has just reported in a check: its operation is CREATED and it has no
	 * stage until the server sends it back.
	 */
	public SdkDamage(String transactionId, KeyzeeDamage damage) {
		this.version = damage.getVersion();
		this.uuid = damage.getUuid();
		this.transactionUuid = transactionId;
		this.operation = SdkDamageOperation.CREATED;
		this.areaId = damage.getAreaId();
		this.zoneId = damage.getZoneId();
		this.partId = damage.getPartId();
		this.severityId = damage.getSeverityId();
	}

	public String getUuid() {
		return uuid;
	}

	public String getTransactionUuid() {
		return transactionUuid;
	}

	public SdkDamageOperation getOperation() {
		return operation;
	}

	public Long getAreaId() {
		return areaId;
	}

	public Long getZoneId() {
		return zoneId;
	}

	public Long getPartId() {
		return partId;
	}

	public Long getSeverityId() {
		return severityId;
	}

	public Long getVersion() {
		return version;
	}

	@Override
	public int hashCode() {
		// A null uuid hashes to 0, which matches equals, where two null uuids count as equal.
		return (uuid == null) ? 0 : uuid.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Because of the getClass test, an object of any other class is never equal, even when it
		// holds the same uuid text.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		String otherUuid = ((SdkDamage) obj).uuid;
		// Damages with uuid "a" from transactions "t1" and "t2" are equal, so a HashSet keeps only
		// the first one added.
		return (uuid == null) ? (otherUuid == null) : uuid.equals(otherUuid);
	}
}
