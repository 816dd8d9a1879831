package be.valrania.mymove.widget.accountcells;

/**
 * A row of the side menu: a SectionItem header or an EntryItem.
 */
public interface Item
{
}
