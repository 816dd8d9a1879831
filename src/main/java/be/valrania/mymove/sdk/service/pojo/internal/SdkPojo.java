/*
 * Abstract serializable base that gives subclasses a fixed server id and forces each of them to
 * define compareTo, so lists of them can be sorted with Collections.sort.
 */
package be.valrania.mymove.sdk.service.pojo.internal;

import java.io.Serializable;

/**
 * Base of the internal pojos that carry a server id; each subclass gives its own order.
 */
public abstract class SdkPojo implements Serializable, Comparable<SdkPojo> {

	private static final long serialVersionUID = -2147205526093712418L;

	private Long id;

	public SdkPojo(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}

	@Override
	public abstract int compareTo(SdkPojo pojo);
}
