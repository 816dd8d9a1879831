/*
 * One callback with no arguments: the listener learns only that loading finished.
 */
package be.valrania.mymove.listener;

/**
 * Told by AsyncImage once its images are loaded.
 */
public interface AsyncImageListener
{
	void onLoadComplet();
}
