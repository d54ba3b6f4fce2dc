/*
 * Passes a remote stream lookup for one audio item back to the owning Audio445503: stream info is
 * added to that item's metadata, and some errors keep the returned HTML.
 */
package com.MELTEREL;

final class Audio445503$16 implements RemoteInfoTask.ResultListener
{
	final Audio445503 this$0;
	final AudioItem val$item;

	Audio445503$16(final Audio445503 audio445503, final AudioItem audioitem)
	{
		super();
		this$0 = audio445503;
		this.val$item = audioitem;
	}

	@Override
	public final void onStreamInfo(final StreamInfo meta)
	{
		this$0.addMetaData(val$item, meta);
	}

	@Override
	public final void onError(final String html, final int errorCode)
	{
		// Only codes -3 and -1 store the HTML in lastBadHtml; any other error code is dropped.
		if(errorCode == -3 || errorCode == -1)
			this$0.lastBadHtml = html;
	}
}
