/*
 * Callback contract for the check dialog, covering validation with damages, cancellation with lock
 * state, a key command, and the post-validation success count.
 */
package be.valrania.mymove.listener;

import be.valrania.mymove.sdk.enums.KeyzeeKeyFunction;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamage;
import be.valrania.mymove.widget.DialogChecks;

import java.util.List;

public interface CheckListener
{
	void checkValidated(boolean validated, DialogChecks dialog, List<KeyzeeDamage> list);

	void checkCanceled(boolean locked);

	void doCommand(KeyzeeKeyFunction command);

	void postCheckValidated(boolean validated, int successCounter, int checksLenght);
}
