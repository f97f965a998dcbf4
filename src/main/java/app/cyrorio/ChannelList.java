package app.cyrorio;

/**
 * The channel clipboard of the drum editor: the steps of one channel to paste into another, and
 * whether its panel is open.
 */
public class ChannelList {
    public final Clipboard clipboard = new Clipboard();
    public boolean open;
    public boolean closeOnClear = true;

    public static class Clipboard {
        public final StyleChildList content = new StyleChildList(16);
        public boolean hasContent;

        public void copy(CyroRioChannel channel) {
            content.copyFrom(channel.styleChildList);
            hasContent = true;
        }

        public void paste(CyroRioChannel channel) {
            if (hasContent) {
                channel.styleChildList.copyFrom(content);
            }
        }

        public void clear(CyroRioChannel channel) {
            channel.styleChildList.clear();
        }
    }
}
