/*
 * Immutable pair of a side-menu header title and an icon resource id, read directly by code in
 * this package.
 */
package be.valrania.mymove.widget.accountcells;

/**
 * Section header of the side menu: an icon and a title.
 */
public class SectionItem implements Item
{
	final String	title;
	final int		iconId;

	public SectionItem(String title, int iconId)
	{
		this.title = title;
		this.iconId = iconId;
	}
}
