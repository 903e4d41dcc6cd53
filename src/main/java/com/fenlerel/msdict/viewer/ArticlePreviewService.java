/*
 * Renders dictionary articles into bitmaps and delivers them as RemoteViews by three routes. Bound
 * clients send a Messenger message and get a reply message. Started callers using the search
 * action get the views back through a PendingIntent they supply. The word-of-the-day and
 * random-word actions push the result straight to the featured-words home-screen widget. Each
 * route wraps its work in a PreviewRequest subclass queued on the shared DictionaryManager, whose
 * callbacks build the views for the loading, found, not-found and error cases. Keys are the
 * dictionary id, a question mark and an EXIST location for the word.
 */
package com.fenlerel.msdict.viewer;

import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.app.SearchManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.fenlerel.format.HtmlNode;
import com.fenlerel.format.LineBox;
import com.fenlerel.format.LayoutRect;
import com.fenlerel.format.TextFormatter;
import com.fenlerel.msdict.location.Location;
import com.fenlerel.msdict.location.MutableLocation;
import com.fenlerel.msdict.activation.NetworkUtils;
import com.fenlerel.msdict.viewer.download.DictionaryManager;
import com.fenlerel.msdict.viewer.download.PreviewRequest;
import com.fenlerel.msdict.viewer.views.TextPainter;
import com.fenlerel.msdict.viewer.wotd.WordCallback;
import com.fenlerel.msdict.viewer.wotd.WordOfTheDayLoader;
import com.fenlerel.msdict.viewer.wotd.WordResult;

public class ArticlePreviewService  extends Service{
	
	/**
	 * Drives the home-screen widget for the word-of-the-day and random-word actions. Its key is
	 * the word from the loader, and each stage replaces the widget's whole RemoteViews through
	 * updateWidget.
	 */
	class ImageRenderCallback extends PreviewRequest {
		
		int startId;

		ImageRenderCallback(int startId, String key) {
			super(key);
			this.startId = startId;
		}

		@Override
		public void onNodeLoaded(String word, HtmlNode root, String dictionaryId) {
			// Renders at the service's default pixel size with a plain TextPainter, so the
			// article's own colors apply, unlike the fixed-color PreviewCanvas used by the other
			// requests.
			RemoteViews updateViews = new RemoteViews(getPackageName(),
					R.layout.app_widget);
			TextPainter textPainter = new TextPainter(ArticlePreviewService.this);
			Bitmap bm = renderArticle(textPainter, root, previewWidth, previewHeight);
			updateViews.setViewVisibility(R.id.text, View.GONE);
			updateViews.setViewVisibility(R.id.image, View.VISIBLE);
			updateViews.setImageViewBitmap(R.id.image, bm);
			updateWidget(updateViews, dictionaryId);
		}

		@Override
		public void onComplete() {
			super.onComplete();

			// stopSelf with a start id stops the service only if this was the latest start, so a
			// later command still in progress keeps it alive.
			stopSelf(startId);
		}

		@Override
		public void onStart() {
			super.onStart();

			RemoteViews updateViews = new RemoteViews(getPackageName(),
					R.layout.app_widget);
			updateViews.setViewVisibility(R.id.text, View.VISIBLE);
			updateViews.setViewVisibility(R.id.image, View.GONE);
			updateViews.setTextViewText(R.id.text, getResources().getString(
					R.string.label_loading));
			// A null id means that, while loading, tapping the content opens the viewer without an
			// article.
			updateWidget(updateViews, null);
		}

		@Override
		public void onError(Throwable t) {
			showErrorWidget();
		}

		@Override
		protected Context getContext() {
			return ArticlePreviewService.this;
		}
	}

	/**
	 * Created in onBind, so it handles messages on the main thread's looper. It serves only
	 * preview-request messages and passes others to the base Handler.
	 */
	class PreviewMessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TYPE_PREVIEW_REQUEST:
				Bundle data = msg.getData();
				Messenger replyTo = msg.replyTo;
				handleRequest(data, replyTo);
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}

		/**
		 * Reads the dictionary id, query, size and color from the message bundle. Missing or
		 * non-positive sizes fall back to the defaults, oversized ones are capped by
		 * boundedDimension, and a missing color becomes magenta.
		 */
		void handleRequest(Bundle data, Messenger replyTo) {
			String dictPathKey = data
					.getString("com.fenlerel.msdict.preview.extra.DICTIONARY_ID");
			String text = data
					.getString(SearchManager.QUERY);
			MutableLocation locHead 
			= new MutableLocation();
			locHead.setText(text);
			locHead.setMethod(Location.EXIST);
			int preferredWidth = data.getInt(
					"com.fenlerel.msdict.preview.extra.PREFERRED_WIDTH", previewWidth);
			int preferredHeight = data.getInt(
					"com.fenlerel.msdict.preview.extra.PREFERRED_HEGHT",
					previewHeight);
			preferredWidth = boundedDimension(preferredWidth, previewWidth);
			preferredHeight = boundedDimension(preferredHeight, previewHeight);
			int textColor = data.getInt("com.fenlerel.msdict.preview.extra.TEXT_COLOR", Color.MAGENTA);
			String dictionaryId = dictPathKey + "?" + locHead.toString();
			
			ReplyPreviewRequest r = new ReplyPreviewRequest(replyTo, dictionaryId);
			r.setHeight(preferredHeight);
			r.setWidth(preferredWidth);
			r.setTextColor(textColor);

			// The reply is sent later from a DictionaryManager callback, not from this handler.
			DictionaryManager.getInstance(ArticlePreviewService.this).enqueue(
					r);
		}
	}

	/**
	 * Serves started requests that use the search action. Results go back through the caller's
	 * PendingIntent, merged with the caller's optional result bundle, and the service stops for
	 * this start id once the request completes.
	 */
	class PendingPreviewRequest extends PreviewRequest {

		int startId;
		boolean sendResult = false;
		/**
		 * Copied from the service when the request is built, after onCreate has turned them into
		 * pixels; nothing in this class changes them.
		 */
		int width = previewWidth;
		int height = previewHeight;
		PendingIntent resultIntent;
		final String remoteViewsKey;
		String word;
		Bundle resultBundle;
		int textColor;

		PendingPreviewRequest(int startId, PendingIntent resultIntent,
				String remoteViewsKey, Bundle resultBundle, String dictionaryId, int textColor) {
			super(dictionaryId);
			this.startId = startId;
			this.resultIntent = resultIntent;
			this.remoteViewsKey = remoteViewsKey;
			this.resultBundle = resultBundle;
			this.textColor = textColor;
		}

		@Override
		public void onWordNotFound(String word) {
			RemoteViews updateViews = new RemoteViews(getPackageName(),
					R.layout.article_preview);
			updateViews.setViewVisibility(R.id.text, View.VISIBLE);
			updateViews.setViewVisibility(R.id.image, View.GONE);
			updateViews.setTextColor(R.id.text, textColor);
			// Quotes the word stored by setWord, not the callback parameter.
			String msg = getResources().getString(
					R.string.word_not_found, "\"" + this.word + "\"");
			updateViews
					.setTextViewText(R.id.text, msg);

			sendResult(updateViews);
		}

		@Override
		public void onNodeLoaded(String word, HtmlNode root, String dictionaryId) {
			RemoteViews updateViews = new RemoteViews(getPackageName(),
					R.layout.article_preview);
			updateViews.setViewVisibility(R.id.text, View.GONE);
			updateViews.setViewVisibility(R.id.image, View.VISIBLE);
			PreviewCanvas canvas = new PreviewCanvas(ArticlePreviewService.this, textColor);
			Bitmap bm = renderArticle(canvas, root, width, height);
			updateViews.setImageViewBitmap(R.id.image, bm);
			PendingIntent pi = createViewIntent(dictionaryId);
			// Tapping the preview opens the full article in the viewer.
			updateViews.setOnClickPendingIntent(R.id.article_preview, pi);

			sendResult(updateViews);
		}

		/**
		 * Caller extras go in first, so the RemoteViews under remoteViewsKey overwrite any extra
		 * with the same name. If the PendingIntent was cancelled, the exception is only logged and
		 * the result is dropped.
		 */
		void sendResult(RemoteViews updateViews) {
			try {
				Intent result = new Intent();
				if (resultBundle != null)
					result.putExtras(resultBundle);
				result.putExtra(remoteViewsKey, updateViews);
				// Result code 0 is used for every outcome; success, not-found and error differ
				// only in the views sent.
				resultIntent.send(ArticlePreviewService.this, 0, result);
			} catch (CanceledException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onError(Throwable t) {
			RemoteViews updateViews = new RemoteViews(getPackageName(),
					R.layout.article_preview);
			updateViews.setViewVisibility(R.id.text, View.VISIBLE);
			updateViews.setViewVisibility(R.id.image, View.GONE);
			updateViews.setTextColor(R.id.text, textColor);
			updateViews.setTextViewText(R.id.text, getResources().getString(
					R.string.label_preview_error));

			sendResult(updateViews);
		}

		@Override
		protected Context getContext() {
			return ArticlePreviewService.this;
		}

		@Override
		public void onComplete() {
			super.onComplete();

			stopSelf(startId);
		}

		@Override
		public void setWord(String word) {
			this.word = word;
		}
	}

	/**
	 * Serves bound Messenger requests. The result goes back as a reply message that carries the
	 * RemoteViews under a fixed key.
	 */
	class ReplyPreviewRequest extends PreviewRequest {

		Messenger replyMessenger;
		int width = previewWidth;
		int height = previewHeight;
		/**
		 * This magenta default matches the fallback the handler uses when no color is sent.
		 */
		int textColor = Color.MAGENTA;
		String word;

		ReplyPreviewRequest(Messenger replyMessenger, String dictionaryId) {
			super(dictionaryId);
			this.replyMessenger = replyMessenger;
		}

		public void setWidth(int width) {
			this.width = width;
		}
		
		public void setHeight(int height) {
			this.height = height;
		}

		public void setTextColor(int textColor) {
			this.textColor = textColor;
		}

		@Override
		public void onWordNotFound(String word) {
			RemoteViews updateViews = new RemoteViews(getPackageName(),
					R.layout.article_preview);
			updateViews.setViewVisibility(R.id.text, View.VISIBLE);
			updateViews.setViewVisibility(R.id.image, View.GONE);
			updateViews.setTextColor(R.id.text, textColor);
			String msg = getResources().getString(
					R.string.word_not_found, "\"" + this.word + "\"");
			updateViews
					.setTextViewText(R.id.text, msg);

			replyResult(updateViews);
		}

		@Override
		public void onNodeLoaded(String word, HtmlNode root, String dictionaryId) {
			RemoteViews updateViews = new RemoteViews(getPackageName(),
					R.layout.article_preview);
			updateViews.setViewVisibility(R.id.text, View.GONE);
			updateViews.setViewVisibility(R.id.image, View.VISIBLE);
			PreviewCanvas canvas = new PreviewCanvas(ArticlePreviewService.this, textColor);
			Bitmap bm = renderArticle(canvas, root, width, height);
			updateViews.setImageViewBitmap(R.id.image, bm);

			PendingIntent pi = createViewIntent(dictionaryId);
			updateViews.setOnClickPendingIntent(R.id.article_preview, pi);
			replyResult(updateViews);
		}

		/**
		 * Builds a new Message and Bundle for each reply. A RemoteException from a client that has
		 * gone away is logged, and the service is still asked to stop.
		 */
		void replyResult(RemoteViews updateViews) {
			Message reply = Message.obtain();
			Bundle data = new Bundle();
			data.putParcelable(
					"com.fenlerel.msdict.preview.respones.extra.ROMOTE_VIEWS",
					updateViews);
			reply.setData(data);
			try {
				replyMessenger.send(reply);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// Plain stopSelf() is not tied to a start id. The service is destroyed only once no
			// client remains bound.
			stopSelf();
		}

		@Override
		public void onError(Throwable t) {
			RemoteViews updateViews = new RemoteViews(getPackageName(),
					R.layout.article_preview);
			updateViews.setViewVisibility(R.id.text, View.VISIBLE);
			updateViews.setViewVisibility(R.id.image, View.GONE);
			updateViews.setTextColor(R.id.text, textColor);
			updateViews.setTextViewText(R.id.text, getResources().getString(
					R.string.label_preview_error));

			replyResult(updateViews);
		}

		@Override
		protected Context getContext() {
			return ArticlePreviewService.this;
		}

		@Override
		public void setWord(String word) {
			this.word = word;
		}

	}

	final static int MSG_TYPE_PREVIEW_REQUEST = 0;
	/**
	 * Default preview size in dp; onCreate overwrites both values with pixels.
	 */
	int previewWidth = 320;
	int previewHeight = 120;

	static boolean enabled = true;
	/**
	 * Created lazily by onBind, shared by each later binding, and cleared in onDestroy.
	 */
	Messenger messenger;

	@Override
	public void onCreate() {
		super.onCreate();

		// handle size
		Resources resource = this.getResources();
		DisplayMetrics metrics = resource.getDisplayMetrics();
		// Example: at density 2.625, 320 x 120 dp becomes 840 x 315 pixels, truncated by the int
		// cast.
		previewWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, previewWidth, metrics);
		previewHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, previewHeight, metrics);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		messenger = null;
	}

	/**
	 * Non-positive values mean unset and take the default. Other values are capped at the larger
	 * of the default and the longer screen side. Example: with default 840 on a 1080 x 2340
	 * screen, 5000 gives 2340 and 0 gives 840.
	 */
	private int boundedDimension(int value, int defaultValue) {
		if (value <= 0) {
			return defaultValue;
		}
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int max = Math.max(defaultValue, Math.max(metrics.widthPixels, metrics.heightPixels));
		return Math.min(value, max);
	}

	@Override
	public IBinder onBind(Intent intent) {
		if (messenger == null) {
			messenger = new Messenger(new PreviewMessageHandler());
		}
		return messenger.getBinder();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags,
			final int startId) {
		// Dispatches on the action. The search action needs the query, dictionary id and result
		// PendingIntent extras, and any other action stops this start at once. START_NOT_STICKY
		// keeps the system from recreating the service after killing it unless starts are still
		// pending.
		if (intent.getAction().equals("com.fenlerel.msdict.WORD_OF_THE_DAY")) {
			startWordOfTheDay(startId);
		} else if (intent.getAction().equals("com.fenlerel.msdict.RANDOM_WORD")) {
			startRandomWord(startId);
		} else if (intent.getAction().equals(Intent.ACTION_SEARCH)) {
			Bundle data = intent.getExtras();
			String text = data.getString(SearchManager.QUERY);
			String dictionaryId = data
					.getString("com.fenlerel.msdict.preview.extra.DICTIONARY_ID");
			int textColor = data.getInt("com.fenlerel.msdict.preview.extra.TEXT_COLOR", Color.MAGENTA);
			MutableLocation newLoc = new MutableLocation();
			newLoc.setMethod(Location.EXIST);
			newLoc.setText(text);
			String key = dictionaryId + "?" + newLoc.toString();
			PendingIntent resultIntent = data
					.getParcelable("com.fenlerel.msdict.preview.extra.RESULT_PENDING_INTENT");
			String remoteViewsKey = data
					.getString("com.fenlerel.msdict.preview.extra.RESULT_REMOTEVIEWS_KEY");
			// Callers may leave out the key, in which case the same fixed key as the bound reply
			// is used.
			if (remoteViewsKey == null) {
				remoteViewsKey = "com.fenlerel.msdict.preview.respones.extra.ROMOTE_VIEWS";
			}
			Bundle resultData = data
					.getParcelable("com.fenlerel.msdict.preview.extra.RESULT_BUNDLE");
			PendingPreviewRequest r = new PendingPreviewRequest(startId,
					resultIntent, remoteViewsKey, resultData, key, textColor);
			// This method returns before the lookup finishes; the request stops its start id in
			// onComplete.
			DictionaryManager.getInstance(this).enqueue(r);
		} else {
			stopSelf(startId);
		}
		return Service.START_NOT_STICKY;
	}

	/**
	 * The loader reports its word through onUrlLoaded. An empty word shows the error widget
	 * instead of queuing a lookup.
	 */
	private void startWordOfTheDay(final int startId) {
		WordOfTheDayLoader.load(new WordCallback() {

			@Override
			public void onUrlLoaded(String word) {
				if (TextUtils.isEmpty(word)) {
					showErrorWidget();
				} else {
					ImageRenderCallback cb = new ImageRenderCallback(startId,
							word);
					DictionaryManager.getInstance(ArticlePreviewService.this)
							.enqueue(cb);
				}
			}

			@Override
			public void onWordLoaded(WordResult result) {

			}
		}, this);
	}

	private void startRandomWord(final int startId) {
		WordOfTheDayLoader.loadWord(new WordCallback() {

			@Override
			public void onUrlLoaded(String word) {
				ImageRenderCallback cb = new ImageRenderCallback(startId, word);
				DictionaryManager.getInstance(ArticlePreviewService.this)
						.enqueue(cb);
			}

			@Override
			public void onWordLoaded(WordResult result) {

			}
		}, this, false);
	}

	/**
	 * Each call rebuilds every button intent, because updateAppWidget with a full RemoteViews
	 * replaces the previous views along with their click handlers.
	 */
	void updateWidget(RemoteViews updateViews, String dictionaryId) {		// sets up the widget buttons and pushes the update
		// next word
		Intent intent = new Intent("com.fenlerel.msdict.RANDOM_WORD", null,
				getApplicationContext(), ArticlePreviewService.class);
		// Request code 0 and only the immutable flag here: each target keeps one PendingIntent, so a matching one
		// already in the system is reused unchanged.
		PendingIntent pi = PendingIntent.getService(getApplicationContext(), 0,
				intent, PendingIntent.FLAG_IMMUTABLE);
		updateViews.setOnClickPendingIntent(R.id.random_word, pi);

		// search
		intent = new Intent("com.fenlerel.msdict.intent.action.LOCATE", null,
				getApplicationContext(), EulaActivity.class);
		pi = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
		updateViews.setOnClickPendingIntent(R.id.search, pi);

		// word of the day
		intent = new Intent("com.fenlerel.msdict.WORD_OF_THE_DAY", null,
				getApplicationContext(), ArticlePreviewService.class);
		pi = PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
		updateViews.setOnClickPendingIntent(R.id.word_of_the_day, pi);

		// A null id gives a tap target that opens the viewer with no article.
		pi = createViewIntent(dictionaryId);
		updateViews.setOnClickPendingIntent(R.id.content, pi);

		// Push update for this widget to the home screen
		ComponentName thisWidget = new ComponentName(getApplicationContext(),
				FeaturedWordsWidget.class);
		AppWidgetManager manager = AppWidgetManager
				.getInstance(getApplicationContext());
		// Updating by component name applies the views to every placed instance of the
		// featured-words widget.
		manager.updateAppWidget(thisWidget, updateViews);
	}

	private void showErrorWidget() {
		RemoteViews updateViews = new RemoteViews(getPackageName(),
				R.layout.app_widget);
		updateViews.setViewVisibility(R.id.text, View.VISIBLE);
		updateViews.setViewVisibility(R.id.image, View.GONE);
		// Shows the generic error when a network or offline data is available; otherwise the text
		// says the network is unavailable.
		if (NetworkUtils.isConnected(this) || MainActivity.isOfflineAvailable(this))
			updateViews.setTextViewText(R.id.text, getResources().getString(
					R.string.label_preview_error));
		else
			updateViews.setTextViewText(R.id.text, getResources().getString(
					R.string.msg_network_unavailable_title));
		updateWidget(updateViews, null);
	}

	/**
	 * Lays out the whole article at the given width, then draws only what fits into a newly
	 * created, transparent bitmap. When the text is taller than the bitmap, the plot rectangle is
	 * shortened to the top of the last visible line's box, so drawing ends at a line boundary.
	 */
	Bitmap renderArticle(TextPainter textPainter, HtmlNode root, int width, int height) {
		Bitmap result = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_4444);

		LayoutRect plotRect = new LayoutRect(0, 0, width, height);

		TextFormatter formatter = new TextFormatter(textPainter, plotRect, null, false);
		formatter.setWidth(width);
		formatter.setContent(root);
		if (formatter.getHeight() > height) {
			LineBox lastRect = formatter.getLine(formatter.getLastVisibleLineIndex());
			plotRect.setSize(plotRect.getWidth(), lastRect.y);
			
		}
		// The painter draws into a canvas that wraps the new bitmap, and that bitmap is returned.
		textPainter.setCanvas(new Canvas(result));
		formatter.draw(plotRect);

		return result;
	}

	PendingIntent createViewIntent(String dictionaryId) {
		Intent intent;
		if (dictionaryId != null) {
			// The dictionary id becomes the view intent's data URI. Because data is part of intent
			// matching, ids that differ still get separate PendingIntents under request code 0.
			Uri data = Uri.parse(dictionaryId);
			intent = new Intent(Intent.ACTION_VIEW, data, getApplicationContext(),
					EulaActivity.class);
		} else {
			intent = new Intent(Intent.ACTION_VIEW, null, getApplicationContext(),
					EulaActivity.class);
		}
		// With CLEAR_TOP, an existing EulaActivity in the task is brought forward and the
		// activities above it are closed, instead of another copy being stacked.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		return PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Painter for client previews. Text and lines use the single color the caller asked for and
	 * fills stay transparent, so article styling cannot change them and the image sits on the
	 * caller's own background.
	 */
	static class PreviewCanvas extends TextPainter {

		public PreviewCanvas(Context context, int textColor) {
			super(context);
			this.textColor = textColor;
			this.lineColor = textColor;
			this.fillColor = Color.TRANSPARENT;
		}

		@Override
		public void setTextColor(long color) {
			// do nothing; the preview colors are set in the constructor
		}

		@Override
		public void setLineColor(long color) {
			// do nothing; the preview colors are set in the constructor
		}

		@Override
		public void setFillColor(long color) {
			// do nothing; the preview colors are set in the constructor
		}

		@Override
		public void releaseCanvas() {
			// nothing here
		}
		
	}
}
