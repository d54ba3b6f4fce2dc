package com.MELTEREL;

/**
 * Sends stream-lookup results on to the owning Audio445092, tied to a single item.
 */
final class TrackLoadListener implements ResultListener
{

	// Private variables
	private final Audio445092	owner;
	private final AudioItem	item;

	// Track load listener constructor.
	TrackLoadListener(Audio445092 audioInstance, AudioItem audioItem)
	{

		owner = audioInstance;
		item  = audioItem;

	}

	// Invoked with the retrieved stream info.
	@Override
	public final void onResult(StreamInfo streamInfo)
	{

		owner.handleStreamInfo(item, streamInfo);

	}


	// Invoked with an error code.
	@Override
	public final void onError(String result, int error)
	{

		// Only error codes -3 and -1 record the result text on the owner. Any other code is
		// ignored.
		if (error == -3)
		{

			// Remember the most recent error.
			owner.lastBadHtml = result;

		}

		if (error == -1)
		{

			// Remember the most recent error.
			owner.lastBadHtml = result;

		}

	}

}
