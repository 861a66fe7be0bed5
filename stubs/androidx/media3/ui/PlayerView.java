// Stand-in for androidx.media3's PlayerView, which no reachable registry serves: a plain frame that
// keeps its settings and its player, and draws no video or controls.
package androidx.media3.ui;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.media3.common.Player;

public class PlayerView extends FrameLayout {
    public static final int SHOW_BUFFERING_WHEN_PLAYING = 1;
    private Player player;
    private boolean useController;
    private boolean controllerAutoShow;
    private int showBuffering;

    public PlayerView(Context context) {
        super(context);
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
    }

    public void setControllerAutoShow(boolean controllerAutoShow) {
        this.controllerAutoShow = controllerAutoShow;
    }

    public void setShowBuffering(int showBuffering) {
        this.showBuffering = showBuffering;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
