/*
 * Immutable value for one side-menu entry: title, subtitle and type. The fields are
 * package-private, so only code in this package reads them.
 */
package be.valrania.mymove.widget.accountcells;

/**
 * Entry of the side menu. The type picks the cell: TYPE_LOGIN shows title and subtitle, any other
 * type a help cell with the title only.
 */
public class EntryItem implements Item
{
	static final int	TYPE_LOGIN	= 0;

	final String		title;
	final String		subtitle;
	final int			type;

	public EntryItem(String title, String subtitle, int type)
	{
		this.title = title;
		this.subtitle = subtitle;
		this.type = type;
	}
}
