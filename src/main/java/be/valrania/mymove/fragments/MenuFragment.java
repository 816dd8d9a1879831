/*
 * Builds the side menu: an account section, a call-centre section and a help section listing one
 * entry per FAQ from the service. The rows live in one list shared with the adapter, so every
 * rebuild clears both and appends again. Clicks are matched to rows by fixed position, so the
 * order in recreateContent and the offsets in the click handler must change together.
 */
package be.valrania.mymove.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import be.valrania.mymove.R;
import be.valrania.mymove.activity.ViewFaq;
import be.valrania.mymove.activity.subclass.KeyzeeActivity;
import be.valrania.mymove.sdk.service.ServiceKeyzee;
import be.valrania.mymove.sdk.service.pojo.KeyzeeFaq;
import be.valrania.mymove.widget.accountcells.EntryAdapter;
import be.valrania.mymove.widget.accountcells.EntryItem;
import be.valrania.mymove.widget.accountcells.Item;
import be.valrania.mymove.widget.accountcells.SectionItem;

import java.util.ArrayList;
import java.util.List;

public class MenuFragment extends Fragment
{
	private List<Item>		items	= new ArrayList<Item>();
	private EntryAdapter	mAdapter;
	private ServiceKeyzee	service;

	/**
	 * Before the view exists only the service is stored; onCreateView later builds the rows from
	 * it.
	 */
	public void updateContent(ServiceKeyzee service)
	{
		this.service = service;
		if (mAdapter != null)
		{
			items.clear();
			mAdapter.clear();
			recreateContent();
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Rows land at fixed indexes: 0 account section, 1 logged-as entry, 2 call-centre section, 3
	 * contact entry, 4 help section, then FAQs from index 5.
	 */
	private void recreateContent()
	{
		items.add(new SectionItem(getString(R.string.menu_section_account), R.drawable.ico_account));
		items.add(new EntryItem(getString(R.string.menu_logged_as), "", 0));
		items.add(new SectionItem(getString(R.string.menu_section_callcenter), R.drawable.ico_callcenter));
		items.add(new EntryItem(getString(R.string.menu_contactcallcenter), "", 2));
		items.add(new SectionItem(getString(R.string.menu_section_help), R.drawable.ico_help));

		// FAQ rows appear only for an authenticated service with a non-null FAQ list; otherwise
		// the menu stops after the help header.
		if (service != null && service.isAuthenticated() && service.getFaqs() != null)
		{
			for (KeyzeeFaq f : service.getFaqs())
			{
				items.add(new EntryItem(f.getTitle(), "", 2));
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.menu_fragment, null);

		ListView lv_account = (ListView) rootView.findViewById(R.id.account_list);

		// A view created again keeps this instance's list, which recreateContent only appends to.
		items.clear();
		recreateContent();
		EntryAdapter adapter = new EntryAdapter(getActivity(), items);

		lv_account.setAdapter(adapter);
		mAdapter = adapter;
		lv_account.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Index 3 is the contact entry; the cast assumes the host activity is a
				// KeyzeeActivity.
				if (position == 3)
				{
					((KeyzeeActivity) getActivity()).doCallCentre();
				}
				else if (position >= 5)
				{
					// FAQs start at index 5, so position 6 opens FAQ 1; the list is read again at
					// click time and must match the rows shown.
					KeyzeeFaq f = service.getFaqs().get(position - 5);
					Intent i = ViewFaq.initViewFaq(getActivity(), f);
					getActivity().startActivity(i);
				}
			}
		});

		return rootView;
	}
}
