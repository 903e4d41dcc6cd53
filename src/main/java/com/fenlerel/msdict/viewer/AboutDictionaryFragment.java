package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.format.HtmlNode;
import com.fenlerel.msdict.viewer.download.DictionaryManager;
import com.fenlerel.msdict.viewer.views.ArticleView;

/**
 * About: the About page of one dictionary, its brand's picture over its title. In a pane on a
 * phone, as a dialog on a tablet (shown with show()) or when newInstance asks for one.
 */
public class AboutDictionaryFragment extends DialogFragment {
	/** The host of the About page. */
	public interface Listener {
	}

	/**
	 * The id is a dictionary's path key; getDictionaryTitle matches it against each dictionary's
	 * path key.
	 */
	public static AboutDictionaryFragment newInstance(String dictionaryId, boolean showsDialog) {
		AboutDictionaryFragment fragment = new AboutDictionaryFragment();
		Bundle args = new Bundle();
		args.putString("dictionary", dictionaryId);
		args.putBoolean("shows-dialog", showsDialog);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// DialogFragment decides from how it was added; the argument can only ask for a dialog.
		if (getArguments().getBoolean("shows-dialog"))
			setShowsDialog(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.article_no_ad, container, false);
		ArticleView articleView = (ArticleView) view.findViewById(R.id.article);
		// The provider serves both image roles of the article view.
		AboutPageProvider provider = new AboutPageProvider(getActivity(), getActivity().getWindowManager().getDefaultDisplay());
		articleView.setImageSource(provider, provider);
		articleView.setContent(buildPage(MSDictApp.getDictionaryBrand(getActivity()), getDictionaryTitle()));
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// As a dialog the title goes on the dialog, in a pane on the activity.
		if (getShowsDialog())
			getDialog().setTitle(R.string.drawer_about);
		else
			getActivity().setTitle(R.string.drawer_about);
	}

	String getDictionaryTitle() {
		DictionaryManager dm = DictionaryManager.getInstance(getActivity());
		String id = getArguments().getString("dictionary");
		// i indexes the same array getDictionaryTitle reads.
		for (int i = 0; i < dm.getDictionaries().length; i++) {
			if (dm.getDictionaries()[i].getPathKey().equals(id))
				return dm.getDictionaryTitle(i);
		}
		// An id no dictionary has is shown as the title itself.
		return id;
	}

	// body: the brand's picture (AboutPageProvider draws it by name), then the title as a heading.
	static HtmlNode buildPage(String brand, String title) {
		HtmlNode body = HtmlNode.create(0);
		body.addNewChild(13).setAttribute(4, brand);
		body.addNewChild(14).addNewChild(1).setText(title);
		return body;
	}
}
