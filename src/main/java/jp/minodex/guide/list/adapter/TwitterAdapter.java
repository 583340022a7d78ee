/*
 * Lists a fixed caution row followed by one row per fetched account, each opening the account's
 * timeline in a browser fragment. Construction starts a TwitterFetcher immediately; on success it
 * stores the accounts, starts one download thread per profile image, and on the handler hides the
 * fragment's indicator and builds the rows. Each downloaded image is posted into profileImages,
 * keyed by its URL, and triggers a redraw. The fragment passed in must be a CoreFragment and a
 * TwitterFragment, and its parent must be a BaseContainerFragment, because of the casts.
 */
package jp.minodex.guide.list.adapter;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.json.twitter.Account;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.core.net.HttpClient;
import jp.minodex.disaster.otsu.R;
import jp.minodex.guide.fragment.BrowserFragment;
import jp.minodex.guide.fragment.TwitterBrowserFragment;
import jp.minodex.guide.fragment.TwitterFragment;
import jp.minodex.guide.net.fetcher.TwitterFetcher;

public class TwitterAdapter extends CoreAdapter {

	/**
	 * Null until the fetcher succeeds; generateDataSource and loadProfileImages iterate over it
	 * directly.
	 */
	Account[] accounts;

	private class JCCTwitterItem {

		private Account account;

		public Account getAccount()
		{
			return account;
		}

		public void setAccount(Account account)
		{
			this.account = account;
		}
	}

	/**
	 * Pairs of profile image URL and bitmap, filled one by one as downloads finish.
	 */
	List<Pair<String, Bitmap>> profileImages;

	public TwitterAdapter(Fragment fragment)
	{
		super(fragment);

		if (profileImages == null) {
			profileImages = new ArrayList<Pair<String, Bitmap>>();
		}

		TwitterFetcher fetcher = new TwitterFetcher((CoreFragment)fragment, new TwitterFetcher.FetchListener() {

			@Override public void onSuccess(Account[] response)
			{
				accounts = response;
				loadProfileImages();
				// Hiding the indicator and rebuilding the rows run on the handler, after the image
				// threads have only been started.
				handler.post(() -> {
					TwitterFragment frag = (TwitterFragment)TwitterAdapter.this.fragment;
					frag.hideIndicator();
					generateDataSource();
					notifyDataSetChanged();
				});
			}

			@Override public void onFailed(Exception e)
			{
				// Failures are only logged, so the indicator stays shown and the list stays empty.
				String message = e == null ? "No exception" : e.getMessage() == null ? "No message." : e.getMessage();
				Log.e(AppUtil.getTag(), message);
			}
		});
		fetcher.fetch();
	}

	final void loadProfileImages()
	{
		for (Account account : accounts) {
			final String profile_image_url = account.profile_image_url;
			// Accounts with an empty URL get no thread and never show an image.
			if (profile_image_url.length() >= 1) {
				Thread t = new Thread(() -> {
					try {
						Bitmap bmp = HttpClient.getImage(profile_image_url);
						// Keyed by the URL rather than the account, matching the lookup in
						// getAmazingView.
						Pair<String, Bitmap> p = new Pair<String, Bitmap>(account.profile_image_url, bmp);
						handler.post(() -> {
							profileImages.add(p);
							// Each finished image redraws the list on its own, so images appear in
							// whatever order downloads complete.
							notifyDataSetChanged();
						});
					} catch (Exception e) {
						Log.e(AppUtil.getTag(), e.getMessage() == null ? "No message." : e.getMessage());
						fetchFailure(e);
					}
				});

				t.start();
			}
		}
	}

	final void generateDataSource()
	{
		try {
			dataSource.clear();

			List<Object> items = new ArrayList<Object>();

			// First row: caution page
			Account cautionThread = new Account();
			cautionThread.account_name = fragment.getString(R.string.twitter_caution_title);
			cautionThread.timeline_url = fragment.getString(R.string.twitter_caution_url);
			JCCTwitterItem jccItem = new JCCTwitterItem();
			jccItem.setAccount(cautionThread);
			items.add(jccItem);

			for (Account account : accounts) {
				jccItem = new JCCTwitterItem();
				jccItem.setAccount(account);
				items.add(jccItem);
			}

			Pair<String, List<Object>> data = new Pair<String, List<Object>>(fragment.getString(R.string.twitter_section_label), items);
			this.dataSource.add(data);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override public View getAmazingView(int position, View convertView, ViewGroup parent)
	{
		View view = null;
		if (convertView == null) {
			view = fragment.getActivity().getLayoutInflater().inflate(R.layout.table_cell_view_blue, null);
		} else {
			view = convertView;
		}

		JCCTwitterItem item = (JCCTwitterItem)getItem(position);

		final TextView titleView = (TextView)view.findViewById(R.id.title);

		final TextView descriptionView = (TextView)view.findViewById(R.id.description);
		descriptionView.setVisibility(View.VISIBLE);

		final ImageView imageView = (ImageView)view.findViewById(R.id.image);
		imageView.setVisibility(View.VISIBLE);

		if (item != null) {
			// setup cell object with item ...
			titleView.setText(item.getAccount().account_name);
			String[] tmp = item.getAccount().timeline_url.split("/");
			String screenName = "";
			// Position 0 is the caution row, which never shows a screen name.
			if (tmp != null && tmp.length > 0 && position != 0) {
				screenName = tmp[tmp.length - 1];
				screenName = String.format("@%s", screenName);
				descriptionView.setText(screenName);
			} else {
				descriptionView.setVisibility(View.GONE);
			}

			boolean found = false;
			for (Pair<String, Bitmap> p : profileImages) {
				if (p.first.equals(item.getAccount().profile_image_url)) {
					imageView.setVisibility(View.VISIBLE);
					imageView.setImageBitmap(p.second);
					found = true;
					break;
				}
			}

			if (found == false) {
				// Hidden until this account's image has been downloaded.
				imageView.setVisibility(View.GONE);
			}
			imageView.getLayoutParams().width = (int)(44 * fragment.getResources().getDisplayMetrics().density);
			imageView.getLayoutParams().height = (int)(44 * fragment.getResources().getDisplayMetrics().density);
		}

		view.setOnClickListener((v) -> {
			selectedAtPosition(((Integer)v.getTag()).intValue());
		});
		// The click listener reads this tag, so the position must be set for every bind, including
		// recycled cells.
		view.setTag(position);
		return view;
	}

	private void selectedAtPosition(final int position)
	{
		JCCTwitterItem item = (JCCTwitterItem)getItem(position);
		Bundle bundle = new Bundle();
		bundle.putString("url_string", item.getAccount().timeline_url);
		bundle.putString("navigation_title_text", item.getAccount().account_name);
		// The back label is the current fragment's navigation title.
		bundle.putString("navigation_back_text", ((TwitterFragment)this.fragment).getNavigationTitleText());

		Fragment frag = new BrowserFragment();
		// Only account rows use TwitterBrowserFragment; the caution row at position 0 opens in a
		// plain BrowserFragment.
		if (position > 0) {
			// Special handling for twitter page.
			frag = new TwitterBrowserFragment();
		}
		// Unlike SafetyResultAdapter, the fragment is pushed onto the parent container rather than
		// onto this.fragment.
		frag.setArguments(bundle);
		((BaseContainerFragment)this.fragment.getParentFragment()).pushFragment(frag, true);
	}
}
