/*
 * Hikvision camera base that can send channel 0 to a stored device channel when a channel is
 * started. Callers set the offset, release clears it, and subclasses build their own channel
 * mapping on startChannel.
 */
package unnamed;

import android.content.Context;

/*
    change the offset based on the device type (nvr, dvr)
 */
public abstract class ChannelOffsetBase extends HikvisionCamera {

    /**
     * Null means no redirection. Release resets it to null, so it must be set again after each
     * release.
     */
    protected Integer offset = null;

    public ChannelOffsetBase(SiteConfig site) {
        super(site);
    }

    @Override
    public void release() {
        super.release();
        offset = null;
    }

    @Override
    public void startChannel(Context context, int channel, CompassDirection direction, boolean useAudio, int resolution) {
        if( offset==null ) {
            super.startChannel(context, channel, direction, useAudio, resolution);
        } else {
            super.startChannel(context, channel == 0 && offset != null ? offset : channel, direction, useAudio, resolution);
        }
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

}
