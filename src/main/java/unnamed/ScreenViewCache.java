package unnamed;

import android.content.Context;
import android.content.res.Configuration;

import eu.dallevo.android.myvizeo.view.widget.MyDallevoScreenView;
import eu.dallevo.android.myvizeo.view.widget.MyDallevoTVScreenView;

public class ScreenViewCache extends PtzGlobalState {


    public static MyDallevoScreenView screenView;
    public static Disposition config;

    /**
     * Creates and stores a screen tile (the TV one on a TV) on first use and returns the stored one after that.
     * position must lie inside the channel array.
     */
    public static PlayerController getOrCreateScreenView(Context context, int position) {
        PlayerController screenView = PtzGlobalState.companion.getChannels()[position];
        if (screenView == null) {
            // A TV (leanback UI mode) shows the TV screen tiles.
            screenView = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
                    ? new MyDallevoTVScreenView(context, position) : new MyDallevoScreenView(context, position);
            PtzGlobalState.companion.getChannels()[position] = screenView;
        }
        return screenView;
    }

    public static int getScreenCount() {
        int count = 0;
        for (int i = 0; i < PtzGlobalState.companion.getChannels().length; i++) {
            if (PtzGlobalState.companion.getChannels()[i] != null) {
                count++;
            }
        }
        // For example, screenCount 4 with 6 filled channels gives 6, and with 2 filled gives 4.
        // config must not be null.
        return Math.max(config.screenCount, count);
    }

}
