package com.fenlerel.msdict.viewer.download;

/** A request that runs a callback when its query is done. */
public abstract class CallbackRequest extends PreviewRequest
{
	private final Runnable onComplete;

	public CallbackRequest(String url, Runnable onComplete)
	{
		super(url);
		this.onComplete = onComplete;
	}

	@Override
	public void onComplete()
	{
		// The callback may be null; completion then runs nothing.
		if (onComplete != null)
			onComplete.run();
	}
}
