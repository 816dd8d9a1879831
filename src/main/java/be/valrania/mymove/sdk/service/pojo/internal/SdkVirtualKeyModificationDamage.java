/*
 * Wraps the list of damages the server reports as changed for a key's vehicle; the list is kept
 * and returned by reference, not copied.
 */
package be.valrania.mymove.sdk.service.pojo.internal;

import java.io.Serializable;
import java.util.List;

public final class SdkVirtualKeyModificationDamage implements Serializable {

	private static final long serialVersionUID = 7016569016236402945L;

	private List<SdkDamage> damages;

	public SdkVirtualKeyModificationDamage(List<SdkDamage> damages) {
		this.damages = damages;
	}

	public List<SdkDamage> getDamages() {
		return damages;
	}
}
