/*
 * Stores the selected column index, cast to a byte, as the theme of the sequence's active channel
 * and refreshes the layout; it does nothing when no channel is active.
 */
package com.mivatia.pocketcomposer.widget.drummachine;

import app.cyrorio.CyroRioChannel;

public class ChannelVolumeListener implements BuilderThemeView.OnColumnSelectedListener {
	public final BuilderChannelRackOptions options;

	@Override
	public void onColumnSelected(int param) {
		BuilderChannelRackOptions channelRackOptions = options;
		byte themeId = (byte) param;
		CyroRioChannel selChannel = channelRackOptions.builderLayout.sequence.activeElement();
		if (selChannel != null) {
			selChannel.theme = themeId;
			channelRackOptions.builderLayout.notifyAndRefresh();
		}
	}

	public ChannelVolumeListener(BuilderChannelRackOptions o) {
		options = o;
	}
}
