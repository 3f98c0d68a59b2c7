package unnamed;

import android.content.Context;

import eu.dallevo.android.myvizeo.view.widget.MyDallevoScreenView;

public class ScreenViewCache extends PtzGlobalState {


    public static MyDallevoScreenView screenView;
    public static Disposition config;

    /**
     * Creates and stores a MyDallevoScreenView on first use and returns the stored one after that.
     * position must lie inside the channel array.
     */
    public static PlayerController getOrCreateScreenView(Context context, int position) {
        PlayerController screenView = PtzGlobalState.companion.getChannels()[position];
        if (screenView == null) {
            screenView = new MyDallevoScreenView(context, position);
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
