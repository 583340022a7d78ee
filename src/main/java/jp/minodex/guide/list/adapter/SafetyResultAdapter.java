/*
 * Shows the persons in a person-finder response as one section of tappable rows, each with a name,
 * a sex/age/entry-date line and a photo. setResponse stores the response, builds the rows at once
 * without photos, then starts a worker thread that downloads one photo per person. Each downloaded
 * photo is posted through the handler into profileImages, keyed by person record id, and a final
 * posted reloadData redraws the list. getAmazingView and selectedAtPosition look photos up by that
 * same key, and a tap pushes a SafetyReadFragment carrying the person and any photo.
 */
package jp.minodex.guide.list.adapter;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.json.google.component.Note;
import jp.minodex.core.json.google.component.Person;
import jp.minodex.core.json.google.response.PersonFinderResponse;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.core.net.HttpClient;
import jp.minodex.disaster.otsu.R;
import jp.minodex.guide.fragment.SafetyReadFragment;
import jp.minodex.guide.list.item.SafetyResultItem;
import jp.minodex.guide.log.LogData;
import jp.minodex.guide.log.Logger;

public class SafetyResultAdapter extends CoreAdapter {

	/**
	 * Null until setResponse is called; while it is null, generateDataSource leaves the list empty
	 * and loadProfileImages does nothing.
	 */
	private PersonFinderResponse response;

	/**
	 * Pairs of person record id and downloaded bitmap, searched linearly when a row is drawn or
	 * tapped.
	 */
	List<Pair<String, Bitmap>>	profileImages;

	public SafetyResultAdapter(Fragment fragment)
	{
		super(fragment);

		if (profileImages == null) {
			profileImages = new ArrayList<Pair<String, Bitmap>>();
		}
	}

	/**
	 * Builds a log entry from the exception, with placeholder text when it is null, and sends it
	 * through Logger with the fragment's activity. It is also called from the photo worker thread.
	 */
	@Override public void fetchFailure(Exception e)
	{
		LogData log = new LogData();
		log.prettyFunction = AppUtil.getTag();

		if (e != null) {
			log.message = "Error occured. See exception message in \"response\". ";
			log.response = e.getMessage();
		} else {
			log.message = "Unknown error occured.";
			log.response = "No exception message.";
		}
		Logger.getInstance().send(fragment.getActivity(), log);
	}

	private void loadProfileImages()
	{
		if (response == null) {
			return;
		}

		Thread t = new Thread(new Runnable() {

			@Override public void run()
			{
				try {
					for (Person p : response.getPfif().getPersons()) {
						String url = p.getPhotoUrl();
						List<Note> notes = p.getNotes();
						// The photo URL of the last note in the list, when non-empty, replaces the
						// person's own photo URL.
						if (notes.size() > 0) {
							Note n = notes.get(notes.size() - 1);
							if (n.getPhotoUrl().length() > 0) {
								url = n.getPhotoUrl();
							}
						}
						if (url.length() > 0) {
							Log.e(AppUtil.getTag(), url);
							// Blocking download, which is why the loop runs on its own thread
							// rather than the UI thread.
							Bitmap image = HttpClient.getImage(url);
							final Pair<String, Bitmap> profile = new Pair<String, Bitmap>(p.getPersonRecordId(), image);
							// The add is posted to the handler so that profileImages is changed on
							// the handler's thread, not while the worker is running.
							handler.post(new Runnable() {

								@Override public void run()
								{
									profileImages.add(profile);
								}
							});
						}
					}

					// One reload after every person has been tried, so rows switch from the
					// placeholder to their photos all at once.
					handler.post(new Runnable() {

						@Override public void run()
						{
							reloadData();
						}
					});

				} catch (Exception e) {
					// Any exception stops the loop, so the remaining persons get no photo, but the
					// list is still reloaded with the photos collected so far.
					fetchFailure(e);
					handler.post(new Runnable() {

						@Override public void run()
						{
							reloadData();
						}
					});
				}
			}
		});
		t.start();
	}

	public void reloadData()
	{
		generateDataSource();
		this.notifyDataSetChanged();
	}

	private void generateDataSource()
	{
		dataSource.clear();

		if (response == null) {
			return;
		}

		List<Object> items = new ArrayList<Object>();

		for (Person p : response.getPfif().getPersons()) {
			SafetyResultItem item = new SafetyResultItem();
			item.setPerson(p);
			items.add(item);
		}

		// All persons go into one section whose label is the literal text "null".
		Pair<String, List<Object>> data = new Pair<String, List<Object>>("null", items);
		dataSource.add(data);
	}

	public PersonFinderResponse getResponse()
	{
		return response;
	}

	public void setResponse(PersonFinderResponse response)
	{
		this.response = response;
		// Rows are shown first with placeholder photos; loadProfileImages then fills them in
		// asynchronously.
		reloadData();
		loadProfileImages();
	}

	@Override public View getAmazingView(int position, View convertView, ViewGroup parent)
	{
		final SafetyResultItem item = (SafetyResultItem)getItem(position);

		View view = null;
		// Only a fresh cell is inflated; a recycled convertView is reused, so every view state set
		// below must be reset for each row.
		if (convertView == null) {
			view = fragment.getActivity().getLayoutInflater().inflate(R.layout.table_cell_view_blue, null);
		} else {
			view = convertView;
		}

		View contentView = view.findViewById(R.id.content_view);

		contentView.setBackgroundResource(R.drawable.table_cell_view);

		TextView titleView = (TextView)view.findViewById(R.id.title);
		titleView.setTypeface(Typeface.DEFAULT_BOLD);
		titleView.setTextSize(16.0F);
		titleView.setGravity(Gravity.LEFT);
		titleView.setVisibility(View.VISIBLE);

		TextView descriptionTextView = (TextView)view.findViewById(R.id.description);
		descriptionTextView.setTypeface(Typeface.DEFAULT);
		descriptionTextView.setTextSize(14.0F);
		descriptionTextView.setGravity(Gravity.LEFT);
		// Reset to visible because a recycled cell may have been hidden for a previous person with
		// no description.
		descriptionTextView.setVisibility(View.VISIBLE);

		ImageView iconView = (ImageView)contentView.findViewById(R.id.image);
		iconView.setVisibility(View.VISIBLE);
		ImageView indicator = (ImageView)view.findViewById(R.id.accessory_disclosure_indicator);
		indicator.setVisibility(View.VISIBLE);

		if (item != null) {
			// setup cell object with item ...
			String title = item.getPerson().getFullName();
			if (item.getPerson().getAlternateNames().length() > 0) {
				title = String.format(fragment.getString(R.string.safety_result_name_template), item.getPerson().getFullName(), item.getPerson().getAlternateNames());
			}
			titleView.setText(title);

			String desc = "";
			// Any non-empty sex other than "female" gets the male label; for example age "30" with
			// sex "female" uses the age-and-sex template with the female string.
			if (item.getPerson().getSex().length() > 0) {
				String sex = fragment.getString(R.string.safety_result_gender_male);
				if (item.getPerson().getSex().equals("female")) {
					sex = fragment.getString(R.string.safety_result_gender_female);
				}
				if (item.getPerson().getAge().length() > 0) {
					desc = String.format(fragment.getString(R.string.safety_result_age_and_sex_template), item.getPerson().getAge(), sex);
				} else {
					desc = String.format(fragment.getString(R.string.safety_result_sex_template), sex);
				}
			} else if (item.getPerson().getAge().length() > 0) {
				desc = String.format(fragment.getString(R.string.safety_result_age_template), item.getPerson().getAge());
			}

			if (item.getPerson().getEntryDate().length() > 0) {
				String entryDate = AppUtil.parseEntryDate(item.getPerson().getEntryDate());
				if (entryDate != null) {
					// If desc was still empty, this yields a leading newline followed by the date.
					desc = String.format("%s\n%s", desc, entryDate);
				}
			}

			if (desc.length() > 0) {
				descriptionTextView.setText(desc);
			} else {
				// Hidden rather than left with empty text when there is neither sex, age nor a
				// parseable entry date.
				descriptionTextView.setVisibility(View.GONE);
			}

			boolean found = false;
			for (Pair<String, Bitmap> data : profileImages) {
				if (data.first.equals(item.getPerson().getPersonRecordId())) {
					iconView.setImageBitmap(data.second);
					found = true;
					break;
				}
			}
			// Shown until the worker has delivered this person's photo, or for good if the person
			// had no photo URL.
			if (found == false) {
				iconView.setImageResource(R.drawable.safety_result_no_photo);
			}
			// Sizes the icon at 44 dp in pixels; for example, a density of 2.0 gives 88 pixels
			// square.
			iconView.getLayoutParams().width = (int)(44 * fragment.getResources().getDisplayMetrics().density);
			iconView.getLayoutParams().height = (int)(44 * fragment.getResources().getDisplayMetrics().density);
		}

		view.setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View v)
			{
				selectedAtPosition(((Integer)v.getTag()).intValue());
			}
		});
		// The position is stored on the view so that the shared click listener reads the row the
		// recycled cell currently shows.
		view.setTag(position);
		return view;
	}

	private void selectedAtPosition(final int position)
	{
		SafetyResultItem item = (SafetyResultItem)getItem(position);

		Bitmap        profileImage = null;
		for (Pair<String, Bitmap> data : profileImages) {
			if (data.first.equals(item.getPerson().getPersonRecordId())) {
				profileImage = data.second;
				break;
			}
		}

		Bundle bundle = new Bundle();
		// The photo is added only if it has already been downloaded; the person is always passed.
		if (profileImage != null) {
			bundle.putParcelable("profile_image", profileImage);	
		}
		bundle.putParcelable("person", item.getPerson());
		SafetyReadFragment fragment = new SafetyReadFragment();
		fragment.setArguments(bundle);
		((BaseContainerFragment)this.fragment).pushFragment(fragment, R.id.fragment_container, true);
	}

	// private utils
	private String GMT2JST(String target)
	{
		try {
			SimpleDateFormat sdfIn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			sdfIn.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date date = sdfIn.parse(target);
			long mtime = date.getTime() + 9L * 60 * 60 * 1000;
			date = new Date(mtime);

			// formating to JST
			SimpleDateFormat sdfOut = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			sdfOut.setTimeZone(TimeZone.getTimeZone("JST"));
			return sdfOut.format(date);

		} catch (ParseException e) {
			Log.e(AppUtil.getTag(), "Exception occured.", e);
		}

		// Reached only when the input does not match the pattern, after the failure is logged.
		return null;
	}
}
